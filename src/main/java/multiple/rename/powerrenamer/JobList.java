package multiple.rename.powerrenamer;

import android.content.Context;
import android.view.View;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the saved jobs in order, writes them as one serialized object, and steps Job.actual
 * through them. move with test true only computes the neighbouring index, and checkPosition uses
 * that to enable the back and forward buttons.
 */
class JobList implements Serializable {
	final ArrayList<Job> list = new ArrayList<>();

	void saveJobs(Context context) throws Exception {
		// Jobs with no actions are dropped before saving; an empty list is written too, so deleted
		// jobs don't come back from the old file.
		Iterator<Job> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().actions.size() == 0) {
				iterator.remove();
			}
		}
		// Overwrites the whole file each time.
		ObjectOutputStream fs = new ObjectOutputStream(new FileOutputStream(context.getFilesDir() + "/jobs"));
		fs.writeObject(this);
		fs.close();
	}

	int move(MainActivity main, int direction, boolean test) {
		int n = list.indexOf(Job.actual);
		// At either end the index is returned unchanged: at index 0, moving by -1 returns 0, so
		// checkPosition disables back. If actual is not in the list, n is -1 and moving by +1
		// gives 0, as long as the list is not empty.
		if (direction < 0 && n > 0 || direction > 0 && n < list.size() - 1) {
			n = n + direction;
			Job job = list.get(n);
			if (!test) {
				Job.actual = job;
				Job.actual.refresh(main, true);
			}
		}
		return n;
	}

	void checkPosition(MainActivity main, View back, View forward) {
		back.setEnabled(list.indexOf(Job.actual) > move(main, -1, true));
		forward.setEnabled(list.indexOf(Job.actual) < move(main, 1, true));
	}
}
