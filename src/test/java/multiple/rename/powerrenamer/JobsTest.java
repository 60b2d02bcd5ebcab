/*
 * Runs the renamer end to end through AppTest's helpers. Each test makes real files under the
 * storage root, starts MainActivity, and works its buttons, menus, dialogs and row touches. It
 * then checks the preview column, the files on disk, toasts, and the static state in Directory,
 * Job, Filter and C. Some tests call start() a second time within one test, so their later checks
 * see only what a fresh activity rebuilds, such as the last folder, the filter history or the jobs
 * archive. Renames and picks finish on other threads, so checks after them go through rename() or
 * waitFor, which idle the main looper while they poll.
 */
package multiple.rename.powerrenamer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.FileDocumentsProvider;
import host.SystemPicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class JobsTest extends AppTest {
    /**
     * The first start shows the starter dialog. Once a folder has been opened, a second start()
     * skips the dialog and lists that folder again. row() then fails unless a.txt is shown there.
     */
    @Test public void start_showsStartDialogFirst_thenReopensTheLastFolder() throws Exception {
        files(new File(STORAGE, "photos"), "a.jpg");
        start();
        assertTrue(main.starter.isShowing());
        click(R.id.select_internal);
        tap(position("photos"));
        assertEquals(STORAGE + "/photos", main.dirname.getText().toString());

        start();
        assertFalse(main.starter.isShowing());
        assertEquals(STORAGE + "/photos", main.dirname.getText().toString());
        row("a.jpg");
    }

    /**
     * a.txt gets a fixed modification time, so its date cell can be compared with C.df's format of
     * the same millis. A folder row shows the folder string in place of a new name.
     */
    @Test public void openInternal_listsTheRootWithDatesAndFoldersFirst() throws Exception {
        files(STORAGE, "b.txt", "a.txt", "zdir/");
        new File(STORAGE, "a.txt").setLastModified(1_600_000_000_000L);
        start();
        click(R.id.select_internal);
        assertEquals(C.ROOT, main.dirname.getText().toString());
        assertEquals(C.df.format(1_600_000_000_000L), ((TextView) row("a.txt").findViewById(R.id.e_date)).getText().toString());
        assertEquals(main.getString(R.string.folderstring), newName("zdir"));
        boolean fileSeen = false;
        // Once a file has been seen, any later directory fails, so every folder must come before
        // every file in the node list.
        for (Node node : Directory.getNodeList()) {
            assertFalse(node.getName() + " after a file", fileSeen && node.isDirectory());
            fileSeen |= !node.isDirectory();
        }
        row("b.txt");
    }

    /**
     * A tap and a long press both enter a folder. Each back press goes up one level until the root
     * is reached. At the root, with the starter dismissed, one more back press shows the starter
     * again.
     */
    @Test public void browse_entersFoldersAndBackGoesUpToTheStartDialog() throws Exception {
        files(new File(STORAGE, "top/inner"), "x.txt");
        start();
        click(R.id.select_internal);
        tap(position("top"));
        assertEquals(STORAGE + "/top", main.dirname.getText().toString());
        longPress(position("inner"));
        assertEquals(STORAGE + "/top/inner", main.dirname.getText().toString());
        row("x.txt");
        main.onBackPressed();
        idle();
        assertEquals(STORAGE + "/top", main.dirname.getText().toString());
        main.onBackPressed();
        idle();
        assertEquals(C.ROOT, main.dirname.getText().toString());
        main.starter.dismiss();
        main.onBackPressed();
        idle();
        assertTrue(main.starter.isShowing());
    }

    /**
     * The cast fails unless the old-name cell's background is a plain ColorDrawable, so the colour
     * is read straight from it.
     */
    private int background(String name) {
        return ((ColorDrawable) row(name).findViewById(R.id.e_fromname).getBackground()).getColor();
    }

    /**
     * With the glob photo* and the replace pic$1, photo2.jpg previews as pic2.jpg. photo1.jpg
     * would become pic1.jpg, which already exists, so it shows the duplicate text on red.
     * notes.txt does not match and keeps the dark colour, and the folder keeps its own colour.
     */
    @Test public void replace_previewsNewNamesWithRowColours_andReportsABadPattern() throws Exception {
        files(new File(STORAGE, "d"), "photo1.jpg", "photo2.jpg", "pic1.jpg", "notes.txt", "sub/");
        open("d");
        filter(R.id.b_replace, "photo*", "pic$1");
        assertEquals("pic2.jpg", newName("photo2.jpg"));
        assertEquals(main.getString(R.string.duplicate), newName("photo1.jpg"));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), background("photo2.jpg"));
        assertEquals(ContextCompat.getColor(main, R.color.colorRed), background("photo1.jpg"));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimaryDark), background("notes.txt"));
        assertEquals(ContextCompat.getColor(main, R.color.colorFolder), background("sub"));
        assertTrue(main.rename.isShown());

        // After back, a lone "(" with the regex box ticked is a bad pattern and is reported by the
        // wrongCharInSearch toast.
        main.onBackPressed();
        filter(R.id.b_replace, "(", null, R.id.regex);
        assertEquals(main.getString(R.string.wrongCharInSearch), toast());
    }

    /**
     * The delete dialog reads the text to remove from its replace field, with search left empty. A
     * name that lacks the text shows "-" as unchanged.
     */
    @Test public void delete_removesTheTextFromTheNames() throws Exception {
        files(new File(STORAGE, "d"), "a_copy.txt", "b.txt");
        open("d");
        filter(R.id.b_delete, "", "_copy");
        assertEquals("a.txt", newName("a_copy.txt"));
        assertEquals("-", newName("b.txt"));
    }

    /**
     * Front insertion also takes its text from the replace field and puts it on every selected
     * name.
     */
    @Test public void insertAtFront_putsTheTextBeforeEachName() throws Exception {
        files(new File(STORAGE, "d"), "a.txt", "b.jpg");
        open("d");
        filter(R.id.b_insertl, "", "new_");
        assertEquals("new_a.txt", newName("a.txt"));
        assertEquals("new_b.jpg", newName("b.jpg"));
    }

    /**
     * With the extension box off, _x goes before .txt. The dialog is reopened with null for both
     * fields, so _x stays in place, and ticking extension then moves it after .txt.
     */
    @Test public void insertAtEnd_putsTheTextBeforeTheExtension_orAfterItWhenTicked() throws Exception {
        files(new File(STORAGE, "d"), "a.txt");
        open("d");
        filter(R.id.b_insertr, "", "_x");
        assertEquals("a_x.txt", newName("a.txt"));
        main.onBackPressed();
        filter(R.id.b_insertr, null, null, R.id.extension);
        assertEquals("a.txt_x", newName("a.txt"));
    }

    /**
     * The mask a* keeps only ab.jpg and ac.jpg selected. The front insertion that follows changes
     * only selected rows, so bc.jpg shows "-".
     */
    @Test public void mask_keepsOnlyMatchingNamesSelected_forTheNextFunction() throws Exception {
        files(new File(STORAGE, "d"), "ab.jpg", "ac.jpg", "bc.jpg");
        open("d");
        filter(R.id.b_mask, "", "a*");
        assertTrue(Directory.getNodeList().get(position("ab.jpg")).isSelected());
        assertTrue(Directory.getNodeList().get(position("ac.jpg")).isSelected());
        assertFalse(Directory.getNodeList().get(position("bc.jpg")).isSelected());
        filter(R.id.b_insertl, "", "x");
        assertEquals("xab.jpg", newName("ab.jpg"));
        assertEquals("-", newName("bc.jpg"));
    }

    /**
     * Sorting by name first fixes the counter order, giving Ab.txt 1 and Cd.txt 2. As the expected
     * names show, $n gives 1 and 2, $n(3) gives 001 and 002, and $n(2,5) gives 05 and 06. $l1 and
     * $u2 turn Ab into aB and Cd into cD.
     */
    @Test public void replaceParameters_counterCaseAndExifDate() throws Exception {
        File dir = files(new File(STORAGE, "d"), "Ab.txt", "Cd.txt");
        jpeg(dir, "img.jpg", "2021:05:06 07:08:09");
        open("d");
        menu(R.id.b_sort_name_up);
        filter(R.id.b_replace, "?*", "$n_$n(3)_$n(2,5)_$l1$u2");
        assertEquals("1_001_05_aB.txt", newName("Ab.txt"));
        assertEquals("2_002_06_cD.txt", newName("Cd.txt"));
        main.onBackPressed();
        // $x turns the EXIF date 2021:05:06 07:08:09 into 2021.05.06_07.08.09.
        filter(R.id.b_replace, "img", "$x");
        assertEquals("2021.05.06_07.08.09.jpg", newName("img.jpg"));
        // The image whose EXIF date was read must no longer be held open by this process.
        assertFalse(openFiles().contains(new File(dir, "img.jpg").getCanonicalPath()));
    }

    /** The files this process holds open. */
    private static List<String> openFiles() throws Exception {
        // Each entry of /proc/self/fd is a link to what that descriptor has open, so this lists
        // open paths on Linux.
        List<String> open = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor can close between listing and reading its link; such an entry is
                // skipped, not failed.
                try {
                    open.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException closedMeanwhile) { }
            }
        }
        return open;
    }

    /**
     * new_b.txt already exists with the content keep. The regex ^(.)$ with new_$1 matches the name
     * without its extension, so a.txt is renamed. b.txt must stay, and the existing new_b.txt must
     * keep its content.
     */
    @Test public void rename_renamesOnDiskReportsAndLogs_withoutOverwriting() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a.txt", "b.txt");
        Files.writeString(new File(dir, "new_b.txt").toPath(), "keep");
        open("d");
        File logs = main.getExternalFilesDir("");
        // Logs other than system.log are counted before the run, so the later check sees exactly
        // one new log file from it.
        int logCount = logs.list((folder, name) -> !name.endsWith("system.log")).length;
        filter(R.id.b_replace, "^(.)$", "new_$1", R.id.regex);
        rename();
        assertEquals("1" + main.getString(R.string.norename), toast());
        assertTrue(new File(dir, "new_a.txt").exists());
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(new File(dir, "b.txt").exists());
        assertEquals("keep", Files.readString(new File(dir, "new_b.txt").toPath()));
        assertEquals(logCount + 1, logs.list((folder, name) -> !name.endsWith("system.log")).length);
    }

    /**
     * After the first run, undo fills the preview with the names from before that run, so b.txt
     * previews as a.txt. A second rename() then writes the old names back to disk.
     */
    @Test public void undo_givesTheLastRunsFilesTheirNamesBack() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a.txt");
        open("d");
        filter(R.id.b_replace, "a", "b");
        rename();
        assertTrue(new File(dir, "b.txt").exists());
        click(R.id.b_undo);
        assertEquals("a.txt", newName("b.txt"));
        rename();
        assertTrue(new File(dir, "a.txt").exists());
        assertFalse(new File(dir, "b.txt").exists());
    }

    /**
     * A tap toggles a row's selection, and its preview follows: an unselected row shows "-" and a
     * selected one gets the new name again.
     */
    @Test public void select_tapTogglesARow_andSelectAllFlipsTheList() throws Exception {
        files(new File(STORAGE, "d"), "a.txt", "b.txt");
        open("d");
        filter(R.id.b_replace, "*", "x$1");
        tap(position("a.txt"));
        assertFalse(Directory.getNodeList().get(position("a.txt")).isSelected());
        assertEquals("-", newName("a.txt"));
        assertEquals("xb.txt", newName("b.txt"));
        tap(position("a.txt"));
        assertEquals("xa.txt", newName("a.txt"));

        // After back, the first selectall leaves every node unselected. The second selects every
        // file, while folders may stay unselected.
        main.onBackPressed();
        click(R.id.selectall);
        for (Node node : Directory.getNodeList()) assertFalse(node.isSelected());
        click(R.id.selectall);
        for (Node node : Directory.getNodeList()) assertTrue(node.isSelected() || node.isDirectory());
    }

    /**
     * The history list shows an entry as search ► replace. A long press opens it for editing, and
     * typing m/i§ne into the replace field stores the label mine, as the assertion checks.
     */
    @Test public void filterHistory_reusesEditsAndKeepsFiltersAcrossRestarts() throws Exception {
        files(new File(STORAGE, "d"), "a.txt");
        open("d");
        filter(R.id.b_replace, "a", "b");
        main.onBackPressed();
        click(R.id.b_replace);
        click(R.id.b_down);
        ListView list = main.mySpinner;
        assertEquals("a ► b", list.getAdapter().getItem(0).toString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        ((EditText) view(R.id.replace)).setText("m/i§ne");
        click(R.id.ok);
        assertEquals("mine", Filter.getFilterList().get(0).getLabel());

        // After start() the label is still there, shown as mine: a ► b. A click fills the dialog
        // from it, and ok applies a to b again.
        start();
        click(R.id.b_replace);
        click(R.id.b_down);
        list = main.mySpinner;
        assertEquals("mine: a ► b", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("a", ((EditText) view(R.id.search)).getText().toString());
        click(R.id.ok);
        assertEquals("b.txt", newName("a.txt"));

        // A long press and then delfilter removes the only entry, which leaves the history empty.
        main.onBackPressed();
        click(R.id.b_replace);
        click(R.id.b_down);
        main.mySpinner.getOnItemLongClickListener().onItemLongClick(main.mySpinner, null, 0, 0);
        idle();
        click(R.id.delfilter);
        assertTrue(Filter.getFilterList().isEmpty());
    }

    /** Records one job of one replace on the open folder; the job dialog shows it afterwards. */
    void record(String search, String replace) {
        // The record menu item is chosen twice, once before and once after the replace and the
        // b_plus press. The job dialog shows up after the second choice.
        menu(R.id.b_record);
        filter(R.id.b_replace, search, replace);
        click(R.id.b_plus);
        menu(R.id.b_record);
    }

    /**
     * Recording lists one action labelled with the replace and writes a jobs file into the app's
     * files folder. The node list still holds a.txt under its old name.
     */
    @Test public void recordAJob_showsItsActionsAndSavesIt() throws Exception {
        files(new File(STORAGE, "d"), "a.txt");
        open("d");
        record("a", "b");
        assertTrue(main.jobDialog.isShowing());
        assertEquals(1, main.j_mySpinner.getAdapter().getCount());
        assertTrue(main.j_mySpinner.getAdapter().getItem(0).toString().startsWith(main.getString(R.string.replace) + ": a ► b"));
        assertTrue(new File(main.getFilesDir(), "jobs").exists());
        assertEquals("a.txt", Directory.getNodeList().get(position("a.txt")).getName());
    }

    /**
     * Two recorded jobs give two archive entries. Opening the first one disables the back button,
     * and j_forward and j_back move Job.actual between the two jobs in jobList.
     */
    @Test public void jobArchive_stepsCopiesPastesRenamesSavesAndDeletes() throws Exception {
        files(new File(STORAGE, "d"), "a.txt");
        open("d");
        record("a", "b");
        main.jobDialog.dismiss();
        record("a", "c");
        main.jobDialog.dismiss();
        menu(R.id.b_jobs);
        ListView archive = main.mySpinner;
        assertEquals(2, archive.getAdapter().getCount());
        archive.performItemClick(null, 0, 0);
        idle();
        assertTrue(main.jobDialog.isShowing());
        assertFalse(main.back.isEnabled());
        click(R.id.j_forward);
        assertSame(Job.jobList.list.get(1), Job.actual);
        click(R.id.j_back);
        assertSame(Job.jobList.list.get(0), Job.actual);

        // With the first action picked, copy and paste make two actions, and cut brings the count
        // back to one. The name typed into j_jobname is kept by save.
        ListView actions = main.j_mySpinner;
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        click(R.id.j_copy);
        click(R.id.j_paste);
        assertEquals(2, Job.actual.actions.size());
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        click(R.id.j_cut);
        assertEquals(1, Job.actual.actions.size());
        main.j_jobname.setText("first");
        click(R.id.j_jobname);
        click(R.id.save);
        assertEquals(main.getString(R.string.jobsaved), toast());
        assertEquals("first", Job.jobList.list.get(0).name);

        // help1 asks for the #jobs anchor, and archive shows the archive dialog. jobdel deletes
        // the open job after the deljob confirmation, which leaves one entry in both the list and
        // the adapter.
        menu(R.id.b_jobs);
        main.mySpinner.performItemClick(null, 0, 0);
        idle();
        click(R.id.help1);
        assertEquals("#jobs", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("label"));
        click(R.id.archive);
        assertTrue(main.archiveDialog.isShowing());
        main.archiveDialog.dismiss();
        click(R.id.jobdel);
        confirm(main.getString(R.string.deljob));
        assertEquals(1, Job.jobList.list.size());
        assertEquals(1, main.mySpinner.getAdapter().getCount());

        // Deleting the second job empties the list, and it stays empty after a new start().
        main.mySpinner.performItemClick(null, 0, 0);
        idle();
        click(R.id.jobdel);
        confirm(main.getString(R.string.deljob));
        start();
        assertTrue(Job.jobList.list.isEmpty());
    }

    /**
     * jobList is replaced with an empty one before the restart, so the job listed afterwards is
     * one that start() loaded again. j_execute previews it on the open folder, and rename()
     * applies it.
     */
    @Test public void jobArchive_executePreviewsASavedJobAfterARestart_andRenames() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a.txt");
        open("d");
        record("a", "b");
        Job.jobList = new JobList();
        start();
        menu(R.id.b_jobs);
        main.mySpinner.performItemClick(null, 0, 0);
        idle();
        click(R.id.j_execute);
        assertEquals("b.txt", newName("a.txt"));
        rename();
        assertTrue(new File(dir, "b.txt").exists());
    }

    /**
     * Modification times put the files in the order b, c, a, which differs from name order. Name
     * down gives c, b, a. Date up gives b, c, a and unchecks the name item.
     */
    @Test public void sort_byNameAndDate_andAgainUnchecks() throws Exception {
        File dir = files(new File(STORAGE, "d"), "b.txt", "a.txt", "c.txt");
        new File(dir, "a.txt").setLastModified(3_000_000_000L);
        new File(dir, "b.txt").setLastModified(1_000_000_000L);
        new File(dir, "c.txt").setLastModified(2_000_000_000L);
        open("d");
        menu(R.id.b_sort_name_down);
        assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), names());
        menu(R.id.b_sort_date_up);
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), names());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.b_sort_name_down).isChecked());
        // Choosing the checked date item again turns sorting off: C.SORTED returns to 0 and the
        // item is unchecked.
        menu(R.id.b_sort_date_up);
        assertEquals(0, C.SORTED);
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.b_sort_date_up).isChecked());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Node node : Directory.getNodeList()) names.add(node.getName());
        return names;
    }

    /**
     * Thumbnails are off at first, so the image cell has zero width. After the menu item it is
     * wider and holds a bitmap.
     */
    @Test public void thumbnails_showOnImageRows() throws Exception {
        File dir = files(new File(STORAGE, "d"), "t.txt");
        jpeg(dir, "p.jpg", null);
        open("d");
        assertEquals(0, row("p.jpg").findViewById(R.id.thumbNail).getLayoutParams().width);
        menu(R.id.thumbnails);
        ImageView thumb = row("p.jpg").findViewById(R.id.thumbNail);
        assertTrue(thumb.getLayoutParams().width > 0);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

        // an index queued for a list that has shrunk since is skipped, and the loader goes on
        int stale = Directory.getNodeList().size();
        Directory.fileAdapter.newPosition(stale);
        waitFor(() -> !main.positions.contains(stale) && (main.thumbnailThread.getState() == Thread.State.WAITING
                || main.thumbnailThread.getState() == Thread.State.TERMINATED));
        assertTrue(main.thumbnailThread.isAlive());
    }

    /**
     * main() opens folder d and returns the activity whose assets hold the help page. The menu
     * item starts HelpActivity, and its WebView loads the page at anchor 1.
     */
    @Test public void help_opensThePageAtTheAnchorOfEachCaller() throws Exception {
        String page = new String(main().getAssets().open(main.getString(R.string.helpfile)).readAllBytes());
        menu(R.id.b_help);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:android_asset/help.html#1", shadowOf(web).getLastLoadedUrl());

        // Each filter dialog's help button sends its own anchor in the label extra. The last loop
        // checks that every anchor used appears as an id in the page.
        int[] buttons = {R.id.b_replace, R.id.b_delete, R.id.b_insertl, R.id.b_insertr, R.id.b_mask};
        String[] anchors = {"#ersetzen", "#loeschen", "#vorne", "#hinten", "#maske"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            click(R.id.help);
            assertEquals(anchors[i], shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("label"));
        }
        for (String anchor : new String[]{"1", "jobs", "ersetzen", "loeschen", "vorne", "hinten", "maske", "editf"})
            assertTrue(anchor, page.contains("id=\"" + anchor + "\""));
    }

    /**
     * Shared setup for tests that only need an open folder: d holding the single file a.txt.
     */
    private MainActivity main() throws Exception {
        files(new File(STORAGE, "d"), "a.txt");
        return open("d");
    }

    /**
     * The picker choice first asks for confirmation with the root text, and then the picker
     * returns the tree of the SD volume's root. The starter shows again, select_external lists the
     * card, and rename and undo are checked on the card's own files.
     */
    @Test public void sdCard_listsTheCardAfterChoosingItsRoot_renamesAndUndoes() throws Exception {
        files(new File(sdCard, "dcim"), "a.txt");
        files(sdCard, "b.txt");
        start();
        click(R.id.select_picker);
        confirm(main.getString(R.string.root));
        SystemPicker.pickTree(main, DocumentsContract.buildTreeDocumentUri(
                FileDocumentsProvider.EXTERNAL, FileDocumentsProvider.SD_VOLUME + ":"));
        idle();
        assertTrue(main.starter.isShowing());
        click(R.id.select_external);
        tap(position("dcim"));
        filter(R.id.b_replace, "a", "z");
        rename();
        assertTrue(new File(sdCard, "dcim/z.txt").exists());
        click(R.id.b_undo);
        rename();
        assertTrue(new File(sdCard, "dcim/a.txt").exists());
        assertFalse(new File(sdCard, "dcim/z.txt").exists());
    }

    /**
     * Builds the document Uri a picker returns for this provider authority and document id.
     */
    private Uri document(String authority, String id) {
        return DocumentsContract.buildDocumentUri(authority, id);
    }

    /**
     * The drive button stays disabled until the b_enable_g menu item. Picking two local documents
     * opens their folder with all three files, but only the two picked are selected. The front
     * insertion therefore renames a and b and leaves c.
     */
    @Test public void pickedFiles_localOnesArePreselectedInTheirFolder_driveOnesStandAlone() throws Exception {
        File dir = files(new File(STORAGE, "pick"), "a.txt", "b.txt", "c.txt");
        files(drive, "d1.txt", "d2.txt", "d3.txt");
        start();
        assertFalse(view(R.id.select_gdrive).isEnabled());
        menu(R.id.b_enable_g);
        click(R.id.select_gdrive);
        confirm(main.getString(R.string.media));
        SystemPicker.pickDocuments(main, document(FileDocumentsProvider.EXTERNAL, "primary:pick/a.txt"),
                document(FileDocumentsProvider.EXTERNAL, "primary:pick/b.txt"));
        waitFor(() -> Directory.getNodeList().size() == 3 && main.dirname.getText().toString().endsWith("pick"));
        assertFalse(Directory.getNodeList().get(position("c.txt")).isSelected());
        filter(R.id.b_insertl, "", "n");
        rename();
        assertTrue(new File(dir, "na.txt").exists() && new File(dir, "nb.txt").exists() && new File(dir, "c.txt").exists());

        // Picking two drive documents sets C.TRUE_GDRIVE and lists only those two, so d3.txt on
        // the drive keeps its name.
        main.onBackPressed();
        click(R.id.select_gdrive);
        confirm(main.getString(R.string.media));
        SystemPicker.pickDocuments(main, document(FileDocumentsProvider.DRIVE, "drive:d1.txt"),
                document(FileDocumentsProvider.DRIVE, "drive:d2.txt"));
        waitFor(() -> C.TRUE_GDRIVE && Directory.getNodeList().size() == 2);
        filter(R.id.b_insertl, "", "g");
        rename();
        assertTrue(new File(drive, "gd1.txt").exists() && new File(drive, "gd2.txt").exists() && new File(drive, "d3.txt").exists());
    }

    /**
     * A file placed in the external files folder is removed by the delete-log menu item.
     */
    @Test public void logs_areDeletedFromTheMenu() throws Exception {
        main();
        File log = new File(main.getExternalFilesDir(""), "old.log");
        log.createNewFile();
        menu(R.id.b_deletelog);
        assertFalse(log.exists());
    }

    /**
     * With vibration turned on, a press on a filter button makes the vibrator run. Changing the
     * night qualifier before each start() decides what C.DARK becomes.
     */
    @Test public void settings_vibrationOnTaps_andThemeFollowsNightMode() throws Exception {
        main();
        menu(R.id.b_vibration);
        click(R.id.b_replace);
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        RuntimeEnvironment.setQualifiers("+night");
        start();
        assertTrue(C.DARK);
        RuntimeEnvironment.setQualifiers("+notnight");
        start();
        assertFalse(C.DARK);
    }

    /**
     * The mail item starts an intent whose EXTRA_INTENT is an ACTION_SEND. The buy item opens a
     * market link, and exit finishes the activity after confirmation.
     */
    @Test public void leaveMailAndBuy_startTheirIntents() throws Exception {
        start();
        menu(R.id.sendmail);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        menu(R.id.b_buyfull);
        assertEquals("market://details?id=multiple.pwrename.full.release", shadowOf(main).getNextStartedActivity().getDataString());
        menu(R.id.b_exit);
        confirm(main.getString(R.string.exit));
        assertTrue(main.isFinishing());
    }

    @Test public void crash_writesTheStackTraceToErrorLog() throws Exception {
        // A silent default handler keeps the thread's exception from reaching the runner, and the
        // old handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            start();
            Thread crash = new Thread(() -> { throw new IllegalStateException("crash test"); });
            crash.start();
            // join waits for the thread to end before error.log in the external files folder is
            // read for the trace.
            crash.join();
            String log = Files.readString(new File(main.getExternalFilesDir(""), "error.log").toPath());
            assertTrue(log, log.contains("IllegalStateException: crash test"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
