package multiple.rename.powerrenamer;

import android.view.View;

/**
 * Dialog for changing only the label of an existing filter; search and replace stay as they are.
 */
class EditFilter extends MyDialog {

	EditFilter(MainActivity main, Filter filter) {
		super(main, filter.filter() + "\n" + main.getString(R.string.editFilterHeader));
		this.filter = filter;
	}

	@Override void init() {
		super.init();
		delfilter.setVisibility(View.VISIBLE);
		delete.setVisibility(View.INVISIBLE);
		replace.setText(filter.getLabel());
	}

	@Override void action() {
		MainActivity.hideSoftKeyboard(main);
		// replaceText holds the text typed into the replace field, which init() filled with the
		// current label. The separators of the saved filter list ('/' and '§') are dropped from it.
		filter.setLabel(replaceText.replaceAll("[/§]", ""));
		Filter.refresh(main);
		this.dismiss();
	}

	@Override String helpLabel() {
		return "#editf";
	}
}
