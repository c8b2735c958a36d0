/*
 * A single SQLite helper over one "stars" table. Each row is a stop with a unique code, a name and
 * an indicator. Callers add and remove stars by code, check whether a code is starred, and fetch
 * all favourites as a cursor. The class also declares the STAR_CHANGED action name that
 * FavouritesFragment listens for.
 */
package com.pelravia.buswatch.favourites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StarDB extends SQLiteOpenHelper {

    public static final String STAR_CHANGED = "com.example.buswatch.STARCHANGED";

    /**
     * Raising this version runs onUpgrade, which drops the table. Every saved star is lost.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "StarDB";

    private static final String TABLE_NAME = "stars";

    private static final String FIELD_ID = "_id";
    private static final String FIELD_CODE = "code";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_INDICATOR = "indicator";

    private static StarDB mInstance = null;

    /**
     * The first call creates the instance. Later calls return it and ignore their ctx argument.
     */
    public static StarDB getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new StarDB(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private StarDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on code means each stop can be starred at most once.
        String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
                +FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +FIELD_CODE+" TEXT UNIQUE, "
                +FIELD_NAME+" TEXT, "
                +FIELD_INDICATOR+" TEXT)";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);

    }

    public void addStar(String code, String name, String indicator) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_CODE, code);
        values.put(FIELD_NAME, name);
        values.put(FIELD_INDICATOR, indicator);

        // Inserting a code that already exists violates the UNIQUE constraint. insertOrThrow then
        // throws SQLException to the caller.
        db.insertOrThrow(TABLE_NAME, null, values);
    }

    public Cursor getFavourites() {
        SQLiteDatabase db = getReadableDatabase();
        // Columns come back in the order code, name, indicator, which FavouritesAdapter reads by
        // index. The caller owns the returned cursor.
        return db.query(TABLE_NAME,
                new String[]{FIELD_CODE, FIELD_NAME, FIELD_INDICATOR},
                null, null, null, null, null);
    }

    public void removeStar(String code) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting a code that is not starred removes zero rows and does not fail.
        db.delete(TABLE_NAME, FIELD_CODE + "=?", new String[] {code});
    }

    public boolean isStarred(String code) {
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        // Selects every column but only the row count is used. 0 rows means not starred.
        Cursor c = db.query(TABLE_NAME,
                null,
                FIELD_CODE + "=?", new String[] {code}, null, null, null);
        result = c.getCount() > 0;
        c.close();
        return result;
    }
}
