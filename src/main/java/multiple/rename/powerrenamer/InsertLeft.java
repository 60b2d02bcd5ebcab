/*
 * Prepends the typed text to every name: the search matches the whole name, the replacement ends
 * with that match ($0 for the regex, $1 for the glob group), and the filter is applied at once.
 */
package multiple.rename.powerrenamer;

class InsertLeft extends MyDialog {
	InsertLeft(MainActivity mainActivity) {
		super(mainActivity, mainActivity.getString(R.string.insertleft));
	}

	@Override void action() {
		String search = replaceText;
		if (b_regex) {
			searchText = "^(.+)$";
			replaceText += "$0";
		} else {
			searchText = "*";
			replaceText += "$1";
		}
		super.action(search);
		main.applyFilter(filter);
	}

	@Override String helpLabel() {
		return "#vorne";
	}
}
