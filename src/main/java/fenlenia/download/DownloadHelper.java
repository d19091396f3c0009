/*
 * Keeps download records in one SQLite table behind a single shared helper from getInstance.
 * putDownloadRequest inserts a row flagged as the current download, updateProgress later writes
 * length, progress and a RUNNING status to rows matched by hash name, and the readers take the
 * first row that is current or matches the hash name. Every query fetches all columns, so values
 * are read by index, which ties the readers to the column order in DOWNLOAD_TABLE_CREATE. Any
 * change of DATABASE_VERSION wipes the table.
 */
package fenlenia.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadHelper extends SQLiteOpenHelper
{
    /**
     * Built on the first getInstance call and returned unchanged afterwards, so a Context passed
     * to later calls is ignored.
     */
    private static DownloadHelper _instance = null;

    private DownloadHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DownloadHelper getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new DownloadHelper(context);
            return _instance;
        }
        else
        {
            return _instance;
        }
    }

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "downloads.db";

    private static final String DOWNLOAD_TABLE_NAME = "downloads";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_REQUEST_ID = "requestId";
    private static final String COLUMN_FILENAME = "fileName";
    private static final String COLUMN_HASHNAME = "HashName";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_FILE = "file";
    private static final String COLUMN_TOTAL_LENGHT = "totalLenght";
    private static final String COLUMN_LENGHT = "lenght";
    private static final String COLUMN_LAST_MODIFIED = "last_modified";
    /**
     * Set to 1 by putDownloadRequest and filtered on by every current-download reader; no method
     * in this class writes another value.
     */
    private static final String COLUMN_CURRENT_DOWNLOAD = "currentDownload";
    /**
     * Holds an enum constant name; updateProgress writes only RUNNING's name.
     */
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_PROGRESS = "progress";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + DOWNLOAD_TABLE_NAME;

    /**
     * Column order here fixes the indexes the readers use: 0 id, 1 requestId, 2 url, 3 file, 4
     * fileName, 5 HashName, 6 totalLenght, 7 lenght, 8 last_modified, 9 currentDownload, 10
     * status, 11 progress. Numbers put into the TEXT columns come back through getInt or getLong.
     */
    private static final String DOWNLOAD_TABLE_CREATE = "CREATE TABLE " + DOWNLOAD_TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_REQUEST_ID + " TEXT," + COLUMN_URL + " TEXT,"
            + COLUMN_FILE + " TEXT," + COLUMN_FILENAME + " TEXT," + COLUMN_HASHNAME + " TEXT,"
            + COLUMN_TOTAL_LENGHT + " TEXT," + COLUMN_LENGHT + " TEXT," + COLUMN_LAST_MODIFIED + " TEXT,"
            + COLUMN_CURRENT_DOWNLOAD + " INTEGER," + COLUMN_STATUS + " TEXT," + COLUMN_PROGRESS + " INTEGER" + ");";

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DOWNLOAD_TABLE_CREATE);
    }

    /**
     * Runs when the version on disk is lower than DATABASE_VERSION; dropping the table loses every
     * stored download before onCreate rebuilds it empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * A lower DATABASE_VERSION than the stored one is handled the same way, wiping the table
     * instead of the default behaviour of throwing.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Rebuilds a DownloadRequest from the first current row, or returns null when none exists; an
     * unparsable stored url raises MalformedURLException to the caller.
     */
    public DownloadRequest getCurrentDownload() throws MalformedURLException
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = COLUMN_CURRENT_DOWNLOAD + " = 1";

        // A null column list returns every column in table order, which the indexes below depend
        // on.
        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, null, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            if (moved && c.getCount() >= 1)
            {
                // Passes 0 and a null manager where DownloadManager.download passes 0 and itself;
                // the three length and time values are set afterwards through setters.
                DownloadRequest dr = new DownloadRequest(c.getInt(1), new URL(c.getString(2)), new File(c.getString(3)), c.getString(4), c.getString(5), 0, null);
                dr.setTotalLenght(c.getLong(6));
                dr.setLenght(c.getLong(7));
                dr.setLastModified(c.getLong(8));
                c.close();
                return dr;
            }
            else
                c.close();
        }

        closeDB(db);
        return null;
    }

    public DownloadRequest getDownloadRequest(String hashName) throws MalformedURLException
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // Selects by hash name regardless of the current flag; LIKE ignores ASCII case and treats
        // % and _ in hashName as wildcards, and only the first match is used.
        String where = COLUMN_HASHNAME + " LIKE ?";

        // String.valueOf turns a null hashName into the text null, which then becomes the pattern.
        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, new String[] { String.valueOf(hashName) }, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            if (moved && c.getCount() >= 1)
            {
                DownloadRequest dr = new DownloadRequest(c.getInt(1), new URL(c.getString(2)), new File(c.getString(3)), c.getString(4), c.getString(5), 0, null);
                dr.setTotalLenght(c.getLong(6));
                dr.setLenght(c.getLong(7));
                dr.setLastModified(c.getLong(8));
                c.close();
                return dr;
            }
            else
                c.close();
        }

        closeDB(db);
        return null;
    }

    /**
     * Returns the first current row's progress, or -1 when there is no such row or progress is
     * still NULL, as it is from putDownloadRequest until updateProgress runs; after
     * updateProgress(2048, h, 40) on that row it returns 40.
     */
    public int getDownloadRequestProgress()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = COLUMN_CURRENT_DOWNLOAD + " = 1";

        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, null, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            // Checking getString for null tells a NULL column apart before getInt reads it.
            if (moved && c.getCount() >= 1 && c.getString(11) != null)
            {
                int progress = c.getInt(11);
                c.close();
                return progress;
            }
            else
                c.close();
        }

        return -1;
    }

    /**
     * Returns RUNNING only when the first current row's status equals RUNNING's name; another
     * text, a NULL status and a missing row all give null.
     */
    public DownloadRequestStatus getDownloadRequestStatus()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = COLUMN_CURRENT_DOWNLOAD + " = 1";

        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, null, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            if (moved && c.getCount() >= 1 && c.getString(10) != null
                    && c.getString(10).equals(DownloadRequestStatus.RUNNING.name()))
            {
                c.close();
                return DownloadRequestStatus.RUNNING;
            }
            else
                c.close();
        }

        return null;
    }

    /**
     * Always inserts a new current row without looking for an existing one, so two calls leave two
     * current rows and readers take whichever comes first; progress and status stay NULL, and a
     * failed insert is not reported.
     */
    public void putDownloadRequest(int requestId, URL url, String fileName, String file, String hashName, int lenght, long totalLenght, long lastModified)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_REQUEST_ID, requestId);
        values.put(COLUMN_URL, url.toString());
        values.put(COLUMN_FILE, file);
        values.put(COLUMN_FILENAME, fileName);
        values.put(COLUMN_HASHNAME, hashName);
        values.put(COLUMN_LENGHT, lenght);
        values.put(COLUMN_TOTAL_LENGHT, totalLenght);
        values.put(COLUMN_LAST_MODIFIED, lastModified);
        values.put(COLUMN_CURRENT_DOWNLOAD, 1);
        db.insert(DOWNLOAD_TABLE_NAME, null, values);
    }

    /**
     * Closes only a database that is still open, so a repeated call does nothing.
     */
    private void closeDB(SQLiteDatabase db)
    {
        if (db.isOpen())
            db.close();
    }

    /**
     * Updates every row whose hash name matches under the same LIKE rules as getDownloadRequest
     * and marks it RUNNING; the current flag is left as it was.
     */
    public void updateProgress(long lenght, String hashName, int progress)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_LENGHT, lenght);
        values.put(COLUMN_PROGRESS, progress);
        values.put(COLUMN_STATUS, DownloadRequestStatus.RUNNING.name());

        String selection = COLUMN_HASHNAME + " LIKE ?";

        db.update(DOWNLOAD_TABLE_NAME, values, selection, new String[] { String.valueOf(hashName) });

        closeDB(db);
    }

    /**
     * Deletes every row matching hashName, current or not.
     */
    public void removeDownloadRequest(String hashName)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COLUMN_HASHNAME + " LIKE ?";

        db.delete(DOWNLOAD_TABLE_NAME, selection, new String[] { String.valueOf(hashName) });

    }

    public String getUrl()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = COLUMN_CURRENT_DOWNLOAD + " = 1";

        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, null, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            if (moved && c.getCount() >= 1 && c.getString(2) != null)
            {
                String value = c.getString(2);
                c.close();
                return value;
            }
            else
                c.close();
        }

        return null;
    }

    /**
     * Empties the table but keeps its schema, so afterwards no row is current and the readers
     * return null or -1.
     */
    public void clear()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(DOWNLOAD_TABLE_NAME, null, null);
    }

    public String getFileName()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = COLUMN_CURRENT_DOWNLOAD + " = 1";

        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, null, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            if (moved && c.getCount() >= 1 && c.getString(4) != null)
            {
                String value = c.getString(4);
                c.close();
                return value;
            }
            else
                c.close();
        }

        return null;
    }

    /**
     * Column 5 is the hash name, the same value the LIKE lookups match against.
     */
    public String getHsshFileName()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = COLUMN_CURRENT_DOWNLOAD + " = 1";

        Cursor c = db.query(DOWNLOAD_TABLE_NAME, null, where, null, null, null, null);

        if (c != null)
        {
            boolean moved = c.moveToFirst();
            if (moved && c.getCount() >= 1 && c.getString(5) != null)
            {
                String value = c.getString(5);
                c.close();
                return value;
            }
            else
                c.close();
        }

        return null;
    }
}
