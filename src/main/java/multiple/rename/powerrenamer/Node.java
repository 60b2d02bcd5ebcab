/*
 * Node is one entry of a directory listing: a file, image or folder that carries its current name,
 * the preview name a filter produces and a selection flag. analyze() builds the preview lazily
 * from the directory's Filter, filling in EXIF dates, counters and case markers. rename() then
 * applies that preview, either through DocumentsContract or through java.io.File for local
 * folders. The directory's dupHash set of names is kept in step so that no two entries end up with
 * the same name. Static comparator, flags in C and the static label strings are shared by all
 * nodes.
 */
package multiple.rename.powerrenamer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("AssignmentToNull")
class Node implements Cloneable {
    /**
     * Folders are grouped before or after files depending on C.GLOBAL, and selected nodes come
     * before unselected ones. Only then does C.SORTED choose name or date order; an unknown sort
     * id makes the two nodes equal.
     */
    static final Comparator<Node> comparator = (node1, node2) -> {
        if (node1.isDirectory() && !node2.isDirectory())
            return C.GLOBAL ? 1 : -1;
        if (!node1.isDirectory() && node2.isDirectory())
            return C.GLOBAL ? -1 : 1;
        if (node1.isSelected() && !node2.isSelected())
            return -1;
        if (node2.isSelected() && !node1.isSelected())
            return 1;

        switch (C.SORTED) {

            case R.id.b_sort_name_up:
                return node1.getName().compareTo(node2.getName());
            case R.id.b_sort_name_down:
                return -node1.getName().compareTo(node2.getName());
            case R.id.b_sort_date_up:
                // Dates are compared as the strings C.df formats, so the order follows that text
                // rather than the raw long values.
                int cmp = C.df.format(node1.modificationDate).compareTo(C.df.format(node2.modificationDate));
                return C.SORTED == R.id.b_sort_date_up ? cmp : -cmp;
            case R.id.b_sort_date_down:
                cmp = C.df.format(node1.modificationDate).compareTo(C.df.format(node2.modificationDate));
                return C.SORTED == R.id.b_sort_date_up ? cmp : -cmp;

            default:
                return 0;
        }
    };
    /**
     * The label strings are static, so they are loaded once from the first node's activity and
     * shared by every node after that.
     */
    private static boolean init = true;
    private static String folderstring, no_exif, wrong_patterns, no_match;
    final Directory myDirectory;
    final long modificationDate;
    private final String mime;
    private final MainActivity main;
    private final boolean isImage;
    int counter;
    String uniqueId;
    File file = null;
    Bitmap bitmap = null;
    String originalName;
    private String name, newName = null, shotDate = null, ext = "";
    private boolean isDirectory = false;
    private boolean selected;
    private Uri uri = null;

