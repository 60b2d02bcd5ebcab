/*
 * Checks the rules of Filter and of renaming: how filter text is split into fields and flags, how
 * globs become regular expressions, and which input is refused. It also checks how a run deals
 * with conflicts on disk, case-only changes, undo across runs and the purchase offer. The parse
 * and error helpers call init directly, after start() has provided an activity for their strings.
 */
package multiple.rename.powerrenamer;

import org.junit.Test;

import java.io.File;
import java.util.Set;

import static org.junit.Assert.*;

public class RulesTest extends AppTest {
    /**
     * Builds an empty Filter with the given mask flag and lets init read the slash-separated text,
     * which throws on bad input.
     */
    private Filter parse(String text, boolean mask) throws Exception {
        Filter filter = new Filter(main, "", "", "", false, false, false, mask);
        filter.init(text);
        return filter;
    }

    /**
     * Gives the message of the exception init throws, or null when the text is accepted.
     */
    private String error(String text) {
        try {
            parse(text, false);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * a(b)/x$1/label/RCT yields the search, replace and label, and the flags RCT set regular,
     * case_sens and type_incl; showAll gives the same text back. For a/b/, the trailing slash
     * leaves no label and no flags.
     */
    @Test public void filterParsing_readsFieldsAndFlags_andDropsATrailingSlash() throws Exception {
        start();
        Filter filter = parse("a(b)/x$1/label/RCT", false);
        assertEquals("a(b)", filter.getGlobPattern());
        assertEquals("a(b)", filter.getSearchPattern());
        assertEquals("x$1", filter.getReplacePattern());
        assertEquals("label", filter.getLabel());
        assertTrue(filter.regular && filter.case_sens && filter.type_incl && !filter.isWrong);
        assertEquals("a(b)/x$1/label/RCT", filter.showAll());

        filter = parse("a/b/", false);
        assertEquals("a", filter.getGlobPattern());
        assertEquals("b", filter.getReplacePattern());
        assertFalse(filter.regular || filter.case_sens || filter.type_incl);
    }

    /**
     * Five parts are too many. "(" fails only once R makes the search a regex. A colon or the
     * unknown code $q in the replace is refused, while $n, $N, $1, $x, $l1 and $u2 pass.
     */
    @Test public void filterParsing_rejectsExtraPartsBadPatternsForbiddenCharactersAndAStrayDollar() throws Exception {
        start();
        assertEquals(main.getString(R.string.wrongFilter), error("a/b/c/d/e"));
        assertEquals(main.getString(R.string.wrongCharInSearch), error("(/x//R"));
        assertEquals(main.getString(R.string.wrongCharInReplace), error("a/b:c"));
        assertEquals(main.getString(R.string.wrongCharInReplace), error("a/x$q"));
        assertNull(error("a/$n$N$1$x$l1$u2"));
    }

    /**
     * In a?c*(1).jpg, ? becomes (.) and * becomes (.+), while the parentheses and the dot are
     * escaped. Without C, all of it is wrapped in (?i:...), so ABCx(1).jpg gives b for $1 and x
     * for $2. An X in place of the dot stops the match. A mask pattern is anchored with ^ and $,
     * and with C the match keeps case.
     */
    @Test public void globToRegex_starAndQuestionMarkAreGroups_everythingElseIsLiteral_caseByFlag() throws Exception {
        start();
        Filter glob = parse("a?c*(1).jpg/$2-$1", false);
        assertEquals("(?i:a(.)c(.+)\\(1\\)\\.jpg)", glob.getSearchPattern());
        assertEquals("x-b", "ABCx(1).jpg".replaceAll(glob.getSearchPattern(), "$2-$1").toLowerCase());
        assertEquals("ABCx(1)Xjpg", "ABCx(1)Xjpg".replaceAll(glob.getSearchPattern(), "§"));
        assertEquals("(?i:^a(.+)$)", parse("a*/$0", true).getSearchPattern());
        Filter sensitive = parse("a*/$1//C", false);
        assertEquals("Abc", "Abc".replaceAll(sensitive.getSearchPattern(), "§"));
        assertEquals("§", "abc".replaceAll(sensitive.getSearchPattern(), "§"));
    }

    /**
     * The directory starts with the wrong filter, whose init failed, and applying the good one
     * replaces it. Applying the wrong one afterwards is refused, so the good filter stays.
     */
    @Test public void applyFilter_takesAGoodFilterAfterAWrongOne_andRefusesAWrongOne() throws Exception {
        files(new File(STORAGE, "d"), "a.txt");
        open("d");
        Filter wrong = new Filter(main, "", "", "", false, false, false, false);
        try {
            wrong.init("(/x//R");
        } catch (Exception expected) { }
        main.directory.setFilter(wrong);
        Filter good = parse("a/b", false);
        main.directory.applyFilter(good);
        assertEquals("b.txt", newName("a.txt"));
        main.directory.applyFilter(wrong);
        assertSame(good, main.directory.getFilter());
    }

    /**
     * Only the last dot starts the extension. .profile, whose only dot is its first character,
     * takes _x at its end.
     */
    @Test public void extension_isTheLastDotOnly_andALeadingDotStaysInTheName() throws Exception {
        files(new File(STORAGE, "d"), "a.b.jpg", ".profile");
        open("d");
        filter(R.id.b_insertr, "", "_x");
        assertEquals("a.b_x.jpg", newName("a.b.jpg"));
        assertEquals(".profile_x", newName(".profile"));
    }

    /**
     * b.txt is created after the preview, so the conflict is met only on disk. The toast reports
     * one error and zero renames, the state becomes CONFIRM, the row shows "! error" and a.txt
     * stays.
     */
    @Test public void rename_refusedOnDisk_marksTheRowAndAsksToConfirm() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a.txt");
        open("d");
        filter(R.id.b_replace, "a", "b");
        files(dir, "b.txt");
        click(R.id.b_rename);
        confirm(main.getString(R.string.renamequery));
        waitFor(() -> toast().contains(main.getString(R.string.norename)));
        assertEquals("1 " + main.getString(R.string.errors) + "0" + main.getString(R.string.norename), toast());
        assertEquals(MainActivity.STATE.CONFIRM, MainActivity.state);
        assertEquals("! error", newName("a.txt"));
        assertTrue(new File(dir, "a.txt").exists());
    }

    /**
     * With case_sens, a becomes A, which differs only in case, and afterwards the folder must hold
     * A.txt alone.
     */
    @Test public void rename_aChangeOfCaseOnlyGoesThroughAnotherName() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a.txt");
        open("d");
        filter(R.id.b_replace, "a", "A", R.id.case_sens);
        rename();
        assertArrayEquals(new String[]{"A.txt"}, dir.list());
    }

