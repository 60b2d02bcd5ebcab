/*
 * Removes matched text from names by running the parent dialog's replace step with an empty
 * replacement, then reapplies the filter on the main activity.
 */
package multiple.rename.powerrenamer;

import android.view.View;

class Delete extends MyDialog {
    Delete(MainActivity main) {
        super(main, main.getString(R.string.delete));
    }
    @Override void init() {
        super.init();
        regex.setVisibility(View.VISIBLE);
        case_sensitivity.setVisibility(View.VISIBLE);
        extension.setVisibility(View.VISIBLE);
    }
    // Deleting is replacing the entered text with nothing
    @Override void action() {
        // The entered text is moved from replaceText into searchText before replaceText is
        // cleared, so the parent matches it as the search.
        searchText = replaceText;
        replaceText = "";
        super.action(searchText);
        main.applyFilter(filter);
    }
    @Override String helpLabel() {
        return "#loeschen";
    }
}
