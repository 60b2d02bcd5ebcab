/*
 * A job is a named, ordered list of SingleAction steps; the whole JobList is serialized to the
 * "jobs" file in the app files directory. Shared static state: actual is the job on display,
 * jobList holds all saved jobs, and recordedJob is the job being recorded. preview resets the
 * names to their originals and replays every action while holding Directory.SYNC with C.PREVIEW
 * set. oneBack drops the last action and previews again. refresh fills the job dialog and makes
 * its job actual.
 */
package multiple.rename.powerrenamer;

import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Job implements Serializable {
    final ArrayList<SingleAction> actions = new ArrayList<>();
    static transient Job actual;
    static transient JobList jobList = new JobList();
    static Job recordedJob = null;
    transient int selectedAction = -1;
    String name;

    /**
     * A new job becomes actual at once and is named after the current date and time, formatted
     * with C.df.
     */
    Job() {
        actual = this;
        Calendar now = Calendar.getInstance();
        name = C.df.format(now.getTime());
    }

    /**
     * If saving fails, only a message is shown; the job stays removed in memory.
     */
    static void deleteJob(MainActivity main) {
        jobList.list.remove(actual);
        try {
            jobList.saveJobs(main);
        } catch (Exception e1) {
            main.shortMessage(e1.getMessage());
        }
    }

    static void setName(String string) {
        Job.actual.name = string;
    }

    @Override public String toString() {
        return "Job: " + jobname();
    }

    /**
     * recordedJob must be non-null. Nothing happens when it has no actions. Otherwise it is saved,
     * the clipboard is cleared, save is disabled, the dialog is filled and shown, and the
     * recording ends.
     */
    static void addNew(MainActivity activity) {
        if (Job.recordedJob.actions.size() > 0) {
            Job.jobList.list.add(Job.recordedJob);
            try {
                Job.jobList.saveJobs(activity);
            } catch (Exception e) {
                activity.shortMessage(e.getMessage());
            }
            activity.clipboard = null;
            activity.save.setEnabled(false);
            Job.recordedJob.refresh(activity, true);
            activity.jobDialog.show();
            activity.showKeyboard();
            Job.recordedJob = null;
        }
    }

    /**
     * On any failure, such as a missing file, the current jobList stays as it was and a message is
     * shown; on success, every action gets the activity through setContext.
     */
    static void readData(MainActivity activity) {
        try (FileInputStream in = new FileInputStream(activity.getBaseContext().getFilesDir() + "/jobs");
             ObjectInputStream fs = new ObjectInputStream(in)) {
            jobList = (JobList) fs.readObject();
            for (Job job : jobList.list) {
                for (SingleAction singleAction : job.actions) {
                    singleAction.setContext(activity);
                }
            }
        } catch (Exception e) {
            activity.shortMessage(activity.getString(R.string.nojobs));
        }
    }

    boolean oneBack(MainActivity activity) {
        int size = actions.size();
        if (size == 0) {
            return false;
        }
        actions.remove(size - 1);
        preview(activity.directory);
        activity.directory.initializeAdapterWithNodelist();
        return true;
    }

    private String jobname() {
        return name;
    }

    /**
     * With refresh false, the job dialog is also initialised. The selected action is reset, this
     * job becomes actual, and the back and forward buttons follow its position in the list.
     */
    void refresh(MainActivity activity, boolean refresh) {
        EditText jobname = activity.j_jobname;
        SingleAction[] array = new SingleAction[actions.size()];
        actions.toArray(array);
        ArrayAdapter<SingleAction> adapter = new ArrayAdapter<>(activity, R.layout.simple_job_item, array);
        activity.j_mySpinner.setAdapter(adapter);
        jobname.setText(jobname());
        jobname.setSelection(0, jobname.getText().length());
        if (!refresh) {
            activity.initJobDialog();
        }
        selectedAction = -1;
        Job.actual = this;
        jobList.checkPosition(activity, activity.back, activity.forward);
    }

    void preview(Directory directory) {
        synchronized (Directory.SYNC) {
            C.PREVIEW = true;

            // Resetting to the original names first keeps a replay from stacking on the result of
            // an earlier preview.
            directory.origNames();

            for (SingleAction singleAction : actions) {
                singleAction.preview(directory);
            }
            C.PREVIEW = false;
        }
    }
}
