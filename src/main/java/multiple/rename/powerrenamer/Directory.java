/*
 * Builds the list of entries for one folder, or for a set of picked documents, and drives preview,
 * filtering, renaming and undo over that list. Entries come either from a java.io.File listing,
 * when the location is a plain path starting with C.ROOT, or from a DocumentsContract child query
 * on a tree URI. The node list, the old-name map, the hit count and the rename flags are static,
 * so every Directory shares them, and init registers each new instance as the activity's current
 * directory. applyFilter proposes new names and countHits counts them. renameAll then renames on a
 * background thread and records old names, which undo turns back into proposals for a reverting
 * renameAll.
 */
package multiple.rename.powerrenamer;

import android.content.ClipData;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

class Directory
{
   /**
    * Lock shared by applyFilter, sortAndSetDirname and the rename thread, so the list is not
    * refiltered or re-sorted while one rename step reads it.
    */
   static final Object SYNC = new Object();
   /**
    * Folder URI; null when this Directory was built from picked documents, in which case single or
    * uriList is used instead.
    */
   final Uri myUri;
   final Uri        single;
   final ClipData   uriList;
   /**
    * Location as text: a plain path when it starts with C.ROOT (see isFile), a content URI string,
    * C.GDRIVE, empty when unknown, or an error message after a failed load.
    */
   String nameOrUri;
   String      canonicalDir;
   private Filter   filter;
   final Directory parentDir;
   /**
    * Names used to detect clashes; the listing methods fill it with lowercased names, applyFilter
    * with raw names, and Drive mode with the picked names.
    */
   final HashSet<String> dupHash = new HashSet<>();
   /**
    * One list shared by all instances and the adapter; loading replaces the reference, so callers
    * should fetch it through getNodeList instead of keeping it.
    */
   private static ArrayList<Node> nodeList = new ArrayList<>();
   /**
    * Maps a node's hash id to the name it had before the latest renameAll; static so it outlives
    * the Directory that filled it.
    */
   static final HashMap<String, String> originalName = new HashMap<>();
   /**
    * Index of the first node that received a valid new name, or -1 if none; used as a scroll
    * target.
    */
   private static int firstMatch;
   /**
    * Position restored by initializeAdapterWithNodelist when the adapter is rebound.
    */
   static int lastPos;
   static int numberOfMatches;
   /**
    * Count set by countHits; renameAll sizes its progress bar with it.
    */
   static int hits;
   static boolean renameWorking = false;
   static boolean stopRenaming  = false;
   static DirectoryAdapter fileAdapter;
   /**
    * Checked by the loader thread before each picked item; setting it ends loading with the
    * stopped message.
    */
   boolean stopGetItems = false;
   MainActivity main;

   /**
    * Fields are assigned before init runs, because init reads myUri, single and uriList to decide
    * how to load.
    */
   private Directory(MainActivity act, Uri dirUri, Directory p, Uri singleUri, ClipData list)
   {
      parentDir = p;
      myUri = dirUri;
      single = singleUri;
      uriList = list;

      init(act);
   }

   Directory(MainActivity act, Uri dirUri, Directory p)
   {
      this(act, dirUri, p, null, null);
   }

   Directory(MainActivity act, Uri single, ClipData list)
   {
      this(act, null, null, single, list);
   }

   /**
    * Resets preview and filter and stores the last location under "LASTD", or C.GDRIVE when
    * working from picked items. A folder is then listed synchronously, followed by a posted
    * readNodesFinished. Otherwise getItems loads the picked items in the background.
    */
   void init(MainActivity act)
   {
      main = act;
      main.directory = this;
      C.PREVIEW = false;
      filter = Filter.VOIDFILTER;
      nameOrUri = (myUri != null ? myUri.toString() : "");

      if (myUri != null)
         act.setPersistentString("LASTD", nameOrUri);
      else
         act.setPersistentString("LASTD", C.GDRIVE);

      String p = (myUri != null ? myUri.getPath() : null);

      // A non-content URI with a path is reduced by canonical to plain text, which makes isFile
      // true when the result is under C.ROOT, so the File listing is used.
      if (p != null) {
         if (!nameOrUri.startsWith("content:"))
            nameOrUri = canonical(); }

      // The shared list is emptied before the new adapter is bound to it, so the adapter starts
      // empty.
      nodeList.clear();
      fileAdapter = new DirectoryAdapter(act);
      fileAdapter.setFileBeanList(nodeList);

      if (myUri != null) {
         readNodes();
         MainActivity.progressBarHandler.post(act::readNodesFinished);
      }
      else
         getItems(single, uriList);
   }

