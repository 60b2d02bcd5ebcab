/*
 * Serializable record of one filter step that can be replayed on a directory. The Context is
 * transient, so setContext must be called after deserialization before toString can read its
 * strings.
 */
package multiple.rename.powerrenamer;

import android.content.Context;

import java.io.Serializable;

public class SingleAction implements Serializable {

    private transient Context main;
    private final Filter filter;

    SingleAction(Context main, Filter filter) {
        this.filter = filter;
        this.main = main;
    }

    void setContext(Context main) {
        this.main = main;
    }

    /**
     * Unless the filter is a mask, each valid preview name becomes the node's current name and the
     * preview is reset to "?", so the next step works on the result.
     */
    public void preview(Directory directory) {
        directory.applyFilter(filter);
        if (!filter.isMask)
            for (Node n : Directory.getNodeList()) {
                String newName = n.grabNewName();
                if (Node.isAcorrectName(newName))
                    n.setName(newName);
                n.setNewName("?");
            }
    }

    @Override
    public String toString() {
        return filter.display + main.getString(R.string.options) + " " + (
                filter.regular ? main.getString(R.string.regexstring) : main.getString(R.string.globstring)) +
                (filter.case_sens ? (" | " + main.getString(R.string.casestring)) : "") + " | " +
                (filter.type_incl ? main.getString(R.string.nameplustype) : main.getString(R.string.nameonly));
    }

}
