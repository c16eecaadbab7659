package com.pririvio.mnl;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for assets, files, lists, the screen and the network.
 */
public class Utils {

    public enum StorageLocation { ASSETS, EXTERNAL }

    /**
     * A host name that resolves only when a name service is reachable.
     */
    public static final String CONNECTIVITY_HOST = "www.google.com";

    /**
     * Every file path in the assets, recursively, for example "experiments/Stroop/experiment.txt".
     */
    public static ArrayList<String> getAssetsList(Activity activity) throws IOException {
        ArrayList<String> assets = new ArrayList<String>();
        addAssets(activity.getAssets(), "", assets);
        return assets;
    }

    private static void addAssets(AssetManager manager, String path, ArrayList<String> assets) throws IOException {
        String[] children = manager.list(path);
        // A path with no children is a file.
        if (children == null || children.length == 0) {
            if (path.length() > 0) assets.add(path);
            return;
        }
        for (String child : children) {
            addAssets(manager, path.length() == 0 ? child : path + "/" + child, assets);
        }
    }

    /**
     * Copies each listed asset under assetFolder to destinationRoot followed by its asset path.
     */
    public static void copyFromAssets(String assetFolder, String destinationRoot, ArrayList<String> assetsList, Activity activity) throws IOException {
        for (String asset : assetsList) {
            if (!asset.startsWith(assetFolder)) continue;
            File destination = new File(destinationRoot + asset);
            destination.getParentFile().mkdirs();
            try (InputStream in = activity.getAssets().open(asset);
                 OutputStream out = new FileOutputStream(destination)) {
                copy(in, out);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    public static String[][] convert(ArrayList<List<String>> lists) {
        String[][] result = new String[lists.size()][];
        for (int i = 0; i < lists.size(); i++) {
            result[i] = convertStringList(lists.get(i));
        }
        return result;
    }

    public static String[] convertStringList(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    /**
     * The screen's diagonal in inches.
     */
    public static double getDiagonalScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Zips the files directly in folder into zipFile. A failure leaves no zip behind.
     */
    public static void writeZipFile(File folder, File zipFile) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            File[] files = folder.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (!file.isFile()) continue;
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            zipFile.delete();
            throw new RuntimeException(e);
        }
    }

    /**
     * True when a public host name resolves, false on any failure.
     */
    public static boolean isInternetAvailable() {
        try {
            InetAddress address = InetAddress.getByName(CONNECTIVITY_HOST);
            return !address.getHostAddress().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
