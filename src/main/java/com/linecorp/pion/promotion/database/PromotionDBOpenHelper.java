package com.linecorp.pion.promotion.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the "webview" table that DBManager writes and reads: one row a trigger and promotion,
 * with when it was last shown and whether the user hid it (hide 1) or not (hide 0, the default).
 */
public class PromotionDBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pion_promotion.db";
    private static final int DATABASE_VERSION = 1;

    public PromotionDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE webview ("
                + "triggerId TEXT, "
                + "promotionId TEXT, "
                + "lastAccessTimestamp TEXT, "
                + "allowCache INTEGER, "
                + "channel TEXT, "
                + "frame TEXT, "
                + "type TEXT, "
                + "hide INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS webview");
        onCreate(db);
    }
}
