/*
 * Search-and-replace dialog. It reveals the search, regex, case and extension controls and fills
 * them from the directory's current filter. On confirm it applies the built filter to the main
 * activity and shows its text there.
 */
package multiple.rename.powerrenamer;

import android.view.View;

class Replace extends MyDialog {

    Replace(MainActivity main) {
        super(main, main.getString(R.string.replace));
    }

    @Override
    void init() {
        Filter newFilter;
        Directory d = this.main.directory;
        super.init();

        down.setVisibility(View.VISIBLE);
        regex.setVisibility(View.VISIBLE);
        case_sensitivity.setVisibility(View.VISIBLE);
        extension.setVisibility(View.VISIBLE);
        search.setVisibility(View.VISIBLE);

        replace.setHint(R.string.replace_string);
        if (d != null) {
            newFilter = d.getFilter();
            // With the empty filter, text beginning "> " is reset to the placeholder strings; any
            // other filter restores its patterns and options.
            if (newFilter == Filter.VOIDFILTER) {
                if (replace.getText().toString().startsWith("> ")) {
                    replace.setText(main.getString(R.string.replace_string));
                    search.setText(main.getString(R.string.search_string));
                }
            } else {
                replace.setText(newFilter.getOriginalReplacePattern());
                search.setText(newFilter.getGlobPattern());
                regex.setChecked(newFilter.regular);
                case_sensitivity.setChecked(newFilter.case_sens);
                extension.setChecked(newFilter.type_incl);
            }

            search.requestFocus();
            // The whole search text is selected, so typing replaces it.
            search.setSelection(0, search.getText().length());
        }
    }

    @Override
    void action() {
        String message = searchText + " ► " + replaceText;
        super.action(message);
        // The filter is pushed only when it applied without being marked wrong; the filter text is
        // shown either way.
        main.applyFilter(filter);
        if (filter.isWrong == false) {
            filter = filter.push();
        }
        main.filtertext.setText(filter.filter());
    }

    @Override
    String helpLabel() {
        return "#ersetzen";
    }

}