    /**
     * The a* preview is left with back before b* is applied, so the run must rename only b1.txt.
     */
    @Test public void rename_afterBackFromAPreview_takesOnlyTheNextFiltersMatches() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a1.txt", "a2.txt", "b1.txt");
        open("d");
        filter(R.id.b_replace, "a*", "x$1");
        main.onBackPressed();
        filter(R.id.b_replace, "b*", "y$1");
        rename();
        assertEquals(Set.of("a1.txt", "a2.txt", "y1.txt"), Set.of(dir.list()));
    }

    /**
     * Undo after two runs gives back the name from before the first run, a.txt, not the b.txt in
     * between.
     */
    @Test public void undo_afterTwoRuns_givesTheVeryFirstNameBack() throws Exception {
        File dir = files(new File(STORAGE, "d"), "a.txt");
        open("d");
        filter(R.id.b_replace, "a", "b");
        rename();
        filter(R.id.b_replace, "b", "c");
        rename();
        assertArrayEquals(new String[]{"c.txt"}, dir.list());
        click(R.id.b_undo);
        rename();
        assertArrayEquals(new String[]{"a.txt"}, dir.list());
    }

    /**
     * Eleven files, f10 to f20, matched by a regex: rename shows the sorry dialog, and after its
     * positive button all eleven f files remain.
     */
    @Test public void purchaseOffer_pastTenHitsWithARegex_butNotWithAGlob() throws Exception {
        File dir = new File(STORAGE, "d");
        for (int i = 10; i <= 20; i++) files(dir, "f" + i + ".txt");
        open("d");
        filter(R.id.b_replace, "^f(.*)$", "g$1", R.id.regex);
        click(R.id.b_rename);
        confirm(main.getString(R.string.sorry));
        assertEquals(11, dir.list((folder, name) -> name.startsWith("f")).length);

        // The regex box is clicked again and the search is f*, with the replace g$1 kept; this run
        // renames all eleven to g names.
        filter(R.id.b_replace, "f*", null, R.id.regex);
        rename();
        assertEquals(11, dir.list((folder, name) -> name.startsWith("g")).length);
    }
}
