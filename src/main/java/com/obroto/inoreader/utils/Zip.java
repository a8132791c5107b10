/*
 * Packs a list of files into one zip archive and extracts a zip archive into a directory, reading
 * and writing in 8192-byte chunks. zip ignores a null or empty list and ends quietly on any
 * exception. unzip passes I/O errors to its caller and always closes the archive stream. It
 * rebuilds directories from entry names and refuses any entry whose canonical path falls outside
 * the target directory.
 */
package com.obroto.inoreader.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
    private static final int BUFFER = 8192;

    public static void zip(String zipFileName, String[] zipFileList) {
        try {
            // A null or empty list returns before the output file is created.
            if (zipFileList==null || zipFileList.length<1) return;
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < zipFileList.length; i++) {
                Log.i("INOREADER", "Zip Adding: " + zipFileList[i]);
                FileInputStream fi = new FileInputStream(zipFileList[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                // Each entry is named by the text after the last '/', so folders are flattened.
                // Two paths with the same file name make putNextEntry throw, which ends the method
                // through the catch below.
                ZipEntry entry = new ZipEntry(zipFileList[i].substring(zipFileList[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // read returns -1 at the end of the current source file; each chunk of up to
                // BUFFER bytes is copied as read.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
        }
    }

    public static void unzip(File zippedFile, File extractDirectory) throws IOException
    {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zippedFile)));
        try {
            ZipEntry zipEntry;
            byte[] buffer = new byte[BUFFER];
            // The canonical base is computed once so each entry's resolved path can be compared
            // against it.
            String basePath = extractDirectory.getCanonicalPath();

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File file = new File(extractDirectory, zipEntry.getName());
                // reject entries that would be written outside the target directory
                String targetPath = file.getCanonicalPath();
                // The separator suffix stops a sibling such as "/out2" from passing as inside
                // "/out". An entry resolving to the base itself is allowed.
                if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                // Directory entries create themselves; file entries create their parent, since
                // archives may list files without separate directory entries.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (zipEntry.isDirectory())
                    continue;
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    int count;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not
                    // the whole archive, so each loop copies one file.
                    while ((count = zipInputStream.read(buffer)) != -1)
                        fileOutputStream.write(buffer, 0, count);
                } finally {
                    fileOutputStream.close();
                }
                Log.i("INOREADER", "File unziped: " + zipEntry.getName());
            }
        } finally {
            zipInputStream.close();
        }
    }
}