   void reinit(MainActivity act)
   {
      fileAdapter = new DirectoryAdapter(act);
   }

   /**
    * New names starting with '!', '?' or '-' are not counted; '-' is what the code stores when
    * there is nothing to rename. An empty new name would make charAt throw.
    */
   static void countHits()
   {
      hits = 0;

      for (Node node : nodeList) {
         String newName= node.grabNewName();
         char first = newName.charAt(0);

         if ((first != '!') && (first != '?') && (first != '-')) hits++; }
   }

   /**
    * Returns the text after the last dot, "" when there is none, and null for a null file;
    * "a.tar.gz" gives "gz" and ".profile" gives "profile".
    */
   private static String getExtension(File file)
   {
      if (file == null) return null;

      String ext;
      int i = file.getName().lastIndexOf(".");

      if (i >= 0) ext = file.getName().substring(i + 1);
      else        ext = "";

      return ext;
   }

   static ArrayList<Node> getNodeList()
   {
      return nodeList;
   }

   /**
    * The four checks compare the URI authority with the system providers, and getFilePath chooses
    * its branch from them.
    */
   private static boolean isExternalStorageDocument(Uri uri)
   {
      return ("com.android.externalstorage.documents".equals(uri.getAuthority()));
   }

   private static boolean isDownloadsDocument(Uri uri)
   {
      return ("com.android.providers.downloads.documents".equals(uri.getAuthority()));
   }

   private static boolean isMediaDocument(Uri uri)
   {
      return ("com.android.providers.media.documents".equals(uri.getAuthority()));
   }

   private static boolean isGoogleDriveUri(Uri uri)
   {
      return ("com.google.android.apps.docs.storage".equals(uri.getAuthority()));
   }

   /**
    * Swaps roles: the current name becomes the proposal and the node's own originalName field
    * becomes the name, so a following rename moves back. A node whose two names are equal gets
    * "-", and every node is selected.
    */
   void reorder()
   {
      for (Node node : nodeList) {
         node.setNewName(node.getName());
         node.setName(node.originalName);

         if (node.getName().equals(node.getNewName())) node.setNewName("-");

         node.setSelected(true); }
   }

   Filter getFilter()
   {
      return filter;
   }

   void setFilter(Filter filtr)
   {
      filter = filtr;
   }

   /**
    * True only for plain paths under C.ROOT; content URIs, the Drive marker and "" give false.
    */
   boolean isFile()
   {
      return (nameOrUri.startsWith(C.ROOT));
   }

   /**
    * Returns null when the location is not a plain path; errors from the File constructor are
    * swallowed.
    */
   private File getDirAsFile()
   {
      File file = null;

      try {
         if (isFile())  file = new File(nameOrUri); }
      catch (Exception ignored)
      {}

      return file;
   }

   /**
    * An empty location gives null, which getNodes uses to fall back to an empty list.
    */
   Uri getURI()
   {
      return ((nameOrUri.length() == 0) ? null : Uri.parse(nameOrUri));
   }

   Directory getParentDir()
   {
      return parentDir;
   }

   /**
    * Only selected nodes adopt their proposed name as their current name; their proposal is then
    * reset to "-".
    */
   void flipNames()
   {
      for (Node node : nodeList) {
         if (node.getSelected()) {
            node.setName(node.grabNewName());
            node.setNewName("-"); } }
   }

   void origNames()
   {
      for (Node node : nodeList)  node.setName(node.originalName);
   }

   /**
    * Hides the rename and add buttons, empties the shared list and shows the unknown-folder label
    * with the current filter text.
    */
   void clearAll()
   {
      main.rename.setVisibility(View.INVISIBLE);
      main.plus.setVisibility(View.INVISIBLE);
      nodeList.clear();
      fileAdapter.notifyDataSetChanged();
      main.dirname.setText(main.getString(R.string.unknown));
      main.filtertext.setText(filter.toString());
   }

