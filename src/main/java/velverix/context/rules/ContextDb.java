/*
 * Keeps the SDK's cached data in SQLite. One process-wide helper creates a table for each
 * SdkConfig value and maps CacheRecord objects to and from rows. Readers call getRecords or
 * getAllRules, and writers call insertRecord, updateRecord or deleteRecord. These are synchronized
 * on the one instance, so callers on different threads take turns. Update and delete rely on the
 * id that an insert or a read put into the record.
 */
package velverix.context.rules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite database: one table per SdkConfig value, all with the CacheRecord columns.
 * Records come back in the order they were inserted.
 */
public class ContextDb extends SQLiteOpenHelper {
    /**
     * Built once by getInstance from the application context, so an activity passed in is not held
     * for the life of the process.
     */
    private static ContextDb instance = null;
    /**
     * Static, so setDebug affects every caller. When it is set, each insert is logged with its
     * table and data.
     */
    private static boolean debug = false;

    private ContextDb(Context context) {
        super(context, "velverix_context.db", null, 1);
    }

    public static synchronized ContextDb getInstance(Context context) {
        if (instance == null) {
            instance = new ContextDb(context.getApplicationContext());
        }
        return instance;
    }

    public static void setDebug(boolean debug) {
        ContextDb.debug = debug;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (SdkConfig table : SdkConfig.values()) {
            // Each table is named after the enum constant. The column names must match the keys in
            // values() and the reads in getRecords.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT,"
                    + " created INTEGER, updated INTEGER, name TEXT, action TEXT, label TEXT,"
                    + " show_count INTEGER, sent_count INTEGER, last_run INTEGER, last_shown INTEGER,"
                    + " state INTEGER, url_type INTEGER, endpoint INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records of the table made at or after createdSince (epoch seconds) and, when label is not
     * empty, carrying that label. 0 and "" select every record.
     */
    public synchronized List<CacheRecord> getRecords(SdkConfig table, long createdSince, String label) {
        List<CacheRecord> records = new ArrayList<CacheRecord>();
        // The filter is built from placeholders. With createdSince 0 and label "" it is created >=
        // ? with the argument "0". With label "promo" it becomes created >= ? AND label = ? with
        // "0" and "promo". A null label is treated like an empty one.
        String selection = "created >= ?";
        String[] args = {String.valueOf(createdSince)};
        if (label != null && label.length() > 0) {
            selection = selection + " AND label = ?";
            args = new String[]{String.valueOf(createdSince), label};
        }
        // Ordering by _id returns rows in insertion order. An empty result gives an empty list,
        // never null.
        Cursor cursor = getReadableDatabase().query(table.toString(), null, selection, args, null, null, "_id");
        while (cursor.moveToNext()) {
            CacheRecord r = new CacheRecord();
            r.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // The table name comes from the argument rather than a column, so the record can later
            // be updated or deleted as it is.
            r.tableName = table.toString();
            r.data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            r.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
            r.lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
            r.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            r.action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
            r.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
            r.showCount = cursor.getInt(cursor.getColumnIndexOrThrow("show_count"));
            r.sentCount = cursor.getInt(cursor.getColumnIndexOrThrow("sent_count"));
            r.lastRunTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_run"));
            r.lastShownTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_shown"));
            r.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
            r.urlType = cursor.getInt(cursor.getColumnIndexOrThrow("url_type"));
            r.endpoint = cursor.getInt(cursor.getColumnIndexOrThrow("endpoint"));
            records.add(r);
        }
        cursor.close();
        return records;
    }

    /**
     * The campaign rules: every record of the push campaign table, whatever its "t" type.
     */
    public List<CacheRecord> getAllRules() {
        return getRecords(SdkConfig.EAppPushCmpTbl, 0, "");
    }

    /**
     * Inserts into the table the record names.
     */
    public synchronized void insertRecord(CacheRecord record) {
        // SQLiteDatabase.insert returns -1 on failure. A failed insert therefore leaves id at -1,
        // and later updates or deletes of this record match nothing.
        record.id = getWritableDatabase().insert(record.tableName, null, values(record));
        if (debug) {
            Log.d("ContextDb", "insert " + record.tableName + " " + record.data);
        }
    }

    /**
     * Keeps a package install or removal in the package log table.
     */
    public void addRecord(CacheRecord record) {
        // Overwrites whatever table the caller set.
        record.tableName = SdkConfig.EPackageLogTbl.toString();
        insertRecord(record);
    }

    public synchronized void updateRecord(CacheRecord record) {
        // Rewrites every column from the record, so fields left at their defaults overwrite the
        // stored values.
        getWritableDatabase().update(record.tableName, values(record), "_id = ?",
                new String[]{String.valueOf(record.id)});
    }

    public synchronized void deleteRecord(CacheRecord record) {
        getWritableDatabase().delete(record.tableName, "_id = ?", new String[]{String.valueOf(record.id)});
    }

    /**
     * Leaves out _id, so SQLite assigns it on insert and an update keeps it.
     */
    private static ContentValues values(CacheRecord r) {
        ContentValues v = new ContentValues();
        v.put("data", r.data);
        v.put("created", r.createdAt);
        v.put("updated", r.lastUpdated);
        v.put("name", r.name);
        v.put("action", r.action);
        v.put("label", r.label);
        v.put("show_count", r.showCount);
        v.put("sent_count", r.sentCount);
        v.put("last_run", r.lastRunTime);
        v.put("last_shown", r.lastShownTime);
        v.put("state", r.state);
        v.put("url_type", r.urlType);
        v.put("endpoint", r.endpoint);
        return v;
    }
}
