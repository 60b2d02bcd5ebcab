/*
 * Stand-in for the system documents providers (com.android.externalstorage.documents and
 * com.google.android.apps.docs.storage), which Robolectric does not have: one small provider of
 * the documents contract over folders on disk. A document id is "volume:relative/path"; each
 * volume is a folder. It answers the calls of DocumentsContract itself (query of a document or of
 * a tree's children, type, open, rename), because Robolectric's ContentResolver calls the query
 * form that android.provider.DocumentsProvider refuses. Compiled for the launcher and the tests only.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

public class FileDocumentsProvider extends ContentProvider {
    public static final String EXTERNAL = "com.android.externalstorage.documents";
    public static final String DRIVE = "com.google.android.apps.docs.storage";
    public static final String SD_VOLUME = "1234-5678";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};
    private Map<String, File> volumes;

    /**
     * Registers the providers the app asks for: internal storage as volume "primary" and an SD
     * card as volume SD_VOLUME; files that stand for Drive files as volume "drive".
     */
    public static void registerSystemProviders(File internal, File sdCard, File drive) {
        register(EXTERNAL, Map.of("primary", internal, SD_VOLUME, sdCard));
        register(DRIVE, Map.of("drive", drive));
    }

    /** Registers a provider under the authority, serving each volume name from its folder. */
    public static void register(String authority, Map<String, File> volumes) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        Robolectric.buildContentProvider(FileDocumentsProvider.class).create(info).get().volumes = volumes;
    }

    @Override public boolean onCreate() {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        File volume = colon < 0 ? null : volumes.get(documentId.substring(0, colon));
        File file = volume == null ? null : new File(volume, documentId.substring(colon + 1));
        if (file == null || !file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    private static String mimeType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        return file.isDirectory() ? Document.MIME_TYPE_DIR : type == null ? "application/octet-stream" : type;
    }

    private static void addRow(MatrixCursor cursor, String id, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_SIZE, file.length());
    }

    /** A document's row, or with a uri ending in "children" the rows of a folder's documents. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String id = DocumentsContract.getDocumentId(uri);
        try {
            if (!"children".equals(uri.getLastPathSegment())) addRow(cursor, id, file(id));
            else for (File child : file(id).listFiles())
                addRow(cursor, id.endsWith(":") ? id + child.getName() : id + "/" + child.getName(), child);
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        try {
            return mimeType(file(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.renameDocument: renames the file on disk and answers the new document's uri. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:renameDocument".equals(method)) return super.call(method, arg, extras);
        Uri uri = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(uri), name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            File file = file(id), target = new File(file.getParentFile(), name);
            if (target.exists() || !file.renameTo(target))
                throw new IllegalStateException("can't rename " + file.getName() + " to " + name);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String newId = id.substring(0, Math.max(id.lastIndexOf('/'), id.indexOf(':')) + 1) + name;
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, newId) : DocumentsContract.buildDocumentUri(uri.getAuthority(), newId));
        return out;
    }

    /**
     * These three do nothing and answer null or 0, while android.provider.DocumentsProvider throws
     * UnsupportedOperationException for insert, delete and update alike.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
