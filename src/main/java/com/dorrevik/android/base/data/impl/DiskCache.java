/*
 * Stores each value as a file in dir named by the MD5 hex of its key, writing it to a .tmp file
 * first and renaming it into place. Every put then runs trim, which sums the sizes of all files in
 * dir and deletes them oldest-modified first until the total fits maxBytes. get and put are
 * synchronized on the instance, so one cache object serializes access, but separate instances on
 * the same dir do not.
 */
package com.dorrevik.android.base.data.impl;

import com.dorrevik.android.base.data.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Cache keeping one file per key in its own directory; past maxBytes the oldest files are
 * deleted.
 */
public class DiskCache implements Cache {

    private final File dir;

    private final int maxBytes;

    public DiskCache(File dir, int maxBytes) {
        this.dir = dir;
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized byte[] get(String key) {
        File file = new File(dir, fileName(key));
        // A missing file or directory counts as a cache miss.
        if (!file.isFile()) {
            return null;
        }
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                // Reads the whole file into one array; the int cast requires entries under 2 GB.
                byte[] data = new byte[(int) in.length()];
                in.readFully(data);
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A read error is reported as a miss rather than thrown.
            return null;
        }
    }

    @Override
    public synchronized void put(String key, byte[] data) {
        String name = fileName(key);
        File tmp = new File(dir, name + ".tmp");
        // Creates dir when it is first needed; the result is not checked, and a failure shows up
        // as an IOException below.
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // Written aside and renamed, so a reader never sees half a file.
            if (!tmp.renameTo(new File(dir, name))) {
                tmp.delete();
            }
        } catch (IOException e) {
            // On a write failure the partial temp file is removed and nothing is stored, but trim
            // still runs.
            tmp.delete();
        }
        trim();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            // Counts every file in dir, including .tmp files.
            total += f.length();
        }
        if (total <= maxBytes) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest write comes first; get does not touch lastModified, so eviction follows
                // write order, not reads.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: with maxBytes 100 and files of 60 (oldest), 50 and 30 bytes, the total is 140;
        // deleting the 60-byte file leaves 80 and the loop stops. A single entry larger than
        // maxBytes is deleted right after its own put.
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String fileName(String key) {
        try {
            // Hashing gives a fixed-length name whatever characters the key holds, such as the
            // slashes of a url.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending and %02x pads to two
                // digits, so byte 0x0a becomes "0a" and the name is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are standard on the platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
