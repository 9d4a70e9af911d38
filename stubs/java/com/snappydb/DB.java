// Stands in for SnappyDB's DB (its LevelDB native library cannot load on the JVM): string keys and values kept in a properties file, shared by all handles on the same file.
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DB {

    private final File mFile;
    private final Properties mData;
    private boolean mOpen = true;

    DB(File file, Properties data) {
        mFile = file;
        mData = data;
    }

    static Properties load(File file) throws SnappydbException {
        Properties data = new Properties();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    data.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new SnappydbException("cannot read " + file, e);
            }
        }
        return data;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void close() {
        mOpen = false;
    }

    private void checkOpen() throws SnappydbException {
        if (!mOpen) {
            throw new SnappydbException("database is closed: " + mFile);
        }
    }

    public String get(String key) throws SnappydbException {
        checkOpen();
        synchronized (mData) {
            String value = mData.getProperty(key);
            if (value == null) {
                throw new SnappydbException("Failed to get a String: NotFound: " + key);
            }
            return value;
        }
    }

    /**
     * Every put rewrites the whole file with all keys, whereas SnappyDB writes only the one entry
     * to its LevelDB store.
     */
    public void put(String key, String value) throws SnappydbException {
        checkOpen();
        synchronized (mData) {
            mData.setProperty(key, value);
            try {
                OutputStream out = new FileOutputStream(mFile);
                try {
                    mData.store(out, null);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new SnappydbException("cannot write " + mFile, e);
            }
        }
    }
}
