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
		String search;
		search = s2;
		if (b_regex) {
			// Appends the text after the whole name, which is $0 in either mode.
			s1 = "^(.+)$";
		} else {
			s1 = "*";
		}
		s2="$0"+s2;
		super.action(search);
		main.applyFilter(filter);
	}

	@Override String helpLabel() {
		return "#hinten";
	}
}