   /**
    * A content URI gives its last path segment. For anything else, the greedy first pattern
    * removes everything up to the last colon, so "/tree/primary:DCIM/Camera" becomes
    * "DCIM/Camera". The "/tree/X:..." form is kept only if its result starts with C.ROOT. On an
    * error the result is "" and the message is shown.
    */
   String canonical()
   {
      String rc;
      String pn = nameOrUri;

      try
      {
         if (pn.startsWith("content:")) rc = Uri.parse(pn).getLastPathSegment();
         else
         {
            String stripped = C.replaceAll(pn, "^.+:", "");
            rc = C.replaceAll(pn, "^/tree/([^:]+):.*$", "$1/");

            if (!rc.startsWith(C.ROOT)) rc = stripped;
         }
      } catch (Exception e) {
         rc = "";
         main.shortMessage(e.getMessage()); }

      return rc;
   }

   void initializeAdapterWithNodelist() { initializeAdapterWithNodelist(lastPos); }

   /**
    * Rebinding is needed because loading replaces the list reference. pos scrolls only when it is
    * inside the list, so -1 leaves the position alone.
    */
   void initializeAdapterWithNodelist(int pos)
   {
      if (fileAdapter != null) {
         fileAdapter.update(nodeList);
         main.recycler.setAdapter(fileAdapter);
         fileAdapter.notifyDataSetChanged();

         if ((pos >= 0) && (pos < nodeList.size())) main.recycler.scrollToPosition(pos); }
   }

   void sortAndSetDirname()
   {
      synchronized (SYNC)
      {
         // While C.RECORDING is set the order is kept, but the directory name is still refreshed.
         if (!C.RECORDING) sort();

         main.setDirname();
      }
   }

   void sort()
   {
      sort(nodeList);
      initializeAdapterWithNodelist();
   }

   private void sort(ArrayList<Node> nodes)
   {
      Collections.sort(nodes, Node.comparator);
   }

   /**
    * Turns a document's location into its parent's by cutting at the last "/" or the encoded
    * "%2F". ".../document/primary%3ADCIM%2Fa.jpg" becomes ".../document/primary%3ADCIM". An empty
    * or Drive result is returned unchanged, except for external-storage documents, which raise the
    * access error.
    */
   private String getPathOfparent(Uri uri) throws Exception
   {
      String filepath = getFilePath(uri);

      if ((filepath.length() == 0) || filepath.equals(C.GDRIVE)) {
         if (isExternalStorageDocument(uri)) throw new Exception(main.getString(R.string.access)); }
      else
      {
         int j;

         if (filepath.startsWith(C.ROOT)) {
            filepath = filepath.replaceAll("%2F", "/");
            j = filepath.lastIndexOf('/'); }
         else
         {
            if (filepath.contains("%2F")) j = filepath.lastIndexOf("%2F");
            else                          j = filepath.lastIndexOf('/');
         }

         filepath = filepath.substring(0, j);
      }

      return filepath;
   }

   /**
    * Media document ids look like "image:123": the prefix picks the MediaStore table and the
    * number is matched against _id to read the _data path. A path outside C.ROOT needs the SD tree
    * grant. "/storage/card/Music/a.mp3" becomes "card:Music/a.mp3" and then a document URI under
    * that tree.
    */
   private String processMedia(Uri uri) throws Exception
   {
      String   filepath = "";
      String   docId    = DocumentsContract.getDocumentId(uri);
      String[] split    = docId.split(":");
      String   type     = split[0];

      if ("image".equals(type))        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      else if ("video".equals(type))   uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      else if ("audio".equals(type))   uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

      String   whereClause = "_id=?";
      String[] whereArray  = {split[1]};
      String[] projection  = {"_data"};

      Cursor cursor = main.getContentResolver().query(uri, projection, whereClause, whereArray, null);
      int column_index = cursor.getColumnIndexOrThrow("_data");

      if (cursor.moveToFirst()) {
         String data = cursor.getString(column_index);
         filepath = data;

         if (!data.startsWith(C.ROOT)) {
            if (MainActivity.sdUri.equals("")) {
               cursor.close();
               throw new Exception(main.getString(R.string.access)); }

            filepath = data.replaceAll("/storage/([^/]+)/", "$1:");

            if (data.startsWith("/storage/")) {
               Uri u = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(MainActivity.sdUri), filepath);
               filepath = u.toString(); } } }

