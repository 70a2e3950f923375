/*
 * Writes a given list of files into one flat zip archive at a given path. Each entry is named by
 * the file's bare name, without its folders. The caller builds a Compress with the files and the
 * target path, then calls zip, which reports success as a boolean.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {

    private static final int BUFFER = 2048;

    private File[] _files;
    private String _zipFile;

    public Compress(File[]  files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public boolean  zip(Activity act) {
        try (FileOutputStream dest = new FileOutputStream(_zipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            // One 2048-byte buffer is reused for every file. Each read copies up to that many
            // bytes, so a 5000-byte file takes three reads of 2048, 2048 and 904 bytes.
            byte data[] = new byte[BUFFER];

            // Any exception, including a duplicate entry name, aborts the whole zip and returns
            // false. The open streams are closed and the partial file is removed.
            for(int i = 0; i < _files.length; i++) {

                FileInputStream fi = new FileInputStream(_files[i]);
                try (BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
                    ZipEntry entry = new ZipEntry(_files[i].getName());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        } catch(Exception e) {
            new File(_zipFile).delete();
            return false;
        }

        return true;
    }
}
