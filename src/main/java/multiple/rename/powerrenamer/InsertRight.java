/*
 * Appends the typed text to every whole name: the search matches the full name, $0 goes before the
 * text in both modes, and the filter is applied at once; init also shows the extension control.
 */
package multiple.rename.powerrenamer;

import android.view.View;

class InsertRight extends MyDialog {

	InsertRight(MainActivity mainActivity) {
		super(mainActivity, mainActivity.getString(R.string.insertright));
	}

	@Override void init() {
		super.init();
		extension.setVisibility(View.VISIBLE);
	}

	@Override void action() {
		String search = replaceText;
		if (b_regex) {
			searchText = "^(.+)$";
		} else {
			searchText = "*";
		}
		replaceText="$0"+replaceText;
		super.action(search);
		main.applyFilter(filter);
	}

	@Override String helpLabel() {
		return "#hinten";
	}
}