      cursor.close();
      return filepath;
   }

   /**
    * Tries, in order: media documents; any URI whose text contains C.ROOT, cut from there; primary
    * external storage as C.ROOT plus the relative path; other volumes under the SD tree;
    * downloads, using the "raw:" path or the Download folder plus the display name; the Drive
    * marker; file URIs. Other content URIs show a message. Errors leave "".
    */
   private String getFilePath(Uri uri) throws Exception
   {
      String filepath = "";

      if (isMediaDocument(uri)) filepath = processMedia(uri);
      else
      {
         try
         {
            String displayName = "";
            String uriID = uri.toString();

            if (uriID.startsWith("content://")) {
               Cursor cursor = null;

               try
               {
                  cursor = main.getContentResolver().query(uri, null, null, null, null);

                  if (cursor != null) {
                     if (cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)); } } }
               finally { if (cursor != null) cursor.close(); } }
            else {
               if (uriID.startsWith("file://")) {
                  File myFile = new File(uri.toString());
                  displayName = myFile.getName(); } }

            String pathe = uri.toString();
            int i = pathe.indexOf(C.ROOT);

            if (i >= 0) {
               pathe = pathe.substring(i);
               filepath = pathe; }
            else {
               if (isExternalStorageDocument(uri)) {
                  String docId = DocumentsContract.getDocumentId(uri);
                  String[] split = docId.split(":");

                  if (!docId.startsWith("primary:")) {
                     filepath = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(MainActivity.sdUri), docId).toString(); }
                  else filepath = C.ROOT + "/" + split[1]; }
               else if (isDownloadsDocument(uri)) {
                  String id = DocumentsContract.getDocumentId(uri);

                  if (id.startsWith("raw:")) filepath = id.substring(4);
                  else                        filepath = C.ROOT + "/Download/" + displayName; }
               else if ("content".equalsIgnoreCase(uri.getScheme())) {
                  if (isGoogleDriveUri(uri)) filepath = C.GDRIVE;
                  else {
                     main.shortMessage(main.getString(R.string.cannotact)); filepath = ""; } }
               else if ("file".equalsIgnoreCase(uri.getScheme())) filepath = uri.getPath(); }
         }
         catch (Exception ignored) {} }

      return filepath;
   }

   /**
    * Loads picked documents on a background thread. If every item resolves to the same non-empty
    * parent, that whole folder is listed and the picked names are selected. Drive keeps just the
    * picked nodes. Mixed or unknown parents clear the location and show the ambiguity message.
    * readNodesFinished is posted in all cases.
    */
   private void getItems(final Uri single, final ClipData uriList)
   {
      final int max = (single != null ? 1 : uriList.getItemCount());

      Thread goGet = new Thread() {
         public void run() {
            try {
               super.run();

               Uri    uri;
               String path;
               boolean parentLegal;
               Cursor cursor;
               ArrayList<Node> nl = new ArrayList<>();

               // Marks picked-items mode; getNodes sets it back to false for plain folder
               // listings.
               C.GLOBAL = true;
               HashSet<String> nameList = new HashSet<>();
               C.TRUE_GDRIVE = false;
               nameList.clear();

               // init leaves the location empty when there is no folder URI, so the first item's
               // parent seeds it here.
               if (nameOrUri.length() == 0) {
                  uri = single;

                  if (uri == null) uri = uriList.getItemAt(0).getUri();

                  nameOrUri = getPathOfparent(uri);
               }

               String name;
               parentLegal = true;
               // The first pass uses single. Because uri is set to null after each pass, later
               // passes take clip items in order.
               uri         = single;

               for (int i = 0; i < max; i++) {
                  if (stopGetItems) throw(new Exception(main.getString(R.string.stopped)));

                  main.progressBarStatus = i;

                  // Every 10th item a copy of the partial list is published and progress is posted
                  // to the UI thread. The copy lets the adapter see items while loading is still in
                  // progress, without reading the list that this thread goes on filling.
                  if ((i % 10) == 0) {
                     nodeList = new ArrayList<>(nl);
                     MainActivity.progressBarHandler.post(() -> main.progressBar.setProgress(main.progressBarStatus));
                     MainActivity.progressBarHandler.post(main::notifyItem); }

                  if (uri == null) uri = uriList.getItemAt(i).getUri();

                  path = getPathOfparent(uri);

                  // Items from A, A, A keep the flag set. A later item from B, or any item whose
                  // parent cannot be resolved, clears it for good.
                  if (path.length() == 0) parentLegal = false;
                  else {
                     if (parentLegal) {
                        if (nameOrUri.length() == 0) nameOrUri = path;
                        if (!nameOrUri.equals(path)) parentLegal = false; } }

                  cursor = main.getContentResolver().query(uri, null, null, null, null);

                  if (cursor != null) {
                     if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        String mime_type = main.getContentResolver().getType(uri);

                        if (name != null) {
                           // These nodes carry 0 as their last-modified value. They are kept only
                           // in Drive mode and are replaced by the folder listing otherwise.
                           Node nextNode = new Node(name, mime_type, uri.toString(), Directory.this, uri, 0L);
                           nameList.add(name);
                           nl.add(nextNode); } }

                     cursor.close(); }

                  uri = null; }

               if (parentLegal) {
                  if (nameOrUri.equals(C.GDRIVE)) {
                     C.TRUE_GDRIVE = true;
                     dupHash.clear();
                     dupHash.addAll(nameList); }
                  else {
                     File file = getDirAsFile();

                     // nameList is passed so the folder's picked entries become selected, and
                     // names not found there are reported.
                     if (file != null) nl = getInternalNodes(file, nameList);
                     else              nl = getSDNodes(getURI(), nameList); } }
               else {
                  nameOrUri = "";
                  main.shortMessage(main.getString(R.string.folder_ambig)); }

               // The list is sorted before it is published, so the adapter never sees the final
               // list unsorted.
               sort(nl);
               nodeList = nl; }
            catch (Exception e) { nameOrUri = canonicalDir = e.getMessage(); }

            MainActivity.progressBarHandler.post(main::readNodesFinished); }};

      // The list is emptied and bound before the thread starts. The progress bar is shown only for
      // more than ten items.
      nodeList.clear();

      if (max > 10) main.startProgressBar(max);

      stopGetItems = false;
      goGet.start();
      fileAdapter.update(nodeList);
   }

   void clearFilter()
   {
      filter = Filter.VOIDFILTER;
      main.setDirname();
   }

   /**
    * Lists a tree folder's children. At the tree root (no parent Directory, path ending in ':')
    * the tree document id is used, otherwise the document id. With nameList, picked names are
    * selected and removed, and any left over trigger the mediastore message.
    */
   private ArrayList<Node> getSDNodes(Uri uri, HashSet<String> nameList)
   {
      Cursor docCursor = null;
      ArrayList<Node> nl = new ArrayList<>();
      String path;

      try {
         path = uri.getPath();

         String docID;

         if ((parentDir == null) && (path != null) && path.endsWith(":"))
            docID = DocumentsContract.getTreeDocumentId(uri);
         else
            docID = DocumentsContract.getDocumentId(uri);

         uri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, docID);

         if (uri != null) {
            try {
               String[] projection = {"_display_name", "mime_type", "document_id", "last_modified"};

               docCursor = main.getContentResolver().query(uri, projection, null, null, null);
               dupHash.clear();

               if (docCursor != null)
                  while (docCursor.moveToNext()) {
                     // Columns follow the projection order: name, mime type, document id, last
                     // modified. A row without a last-modified value makes Long.decode throw,
                     // which ends the listing with the not_all_found message and the rows read so
                     // far.
                     Node foundNode = new Node(docCursor.getString(0), docCursor.getString(1), docCursor.getString(2), this, null, Long.decode(docCursor.getString(3)));
                     nl.add(foundNode);
                     dupHash.add(foundNode.getName().toLowerCase(Locale.getDefault()));

                     if (nameList != null) {
                        String rawName = foundNode.getName();
                        boolean found = nameList.contains(rawName);
                        foundNode.setSelected(found);

                        if (found) nameList.remove(rawName); } }

               if ((nameList != null) && !nameList.isEmpty()) main.shortMessage(main.getString(R.string.mediastore)); }
            catch (Exception e) { main.shortMessage(main.getString(R.string.not_all_found)); }
            finally { if (docCursor != null) docCursor.close(); } }

         sort(nl); }
      catch (Exception e) { main.shortMessage(e.getMessage()); }

      return nl;
   }

   void readNodes() {
      nodeList = getNodes(); }

   /**
    * Resets both mode flags to plain-folder mode, then lists from File for a plain path, from the
    * tree for a URI, or returns an empty list.
    */
   private ArrayList<Node> getNodes()
   {
      ArrayList<Node> nl;
      C.GLOBAL      = false;
      C.TRUE_GDRIVE = false;
      File file     = getDirAsFile();

      if (file != null) nl = getInternalNodes(file, null);
      else {
         if (getURI() != null) nl = getSDNodes(getURI(), null);
         else
            nl = new ArrayList<>(); }

      return nl;
   }

   /**
    * The mime type is "directory" for folders, else comes from MimeTypeMap by extension, else is
    * "none". The canonical path serves as the node id, and dupHash receives lowercased names.
    */
   private ArrayList<Node> getInternalNodes(File dir, HashSet<String> nameList)
   {
      Node foundNode;
      ArrayList<Node> nl = new ArrayList<>();

      try {
         File[] firstLevelFiles = dir.listFiles();

         if (firstLevelFiles != null) {
            dupHash.clear();

            for (File foundFile : firstLevelFiles) {
               String mime;
               String extension = getExtension(foundFile);
               String type;

               if (foundFile.isDirectory()) type = "directory";
               else                         type = null;

               if ((type == null) && (extension != null)) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

               if (type == null) mime = "none";
               else              mime = type;

               foundNode = new Node(foundFile.getName(), mime, foundFile.getCanonicalPath(), this, null, foundFile.lastModified());

               if (nameList != null) {
                  String rawName = foundFile.getName();
                  boolean found;

                  if (nameList.contains(rawName)) {
                     nameList.remove(rawName);
                     found = true; }
                  else found = false;

                  foundNode.setSelected(found); }

               nl.add(foundNode);
               dupHash.add(foundNode.getName().toLowerCase(Locale.getDefault())); }

            if ((nameList != null) && !nameList.isEmpty()) main.shortMessage(main.getString(R.string.mediastore_internal)); } }
      catch (Exception e) { main.shortMessage(main.getString(R.string.not_all_found)); }

      sort(nl);
      return nl;
   }

   /**
    * A position outside the list makes get throw.
    */
   Node getBean(int pos)
   {
      return (nodeList == null ? null : nodeList.get(pos));
   }

   void applyFilter() { applyFilter(filter); }

   /**
    * Does nothing for a null filter or one marked isWrong. VOIDFILTER sets every proposal to "-".
    * NOFILTER, the state undo leaves, only counts selected nodes with a proposal. Other filters
    * give applicable nodes, selected ones or any node in mask mode, a new name, which is checked
    * against dupHash.
    */
   void applyFilter(Filter newFilter)
   {
      int  order = -1;
      firstMatch = -1;

      if (!(newFilter == null) && !newFilter.isWrong) {
         try
         {
            filter = newFilter;

            synchronized (SYNC)
            {
               int matches = 0;

               dupHash.clear();
               // dupHash starts with all current names and follows each accepted rename. If a.txt
               // and b.txt both map to c.txt, the first gets c.txt and the second is marked
               // duplicate.
               for (Node node : nodeList) dupHash.add(node.getName());

               for (Node node : nodeList) {
                  order++;

                  if (filter == Filter.VOIDFILTER) node.setNewName("-");
                  else
                     if (filter == Filter.NOFILTER) {
                        if (!node.grabNewName().equals("-") && node.isSelected()) {
                           matches++;
                           if (firstMatch < 0) firstMatch = order; } }
                     else
                        if (filter.isApplyable(node)) {
                           if (node.isSelected() || filter.isMask) {
                              String newName;
                              node.setSelected(true);
                              node.setNewName(null);
                              matches++;
                              // counter receives the running match number in list order.
                              node.counter = matches;

                              newName = node.getNewName();

                              if (Node.isAcorrectName(newName)) {
                                 if (dupHash.contains(newName)) node.setNewName(main.getString(R.string.duplicate));
                                 else {
                                    dupHash.remove(node.getName());
                                    dupHash.add(newName);

                                    // In mask mode, a node that got a real new name is deselected.
                                    if (filter.isMask && !"-".equals(newName)) node.setSelected(false);

                                    if (!Node.isAcorrectName(newName)) matches--;
                                    else if (firstMatch < 0) firstMatch = order; } } } }
                        else if (filter.isMask || C.RECORDING) node.setSelected(false); }
                  }
         }
         catch (Exception e) { main.shortMessage(e.getMessage()); }

         fileAdapter.notifyDataSetChanged(); }
   }

   /**
    * Looks up hash ids in Drive mode and current names otherwise. Returns true as soon as any node
    * has a recorded old name.
    */
   boolean canUndo()
   {
      if (originalName.size() <= 0) return false;

      for (Node node : nodeList) {
         String name;

         if (C.TRUE_GDRIVE) name = node.getHashId();
         else
            name = node.getName();

         if (originalName.get(name) != null) return true; }

      return false;
   }

   /**
    * Clears every proposal, selects all nodes, drops the filter and resets the scroll position to
    * the top.
    */
   void keepNamesDeleteNew()
   {
      for (Node node: nodeList) {
         node.setNewName(null);
         node.setSelected(true); }

      filter = Filter.VOIDFILTER;
      fileAdapter.notifyDataSetChanged();
      lastPos = 0;
   }

   /**
    * Relists the folder, except in Drive mode where the picked nodes are kept. Each node with a
    * saved old name under its hash id is then selected with that name as its proposal, and every
    * other node is deselected. NOFILTER makes renameAll walk the list backwards and clear the
    * history afterwards.
    */
   void undo()
   {
      if (!C.TRUE_GDRIVE) {
         nodeList.clear();
         nodeList = getNodes(); }

      numberOfMatches = 0;
      firstMatch      = -1;
      lastPos         = -1;

      for (Node nd : nodeList) {
         lastPos++;
         nd.setNewName(null);
         String saved = originalName.get(nd.getHashId());

         if (saved != null) {
            nd.setSelected(true);
            nd.setNewName(saved);
            numberOfMatches++;
            if (firstMatch < 0) firstMatch = lastPos; }
         else
            nd.setSelected(false); }

      filter = Filter.NOFILTER;
      initializeAdapterWithNodelist(firstMatch);
      lastPos = firstMatch;
   }

   /**
    * Renames the selected nodes on a background thread. A result of 1 counts as success and
    * records the old name, a negative result counts as failure, and other results are not counted.
    * The final status packs both counts, so 3 successes and 2 failures give 30002.
    */
   void renameAll(final MainActivity act)
   {
      dupHash.clear();
      act.startProgressBar(hits);

      Thread goRename = new Thread() {
         public void run() {
            Node item = null;
            int succ  = 0;
            int fail  = 0;

            Directory.renameWorking = true;
            stopRenaming            = false;
            // History from any earlier run is set aside here, so undo only ever reverts the most
            // recent renameAll, back to the names before the earlier runs.
            final HashMap<String, String> earlier = new HashMap<>(originalName);
            originalName.clear();

            Logger logger;
            // If the Logger cannot be created, renaming continues without one and the error is
            // reported through Logger.error.
            try { logger = new Logger(Directory.this, act); }
            catch (Exception e) {
               logger = null;
               Logger.error(e.getMessage()); }

            act.progressBarStatus = 0;

            for (int i = 0; i < nodeList.size(); i++) {
               int j;

               // The lock is held per item, so filtering or sorting can run between items but not
               // during one.
               synchronized (SYNC) {
                  // with NOFILTER (undo) the list is processed from the end
                  if (filter == Filter.NOFILTER)
                     j = nodeList.size() - 1 - i;
                  else
                     j = i;

                  item = nodeList.get(j);
                  // Once stopping is requested, every remaining node is deselected, marked aborted
                  // and counted as failed, whether it was selected or not.
                  if (stopRenaming) {
                     item.setSelected(false);
                     item.setNewName(act.getString(R.string.aborted));
                     fail++;
                     continue; }

                  try {
                     if (item.getSelected()) {
                        act.progressBarStatus++;

                        String name = item.getName();
                        int rc = item.rename(logger);

                        if (rc >= 0) {
                           if (rc == 1) {
                              succ++;
                              String hashId = item.getHashId();
                              // If the earlier history holds an entry under the name the node had
                              // before this rename, that older name is recorded instead.
                              String original = earlier.get(name);

                              if (original != null) name = original;

                              originalName.put(hashId, name);
                              item.setNewName("-"); } }
                        else
                           fail++;
                  }
                  }
                  catch (Exception ignored) { fail++; }

                  // Progress is posted when the count of processed selected nodes is a multiple of
                  // 10.
                  if ((act.progressBarStatus % 10) == 0) MainActivity.progressBarHandler.post(() -> act.progressBar.setProgress(act.progressBarStatus));
               }
            }

            act.progressBarStatus = 10000*succ + fail;
            renameWorking         = false;

            if (logger != null) logger.close();

            MainActivity.progressBarHandler.post(act::renameFinished);

            // After an undo run the history is emptied, so canUndo returns false.
            if (filter == Filter.NOFILTER) originalName.clear(); }};

      goRename.start();
   }
}
