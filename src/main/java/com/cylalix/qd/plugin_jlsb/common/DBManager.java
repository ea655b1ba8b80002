/*
 * Supplies a SQLite database copied from a raw resource. openDatabase picks the external cache
 * directory, or internal files when that is unavailable, copies the bundled file there on first
 * use, opens it, and makes sure the stations table exists. getDatabase then returns the handle,
 * which is null before openDatabase or after a failed open, and closeDatabase releases it.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cylalix.qd.plugin_jlsb.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {

    private final int BUFFER_SIZE = 1024;
    public static final String DB_NAME = "city_cn.s3db";
    public static final String PACKAGE_NAME = "com.cylalix.qd.train";
    public static final String TABLE_STATIONS = "T_STATIONS";
    private File file = null;
    private SQLiteDatabase database;	
    private Context context;
    private File cacheDir;

    public DBManager(Context context) {
        this.context = context;
    }

    public void openDatabase() {

    	cacheDir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so app-private
		// internal storage is used instead.
		if (cacheDir == null) {
			cacheDir = context.getFilesDir();
		}
		this.database = this.openDatabase(cacheDir + "/" + DB_NAME);

    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * open the database file
     *
     * @param dbfile
     * @return SQLiteDatabase
     */
    private SQLiteDatabase openDatabase(String dbfile) {

        try {
            file = new File(dbfile);
            // The copy happens only when the file is absent, so an existing file is reused as is,
            // even if the bundled resource has changed since.
            if (!file.exists()) {
            	
                // judge the upper directory , it ensure the file is exists
                File parent = file.getParentFile();
                
                if (!parent.exists() || !parent.isDirectory()) {
                    parent.mkdirs();
                }
                file.createNewFile();
                InputStream is = this.context.getResources().openRawResource(R.raw.city);
                if (is != null) {

                    FileOutputStream fos = new FileOutputStream(dbfile);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count = 0;
                    // read returns -1 at the end of the stream, which ends the loop, and each
                    // chunk is at most BUFFER_SIZE bytes.
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                        fos.flush();
                    }
                    fos.close();
                    is.close();
                }
            }

            // CREATE TABLE IF NOT EXISTS leaves a copied table untouched and creates an empty one
            // only when the file lacks it.
            database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
            // is to judge the table is exists
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_STATIONS
                    + " (id INTEGER,shoupin String,quanpin String,sanzima String,name String,PRIMARY KEY(id))");
            return database;
        } catch (FileNotFoundException e) {
            // Deletes the partly written file, so the next open copies it again instead of reusing
            // it.
            file.delete();
            e.printStackTrace();
        } catch (IOException e) {
            file.delete();
            e.printStackTrace();
        } catch (Exception e) {
        }
        return null;
    }

    // close the database
    public final void closeDatabase() {
        if (this.database != null)
            this.database.close();
    }

}
