/*
 * The main screen of a bulk file renamer. It opens a folder (a stored tree Uri, the primary
 * storage root, a tree chosen in the system picker, or documents picked one by one) as a Directory
 * and lists its nodes in a RecyclerView. It also drives filter preview, rename, undo, and the
 * recording and editing of jobs. Screen mode lives in the static state field, and setState maps
 * each STATE to which buttons and menu items are shown. Toggles and folder Uris persist in the
 * "my_sp" preferences. A background thread takes row indices from the positions set, loads 60x60
 * thumbnails, and posts each index to progressBarHandler, which refreshes that row.
 */
package multiple.rename.powerrenamer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Size;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * One onClick switch serves the main layout, the start dialog and the job dialog, telling them
 * apart by view id; onCancel handles cancelling the start dialog and any other dialog that
 * registers this listener.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener,
        DialogInterface.OnCancelListener {
    /**
     * String form of the external tree Uri stored under "URI2"; the empty string means none has
     * been chosen, and showStarter then disables the external button.
     */
    static String sdUri = "";
    /**
     * Screen mode shared with the rest of the package; setState writes it last, and onBackPressed
     * and the EXIT dialog branch read it to decide what to do.
     */
    static STATE state = STATE.INIT;

    // logic to display threadwise a list of thumbnails while
    // filling the RecyclerView:
    public static final Handler progressBarHandler = new MyHandler();

    // global thumbnail cache, keyed by Uri
    static final SimpleArrayMap<Uri,Bitmap> thumbHash = new SimpleArrayMap<>(510);
    /**
     * Opened in onCreate before anything reads it; every persisted toggle, the stored folder Uris
     * and the "global" and "media" flags live in this one preferences file.
     */
    SharedPreferences mSp;
    /**
     * Packed result read by renameFinished: value / 10000 is the count it calls noRenames and
     * value % 10000 the error count, so 20003 gives 2 and 3.
     */
    public int progressBarStatus = 0;

    // MAIN ViewGroup Elements:
    AlertDialog archiveDialog, starter, jobDialog, createFilterDialog;
    Mask mask;
    ViewGroup viewGroup;
    Button rename, gdrive, extern;
    TextView recording, dirname, filtertext, global_header;
    ImageButton selectall, plus, back, forward,
                save, copy, cut, paste;
    private ImageButton undo;
    /**
     * Currently opened folder; stays null until a folder opens, so most handlers check it before
     * use.
     */
    Directory directory;
    /**
     * Both the filter and the archive dialog builders assign mySpinner, so it refers to whichever
     * dialog was built last.
     */
    ListView mySpinner, j_mySpinner;
    public ProgressBar progressBar;
    /**
     * Set outside this file; renameFinished shows it once and then clears it.
     */
    String renameAllError;
    /**
     * Action taken from a job by copy or cut; paste is enabled only while this is non-null.
     */
    SingleAction clipboard = null;
    ActionBar bar;
    MenuItem menu_frename, menu_sync,
            menu_jobs,menu_vibration, menu_dark, menu_thumbnails, menu_buy, menu_record,
            menu_help, name_down,name_up, date_down, date_up;
    EditText j_jobname;
    LinearLayout simplebuttons;
    Vibrator vibrator;
    /**
     * While true, onClick and onOptionsItemSelected return without acting, so no input reaches the
     * directory during a long operation.
     */
    boolean progressBarIsActive = false;
    RelativeLayout scroll;
    RecyclerView recycler;
    private InsertLeft insertLeftDialog;
    private InsertRight insertRightDialog;
    private Delete deleteDialog;
    private Replace replaceDialog;

    /**
     * Last SingleAction created while recording; the b_plus and b_record handlers append it to the
     * recorded job.
     */
    SingleAction singleAction = null;

    /**
     * When non-null, the exit menu item closes this dialog instead of asking whether to quit.
     */
    private AlertDialog helpDialog = null;

    /**
     * Work queue of adapter row indices for the thumbnail thread, guarded by its own monitor.
     * Being a set, a row requested twice before it is taken is loaded only once. The worker waits
     * on this object while it is empty, so code that adds indices has to notify it for the worker
     * to wake.
     */
    final HashSet<Integer> positions = new HashSet<>();

    /**
     * Worker loop: it takes one index under the lock, loads the bitmap outside the lock so code
     * adding indices is not held up by disk reads, then posts the index to the UI handler. Indices
     * are taken in set iteration order, not in the order they were added.
     */
    final Thread thumbnailThread = new Thread() {
        @Override
        public void run() {
            super.run();
            try {
                while(true) {
                    int index;
                    synchronized(positions) {
                        // A loop rather than a single wait, so a spurious wakeup, or a wakeup
                        // after onPause has cleared the set, simply waits again.
                        while(positions.size() == 0) {
                            positions.wait();
                        }
                         // The index is removed before loading starts, so a request for the same
                         // row that arrives during the load is queued again rather than lost.
                         index = positions.iterator().next();
                        positions.remove(index);
                    }
                    getBitmap(MainActivity.this, index);
                    // The row index travels as the message's what value; MyHandler turns it into
                    // notifyItemChanged on the UI thread.
                    progressBarHandler.sendEmptyMessage(index);
                }
            } catch (Exception e) {
                // Any exception, including the interrupt from onDestroy while waiting, ends the
                // thread for good; it is started once in onCreate and never restarted.
                return;
            }
        }
    };

    /**
     * Does nothing when no view has focus or no input service is available; otherwise it hides the
     * keyboard using the focused view's window token.
     */
    static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(activity.getCurrentFocus() == null || inputMethodManager == null) return;
        inputMethodManager.hideSoftInputFromWindow(
                Objects.requireNonNull(activity.getCurrentFocus()).getWindowToken(), 0);
    }

    /**
     * mx becomes the bar's maximum; setting progressBarIsActive blocks taps and menu input until
     * stopProgressBar runs.
     */
    void startProgressBar(int mx) {
        progressBarIsActive = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(mx);
    }
    void stopProgressBar() {
        progressBarIsActive = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The parameter shadows the static field: each branch sets visibility for the current mode,
     * and the static is updated only after the switch. In the GETLAST branch the parameter itself
     * is changed to INIT, so the final assignment records INIT whether or not the last folder
     * opens.
     */
    void setState(STATE state) {
        boolean folderFound;
        // The text row is made visible in every mode, including INIT.
        scroll.setVisibility(View.VISIBLE);
        switch (state) {
            case GETLAST:
                state = STATE.INIT;
                MainActivity.state = state;
                // On success getMainFolder has already replaced directory with the last used
                // folder read from the "LASTD" key.
                folderFound = getMainFolder("LASTD");
                undo.setVisibility(View.INVISIBLE);
                if(!folderFound) {
                    showStarter();
                    break;
                }
                // last folder restored: continue as NORMAL
            case NORMAL:
                // checked everything below the sub-title row
                simplebuttons.setVisibility(View.VISIBLE);
                setEnabled(menu_jobs, true);
                undo.setVisibility(View.INVISIBLE);
                rename.setVisibility(View.INVISIBLE);
                plus.setVisibility(View.INVISIBLE);
                selectall.setVisibility(View.VISIBLE);
                // directory can still be null here, as after a failed folder open from the start
                // dialog, so sorting and filter reset run only when a folder is loaded.
                if(directory != null) {
                    directory.sortAndSetDirname();
                    // Resets to VOIDFILTER, so entering NORMAL always drops any previewed
                    // renaming.
                    setInitFilter();
                }
                break;

            case INIT:
                showStarter();
                break;

            case UNDO_POSSIBLE:
                simplebuttons.setVisibility(View.VISIBLE);
                setEnabled(menu_jobs, true);
                undo.setVisibility(View.VISIBLE);
                rename.setVisibility(View.INVISIBLE);
                plus.setVisibility(View.INVISIBLE);
                selectall.setVisibility(View.VISIBLE);
                break;

            case CONFIRM:
                simplebuttons.setVisibility(View.INVISIBLE);
                setEnabled(menu_jobs,false);
                // Undo is offered in CONFIRM only when original names were recorded; an empty
                // originalName map means there is nothing to restore.
                if(Directory.originalName.size() > 0)
                        undo.setVisibility(View.VISIBLE);
                rename.setVisibility(View.INVISIBLE);
                plus.setVisibility(View.INVISIBLE);
                break;


            case FILTER_READY:
            case FILTER_READY_FOR_UNDO:
                simplebuttons.setVisibility(View.INVISIBLE);
                setEnabled(menu_jobs, false);
                undo.setVisibility(View.INVISIBLE);
                // While recording, the plus button replaces the rename button, so a previewed
                // filter is added to the job instead of being applied to files.
                if(C.RECORDING) {
                    plus.setVisibility(View.VISIBLE);
                    rename.setVisibility(View.INVISIBLE);
                }
                else {
                    rename.setVisibility(View.VISIBLE);
                    plus.setVisibility(View.INVISIBLE);
                }
                selectall.setVisibility(View.INVISIBLE);
                break;


        }
        // Every branch, including GETLAST, ends here, so the static always matches the last call.
        MainActivity.state = state;
    }

    void showKeyboard() {
        // SHOW_FORCED toggles the soft keyboard; it is called after the job dialog opens so the
        // name field can be edited at once.
        InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    void setDirname() {
        // Does nothing when no folder is loaded, leaving the previous label in place.
        if(directory != null)
            setDirname(directory.canonicalDir);
    }

    void setDirname(String txt) {
        dirname.setText(txt);
    }

    /**
     * Must run after super.onCreate, since it inflates the layout and builds the edit dialogs with
     * this activity as their context. The start dialog is built here too, so showStarter can only
     * be used after this point.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        viewGroup = findViewById(android.R.id.content);
        undo = findViewById(R.id.b_undo);
        dirname = findViewById(R.id.b_dirname);
        recording = findViewById(R.id.b_recording);
        filtertext = findViewById(R.id.b_filter);
        scroll = findViewById(R.id.b_texts);
        selectall = findViewById(R.id.selectall);
        rename = findViewById(R.id.b_rename);
        plus = findViewById(R.id.b_plus);
        simplebuttons = findViewById(R.id.simplebuttons);
        recycler = findViewById(R.id.recycler);
        insertLeftDialog = new InsertLeft(this);
        mask = new Mask(this);
        insertRightDialog = new InsertRight(this);
        deleteDialog = new Delete(this);
        replaceDialog = new Replace(this);
        starter = initStartDialog();
        starter.setCanceledOnTouchOutside(false);
        // The options menu does not exist yet at this point, so menu_jobs is still null;
        // setEnabled skips null items rather than failing.
        clearDirectory();
    }

    /**
     * Drops the folder reference and hides the action buttons but leaves the static state alone;
     * callers set the state themselves afterwards.
     */
    private void clearDirectory() {
        directory = null;
        simplebuttons.setVisibility(View.INVISIBLE);
        setEnabled(menu_jobs, false);
        rename.setVisibility(View.INVISIBLE);
        plus.setVisibility(View.INVISIBLE);
    }

    /**
     * Caches the menu items in fields and sets their check marks from the stored flags; the
     * folder-rename and sync items start checked as stored but disabled.
     */
    private void initMenu(Menu menu) {
        menu_frename = menu.findItem(R.id.b_frename);
        menu_sync = menu.findItem(R.id.b_sync);
        menu_frename.setChecked(C.FOLDER_RENAME);
        menu_frename.setEnabled(false);
        menu_sync.setChecked(C.SYNC);
        menu_sync.setEnabled(false);
        menu_vibration = menu.findItem(R.id.b_vibration);
        menu_vibration.setChecked(C.VIBRATION);
        menu_dark = menu.findItem(R.id.b_dark_theme);
        menu_dark.setChecked(C.DARK);
        // From API 29 onward onCreate takes the theme from the system night mode, so the manual
        // dark toggle is hidden there.
        if(Build.VERSION.SDK_INT >= 29)
            menu_dark.setVisible(false);
        menu_thumbnails = menu.findItem(R.id.thumbnails);
        menu_thumbnails.setChecked(C.THUMBNAILS);
        menu_buy = menu.findItem(R.id.b_buyfull);
        menu_record = menu.findItem(R.id.b_record);
        menu_jobs = menu.findItem(R.id.b_jobs);
        menu_help = menu.findItem(R.id.b_help);
        menu_help.setIcon(C.DARK? R.drawable.help_blue : R.drawable.help);

        name_down = menu.findItem(R.id.b_sort_name_down);
        name_up = menu.findItem(R.id.b_sort_name_up);
        date_down = menu.findItem(R.id.b_sort_date_down);
        date_up = menu.findItem(R.id.b_sort_date_up);
    }


    /**
     * Asks for several documents at once and sends the result to onActivityResult with request
     * code 201. The first activity that resolves the intent is pinned as an explicit component
     * before the chooser is built, so the chooser opens that picker.
     */
    void getFilesFromPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra("android.provider.extra.PROMPT", getString(R.string.selectgoogle));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty resolve list means no app can serve ACTION_OPEN_DOCUMENT, and the user gets a
        // toast instead of a picker.
        if (resolveInfoList.size() > 0) {
            ActivityInfo activityInfo = resolveInfoList.get(0).activityInfo;
            String packageName = activityInfo.packageName;
            String className = activityInfo.name;
            intent.setComponent(new ComponentName(packageName, className));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(Intent.createChooser(intent, "Select files"), 201);
            }
        }
        else
            shortMessage("no Picker installed");
    }

    /**
     * Opens the Uri stored under "URI13.2.2", or C.ROOT when that key is unset. If the Directory
     * constructor throws, directory keeps its previous value, which is null when a caller cleared
     * it first, and the exception text is shown.
     */
    void getInternalFolder() {
        String uri_string =
                mSp.getString("URI13.2.2", null);
        if(uri_string == null)
            // if you come here first, give only C.ROOT
            uri_string = C.ROOT;
        try {
            directory = new Directory(this, Uri.parse(uri_string), (Directory) null);
        } catch (Exception e) {
            shortMessage(e.getMessage());
        }
    }

    /**
     * Returns true only if the Uri stored under this key opens as a Directory; the marker value
     * C.GDRIVE counts as not found.
     */
    boolean getMainFolder(String key) { // returns true if the stored folder could be opened
        // The C.GDRIVE marker is tested before any parsing, so it never reaches Uri.parse.
        String stored = mSp.getString(key, null);
        if(stored != null && stored.equals(C.GDRIVE))
            return false;
        Uri uri = stored == null ? null: Uri.parse(stored);
        // Only the "URI2" key prompts the user; its GET_FOLDER positive button opens the tree
        // picker, whose result is later stored under that key.
        if(uri == null) {
            if(key.equals("URI2"))
                dialog(getString(R.string.getsd),"ok", null, SimpleAction.GET_FOLDER);
            return false;
        }
        // A constructor exception counts as not found; directory then keeps whatever it held
        // before.
        try{
            directory = new Directory(MainActivity.this, uri, (Directory) null);
            return true;
        } catch (Exception e) {
           return false;
        }
    }

    /**
     * True with no folder open, or when the open folder has no parent Directory; cantGoback uses
     * this as its stop condition.
     */
    private boolean isRootFileTree() {
        return directory == null || directory.getParentDir() == null;
    }



    /**
     * Result arrives with request code 200. The persistable flag is what lets onActivityResult
     * call takePersistableUriPermission, so the stored Uri still works after a restart.
     */
    private void getFolderFromPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra("android.content.extra.SHOW_ADVANCED",true);
        // The prompt extra is added only from API 23 on; older versions get the picker without it.
        if(Build.VERSION.SDK_INT >= 23)
            intent.putExtra("android.provider.extra.PROMPT", getString(R.string.selectfolder));
        startActivityForResult(intent, 200);
    }

    /**
     * Asks for the storage permissions with request code 100 when either check fails, but does not
     * wait for the answer: setState(GETLAST) runs at once in both cases.
     */
    private void getPermissions() {
        int permissionCheck1 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheck2 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED ||
                permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.MANAGE_DOCUMENTS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        // try to reopen the last used folder
        setState(STATE.GETLAST);
    }

    /**
     * Copies the stored toggles into static flags; every boolean defaults to false and the log
     * limit to 5. The home icon depends on C.DARK, so this has to run after onCreate has settled
     * the theme.
     */
    private void initializePersistantDataAndActionBar() {
        C.logLimit = mSp.getInt("Loglimit",5);
        C.EXTENSION = mSp.getBoolean("extension",false);
        C.REGULAR_EXPRESSION = mSp.getBoolean("regular",false);
        C.CASE_SENSITIVE = mSp.getBoolean("case",false);
        C.THUMBNAILS = mSp.getBoolean("thumbnails", false);
        C.SYNC = mSp.getBoolean("sync",false);
        C.VIBRATION = mSp.getBoolean("vibration",false);
        Filter.initOldFilters(this, mSp);
        bar = getSupportActionBar();
        if(bar != null) {
            bar.setHomeAsUpIndicator(C.DARK ?
                    R.drawable.home_blue :
                    R.drawable.home);
            try {
                bar.setDisplayShowHomeEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayUseLogoEnabled(true);
            } catch (Exception e) {
                shortMessage(e.getMessage());
            }
        }
    }

    /**
     * apply() writes in the background, so the in-memory flag set by the caller is the value that
     * counts for the rest of the session.
     */
    private void setPersistent(String key, boolean booleans) {
        SharedPreferences.Editor mEdit = mSp.edit();
        mEdit.putBoolean(key, booleans);
        mEdit.apply();
    }

    void setPersistentString(String key, String string) {
        SharedPreferences.Editor mEdit = mSp.edit();
        mEdit.putString(key, string);
        mEdit.apply();
    }

    /**
     * Order matters here: the theme style is applied before super.onCreate and before any layout
     * is inflated, because applying it after inflation would not restyle views that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The null check keeps an already opened preferences object.
        if(mSp == null)
            mSp = getSharedPreferences("my_sp", Context.MODE_PRIVATE);
        // Stored value, default dark. On API 29+ it is overridden by the system night flag; an
        // undefined night mode leaves the stored value in place.
        C.DARK = mSp.getBoolean("dark", true);
        Configuration configuration = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= 29) {
            int nightModeFlags =
                    configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    C.DARK = true;
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    C.DARK = false;
                    break;
            }
        }
        if(C.DARK)
            getTheme().applyStyle(R.style.dark, true);
        else
            getTheme().applyStyle(R.style.light, true);
        super.onCreate(savedInstanceState);
        initViews();
        rename.setOnClickListener(this);
        plus.setOnClickListener(this);
        selectall.setOnClickListener(this);
        undo.setOnClickListener(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A grid with one column, which getFirstVisiblePosition can still read as a
        // LinearLayoutManager.
        recycler.setLayoutManager(new GridLayoutManager(this, 1));
        initRecycler();
        initializePersistantDataAndActionBar();
        Job.readData(this);
        sdUri = mSp.getString("URI2", "");
        // On a fresh instance directory is null, so permissions are requested and the last folder
        // is restored; the else branch only shows a fixed toast.
        if(directory == null)
            getPermissions();
        else
            shortMessage("MainActivity: 434");
        // The job dialog is built once here and reused; its buttons stay bound to the fields set
        // while it is built.
        jobDialog = initCreateJobDialog();
        try {
            // The instanceof test installs the handler only once per process, so recreate() for a
            // theme change does not wrap it again.
            if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(
                        new CustomExceptionHandler(this));
            }
        } catch (Exception e) {
            shortMessage(e.getMessage());
        }
        // A Thread object can be started only once; each activity instance, including one made by
        // recreate(), starts its own worker, and onDestroy interrupts it.
        thumbnailThread.start();
    }

    /**
     * Request codes: 200 is the tree picker, 201 the document picker, 999 the help screen; any
     * other code shows the start dialog.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        switch(request) {
            case 200:  // first set root folder:
                boolean restoreLast = true;
                if(result == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    if(uri != null) {
                        String path = uri.getPath();
                        if(path != null) {
                            restoreLast = false;
                            // Only a volume root is accepted: "/tree/primary:" ends with ':' and
                            // passes, while "/tree/primary:Music" does not and is rejected with
                            // the noroot message.
                            if(!path.endsWith(":")) {
                                shortMessage(getString(R.string.noroot));
                                setState(STATE.INIT);
                            }
                            else {
                                clearDirectory();
                                // The primary storage root is opened through getInternalFolder,
                                // not through the returned Uri, and no persistable permission is
                                // taken in this branch.
                                if(path.equals("/tree/primary:")) {
                                    getInternalFolder();
                                    setState(directory.canUndo()? STATE.UNDO_POSSIBLE: STATE.NORMAL);
                                }
                                else {
                                    int flags =
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                    // The permission is persisted before the Uri is saved under
                                    // "URI2", so the stored folder can be reopened after a
                                    // restart.
                                    getContentResolver().takePersistableUriPermission(uri, flags);
                                    // Already guaranteed by the outer check, so this branch always
                                    // runs here.
                                    if (path.endsWith(":")) {
                                        setPersistentString("URI2", uri.toString());
                                        sdUri = uri.toString();
                                        shortMessage("ok");
                                        // Back to the start dialog, where the external button is
                                        // now enabled because sdUri is no longer empty.
                                        setState(STATE.INIT);
                                    }
                                }
                            }
                        }
                    }
                }
                // restoreLast stays true when the picker was cancelled or returned no path; the
                // last folder is then restored instead.
                if(restoreLast)
                    setState(STATE.GETLAST);
                break;
            // getData holds a single picked document and getClipData a multiple selection; both
            // are passed to the Directory constructor, which is called only after clearDirectory
            // has set directory to null.
            case 201: // gdrive Uris:
                if(result == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    ClipData clipdata = intent.getClipData();
                    clearDirectory();
                    try {
                        if(directory == null)
                            directory = new Directory(this, uri, clipdata);
                    } catch (Exception e) {
                        shortMessage(e.getMessage());
                        setState(STATE.INIT);
                    }
                } else
                    showStarter();
                break;

            // Returning from HelpActivity always lands in NORMAL, which also resets the filter
            // when a folder is open.
            case 999:  // callHelp
                setState(STATE.NORMAL);
                break;

            default: showStarter();break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsArray,
                                             int[] grantResults) {
        // The message appears only when the result array does not hold exactly three entries or
        // the request code is not 100; the individual grant values are not examined.
        if (grantResults.length != 3 || requestCode != 100)
            shortMessage(getString(R.string.permissionsDenied));
        super.onRequestPermissionsResult(requestCode, permissionsArray, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks any rename loop to stop, then empties the thumbnail queue so the worker does not
        // load rows for a list that may change.
        Directory.stopRenaming = true;
        synchronized(positions) {
            positions.clear();
        }
        // Holds Directory.SYNC while polling renameWorking once a second; because it is a
        // do-while, each pause waits at least one second on the calling thread.
        synchronized(Directory.SYNC) {
            do {
                try { Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.error("Thread aborted\n");
                }
            }
            while(Directory.renameWorking);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the thumbnail worker, which waits on positions, so no thread outlives its activity.
        thumbnailThread.interrupt();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the four edit dialogs and the mask dialog when the activity leaves the screen.
        deleteDialog.dismiss();
        replaceDialog.dismiss();
        insertRightDialog.dismiss();
        insertLeftDialog.dismiss();
        mask.dismiss();

    }

    /**
     * Needs a non-null directory. Clears the match counter, sets VOIDFILTER, applies it so every
     * row shows its current name, and empties the filter label.
     */
    private void setInitFilter() {
        Directory.numberOfMatches = 0;
        directory.setFilter(Filter.VOIDFILTER);
        directory.applyFilter();
        filtertext.setText("");
    }

    // END of starting ----------------- clicks --------------

    void callHelp(String what) {
        // The help anchor travels in the "label" extra; request code 999 makes onActivityResult
        // return to NORMAL afterwards.
        Intent helpView = new Intent(getApplicationContext(), HelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("label", what);
        helpView.putExtras(bundle);
        startActivityForResult(helpView, 999);
    }

    void flipRegex(boolean flip) {
        C.REGULAR_EXPRESSION = flip;
        // Persisted under "regular", the key initializePersistantDataAndActionBar reads at
        // startup.
        setPersistent("regular", C.REGULAR_EXPRESSION);
    }

    void flipFrename(boolean flip) {
        // Only the flag and check mark change; this setting is not written to preferences.
        C.FOLDER_RENAME = flip;
        menu_frename.setChecked(flip);
    }

    void flipSync(boolean flip) {
        C.SYNC = flip;
        menu_sync.setChecked(flip);
        // Writes the "fsync" key; the menu handler also writes "sync", the key read at startup.
        setPersistent("fsync", C.SYNC);
    }

    void flipExtension(boolean flip) {
        C.EXTENSION = flip;
        setPersistent("extension", C.EXTENSION);
    }

    void flipCase(boolean flip) {
        C.CASE_SENSITIVE = flip;
        setPersistent("case", C.CASE_SENSITIVE);
    }

    void flipThumbs(boolean flip) {
        // Changes the flag and its check mark and persists it; the menu handler then rebuilds the
        // adapter so rows pick up the new setting.
        C.THUMBNAILS = flip;
        menu_thumbnails.setChecked(flip);
        setPersistent("thumbnails", C.THUMBNAILS);
    }

    private void exit() {
        // The EXIT positive button finishes the activity; the negative one reopens the start
        // dialog only in INIT.
        dialog(getString(R.string.exit),
                getString(R.string.yes),getString(R.string.no), SimpleAction.EXIT);
    }

    /**
     * Needs an open directory. It restores list order, drops the preview filter, turns recording
     * off, restores the menu, stores the recorded job through Job.addNew and returns to NORMAL.
     */
    void stopRecording() {
        directory.reorder();
        directory.setFilter(Filter.VOIDFILTER);
        directory.applyFilter();
        C.RECORDING = false;
        recording.setVisibility(View.INVISIBLE);
        setEnabled(menu_jobs,true);
        menu_record.setTitle(getString(R.string.record));
        menu_record.setIcon(ContextCompat.getDrawable(this,R.drawable.record));
        shortMessage(getString(R.string.record_stop));
        Job.addNew(this);
        setState(STATE.NORMAL);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // While the progress bar runs, every item is swallowed; while a rename runs, any item only
        // asks it to stop.
        vibrate();
        if(progressBarIsActive)
            return true;

        if(Directory.renameWorking) {
            Directory.stopRenaming = true;
            return true;
        }
        switch (menuItem.getItemId()) {
            case R.id.b_deletelog:
                Logger.deleteFiles(MainActivity.this);
                shortMessage("o.k.");
                break;
            case R.id.b_enable_g:
                shortMessage(getString(R.string.gmode_enabled));
                // Persisting "global" makes showStarter enable the gdrive button in later sessions
                // too.
                setPersistent( "global", true);
                global_header.setEnabled(true);
                gdrive.setEnabled(true);
                break;
            case R.id.b_dark_theme:
                menuItem.setChecked(!menuItem.isChecked());
                C.DARK =  menuItem.isChecked();
                setPersistent("dark", C.DARK);
                // recreate() builds a new instance whose onCreate applies the chosen theme style
                // before inflating.
                this.recreate();
                break;

            case R.id.thumbnails:
                menuItem.setChecked(!menuItem.isChecked());
                flipThumbs(menuItem.isChecked());
                // re-init adapter and -beans with new settings:
                directory.reinit(this);
                directory.initializeAdapterWithNodelist();
                setPersistent("thumbnails", C.THUMBNAILS);
                break;

            case android.R.id.home:  // goto App selection view
                // Leaving for the start dialog is refused while recording; only a warning is
                // shown.
                if(C.RECORDING)
                    warn_home();
                else {
                    showStarter();
                    setState(STATE.INIT);
                }
                break;

            case R.id.b_buyfull:
                goToPlayStore("multiple.pwrename.full.release");
                break;


            case R.id.b_exit:
                // When a help dialog is open, this item closes it instead of asking to quit.
                if(helpDialog != null) {
                    helpDialog.hide();
                    helpDialog.dismiss();
                    helpDialog = null;
                }
                else {
                    exit();
                }
                break;

            case R.id.b_frename:
                menuItem.setChecked(!menuItem.isChecked());
                flipFrename(menuItem.isChecked());
                break;

            case R.id.b_sync:
                // The check mark is flipped first, so flipSync receives the new value.
                menuItem.setChecked(!menuItem.isChecked());
                flipSync(menuItem.isChecked());
                setPersistent("sync",C.SYNC);
                break;

            case R.id.b_vibration:
                menuItem.setChecked(!menuItem.isChecked());
                C.VIBRATION =  menuItem.isChecked();
                setPersistent("vibration",C.VIBRATION);
                break;


            case R.id.b_record:
                // Before stopping, any filter still previewed that is not VOIDFILTER is appended
                // as the job's last action.
                if(C.RECORDING) {
                    Filter filter = directory.getFilter();
                    if(!filter.equals(Filter.VOIDFILTER)) {
                        singleAction = new SingleAction(this,filter);
                        Job.recordedJob.actions.add(singleAction);
                    }
                    stopRecording();
                }
                else {
                    // The purchase dialog does not block: recording still starts below whatever
                    // the user answers.
                    if(Job.jobList.list.size() > 0) {
                        dialog(getString(R.string.sorryj), getString(R.string.yes),
                                getString(R.string.no), SimpleAction.BUY);
                    }
                    // Recording starts with every node selected, so the recorded actions apply to
                    // the whole folder.
                    for(Node node: Directory.getNodeList())
                        node.setSelected(true);
                    C.RECORDING = true;
                    recording.setVisibility(View.VISIBLE);
                    setEnabled(menu_jobs, false);
                    shortMessage(getString(R.string.record));
                    menu_record.setTitle(getString(R.string.record_stop));
                    menu_record.setIcon(ContextCompat.getDrawable(this,R.drawable.stop));
                    // Each recording starts a new Job; b_plus, flipAll and the stop branch append
                    // to it.
                    Job.recordedJob = new Job();
                    setState(STATE.NORMAL);
                }
                break;

            case R.id.b_jobs:
                archiveDialog = initCreateArchiveDialog();
                archiveDialog.show();
                break;

            case R.id.b_help:
                callHelp("#1");
            break;

            case R.id.b_sort_name_up:
            case R.id.b_sort_name_down:
            case R.id.b_sort_date_up:
            case R.id.b_sort_date_down:
                // The four sort items act as a radio group that can be unset. Tapping the checked
                // one clears it and sets C.SORTED to 0; tapping another unchecks all four, checks
                // it and stores its id. With name_up checked, tapping date_down stores the id of
                // b_sort_date_down.
                if(menuItem.isChecked()) {
                    menuItem.setChecked(false);
                    C.SORTED = 0;
                }
                else {
                    name_down.setChecked(false);
                    name_up.setChecked(false);
                    date_down.setChecked(false);
                    date_up.setChecked(false);
                    menuItem.setChecked(true);
                    C.SORTED = menuItem.getItemId();
                }
                // Re-sorting is followed by re-applying the current filter so the previewed names
                // follow the new order.
                if(directory != null) {
                    directory.sort();
                    directory.applyFilter();
                }
                break;

            case R.id.sendmail:
               // No break follows, so after sendMail the call also returns the superclass result
               // from default.
               sendMail();
            default:
                return super.onOptionsItemSelected(menuItem);
            }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.android_main_actions, menu);
        // Until this runs, every menu field is null, which is why setEnabled and the sort handler
        // guard against null.
        initMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Despite its name it has a side effect: unless at the root, it replaces directory with one
     * opened from the parent's Uri, whose parent is the grandparent, and returns false. The swap
     * happens under Directory.SYNC so it does not run alongside other code holding that lock.
     */
    boolean cantGoback() {
        if(isRootFileTree())
            return true;
        synchronized(Directory.SYNC) {
            Uri uri = directory.getParentDir().getURI();
            Directory p = directory.getParentDir().getParentDir();
            directory = new Directory(this, uri, p);
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        vibrate();
        // for kill thread:
        if(Directory.renameWorking) {
            Directory.stopRenaming = true;
            return;
        }
        // Tells the item reader of the current folder to stop before leaving it.
        if(directory!= null)
            directory.stopGetItems = true;
        // while recording, step back in the recorded job
        if(C.RECORDING && state != STATE.FILTER_READY)
            try {
                // While recording, back undoes one recorded step; when oneBack returns false,
                // recording ends and the job is stored. An exception turns recording off without
                // storing.
                if (!Job.actual.oneBack(this))
                    stopRecording();
            } catch (Exception e) {
                C.RECORDING = false;
                shortMessage(e.getMessage());
            }
        else {
            switch(state) {
                case CONFIRM:
                    // Back from CONFIRM keeps the new names through terminateRename.
                    terminateRename();
                    break;
                case FILTER_READY_FOR_UNDO:
                case FILTER_READY:
                    // Leaving a preview returns to NORMAL, whose reset drops the previewed names.
                    setState(STATE.NORMAL);
                    break;
                case UNDO_POSSIBLE:
                case NORMAL:
                case INIT:
                    // release the old nodelist:
                    if(directory != null) {
                        // The old node list is released and the adapter told, and the first
                        // visible row is kept in Directory.lastPos before moving up.
                        directory.clearAll();
                        // to release RAM
                        Directory.fileAdapter.notifyDataSetChanged();
                        Directory.lastPos = getFirstVisiblePosition();
                    }
                    if(cantGoback()) {
                        // At the root, C.TRUE_GDRIVE reopens the document picker; otherwise the
                        // start dialog is shown.
                        if(C.TRUE_GDRIVE)
                            getFilesFromPicker();
                        else
                            setState(STATE.INIT);
                    }
                    else {
                        setState(STATE.NORMAL);
                    }
                    break;
                default:
                    // The only constant not listed above is GETLAST.
                    if (cantGoback()) {
                        if (directory != null)
                            setState(STATE.INIT);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the child folder with the current folder as its parent, so back can return to it. If
     * the constructor throws, directory is unchanged, yet the state is still set to NORMAL.
     */
    void initDecendantsData(Uri uri) {
        try {
            directory = new Directory(MainActivity.this, uri, directory);
        } catch (Exception e) {
            shortMessage(e.getMessage());
        }
        setState(STATE.NORMAL);
    }


    /**
     * A tap applies the chosen filter, closes this dialog, opens the replace dialog and enters
     * preview; a long tap opens the filter for editing instead. The tap handler dismisses
     * createFilterDialog, so the caller must store the returned dialog in that field before it is
     * shown.
     */
    AlertDialog initCreateFilterDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.filter_view, viewGroup,false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mySpinner = inflate.findViewById(R.id.simple);
        mySpinner.setOnItemClickListener((parent, clicked, position, id) -> {
            vibrate();
            Filter filter = Filter.getFilterList().get(position);
            if(directory != null)
                directory.setFilter(filter);
            createFilterDialog.dismiss();
            replaceDialog.show();
            setState(STATE.FILTER_READY);
        });

        mySpinner.setOnItemLongClickListener((parent, clicked, position, id) -> {
            vibrate();
            EditFilter edit = new EditFilter(MainActivity.this,
                    Filter.getFilterList().get(position));
            edit.show();
            return true;
        });

        // Filter.refresh runs after the listeners are attached and before the dialog is created.
        Filter.refresh(this);
        builder.setView(inflate);
        return builder.setTitle(getString(R.string.filters)).setView(inflate).create();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that initialises this
     * class; msg.what carries the row index queued by the thumbnail worker.
     */
    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Directory.fileAdapter.notifyItemChanged(msg.what);
        }
    }

    /**
     * The job list is copied into an array when the dialog is built, so it is rebuilt each time it
     * is shown (jobs menu, archive button, job deletion) to reflect added or removed jobs.
     */
    AlertDialog initCreateArchiveDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.archive_view, viewGroup,false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mySpinner = inflate.findViewById(R.id.simple);
        // Choosing a job closes the start dialog, opens the job editor with the keyboard, and
        // makes the chosen job Job.actual before refreshing it.
        mySpinner.setOnItemClickListener((parent, clicked, position, id) -> {
            vibrate();
            Job newJob = Job.jobList.list.get(position);
            starter.dismiss();
            jobDialog.show();
            showKeyboard();
            Job.actual = newJob;
            archiveDialog.dismiss();
            Job.actual.refresh(MainActivity.this, true);
        });
        Job[] array = new Job[Job.jobList.list.size()];
        Job.jobList.list.toArray(array);
        ArrayAdapter<Job> adapter = new ArrayAdapter<>(
                this, R.layout.simple_job_item, array);
        mySpinner.setAdapter(adapter);
        builder.setView(inflate);
        return builder.setTitle(R.string.jobarchive).setView(inflate).create();
    }

    /**
     * A selectedAction of -1 means no action is selected: cut and copy need a selection, paste
     * needs a clipboard entry.
     */
    void initJobDialog() {
        Job actual = Job.actual;
        cut.setEnabled(actual.selectedAction != -1);
        copy.setEnabled(actual.selectedAction != -1);
        paste.setEnabled(clipboard != null);
    }


    /**
     * Built once in onCreate; cut, copy, paste and save start disabled and are enabled by later
     * selections and edits.
     */
    AlertDialog initCreateJobDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.job, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        j_jobname = inflate.findViewById(R.id.j_jobname);
        j_jobname.setOnClickListener(this);
        j_mySpinner = inflate.findViewById(R.id.j_actions);
        back = inflate.findViewById(R.id.j_back);
        forward = inflate.findViewById(R.id.j_forward);
        cut = inflate.findViewById(R.id.j_cut);
        cut.setEnabled(false);
        paste = inflate.findViewById(R.id.j_paste);
        paste.setEnabled(false);
        copy = inflate.findViewById(R.id.j_copy);
        copy.setEnabled(false);
        save = inflate.findViewById(R.id.save);
        save.setEnabled(false);
        j_mySpinner.setOnItemClickListener((parent, clicked, position, id) -> {
            TextView tv = (TextView) clicked;
            vibrate();
            Job actual = Job.actual;
            // A tap selects only when nothing is selected, and any tap clears an existing
            // selection: from -1, tapping row 2 selects 2; tapping row 4 next gives -1, not 4.
            actual.selectedAction = actual.selectedAction >= 0 ? -1 : position;
            tv.setTextColor(actual.selectedAction >= 0 ?
                    ContextCompat.getColor(this, R.color.colorPrimaryDark) :
                    ContextCompat.getColor(this, R.color.colorPrimary));
            initJobDialog();

        });
        builder.setView(inflate);

        // Closing the job editor in any way also closes the keyboard that showKeyboard opened.
        builder.setOnDismissListener(dialog -> MainActivity.hideSoftKeyboard(MainActivity.this));

        AlertDialog dialog = builder.setView(inflate).create();
        // Touching outside does not close the editor, so unsaved edits survive a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        j_jobname.setSelection(0,j_jobname.getText().length());
        return dialog;
    }

    /**
     * Requires initViews to have run. The external button follows sdUri, and the gdrive button and
     * its header are enabled only once "global" is set.
     */
    void showStarter() {
        extern.setEnabled(!sdUri.equals(""));
        if(mSp.getBoolean("global",false)) {
            gdrive.setEnabled(true);
            global_header.setEnabled(true);
        }
        starter.show();
    }

    /**
     * All five start buttons route to onClick; cancelling the dialog reaches onCancel, which turns
     * it into an exit prompt.
     */
    AlertDialog initStartDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.startdialog, viewGroup, false);
        AlertDialog.Builder starterBuilder = new AlertDialog.Builder(this);
        starterBuilder.setView(inflate);
        Button helpButton = inflate.findViewById(R.id.helpButton);
        Button internal = inflate.findViewById(R.id.select_internal);
        extern = inflate.findViewById(R.id.select_external);
        gdrive = inflate.findViewById(R.id.select_gdrive);
        Button picker = inflate.findViewById(R.id.select_picker);
        global_header = inflate.findViewById(R.id.t3);
        helpButton.setOnClickListener(this);
        internal.setOnClickListener(this);
        extern.setOnClickListener(this);
        gdrive.setOnClickListener(this);
        picker.setOnClickListener(this);
        starterBuilder.setOnCancelListener(this);
        return starterBuilder.setView(inflate).create();
    }


    void applyFilter(Filter filter) {
        // A filter flagged isWrong, or no open folder, changes nothing. Otherwise the state
        // becomes FILTER_READY even with zero matches, and the preview hint shows only when there
        // are matches.
        if(directory != null && !filter.isWrong) {
            directory.applyFilter(filter);
            setState(STATE.FILTER_READY);
            if(Directory.numberOfMatches > 0)
                shortMessage(getString(R.string.preview));
        }
    }

    void dialog(String text,
                String positive, String negative, SimpleAction what) {
        try {
            // no dialog for ok from GDRIVE:
            if(what == SimpleAction.MEDIA) {
                if(mSp.getBoolean("media", false)) {
                    getFilesFromPicker();
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(text);
            builder.setPositiveButton(positive,
                    (dialog, which) -> {
                        vibrate();
                        // The positive button runs the branch for what; NONE has no branch, so it
                        // yields a plain message box.
                        switch (what) {
                            case EXIT:
                                finish();
                                break;
                            case MEDIA:
                            case GET_GDRIVE:
                                getFilesFromPicker();
                                break;
                            case BUY:
                                goToPlayStore("multiple.pwrename.full.release");
                                break;
                            case GO:
                                try {
                                    directory.renameAll(MainActivity.this);
                                    filtertext.setText("");
                                } catch (Exception e) {
                                    shortMessage(e.getMessage());
                                }
                                break;
                            case DELETEJOB:
                                jobDialog.dismiss();
                                Job.deleteJob(this);
                                archiveDialog = initCreateArchiveDialog();
                                archiveDialog.show();
                                break;
                            case GET_FOLDER:
                                getFolderFromPicker();
                                break;
                        }
                    });
            // A null negative label gives a single-button dialog; of the negative branches only
            // EXIT and MEDIA act, and MEDIA stores "media" so the explanation is not shown again.
            if(negative != null) {
                builder.setNegativeButton(negative,
                        (dialog, which) -> {
                            vibrate();
                            switch (what) {
                                case EXIT:
                                    if(state == STATE.INIT)
                                        showStarter();
                                    break;
                                case MEDIA:
                                    setPersistent("media", true);
                                    getFilesFromPicker();
                                    break;
                            }
                        });
            }
            AlertDialog alert = builder.create();
            // Not cancellable, so one of the buttons must be pressed and its branch always runs.
            alert.setCancelable(false);
            alert.show();
        } catch(Exception e) {
            shortMessage(e.getMessage());
        }
    }

    private void dialogSorry() {
        dialog(getString(R.string.sorry), getString(R.string.yes), getString(R.string.no),
                SimpleAction.BUY);
    }

    /**
     * If the store app is installed, its URL handler activity is targeted with a market: Uri;
     * otherwise a generic VIEW intent is used. If no activity handles either, the https store page
     * is opened instead.
     */
    private void goToPlayStore(String appPackageName) {
        try {
            Intent playStore = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            Intent storeLaunch;
            if (playStore != null) {
                playStore.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                playStore.setData(Uri.parse("market://details?id=" + appPackageName));
                storeLaunch = playStore;
            } else {
                storeLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            }
            startActivity(storeLaunch);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }



    /**
     * Selects which branch dialog() runs for its buttons; NONE runs none.
     */
    enum SimpleAction {
        BUY, GO, EXIT, GET_FOLDER, GET_GDRIVE, MEDIA, DELETEJOB, NONE
    }


    public enum STATE {
         GETLAST, INIT, NORMAL, FILTER_READY, FILTER_READY_FOR_UNDO, UNDO_POSSIBLE, CONFIRM
    }

    /**
     * The new value is the inverse of the first node's selection, applied to all nodes, so a mixed
     * selection becomes uniform: with only the first node selected, every node ends up deselected.
     */
    private void flipAll() {
        ArrayList<Node> nodes = Directory.getNodeList();
        if(nodes.size() > 0) {
            boolean value = !nodes.get(0).getSelected();
            for (Node node : nodes) {
                node.setSelected(value);
            }
            if (value && C.RECORDING) {
                // While recording, a select-all becomes a job step whose pattern ".+" and
                // replacement "$0", read as a regular expression, would leave each non-empty name
                // unchanged.
                Filter filter =
                        new Filter(null, getString(R.string.selectall),
                                ".+", "$0", true, false, false, false);
                SingleAction singleAction = new SingleAction(MainActivity.this, filter);
                Job.recordedJob.actions.add(singleAction);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes every long click without acting on it.
        return true;
    }

    void warn_home() {  // home button was clicked:
        shortMessage(getString(R.string.notallowedrec));
    }

    void warn_select() {
        shortMessage(getString(R.string.singleselect));
    }

    /**
     * Copies the edited name into Job.actual and clears its selection; nothing is written to
     * storage until saveJobs runs.
     */
    void saveSingleJob() {
        Job.actual.name = j_jobname.getText().toString();
        Job.actual.selectedAction = -1;
    }

    void checkPosition() {
        Job.jobList.checkPosition(this, back, forward);
    }

    @Override
    public void onClick(View v) {
        vibrate();
        if(progressBarIsActive)
            return;
        if(Directory.renameWorking) {
            Directory.stopRenaming = true;
            return;
        }
        switch(v.getId()) {
            // While recording, the previewed filter becomes a job step; the directory's flipNames
            // then runs, the list is redrawn and NORMAL is restored for the next step.
            case R.id.b_plus:
                singleAction = new SingleAction(this, directory.getFilter());
                directory.flipNames();
                Directory.fileAdapter.notifyDataSetChanged();
                Job.recordedJob.actions.add(singleAction);
                setState(STATE.NORMAL);
                break;


            case R.id.j_copy:
                Job actual = Job.actual;
                if(actual.selectedAction >= 0) {
                    // The clipboard refers to the same SingleAction object held in the job's list.
                    clipboard = actual.actions.get(actual.selectedAction);
                    actual.selectedAction = -1;
                    actual.refresh(this, false);

                }
                break;

            case R.id.j_cut:
                actual = Job.actual;
                if(actual.selectedAction >= 0) {
                    clipboard = actual.actions.get(actual.selectedAction);
                    // selectedAction is an int, so this removes by position, not by object.
                    actual.actions.remove(actual.selectedAction);
                    actual.selectedAction = -1;
                    save.setEnabled(true);
                    Job.actual.refresh(this, false);
                }
                break;

            case R.id.j_paste:
                // With no selection the clipboard action is appended; otherwise it is inserted
                // before the selected one, so pasting x at index 1 of [a, b, c] gives [a, x, b,
                // c]. The selection is kept.
                int pos = Job.actual.selectedAction;
                if(pos < 0)
                    Job.actual.actions.add(clipboard);
                else
                    Job.actual.actions.add(pos, clipboard);
                save.setEnabled(true);
                Job.actual.refresh(this, false);
                break;

            case R.id.j_execute:
                try {
                    // The job runs as a preview only; its hits are counted and the rename button
                    // appears only when at least one name changes.
                    Job.actual.preview(directory);
                    Job.actual.name = j_jobname.getText().toString();
                    directory.reorder();
                    jobDialog.dismiss();
                    directory.initializeAdapterWithNodelist();
                    Directory.countHits();
                    String f = "Job: " + Job.actual.name;
                    filtertext.setText(f);

                    if(Directory.hits > 0)
                        setState(STATE.FILTER_READY);
                    else
                        shortMessage(getString(R.string.nothing));
                } catch(Exception e) {
                    shortMessage(e.getMessage());
                }
                break;


            case R.id.save:
                saveSingleJob();
                // A failed saveJobs shows its message, but the dialog still closes and the saved
                // message still appears.
                try {
                    Job.jobList.saveJobs(this);
                } catch (Exception e) {
                    shortMessage(e.getMessage());
                }
                jobDialog.dismiss();
                shortMessage(getString(R.string.jobsaved));
                break;

            case R.id.archive:
                saveSingleJob();
                archiveDialog = initCreateArchiveDialog();
                archiveDialog.show();
                break;


            case R.id.selectall:
                // After flipping selection, the match count is cleared, the list is sorted and the
                // empty filter re-applied, so the rows show current names.
                if(directory != null) {
                    flipAll();
                    Directory.numberOfMatches = 0;
                    directory.sort();
                    directory.setFilter(Filter.VOIDFILTER);
                    directory.applyFilter();
                    Directory.fileAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.b_replace:
                replaceDialog.show();
                break;



            case R.id.jobdel:
                dialog(getString(R.string.deljob),
                        getString(R.string.yes),
                        getString(R.string.no), SimpleAction.DELETEJOB);
                break;

            case R.id.b_insertl:
                insertLeftDialog.show();
                break;

            case R.id.b_insertr:
                insertRightDialog.show();
                break;

            case R.id.b_mask:
                mask.show();
                break;

            case R.id.b_delete:
                deleteDialog.show();
                break;

            case R.id.b_rename:
                // More than 10 hits with a regular expression filter, or in C.TRUE_GDRIVE mode,
                // shows the purchase dialog and returns to NORMAL: 11 hits triggers it, 10 do not.
                // An empty nameOrUri asks the user to pick the files again through GET_GDRIVE.
                Directory.countHits();
                int number = Directory.hits;
                hideSoftKeyboard(this);
                if(number > 10 && (directory.getFilter().regular || C.TRUE_GDRIVE)) {
                    dialogSorry();
                    setState(STATE.NORMAL);
                }
                else if(number > 0) {
                    String text;
                    if(directory.nameOrUri.length() == 0)
                        dialog(getString(R.string.folder_ambig), "ok", null, SimpleAction.GET_GDRIVE);
                    else {
                        // The count leads the confirmation text, and the GO branch of dialog
                        // performs the rename.
                        text = number + " " +
                                getString(C.TRUE_GDRIVE ? R.string.renamequerygoogle :
                                        R.string.renamequery);
                        dialog(text, getString(R.string.yes),
                                getString(R.string.no), SimpleAction.GO);
                    }
                } else {
                    // With zero hits while recording, the message adds a note about the recorded
                    // step.
                    String rec = C.RECORDING ? "\n" + getString(R.string.recorded) : "";
                    dialog(getString(R.string.nothing) + rec, "ok", null, SimpleAction.NONE);
                    setState(STATE.NORMAL);
                }
                break;

            case R.id.b_undo:
                // Needs an open directory; the restored names appear as a preview, and the rename
                // button then commits them.
                directory.undo();
                filtertext.setText(R.string.undo);
                setState(STATE.FILTER_READY_FOR_UNDO);
                break;


            case R.id.help1:
                callHelp("#jobs");
                break;

            case R.id.helpButton:
                callHelp( "#1");
                break;


            case R.id.select_external:
                // The result of getMainFolder is not checked: NORMAL is set and the starter closed
                // even when the folder did not open.
                getMainFolder("URI2");
                setState(STATE.NORMAL);
                starter.dismiss();
                break;

            case R.id.select_internal:
                getInternalFolder();
                setState(STATE.NORMAL);
                starter.dismiss();
                break;


            case R.id.select_gdrive:
                // The MEDIA dialog explains the document picker once; after "don't show" it is
                // skipped.
                dialog(getString(R.string.media), "ok", getString(R.string.dont_show)
                        , SimpleAction.MEDIA);
                starter.dismiss();
                break;

            case R.id.select_picker:
                dialog(getString(R.string.root), "ok", null, SimpleAction.GET_FOLDER);
                starter.dismiss();
                break;


            case R.id.j_back:
                // The current job's name is kept before moving, then the new Job.actual is redrawn
                // and the arrows are updated by checkPosition.
                saveSingleJob();
                Job.jobList.move(this, -1, false);
                Job.actual.refresh(this, false);
                checkPosition();
                break;

            case R.id.j_forward:
                saveSingleJob();
                Job.jobList.move(this, 1, false);
                Job.actual.refresh(this, false);
                checkPosition();
                break;

            case R.id.j_jobname:
                // The typed name is handed to Job.setName and save is enabled.
                Job.setName(j_jobname.getText().toString());
                save.setEnabled(true);
                break;

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        vibrate();
        // Cancelling the start dialog asks whether to quit, since without a folder the main screen
        // has nothing to show; any other dialog using this listener stops a running rename.
        if(dialog == starter)
            exit();
        else
            Directory.stopRenaming = true;
    }

    void terminateRename() {
        // In C.TRUE_GDRIVE mode the picker reopens; otherwise new names are kept and the mode
        // depends on whether original names remain for undo. clearFilter runs after setState, so
        // it follows the filter reset done for NORMAL.
        if(C.TRUE_GDRIVE)
            getFilesFromPicker();
        else {
            directory.keepNamesDeleteNew();
            if(Directory.originalName.size() == 0)
                setState(STATE.NORMAL);
            else
                setState(STATE.UNDO_POSSIBLE);
            directory.clearFilter();
        }
    }

    // Diverse: -------------------------

    public void notifyItem() {
        // mx is the last index, -1 for an empty list; the adapter is reattached and scrolled to
        // that last row.
        int mx = Directory.getNodeList().size()-1;
        Directory.fileAdapter.setFileBeanList(Directory.getNodeList());
        recycler.setAdapter(Directory.fileAdapter);
        recycler.scrollToPosition(mx);
        Directory.fileAdapter.notifyItemChanged(mx);
    }
    void scrollToFirstSelected() {
        // pos ends at the first selected node, or at the list size when none is selected: for [no,
        // no, yes] it is 2, and for three unselected nodes it is 3.
        int pos = 0;
        for(Node node: Directory.getNodeList()) {
            if(node.isSelected())
                break;
            else
                pos++;
        }
        recycler.scrollToPosition(pos);
    }


    /**
     * Runs after the nodes are read: stops the bar, sorts, refreshes the adapter, scrolls to the
     * first selection, and chooses UNDO_POSSIBLE or NORMAL from canUndo.
     */
    public void readNodesFinished() {
        stopProgressBar();
        directory.sortAndSetDirname();
        Directory.fileAdapter.update(Directory.getNodeList());
        Directory.fileAdapter.notifyDataSetChanged();
        // An empty nameOrUri yields an "(ambiguous)" label instead of a canonical path.
        directory .canonicalDir =
           directory.nameOrUri.length() == 0 ?
                    "(" + getString(R.string.ambiguous) + ")" :
                    directory.canonical();
        setDirname(directory.canonicalDir);
        scrollToFirstSelected();
        recycler.setAdapter(Directory.fileAdapter);
        filtertext.setText("");
        CharSequence chs = dirname.getText();
        // a dirname starting with '!' carries a message instead of a folder name
        if(chs.charAt(0) == '!') {
            shortMessage(chs.toString().substring(1));
            setDirname(getString(R.string.stopped));
        }
        else {
            setDirname();
        }
        setState(directory.canUndo() ? STATE.UNDO_POSSIBLE : STATE.NORMAL);
    }

    public void renameFinished() {
        // Holds Directory.SYNC for the whole report; for a mask filter the method does nothing.
        synchronized(Directory.SYNC) {
        if(!directory.getFilter().isMask) {
            stopProgressBar();
            if (renameAllError != null) {
                shortMessage(renameAllError);
                renameAllError = null;
            }
            StringBuilder sb = new StringBuilder();

            int noRenames = progressBarStatus / 10000;
            int errors = progressBarStatus % 10000;


            if (errors > 0) {
                sb.append(errors);
                sb.append(' ');
                sb.append(getString(R.string.errors));
            }

            sb.append(noRenames);
            sb.append(getString(R.string.norename));
            // Once there are more log files than the limit, the user is told and the limit rises
            // by 5; otherwise it becomes (n + 5) % 5 + 10, which for nonnegative n equals n % 5 +
            // 10, so 3 files give 13.
            if (Logger.numberOfFiles > C.logLimit) {
                sb.append(getString(R.string.numberlogfiles));
                sb.append(C.logLimit);
                C.logLimit += 5;
            } else
                C.logLimit = (Logger.numberOfFiles + 5) % 5 + 10;

            shortMessage(sb.toString());
            Filter.saveFilters(this);
            // Errors keep the CONFIRM mode so the user can decide; with no errors but unrenamed
            // entries, terminateRename keeps the new names and sets the mode.
            if (errors > 0)
                setState(STATE.CONFIRM);
            else if (noRenames > 0) {
                terminateRename();
            }

            // The adapter is rebuilt and the filter set to VOIDFILTER after the mode change, so
            // the list shows the final names.
            directory.initializeAdapterWithNodelist();
            directory.setFilter(Filter.VOIDFILTER);
        }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // performClick runs first for accessibility; only the job name field consumes the touch,
        // copying its text into the job and enabling save.
        v.performClick();
       if(v == j_jobname) {
            Job.actual.name = ((TextView)v).getText().toString();
            save.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * The layout manager set in onCreate is a GridLayoutManager, which is a LinearLayoutManager,
     * so the cast applies; an empty list yields RecyclerView.NO_POSITION (-1), and no recycler or
     * another manager yields 0.
     */
    int getFirstVisiblePosition() {
        int position = 0;
        if (recycler != null) {
            RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        }
        return position;
    }

    private void initRecycler() {
        recycler.addOnItemTouchListener(new ListItemListener(recycler,
                new ListItemListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        vibrate();
                         // Any tap during a rename becomes a stop request, and the tap is then
                         // handled as usual.
                         Directory.stopRenaming = Directory.renameWorking;
                        if (C.RECORDING)
                            warn_select();
                        else {
                            if (directory != null) {
                                if (position > -1 && position < Directory.getNodeList().size()) {
                                    Node fileBean = directory.getBean(position);
                                    int first = getFirstVisiblePosition();
                                    if (fileBean != null) {
                                        synchronized(Directory.SYNC) {
                                            // Folders open on tap unless folder renaming is on, in
                                            // which case they toggle like files.
                                            if (fileBean.isDirectory() && !C.FOLDER_RENAME) {
                                                Uri uri = fileBean.getUri();
                                                if (uri != null) {
                                                    initDecendantsData(uri);
                                                }
                                            } else {
                                                // A node toggles only when a filter other than
                                                // NOFILTER is active or the node has a recorded
                                                // original name.
                                                if (directory.getFilter() != Filter.NOFILTER ||
                                                        Directory.originalName.get(fileBean.getHashId()) != null) {
                                                    fileBean.toggle();
                                                    directory.initializeAdapterWithNodelist(position);
                                                    // A selected node gets its new name computed; a
                                                    // deselected one shows "-" until the filter is
                                                    // applied again.
                                                    if (fileBean.isSelected())
                                                        fileBean.getNewName();
                                                    else
                                                        fileBean.setNewName("-");
                                                    directory.applyFilter();
                                                    Directory.fileAdapter.notifyItemChanged(position);
                                                    // The first visible row taken before the change is
                                                    // restored, so toggling does not move the list.
                                                    recycler.scrollToPosition(first);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    @Override
                    public void onItemLongClick(View view, int position) {
                        vibrate();
                        if (C.RECORDING)
                            warn_select();
                        else {
                            if (directory != null) {
                                if (position > -1 && position < Directory.getNodeList().size()) {
                                    Node fileBean = directory.getBean(position);
                                    if (fileBean != null) {
                                        synchronized(Directory.SYNC) {
                                            // A long tap always opens a folder, even with folder
                                            // renaming on; files ignore it.
                                            if (fileBean.isDirectory()) {
                                                Uri uri = fileBean.getUri();
                                                if (uri != null) {
                                                    initDecendantsData(uri);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }));
    }

    /**
     * Runs on the worker thread and writes node.bitmap from there. A node that already has a
     * bitmap is skipped, and any load failure leaves its bitmap null.
     */
    static void getBitmap(MainActivity instance, int index) {
        // The index may be stale if the node list changed since it was queued; an index past the end
        // is skipped, so that it does not end the worker thread.
        Node node;
        try {
            node = Directory.getNodeList().get(index);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        if(node.bitmap == null) {
            try {
                Bitmap bitmap;
                // API 29+ asks the content resolver for a 60x60 thumbnail; older versions decode
                // the whole stream and scale it, and only that path stores into thumbHash.
                if (Build.VERSION.SDK_INT >= 29)
                    bitmap = instance.getContentResolver().loadThumbnail(node.getUri(),
                    new Size(60, 60), null);
                else {
                    // manual method:
                    try (InputStream in = instance.getContentResolver().openInputStream(node.getUri())) {
                        bitmap = BitmapFactory.decodeStream(in, null, null);
                    }
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 60, 60);
                    synchronized (thumbHash) {
                        thumbHash.put(node.getUri(), bitmap);
                        // Keeps at most 500 entries by removing whichever entry sits at the last
                        // index; the initial capacity of 510 leaves room for the one extra entry.
                        if (thumbHash.size() > 500)
                            thumbHash.removeAt(thumbHash.size() - 1);
                    }
                }
                node.bitmap = bitmap;
            } catch (Exception e) {
                node.bitmap = null;
            }
        }
    }

    void shortMessage(String str) {
        // A long toast at top-start with a 0.8 vertical margin; every message also goes to
        // Logger.error, so the log holds each message shown to the user.
        Toast toast = Toast.makeText(this, str,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.START,0,0);
        toast.setMargin(0.f,0.8f);
        toast.show();
        Logger.error(str);
    }

    void sendMail() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "PowerRenamer");
        email.putExtra(Intent.EXTRA_TEXT,
                "Hello Alex,\n\nI have the following question/problem/recommendation:\n\n");
        // need this to prompts email client only
        email.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            shortMessage(getString(R.string.no_email));
        }
    }

    void vibrate() {
        // A 50 ms pulse only when vibration is enabled; every click, tap and menu handler calls
        // this first.
        if(C.VIBRATION)
            vibrator.vibrate(50);
    }


    void setEnabled(MenuItem menuItem, boolean boo)  {
        // Tolerates null because menu items exist only after onCreateOptionsMenu, while
        // clearDirectory and setState can run earlier.
        if(menuItem != null)
            menuItem.setEnabled(boo);
    }



}
