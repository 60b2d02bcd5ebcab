/*
 * Each instance is a search-and-replace rule given as a glob or a regex, with flags for regex,
 * case sensitivity and type inclusion. The text form "pattern/replacement/label/flags" is parsed
 * by calcPatterns into a Java regex search and a replacement whose parameters are rewritten;
 * showAll produces that same form, and saveFilters joins all of them with '§' into
 * SharedPreferences. A static list of filters is shared: initOldFilters loads and sorts it, push
 * moves a filter to the front and keeps at most 30, and refresh pads the labels and feeds the
 * spinner. NOFILTER and VOIDFILTER are compared by identity.
 */
package multiple.rename.powerrenamer;

import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class Filter implements Serializable {
	/**
	 * Width of the label column: at most 12, set by calcMaxLabelSize and read by toString and
	 * refresh.
	 */
	private static transient int maxlabel = 0;

	private static final transient ArrayList<Filter> filterList = new ArrayList<>();
	final transient static Filter NOFILTER = new Filter(null, "", "", "", false, false, false, false);
	/**
	 * Its fields hold "-", yet the getters return "" for this instance.
	 */
	final transient static Filter VOIDFILTER = new Filter(null, "", "-", "-", false, false, false, false);
	private final transient MainActivity context;
	private String globPattern;
	private String search, replace_orig, replace, label;
	boolean regular;
	boolean case_sens;
	boolean type_incl;
	String display;
	boolean isMask;
	boolean isWrong;

	/**
	 * Stores the pattern as given in both globPattern and search, without glob conversion, anchors
	 * or the case-insensitive wrapper, and with an empty label.
	 */
	Filter(MainActivity context, String display, String globFilter, String replace, boolean regular, boolean case_sens, boolean type_incl, boolean isMask) {
		super();
		this.context = context;
		this.globPattern = globFilter;
		this.search = globFilter;
		this.replace_orig = replace;
		this.replace = replace;
		this.label = "";
		this.regular = regular;
		this.case_sens = case_sens;
		this.type_incl = type_incl;
		this.display = display;
		this.isMask = isMask;
	}

	// labelled filters first, sorted by label; unlabelled ones after, sorted by pattern
	private final static Comparator<Filter> comparator = (filter, filter1) -> {
		// Labelled filters come first, ordered by label; unlabelled ones follow, ordered by
		// pattern. Labels "b", "" and "a" therefore sort as "a", "b", then the unlabelled one;
		// emptiness is tested on the trimmed label, but the comparison uses the label as stored.
		if (filter.label.trim().equals("")) {
			if (filter1.label.trim().equals("")) {
				return filter.globPattern.compareTo(filter1.globPattern);
			} else {
				return 1;
			}
		}
		if (filter1.label.trim().equals("")) {
			return -1;
		}
		return filter.label.compareTo(filter1.label);
	};

	/**
	 * Also trims every stored label as a side effect.
	 */
	private static void calcMaxLabelSize() {
		maxlabel = 0;
		for (Filter filter : filterList) {
			filter.setLabel(filter.label.trim());
			if (filter.label.length() > maxlabel) {
				maxlabel = filter.label.length();
			}
		}
		if (maxlabel > 12) {
			maxlabel = 12;
		}
	}

	@NonNull @Override public String toString() {
		String search_f = globPattern + " ► " + replace_orig;
		if (maxlabel == 0) {
			return search_f;
		} else {
			// Padding with 12 spaces keeps substring(0, maxlabel) in range. Example: label "ab",
			// maxlabel 4, pattern "*.jpg", replacement "x" gives "ab  : *.jpg ► x".
			String format = label + "            ";
			return format.substring(0, maxlabel) + ": " + search_f;
		}
	}

	String filter() {
		return globPattern + " ► " + replace_orig;
	}

	/**
	 * Only the pattern and the converted replacement count; flags and label are ignored, so push
	 * finds a stored filter whatever its flags.
	 */
	@Override public boolean equals(Object object) {
		Filter e = (object.getClass() == Filter.class) ? (Filter) object : null;
		return e != null && e.globPattern.equals(this.globPattern) && e.replace.equals(this.replace);
	}

	/**
	 * Example: glob "*.jpg", replacement "x$1", label "pics", case-sensitive only, gives
	 * "*.jpg/x$1/pics/C"; calcPatterns reads the flags back with contains, so their order does not
	 * matter.
	 */
	String showAll() {
		StringBuilder filterString = new StringBuilder(globPattern + '/' + replace_orig + '/' + label + '/');
		if (regular) {
			filterString.append('R');
		}
		if (case_sens) {
			filterString.append('C');
		}
		if (type_incl) {
			filterString.append('T');
		}
		return filterString.toString();
	}

	/**
	 * isMask keeps its default of false here, so filters parsed from text never get the ^…$
	 * anchors.
	 */
	private Filter(MainActivity context, String filter) throws Exception {
		super();
		this.context = context;
		init(filter);
	}

	private boolean voidFilter() {
		return this == VOIDFILTER;
	}

	void init(String filter) throws Exception {
		calcPatterns(filter);
	}

	/**
	 * Every entry is followed by '§', so the stored string ends with a separator; split drops the
	 * resulting trailing empty piece when it is read back.
	 */
	static void saveFilters(MainActivity context) {
		if (context.mSp != null) {
			SharedPreferences.Editor spe = context.mSp.edit();
			spe.putInt("Loglimit", C.logLimit);
			StringBuilder filterString = new StringBuilder();
			for (Filter filter : filterList) {
				String str = filter.showAll();
				filterString.append(str).append("§");
			}
			spe.putString("Regexfilters", filterString.toString());
			spe.apply();
		}
	}

	/**
	 * Entries under the older key load first, then the newer ones. A parse error stops the
	 * loading, keeps the filters already added and shows the message; the list is sorted either
	 * way.
	 */
	static void initOldFilters(MainActivity mainActivity, SharedPreferences mSp) {
		String oldFilters = mSp.getString("Globfilters", "");
		String newFilters = mSp.getString("Regexfilters", "");
		// An empty string becomes null, so it is not parsed as one empty filter.
		String[] oldList = oldFilters.equals("") ? null : oldFilters.split("§");
		String[] newList = "".equals(newFilters) ? null : newFilters.split("§");
		filterList.clear();
		try {
			if (oldList != null) {
				for (String filter : oldList) {
					filterList.add(new Filter(mainActivity, filter));
				}
			}
			if (newList != null) {
				for (String filter : newList) {
					filterList.add(new Filter(mainActivity, filter));
				}
			}
		} catch (Exception re) {
			mainActivity.shortMessage(re.getLocalizedMessage());
		}
		Collections.sort(filterList, comparator);
	}

	boolean isApplyable(Node node) {
		// On TRUE_GDRIVE a replacement with $x is refused before anything else, sentinels
		// included.
		if (C.TRUE_GDRIVE && replace.contains("$x")) {
			return false;
		}

		if (this == NOFILTER || this == VOIDFILTER) {
			return true;
		}
		if (node.isDirectory() && !C.FOLDER_RENAME) {
			return false;
		}

		// The filter applies when replacing every match with "§" changes the raw name, that is
		// when the search matches somewhere in it.
		String s1 = node.getRawName();
		return !s1.equals(C.replaceAll(s1, search, "§"));
	}

	String getGlobPattern() {
		return (this == VOIDFILTER) ? "" : globPattern;
	}

	String getReplacePattern() {
		return (this == VOIDFILTER) ? "" : replace;
	}

	String getOriginalReplacePattern() {
		return (this == VOIDFILTER) ? "" : replace_orig;
	}

	String getLabel() {
		return label;
	}

	void setLabel(String newLabel) {
		label = newLabel;
	}

	String getSearchPattern() {
		return (this == VOIDFILTER) ? "" : search;
	}

	/**
	 * The trimmed labels are padded with spaces to maxlabel and stored back, so getLabel returns
	 * the padded text until calcMaxLabelSize trims it again.
	 */
	static void refresh(MainActivity main) {
		Filter[] filters = new Filter[filterList.size()];
		calcMaxLabelSize();
		for (Filter filter : filterList) {
			if (maxlabel > 0) {
				filter.label = (filter.label + "             ").substring(0, maxlabel);
			}
		}
		filterList.toArray(filters);
		ArrayAdapter<Filter> adapter = new ArrayAdapter<>(main, R.layout.simple_list_item, filters);
		main.mySpinner.setAdapter(adapter);
	}

	static ArrayList<Filter> getFilterList() {
		return filterList;
	}

	/**
	 * For an equal stored filter, that instance keeps its label, takes this one's flags and moves
	 * to the front. Otherwise this instance is inserted. Only one entry is added per call, so
	 * removing index 30 is enough to hold the size at 30. Sentinels are never stored, and the
	 * instance that ends up in the list is returned.
	 */
	Filter push() {
		Filter rc = this;
		if (this != NOFILTER && !this.voidFilter()) {
			int index = filterList.indexOf(this);
			if (index != -1) {
				rc = filterList.remove(index);
				rc.regular = this.regular;
				rc.case_sens = this.case_sens;
				rc.type_incl = this.type_incl;
			}
			filterList.add(0, rc);
			if (filterList.size() > 30) {
				filterList.remove(30);
			}
		}
		return rc;
	}

	/**
	 * True when p matches somewhere in s.
	 */
	private static boolean contains(String s, String p) {
		return !C.replaceAll(s, p, "§").equals(s);
	}

	private void toCaseIgnore() {
		// The inline flag group wraps the whole pattern, anchors included, so it still acts as one
		// unit.
		search = "(?i:" + search + ")";
	}

	private String globToRegular(String glob) {
		String search_f = glob;
		// Characters such as '.', '(', '$' and the backslash get escaped; '*' and '?' are not in
		// the class, so they survive to be converted next. Example: "a*.jpg" becomes "a(.+)\.jpg",
		// so '*' needs at least one character.
		search_f = C.replaceAll(search_f, "([+\"\\\\/:<>|(){}\\[\\]-^$.])", "\\\\$0");
		search_f = C.replaceAll(search_f, "\\*", "(.+)");
		search_f = C.replaceAll(search_f, "\\?", "(.)");
		return search_f;
	}

	private String modifyParameters(String replacement) throws Exception {
		// escape parameters
		if (replacement.contains("$")) {
			String replace_f = replacement;
			// $lN and $uN become a quoted form-feed or tab character followed by §N, e.g. $u1
			// becomes a quote, a tab, §1 and a quote.
			replace_f = replace_f
				.replaceAll("\\$[lL]([0-9])", "\"\\\f§$1\"")
				.replaceAll("\\$[uU]([0-9])", "\"\\\t§$1\"");
			// After $0–$9, $n and $x are removed, any '$' left (e.g. "$a") is rejected.
			if (replace_f.replaceAll("\\$[0-9nNxX]", "").contains("$")) {
				throw new Exception(context.getString(R.string.wrongCharInReplace));
			}
			// Turns the temporary § back into '$', so the rewritten parameters become group
			// references.
			replacement = replace_f.replaceAll("§", "\\$");
		}
		return replacement;
	}

	/**
	 * isWrong stays true unless every check passes. A single trailing '/' is cut and more than
	 * four parts are rejected. Because split drops trailing empty parts, shorter input is padded
	 * with "" up to the four fields pattern, replacement, label and flags.
	 */
	private void calcPatterns(String filter) throws Exception {
		isWrong = true;
		if (filter.endsWith("/")) {
			filter = filter.substring(0, filter.length() - 1);
		}

		String[] filterArray = filter.split("/");
		if (filterArray.length > 4) {
			throw new Exception(context.getString(R.string.wrongFilter));
		}
		if (filterArray.length == 0) {
			filterArray = new String[] { "", "", "", "" };
		}
		if (filterArray.length == 1) {
			filterArray = new String[] { filterArray[0], "", "", "" };
		}
		if (filterArray.length == 2) {
			filterArray = new String[] { filterArray[0], filterArray[1], "", "" };
		}
		if (filterArray.length == 3) {
			filterArray = new String[] { filterArray[0], filterArray[1], filterArray[2], "" };
		}
		search = filterArray[0];
		String par = filterArray[3];
		regular = par.contains("R");
		case_sens = par.contains("C");
		type_incl = par.contains("T");

		// globPattern keeps the text as typed for display and saving, while search becomes the
		// regex used for matching.
		globPattern = search;
		if (!regular) {
			search = globToRegular(globPattern);
		}
		if (isMask) {
			search = "^" + search + "$";
		}
		if (!case_sens) {
			toCaseIgnore();
		}
		replace = replace_orig = filterArray[1];
		setLabel(filterArray[2]);
		boolean exifReplace = replace.contains("$x") || replace.contains("$X");
		// On TRUE_GDRIVE an exif replacement is refused.
		if (C.TRUE_GDRIVE && exifReplace) {
			throw new Exception(context.getString(R.string.exifslow));
		}

		// escape parameters
		replace = modifyParameters(replace);

		// Running the pattern once on " " makes an invalid regex fail here, where it is reported
		// as a localized error.
		try {
			" ".replaceAll(search, "x");
		} catch (Exception e) {
			throw new Exception(context.getString(R.string.wrongCharInSearch));
		}
		// Rejects a replacement containing any of \ / : * ? " < > | or §, § being the separator of
		// the saved list.
		if (contains(replace_orig, "[\\\\/:*?\"<>\\|§]")) {
			isWrong = true;
			throw new Exception(context.getString(R.string.wrongCharInReplace));
		}
		isWrong = false;
	}
}
