/*
 * Narrows which directory entries are shown to those matching a pattern, rather than renaming
 * them. It builds a filter through MyDialog with a "$0" replacement, applies it to the main
 * screen, and records it as a job step while recording.
 */
package multiple.rename.powerrenamer;

import android.view.View;

class Mask extends MyDialog{

    Mask(MainActivity activity) {
        super(activity,activity.getString(R.string.maskHeader));
    }

    @Override
    void init(){
        super.init();
        regex.setVisibility(View.VISIBLE);
        case_sensitivity.setVisibility(View.VISIBLE);
        replace.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
        extension.setVisibility(View.VISIBLE);
    }

    @Override
    void action(){
        // The pattern is typed into the replace field because search is hidden; an empty field
        // keeps the previous pattern.
        if (replaceText.length() > 0) searchText = replaceText;
        // In Java replacement syntax "$0" is the whole match, so names are left unchanged.
        replaceText = "$0";
        super.action(searchText);
        if (error) searchText = "";
        main.applyFilter(filter);
        if (C.RECORDING) {
            SingleAction action = new SingleAction(main, main.directory.getFilter());
            Job.recordedJob.actions.add(action);
        }
        // Copied back so that the next show puts the pattern into the visible replace field.
        replaceText = searchText;
    }

    @Override
    String helpLabel(){
        return "#maske";
    }
}
