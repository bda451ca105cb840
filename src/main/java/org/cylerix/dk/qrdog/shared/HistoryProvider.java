package org.cylerix.dk.qrdog.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.cylerix.dk.qrdog.data.Code;

/**
 * The scan and creation history, one row per Code in SQLite. getAllCodes returns the provider's
 * cached list (index 0 newest); every change is written to the table, and the list either takes
 * the same change or is loaded again on the next getAllCodes.
 */
public class HistoryProvider extends SQLiteOpenHelper {
    private static final String TABLE = "codes";
    private static final String ORDER = "updatedAt DESC, id DESC";
    private static HistoryProvider instance;

    private final Context context;
    private ArrayList<Code> cache;

    private HistoryProvider(Context context) {
        super(context, "history.db", null, 1);
        this.context = context;
    }

    public static synchronized HistoryProvider getInstance() {
        Context context = Defaults.getInstance().getContext().getApplicationContext();
        // A new application (a restart, or a new test) gets its own helper.
        if (instance == null || instance.context != context) {
            instance = new HistoryProvider(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, createdAt INTEGER, updatedAt INTEGER,"
                + " lastScanned INTEGER, scanCount INTEGER, favoriteOrder INTEGER, text TEXT, notes TEXT, format TEXT, imagePath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Newest first; limit -1 loads every code.
     */
    public synchronized ArrayList<Code> loadCodes(int limit) {
        ArrayList<Code> codes = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, ORDER, limit < 0 ? null : String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                Code code = new Code();
                code.id = c.getLong(c.getColumnIndexOrThrow("id"));
                code.origin = c.getLong(c.getColumnIndexOrThrow("createdAt"));
                code.updatedAt = c.getLong(c.getColumnIndexOrThrow("updatedAt"));
                code.formatOrdinal = c.getLong(c.getColumnIndexOrThrow("lastScanned"));
                code.starred = c.getLong(c.getColumnIndexOrThrow("scanCount"));
                code.favoriteOrder = c.getLong(c.getColumnIndexOrThrow("favoriteOrder"));
                code.text = c.getString(c.getColumnIndexOrThrow("text"));
                code.content = c.getString(c.getColumnIndexOrThrow("notes"));
                code.format = c.getString(c.getColumnIndexOrThrow("format"));
                code.label = c.getString(c.getColumnIndexOrThrow("imagePath"));
                codes.add(code);
            }
        } finally {
            c.close();
        }
        return codes;
    }

    public synchronized ArrayList<Code> getAllCodes() {
        if (cache == null) {
            cache = loadCodes(-1);
        }
        return cache;
    }

    public synchronized void addCode(Code code) {
        ContentValues values = new ContentValues();
        values.put("createdAt", code.origin);
        values.put("updatedAt", code.updatedAt);
        values.put("lastScanned", code.formatOrdinal);
        values.put("scanCount", code.starred);
        values.put("favoriteOrder", code.favoriteOrder);
        values.put("text", code.text);
        values.put("notes", code.content);
        values.put("format", code.format);
        values.put("imagePath", code.label);
        code.id = getWritableDatabase().insert(TABLE, null, values);
        getAllCodes().add(0, code);
    }

    public synchronized void removeCode(Code code) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(code.id)});
        getAllCodes().remove(code);
    }

    /**
     * Deletes every code last updated before the time and drops the given codes from the list.
     */
    public synchronized void deleteBefore(long time, ArrayList<Code> codes) {
        getWritableDatabase().delete(TABLE, "updatedAt < ?", new String[]{String.valueOf(time)});
        getAllCodes().removeAll(codes);
    }

    /**
     * Deletes the whole history.
     */
    public synchronized void deleteAll() {
        getWritableDatabase().delete(TABLE, null, null);
        getAllCodes().clear();
    }

    /**
     * Deletes the starred codes (scanCount above 0) or, with false, the unstarred ones.
     */
    public synchronized void deleteByStarred(boolean starred) {
        getWritableDatabase().delete(TABLE, starred ? "scanCount > ?" : "scanCount <= ?", new String[]{"0"});
        cache = null;
    }

    public synchronized void deleteByIds(HashSet<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : ids) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
        cache = null;
    }

    /**
     * Stores the user's label (column imagePath).
     */
    public synchronized void updateLabel(Code code) {
        update(code, "imagePath", code.label);
    }

    /**
     * Stores the starred flag (column scanCount).
     */
    public synchronized void updateStarred(Code code) {
        update(code, "scanCount", String.valueOf(code.starred));
    }

    private void update(Code code, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(code.id)});
        // The cached copy of the code takes the new value on the next load.
        cache = null;
    }
}
