/*
 * Top-anchored dialogs that take a search text and a replacement and turn them into a Filter on
 * the main activity. show first runs the platform show, whose onCreate binds the layout's views.
 * It then calls init, which hides the optional controls, restores the check boxes and the last
 * texts, and focuses the replace field with the keyboard up; subclasses reveal their own controls.
 * Enter, the Done action or OK copy both fields into searchText and replaceText and call the
 * subclass action. Mask's action ends in action(String), which builds the filter. On dismissal the
 * texts are kept and the filters saved, except for Mask, which re-sorts the directory instead.
 */
package multiple.rename.powerrenamer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Objects;

public
abstract class MyDialog extends Dialog
        implements
        View.OnKeyListener,
        DialogInterface.OnDismissListener,
        TextView.OnEditorActionListener,
        View.OnClickListener{

    /**
     * Kept across shows; init writes it back into the search field only when it is non-empty.
     */
    String searchText = "";
    /**
     * Null means init leaves the replace field's current text as it is.
     */
    String replaceText = null;

    /**
     * Option states start from the global defaults in C and are toggled by the check boxes.
     */
    boolean b_regex;
    private boolean b_case;
    private boolean b_type;

    /**
     * Set by action(String) when building the filter failed; subclasses read it after that call.
     */
    boolean error = false;

    /* References to Objects in Activity */
    final MainActivity main;

    /**
     * Last filter built by action(String); the delfilter button removes this instance from the
     * filter list.
     */
    Filter filter;

    /* GUI */
    private TextView top;
    CheckBox regex;
    CheckBox case_sensitivity;
    CheckBox extension;
    EditText replace;
    EditText search;
    Button delfilter;
    ImageButton delete;
    ImageButton down;
    private final String header;

    MyDialog(MainActivity activity, String h){
        super(activity);
        main = activity;
        // The header is the dialog title and also prefixes each filter's display text.
        header = h + ": ";
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnDismissListener(this);
        Objects.requireNonNull(getWindow()).setGravity(Gravity.TOP);
        b_regex = C.REGULAR_EXPRESSION;
        b_case  = C.CASE_SENSITIVE;
        b_type  = C.EXTENSION;
    }

    /**
     * Must run after onCreate because it uses the views bound there. Subclasses call super.init
     * first and then reveal their controls, or these hides would undo that.
     */
    void init(){
        //now initialize dialog

        //hide fixed controls
        search.setVisibility(View.INVISIBLE);
        down.setVisibility(View.INVISIBLE);
        case_sensitivity.setVisibility(View.INVISIBLE);
        delfilter.setVisibility(View.INVISIBLE);
        regex.setVisibility(View.INVISIBLE);
        extension.setVisibility(View.INVISIBLE);

        //set buttons
        regex.setChecked(b_regex);
        case_sensitivity.setChecked(b_case);
        extension.setChecked(b_type);
        top.setText(header);

        if (searchText.length() > 0) {
            search.setText(searchText);
        }

        String mainReplaceText = replace.getText().toString();
        if (replaceText != null && !replaceText.equals(mainReplaceText)) {
            replace.setText(replaceText);
        }
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        replace.requestFocus();
        // Selecting all the replace text lets new typing replace the old value at once.
        replace.setSelection(0,replace.getText().length());

        replace.setOnEditorActionListener(this);
        main.showKeyboard();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After a mask, the directory is re-sorted and the activity returned to NORMAL, but only
        // when a directory is loaded. Other dialogs instead keep their field texts for the next
        // show and save the filter list.
        if (dialog instanceof Mask) {
            if (main.directory != null) {
                main.directory.sortAndSetDirname();
                main.setState(MainActivity.STATE.NORMAL);
            }
        } else {
            searchText = search.getText().toString();
            replaceText = replace.getText().toString();
            Filter.saveFilters(main);
        }
        MainActivity.hideSoftKeyboard(main);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done closes the dialog; other actions return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            exitDialog(v);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        // init
        top = findViewById(R.id.top);
        regex = findViewById(R.id.regex);
        case_sensitivity = findViewById(R.id.case_sens);
        extension = findViewById(R.id.extension);
        replace = findViewById(R.id.replace);
        search = findViewById(R.id.search);

        delfilter = findViewById(R.id.delfilter);
        ImageButton help = findViewById(R.id.help);
        ImageButton ok = findViewById(R.id.ok);
        delete = findViewById(R.id.delete);
        down = findViewById(R.id.b_down);

        //adjust events
        delfilter.setOnClickListener(this);
        regex.setOnClickListener(this);
        case_sensitivity.setOnClickListener(this);
        extension.setOnClickListener(this);
        replace.setOnClickListener(this);
        replace.setOnKeyListener(this);
        search.setOnClickListener(this);
        down.setOnClickListener(this);
        search.setOnKeyListener(this);
        help.setOnClickListener(this);
        ok.setOnClickListener(this);
        delete.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        // init comes after super.show because the first show triggers onCreate, which binds the
        // views init needs.
        init();
    }

    private void exitDialog(View view){
        // Enter in the search field only moves focus to replace; from the replace field it runs
        // action and then dismisses.
        if (view==search) {
            searchText = search.getText().toString();
            replace.requestFocus();
        } else {
            searchText = search.getText().toString();
            replaceText = replace.getText().toString();
            action();
            dismiss();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only key-up is handled; key-down returns false and reaches the EditText's own handling.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            EditText e = (EditText) view;
            int length = e.getText().toString().length();
            int selStart = e.getSelectionStart();
            int selEnd = e.getSelectionEnd();
            int keyId = keyEvent.getKeyCode();
            switch (keyId) {
                case KeyEvent.KEYCODE_ENTER:
                    exitDialog(view);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // move cursor
                    if (selEnd < length) e.setSelection(selEnd + 1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // move cursor
                    if (selStart > 0) e.setSelection(selStart - 1);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (C.VIBRATION) main.vibrator
                .vibrate(50);
        switch (view.getId()){
            case R.id.b_down:
                main.createFilterDialog=main.initCreateFilterDialog();
                main.createFilterDialog.show();
                break;
            case R.id.case_sens:
                b_case = !b_case;
                case_sensitivity.setChecked(b_case);
                // Each option toggle is pushed to the activity at once, not only when a filter is
                // next built.
                main.flipCase(b_case);
                break;
            case R.id.delete:
                search.setText("");
                replace.setText("");
                break;
            case R.id.delfilter:
                // Removes the filter last built by this dialog, then refreshes the list and
                // closes.
                Filter.getFilterList().remove(filter);
                Filter.refresh(main);
                dismiss();
                break;
            case R.id.extension:
                b_type = !b_type;
                extension.setChecked(b_type);
                main.flipExtension(b_type);
                break;
            case R.id.help:
                main.callHelp(helpLabel());
                break;
            case R.id.ok:
                searchText = search.getText().toString();
                replaceText = replace.getText().toString();
                // Unlike Enter, OK does not dismiss here, so whether the dialog closes depends on
                // the subclass's action.
                action();
                break;
            case R.id.regex:
                b_regex = !b_regex;
                regex.setChecked(b_regex);
                main.flipRegex(b_regex);
                main.setDirname();
                break;
            case R.id.replace:
                String s = replace.getText().toString();
                // A field whose text begins with "> " is emptied when tapped; any other text stays
                // for editing.
                if(s.startsWith("> ")) replace.setText("");
                break;
            case R.id.search:
                s = search.getText().toString();
                if(s.startsWith("> ")) search.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * The parameter goes only into the filter's display text; the filter itself uses the fields
     * searchText and replaceText.
     */
    void action(String display){
        // Reset first so that a failure from an earlier run is not reported again.
        error = false;
        filter = new Filter(main, header + display, searchText, replaceText, regex.isChecked(),
                case_sensitivity.isChecked(), extension.isChecked(), this instanceof Mask);
        try {
            filter.init(filter.showAll());
            // Reached only on success; on any exception the message is shown, the match count is
            // set to zero and error is raised.
            main.filtertext.setText("");
        } catch (Exception e) {
            main.shortMessage(e.getLocalizedMessage());
            Directory.numberOfMatches = 0;
            error = true;
        }
        // Dismisses in both outcomes, which triggers onDismiss.
        dismiss();
    }

    abstract void action();

    abstract String helpLabel();
}
