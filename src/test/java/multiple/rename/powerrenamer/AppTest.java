package multiple.rename.powerrenamer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.FileDocumentsProvider;
import host.SystemPicker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user does, on real files in a folder under a fixed storage root. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * The SD card and drive roots sit beside this folder, so each of the three roots is a separate
     * tree.
     */
    static final File STORAGE = new File("target/test-storage").getAbsoluteFile();
    final File sdCard = new File(STORAGE.getParentFile(), "test-sdcard");
    final File drive = new File(STORAGE.getParentFile(), "test-drive");
    MainActivity main;

    /**
     * The app keeps its flags, jobs, filters and rename state in static fields. They are reset
     * here so that no test sees what another test left behind.
     */
    @Before public void setUpStorage() {
        for (File dir : new File[]{STORAGE, sdCard, drive}) {
            dir.mkdirs();
            // Each root is emptied, except for a folder named Android.
            for (File file : dir.listFiles()) if (!file.getName().equals("Android")) delete(file);
        }
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        FileDocumentsProvider.registerSystemProviders(STORAGE, sdCard, drive);
        SystemPicker.install();
        // All options start off and the list starts unsorted, as on a fresh install.
        C.RECORDING = C.TRUE_GDRIVE = C.GLOBAL = C.FOLDER_RENAME = false;
        C.REGULAR_EXPRESSION = C.CASE_SENSITIVE = C.EXTENSION = false;
        C.SORTED = 0;
        Job.recordedJob = null;
        Job.jobList = new JobList();
        Directory.originalName.clear();
        Directory.renameWorking = Directory.stopRenaming = false;
        Filter.getFilterList().clear();
        MainActivity.sdUri = "";
        // Robolectric gives each test its own app files folder; the log folder is found anew.
        for (String field : new String[]{"logFileDir", "errorLogger"}) {
            try {
                java.lang.reflect.Field f = Logger.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Children are deleted before their folder because File.delete fails on a folder that is not
     * empty. A plain file has no children and is deleted directly.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * A name ending in "/" becomes a folder and any other name becomes an empty file. A file that
     * already exists is left as it is. The folder is returned so callers can build on it.
     */
    static File files(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String name : names) {
            File file = new File(dir, name);
            if (name.endsWith("/")) file.mkdirs();
            else file.createNewFile();
        }
        return dir;
    }

    /** A real JPEG with the EXIF date given, or none if date is null. */
    static File jpeg(File dir, String name, String date) throws Exception {
        // The 80×80 bitmap is written as a JPEG at quality 90. The EXIF date goes in only after
        // the stream is closed, because ExifInterface rewrites the finished file.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (date != null) {
            // The date uses the EXIF form "yyyy:MM:dd HH:mm:ss", for example "2021:05:06
            // 07:08:09".
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, date);
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Every call builds a new activity and replaces main. This is how a test restarts the app.
     */
    MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Starts the app and opens internal storage, then the folder given by its name. */
    MainActivity open(String folder) {
        start();
        click(R.id.select_internal);
        tap(position(folder));
        return main;
    }

    /**
     * Runs everything that is queued on the main looper at this moment.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms between tries, about ten seconds in all. Idling the looper
     * on each round delivers what background threads post to the main thread.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The activity window comes first and showing dialogs follow, so later entries are newer
     * windows.
     */
    List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(main.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The view with this id in the activity or the newest open dialog that has it. */
    <T extends View> T view(int id) {
        List<View> roots = windows();
        // Searching from the newest window down lets an open dialog win over a view with the same
        // id beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) return (T) view;
        }
        throw new AssertionError("no view " + id);
    }

    void click(int id) {
        View view = view(id);
        // A user cannot press a disabled or hidden view, so a test may not press one either.
        assertTrue("disabled or hidden: " + id, view.isEnabled() && view.isShown());
        view.performClick();
        idle();
    }

    /**
     * Calls the handler directly rather than opening the menu. The item must exist in the options
     * menu.
     */
    void menu(int id) {
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /**
     * Opens a filter dialog with its button, ticks the check boxes given, types search and
     * replace (null leaves a field as it is) and presses ok.
     */
    void filter(int button, String search, String replace, int... ticks) {
        click(button);
        for (int tick : ticks) click(tick);
        if (search != null) ((EditText) view(R.id.search)).setText(search);
        if (replace != null) ((EditText) view(R.id.replace)).setText(replace);
        click(R.id.ok);
    }

    /** Presses the positive button of the newest alert dialog, which must show the message. */
    void confirm(String message) {
        // The cast fails unless the newest dialog is an AppCompat AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        assertTrue(text.getText() + " lacks " + message, text.getText().toString().contains(message));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        // String.valueOf gives "null" when there has been no toast, so callers can use contains
        // without a null check.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Renames after a preview: b_rename, confirm, and the end of the rename thread. */
    void rename() throws InterruptedException {
        // Clears old toasts so that the wait below ends only on the toast from this run.
        ShadowToast.reset();
        click(R.id.b_rename);
        confirm(main.getString(R.string.renamequery));
        waitFor(() -> toast().contains(main.getString(R.string.norename)));
    }

    /**
     * Returns the first node in the directory's list with this exact name.
     */
    int position(String name) {
        List<Node> nodes = Directory.getNodeList();
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).getName().equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    /** The row view showing this name. */
    View row(String name) {
        RecyclerView recycler = main.recycler;
        // Scrolling first makes the row attached, because only attached children are searched
        // below.
        recycler.scrollToPosition(position(name));
        idle();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.e_fromname)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row shows " + name);
    }

    String newName(String name) {
        return ((TextView) row(name).findViewById(R.id.e_toname)).getText().toString();
    }

    /** A finger tap on the row at this position; a long press holds it past the timeout. */
    void tap(int position) {
        touch(position, false);
    }

    void longPress(int position) {
        touch(position, true);
    }

    private void touch(int position, boolean hold) {
        RecyclerView recycler = main.recycler;
        recycler.scrollToPosition(position);
        // a pause before each touch, as a user makes, so that two taps are no double tap
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View row = recycler.getLayoutManager().findViewByPosition(position);
        // The touch lands on the row's centre, in the RecyclerView's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second is longer than the long-press timeout, so the held touch counts as a long
        // press.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Both events share the same down time, so they form one gesture.
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
