/*
 * Stand-in for the system documents providers (com.android.externalstorage.documents and
 * com.google.android.apps.docs.storage), which Robolectric does not have: one small
 * DocumentsProvider over folders on disk. A document id is "volume:relative/path"; each volume
 * is a folder. Compiled for the launcher and the tests only.
 */
package host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

public class FileDocumentsProvider extends DocumentsProvider {
    public static final String EXTERNAL = "com.android.externalstorage.documents";
    public static final String DRIVE = "com.google.android.apps.docs.storage";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private Map<String, File> volumes;

    public static final String SD_VOLUME = "1234-5678";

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
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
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

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static void addRow(MatrixCursor cursor, String id, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                : type == null ? "application/octet-stream" : type);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_RENAME);
    }

    @Override public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID});
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(cursor, documentId, file(documentId));
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null)
            for (File child : children) addRow(cursor, childId(parentDocumentId, child.getName()), child);
        return cursor;
    }

    @Override public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = file(documentId);
        File target = new File(file.getParentFile(), displayName);
        if (target.exists() || !file.renameTo(target))
            throw new IllegalStateException("can't rename " + file.getName() + " to " + displayName);
        int end = Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':'));
        return documentId.substring(0, end + 1) + displayName;
    }
}
