// Stands in for SnappyDB's DBFactory: opens the named store in the app's files folder.
package com.snappydb;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DBFactory {

    private static final Map<String, Properties> sOpened = new HashMap<String, Properties>();

    public static synchronized DB open(Context context, String dbName) throws SnappydbException {
        File file = new File(context.getFilesDir(), dbName);
        Properties data = sOpened.get(file.getAbsolutePath());
        if (data == null) {
            data = DB.load(file);
            sOpened.put(file.getAbsolutePath(), data);
        }
        return new DB(file, data);
    }
}