    Node(String fileName, String mime, String uniqueId, Directory myDirectory, Uri uri, long modificationDate) {
        this.main = myDirectory.main;
        originalName = fileName;
        name = fileName;
        this.modificationDate = modificationDate;
        this.uri = uri;
        this.uniqueId = uniqueId;
        this.myDirectory = myDirectory;
        // A null MIME type becomes "", so an entry without a type is treated as neither image nor
        // folder.
        this.mime = mime == null ? "" : mime;
        isImage = this.mime.startsWith("image");
        selected = true;

        if (!isImage) {
            String[] mimes = this.mime.split("/");
            // Only the last segment of the MIME type is checked, so a type such as
            // "vnd.android.document/directory" marks a folder. Folders start unselected unless
            // C.FOLDER_RENAME is set.
            isDirectory = mimes[mimes.length - 1].startsWith("directory");
            if (isDirectory && !C.FOLDER_RENAME)
                selected = false;
        } else if (this.myDirectory.nameOrUri.startsWith(C.ROOT)) // local file
            file = new File(this.myDirectory.nameOrUri + "/" + fileName);
        init();
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * This sets the ext field as a side effect, which analyze() later appends. It splits only when
     * the filter excludes the type: "photo.jpg" gives "photo" and ".jpg", while ".hidden" has its
     * dot at position 0 and is not split.
     */
    String getRawName() {
        String rawName = name;
        ext = "";
        if (!myDirectory.getFilter().type_incl) {
            int dotpos = rawName.lastIndexOf('.');
            if (dotpos > 0) {
                ext = rawName.substring(dotpos);
                rawName = rawName.substring(0, dotpos);
            }
        }
        return rawName;
    }

    static boolean isAcorrectName(String newName) {
        return (!newName.equals("-") && !newName.equals("?") && !newName.startsWith("!"));
    }

    private String getId() {
        return uniqueId;
    }

    /**
     * Drive entries are keyed by id; all other entries are keyed by their current name.
     */
    String getHashId() {
        return C.TRUE_GDRIVE ? getId() : getName();
    }

    /**
     * There are three sources: the stored Drive uri, a document uri built from the tree uri plus
     * the id for content trees, or otherwise the id parsed directly as a uri.
     */
    Uri getUri() {
        if (C.TRUE_GDRIVE)
            return uri;
        else if (myDirectory.getURI().toString().startsWith("content:"))
            return DocumentsContract.buildDocumentUriUsingTree(myDirectory.getURI(), getId());
        return Uri.parse(uniqueId);
    }

    String getName() {
        return name;
    }

    String grabNewName() {
        return newName == null ? "?" : newName;
    }

    /**
     * The preview is computed lazily under Directory.SYNC whenever it is missing or "-". Any
     * exception becomes a "! message" preview instead of propagating.
     */
    String getNewName() {
        synchronized (Directory.SYNC) {
            try {
                if (newName == null || newName.equals("-"))
                    analyze(myDirectory.getFilter());
                return newName;
            } catch (Exception e) {
                return "! " + e.getMessage();
            }
        }
    }

    /**
     * With no filter every node matches; otherwise a node fails when its preview is an error ("!")
     * or the no-match marker "?".
     */
    boolean matches() {
        return myDirectory.getFilter() == Filter.NOFILTER || !(getNewName().startsWith("!") || newName.equals("?"));
    }

    void setNewName(String newname) {
        this.newName = newname;
    }

    boolean isSelected() {
        return selected;
    }

    /**
     * Unlike isSelected(), this runs analyze() first when no preview exists, and analyze() may
     * change what is shown.
     */
    boolean getSelected() {
        if (newName == null)
            analyze(myDirectory.getFilter());
        return selected;
    }

    void setSelected(boolean b) {
        // Folders are forced to unselected unless folder renaming is enabled.
        selected = (!isDirectory() || C.FOLDER_RENAME) ? b : false;
    }

    private void init() {
        if (init) {
            folderstring = main.getString(R.string.folderstring);
            no_exif = main.getString(R.string.exifstring);
            wrong_patterns = main.getString(R.string.wrongFilter);
            no_match = "?";
        }
        init = false;
    }

    boolean isDirectory() {
        return isDirectory;
    }

    boolean isImage() {
        return isImage;
    }

    void toggle() {
        if (isDirectory && !C.FOLDER_RENAME)
            return;
        setSelected(!getSelected());
    }

    /**
     * The parameter newName shadows the field; this.newName is the preview text. The result is
     * true only when the entry was actually renamed, and false covers both an unchanged name and a
     * failure.
     */
    private boolean renameTo(String newName, Logger logger) {
        if (name.equals(newName)) return false;
        boolean failed = true;
        // a case-only change is done in two steps via a temporary name
        if (name.equalsIgnoreCase(newName)) {
            // The recursive call first moves the entry to "^"+newName. After it succeeds, name
            // holds that temporary name, so the second step is a normal rename. Drive skips the
            // temporary step.
            if (!C.TRUE_GDRIVE && !renameTo("^" + newName, logger))
                return false;
        }
        // Duplicate keys are lower-cased except on Drive, so locally "A.jpg" and "a.jpg" collide.
        String name1 = C.TRUE_GDRIVE ? name : name.toLowerCase(Locale.getDefault());
        String name2 = C.TRUE_GDRIVE ? newName : newName.toLowerCase(Locale.getDefault());

        if (myDirectory.dupHash.contains(name2)) {
            logger.println(getName() + " -> " + newName + " dup avoided!!");
            setNewName(main.getString(R.string.duplicate));
            return false;
        }
        // The old key is removed before renaming and added back further down if the rename fails,
        // so dupHash always holds exactly one key for this entry.
        myDirectory.dupHash.remove(name1);

        if (!myDirectory.isFile()) {
            Uri uri1 = C.TRUE_GDRIVE ? uri : DocumentsContract.buildDocumentUriUsingTree(myDirectory.getURI(), getId());
            Uri resUri = C.TRUE_GDRIVE ? null : uri1;
            try {
                // up to three attempts
                for (int i = 0; i < 3; i++) {
                    // A null result is retried after a 100 ms pause. Only a non-null uri counts as
                    // success and adds the new key.
                    resUri = DocumentsContract.renameDocument(main.getContentResolver(), uri1, newName);
                    if (resUri == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                    } else {
                        myDirectory.dupHash.add(name2);
                        break;
                    }
                }
                if (resUri != null) uri = resUri;
                failed = false;
            } catch (FileNotFoundException ignored) {
                failed = true;
            } catch (Exception e) {
                setNewName("! " + e.getMessage());
                failed = true;
            }
            // Even when no exception was thrown, three null results still count as failure.
            failed |= (resUri == null);

            if (failed) {
                if (!this.newName.startsWith("!"))
                    setNewName(main.getString(R.string.duplicate));
            }
        } else {
            // For local folders the rename is refused if the source is missing or the target
            // already exists.
            File oldFile = new File(myDirectory.nameOrUri, name);
            File newFile = new File(myDirectory.nameOrUri, newName);
            if (!oldFile.exists() || newFile.exists() || !oldFile.renameTo(newFile))
                failed = true;
            else
                failed = false;
            if (!failed) {
                originalName = this.newName;
                myDirectory.dupHash.add(newName.toLowerCase(Locale.getDefault()));
                file = newFile;
                // changeMedia runs before uniqueId is rewritten below, so it still removes the
                // MediaStore row for the old path.
                if (C.SYNC)
                    changeMedia(main, mime, Uri.fromFile(newFile));
            }

            if (failed && logger != null) {
                setNewName("! error");
                logger.println(getName() + " -> " + newName + " unknown error!!");
            }
        }
        if (failed)
            myDirectory.dupHash.add(name1);
        if (!failed) {
            if (logger != null)
                logger.println(getName() + " -> " + newName);
            // After success the preview field holds the previous name and name holds the new one.
            setNewName(name);
            setName(newName);
            if (!C.TRUE_GDRIVE) {
                // Only the last path segment of the id is replaced: "dir/a.jpg" renamed to "b.jpg"
                // becomes "dir/b.jpg".
                int p = uniqueId.lastIndexOf('/');
                uniqueId = uniqueId.substring(0, p + 1) + newName;
            }
        }
        return !failed;
    }

    /**
     * Returns 1 when the node is unselected or the rename succeeded. It returns -1 on failure and
     * deselects the node, and returns 0 when the preview is "-", "?" or starts with "!".
     */
    int rename(Logger logger) {
        if (!selected) return 1;
        if (isAcorrectName(newName)) {
            if (renameTo(newName, logger))
                return 1;
            else {
                selected = false;
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Sets newName to the preview for the filter. "-" means nothing to do, "?" means no match or
     * not applicable, "!..." means an error, and any other value is the target name including the
     * extension.
     */
    private void analyze(Filter filter) {

        if (filter.equals(Filter.VOIDFILTER)) {
            setNewName("-");
            return;
        }

        if (filter == Filter.NOFILTER) {
            setNewName("?");
            return;
        }

        // Unselected folders only show the folder label and are never matched.
        if (!selected && isDirectory) {
            setNewName(folderstring);
            return;
        }

        if (filter.isApplyable(this)) {
            try {
                String searchPattern = filter.getSearchPattern();
                String replacePattern = filter.getReplacePattern();

                // A current name starting with "!" is reported as an error rather than run through
                // the filter.
                if (getName() != null && name.startsWith("!")) {
                    setNewName("! error");
                    return;
                }
                //  Exif
                // $x or $X in the replacement inserts the EXIF date, read once and cached in
                // shotDate; when it can't be read, the no-EXIF label is cached in its place.
                if (replacePattern.contains("$x") || replacePattern.contains("$X"))

                    if (shotDate == null) {
                        // The EXIF date is read only for selected images, from a path for local
                        // folders or through the content resolver otherwise. Any read failure
                        // leaves shotDate null.
                        if (isImage() && selected) {
                            try {
                                InputStream is = null;
                                if (myDirectory.isFile())
                                    is = new FileInputStream(uniqueId);
                                else
                                    is = main.getContentResolver().openInputStream(getUri());
                                if (is != null) {
                                    try {
                                        ExifInterface exifInterface = new ExifInterface(is);
                                        shotDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                                    } finally {
                                        is.close();
                                    }
                                }
                            } catch (Exception ignore) {
                                shotDate = null;
                            }

                            // Spaces become underscores and colons become dots before the date is
                            // inserted into a name.
                            if (shotDate != null)
                                shotDate = shotDate.replaceAll(" ", "_").replaceAll(":", ".");
                            else {
                                setNewName(no_exif);
                                shotDate = no_exif;
                            }
                        } else
                            setNewName("?");
                    } else if (!shotDate.startsWith("!")) {
                        setNewName(null);
                    } else {
                        if (selected)
                            setNewName(no_exif);
                        else
                            setNewName("?");
                    }

                // numbers
                if (newName == null || newName.equals("-")) {
                    // Counter tokens are expanded in three passes: $n(d) pads the counter to d
                    // digits, $n(d,s) pads counter+s-1, and a bare $n inserts the counter. For
                    // example, with counter 2, "$n(3)" gives "002" and "$n(3,10)" gives "011". The
                    // width is a single digit.
                    String replacement = replacePattern.replaceAll("\\$[xX]", shotDate);
                    while (true) {
                        // The first token is tagged with "§" only to detect whether one exists and
                        // to read its width; the actual substitution is done by replaceFirst on
                        // the unmarked string.
                        String marked = replacement.replaceFirst("\\$[nN]\\((\\d)\\)", "§$1");
                        if (marked.equals(replacement)) {
                            while (true) {
                                marked = replacement.replaceFirst("\\$[nN]\\((\\d),(\\d+)\\)", "§$1$2?");
                                if (marked.equals(replacement)) {
                                    if (replacement.contains("$n") || replacement.contains("$N"))
                                        replacement = replacement.replaceAll("\\$[nN]", counter + "");
                                    break;
                                }
                                int digits = marked.charAt(marked.indexOf('§') + 1) - '0';
                                // The "?" appended in the marked text ends the start number, so
                                // the digits between the width and "?" are parsed as the start
                                // value.
                                int start = Integer.parseInt(marked.substring(marked.indexOf('§') + 2, marked.indexOf('?')));
                                String format = "%0" + digits + "d";
                                replacement = replacement.replaceFirst("\\$[nN]\\((\\d),(\\d+)\\)", String.format(format, counter + start - 1));
                            }
                            break;
                        } else {
                            int digits = marked.charAt(marked.indexOf('§') + 1) - '0';
                            String pattern = "%0" + digits + "d";
                            replacement = replacement.replaceFirst("\\$[nN]\\((\\d)\\)", String.format(pattern, counter));
                        }

                    }
                    String rawName = getRawName();
                    try {
                        // probe whether the search pattern matches at all
                        setNewName(rawName.replaceAll(searchPattern, "\t"));
                    } catch (Exception e) {
                        setNewName(wrong_patterns);
                    }
                    // If the probe replacement left the name unchanged, the search pattern found
                    // nothing and the node shows the no-match marker.
                    if (this.newName.equals(rawName)) {
                        setNewName(no_match);
                    } else if (!this.newName.startsWith("!")) {
                        setNewName(rawName.replaceAll(searchPattern, replacement));   // the very replace!)

                        // A double quote in the result means case markers may be present, which
                        // caseTest resolves.
                        if (this.newName.contains("\""))
                            setNewName(caseTest(this.newName));

                        // A result equal to the raw name, or any unselected node, ends up as "-"
                        // (nothing to rename).
                        if (this.newName.equals(rawName) || !selected) // equal raw names shouldn't be selected
                            setNewName("");
                        if (this.newName.equals("")) {
                            setNewName("-");
                            return;
                        }
                        // The extension that getRawName split off is put back, so the filter never
                        // alters it when the type is excluded.
                        setNewName(this.newName + ext);
                    }
                }
            } catch (Exception e) {
                setNewName("! filter error");
            }
        } else {
            setNewName("?");
        }
    }

    /**
     * Splits on double quotes and drops them. Segments starting with a form feed are lower-cased
     * and those starting with a tab are upper-cased, each without its marker: 'a"\fXY"b' gives
     * "axyb".
     */
    private String caseTest(String newName) {
        String[] splits = newName.split("\"");
        StringBuilder b = new StringBuilder();
        for (String s : splits){
            if (s.startsWith("\f"))
                b.append(s.substring(1).toLowerCase());
            else if (s.startsWith("\t"))
                b.append(s.substring(1).toUpperCase());
            else
                b.append(s);
        }
        return b.toString();
    }

    /**
     * Only image, audio and video types are handled; other types leave MediaStore untouched.
     */
    private void changeMedia(Context context, String mime, Uri uriTo) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        if (mime.startsWith("image"))
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (mime.startsWith("audio"))
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        else if (mime.startsWith("video"))
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (uri != null) {
            // The stale MediaStore row is found by its DATA column equal to uniqueId, and a scan
            // broadcast then registers the file at its new location.
            resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{uniqueId});
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(uriTo);
            context.sendBroadcast(scanIntent);

        }
    }
}
