/*
 * Keeps an in-memory tree of every file and folder under a root directory and asks the Android
 * media scanner to rescan paths. The constructor builds the tree with buildTree, and listEntries
 * flattens it. scanAll scans every listed path, while syncWithRoot builds a fresh tree, keeps only
 * paths found in just one of the two trees, scans those and replaces the stored tree. The inner
 * MediaScanner feeds paths to a MediaScannerConnection one at a time through its callbacks.
 */
package app.sync;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaSyncer  {
    public static class FileEntry {
        public String path;

        public FileEntry(String fileName, boolean isDirectory) {
            this.path = fileName;
        }
    }

    public static class FileNode {
        public List<FileNode> children;
        public String path;
        public boolean isDirectory;
    }

    public final File rootDir;
    public FileNode rootNode;
    public final Activity activity;


    /**
     * Adds a node for file under currentFolder, or makes it rootNode when currentFolder is null,
     * then recurses into each entry listFiles returns, so the tree mirrors the disk as it was at
     * call time.
     */
    public void buildTree(File file, FileNode currentFolder) {
        FileNode node = new FileNode();
        node.path = file.getAbsolutePath();
        node.isDirectory = file.isDirectory();
        if (currentFolder != null) {
            currentFolder.children.add(node);
        }
        node.children = new ArrayList<FileNode>();

        if (currentFolder == null) {
            rootNode = node;
        }

        if (currentFolder != null && !currentFolder.isDirectory) throw new IllegalArgumentException("Attempted to add a child to a non-directory");
        File files[];
        if (file.isDirectory()) {
            files = file.listFiles();
            // listFiles() returns null for directories that cannot be read
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    buildTree(files[i], node);
                }
            }
        }
    }

    /**
     * Walks the tree pre-order: each node is listed before its children, and children come in
     * listFiles order. Nodes for plain files have empty child lists, so recursion stops at them.
     */
    public final ArrayList<FileEntry> collectEntries(FileNode node, ArrayList<FileEntry> entries) {
        if (entries == null) {
            entries = new ArrayList<FileEntry>();
        }
        entries.add(new FileEntry(node.path, node.isDirectory));
        if (rootNode.isDirectory ) {
            for (FileNode child  : node.children) {
                entries = collectEntries(child, entries);
            }
        }
        return entries;
    }

    public MediaSyncer(File rootDir, Activity activity) {
        if (!rootDir.exists()) {
            // A missing root directory is created, so the initial tree has at least the root node.
            rootDir.mkdirs();
        }
        this.rootDir = rootDir;
        this.activity = activity;
        buildTree(rootDir, null);
    }

    public void scanAll() {
        ArrayList<FileEntry> oldFiles = listEntries();
        String paths[] = new String[oldFiles.size()];
        int count = 0;
        for (FileEntry entry : oldFiles) {
            paths[count++] = entry.path;
        }
        new MediaScanner(activity, paths);
    }

    public void syncWithRoot() {
        // This fresh tree shows the current disk contents; comparing it with the stored tree finds
        // what changed since that tree was built.
        MediaSyncer snapshot = new MediaSyncer(rootDir, activity);
        ArrayList<FileEntry> oldFiles = listEntries();
        ArrayList<FileEntry> newFiles = snapshot.listEntries();

        // Get rid of matches
        for (int i = oldFiles.size() - 1; i >= 0; i--) {
            FileEntry oldFile = oldFiles.get(i);
            for (int j = newFiles.size() - 1; j >= 0; j--) {
                FileEntry newFile = newFiles.get(j);
                if (oldFile.path.compareTo(newFile.path) == 0) {
                    newFiles.remove(j);
                    oldFiles.remove(i);
                    break;
                }
            }
        }

        // Added paths come first, then removed ones, so the scanner sees both new files and files
        // that no longer exist.
        String paths[] = new String[newFiles.size() + oldFiles.size()];
        int count = 0;
        for (FileEntry newFile : newFiles) {
            paths[count++] = newFile.path;
        }
        for (FileEntry oldFile : oldFiles) {
            paths[count++] = oldFile.path;
        }
        new MediaScanner(activity, paths);
        // Adopting the snapshot makes the next sync compare against this state.
        rootNode = snapshot.rootNode;
    }

    public ArrayList<FileEntry> listEntries() {
        return collectEntries(rootNode, null);
    }
    /**
     * Scans paths one at a time: connecting triggers the first scan, and each completion triggers
     * the next until index passes the end, then it disconnects. For two paths: scan 0, complete
     * (index 1), scan 1, complete (index 2), disconnect. An empty array disconnects right after
     * connecting.
     */
    public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        public int index = 0;
        public String paths[];
        public MediaScannerConnection connection;

        public MediaScanner(Activity activity, String paths[]) {
            this.paths = paths;
            connection = new MediaScannerConnection(activity, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            if (index < paths.length) {
                // A null MIME type leaves the scanner to infer the type from the file extension.
                connection.scanFile(paths[index], null);
            } else {
                connection.disconnect();
                // Clean up
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            index++;
            if (index < paths.length) {
                connection.scanFile(paths[index], null);
            } else {
                connection.disconnect();
                // Clean up
            }
        }
    }
}
