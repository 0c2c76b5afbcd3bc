/*
 * Wraps the SQLite "webview" table. Rows are keyed by trigger and promotion IDs and hold template
 * fields, a last-access timestamp and a hide flag. createInstance builds the single instance once,
 * and getInstance returns null until it has been called. Each write runs in a transaction, turns
 * an exception into a DBException and ends the transaction in finally. Each read closes its cursor
 * before returning.
 */
package com.linecorp.pion.promotion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.model.Trigger;

import java.util.Date;

public class DBManager {

    private static final String TAG = "PION_DBManager";
    private static volatile  DBManager instance = null;
    /**
     * The helper lives as long as the singleton; every method asks it for a readable or writable
     * database on each call.
     */
    PromotionDBOpenHelper mOpenHelper;

    private DBManager(Context context) {
        // Only the Context from the first createInstance call reaches the helper; Contexts passed
        // in later calls are ignored.
        mOpenHelper = new PromotionDBOpenHelper(context);
    }

    public static DBManager createInstance(Context context) {
        // Double-checked locking: the second check inside the lock stops two threads that both saw
        // null from each building an instance. The volatile field lets other threads see the fully
        // built object.
        if(instance == null) {
            synchronized (DBManager.class) {
                if(instance == null) {
                    instance = new DBManager(context);
                }
            }
        }

        return instance;
    }

    public static DBManager getInstance() {
        return instance;
    }

    public void insertWebView(@NonNull String triggerId, @NonNull Template template) throws DBException {
        String promotionId = template.getPromotionId();
        // The timestamp is stored as decimal text of epoch milliseconds, not as an integer column
        // value.
        String lastAccessTimestamp = Long.toString(new Date().getTime());
        boolean allowCache = template.isAllowCache();
        String channel = template.getChannel();
        String frame = template.getFrameJson();
        String type = template.getType();

        ContentValues values = new ContentValues();
        values.put("triggerId", triggerId);
        values.put("promotionId", promotionId);
        values.put("lastAccessTimestamp", lastAccessTimestamp);
        values.put("allowCache", allowCache);
        values.put("channel", channel);
        values.put("frame", frame);
        values.put("type", type);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            db.insert("webview", null, values);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new DBException("an error occured while inserting");
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise the insert is
            // rolled back.
            db.endTransaction();
        }
    }

    public boolean isWebViewExist(@NonNull String triggerId, @NonNull String promotionId) {
        boolean isExist = false;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String[] whereArgs = {triggerId, promotionId};
        Cursor c = db.query("webview", null, "triggerId=? AND " +
                "promotionId=?", whereArgs, null, null, null);
        // moveToFirst is true when at least one row matches, so duplicate rows count the same as
        // one.
        if(c.moveToFirst()) isExist = true;
        c.close();

        Log.d(TAG, "isWebViewExist: " + isExist);

        return isExist;
    }

    public void updateWebView(@NonNull String triggerId, @NonNull Trigger trigger) throws DBException {
        String lastAccessTimestamp = Long.toString(new Date().getTime());
        // The values come from the trigger's template, but the row is matched with
        // trigger.getPromotionId(). promotionId is not put into values, so it stays unchanged. If
        // no row matches, nothing changes and no exception is raised.
        boolean allowCache = trigger.getTemplate().isAllowCache();
        String channel = trigger.getTemplate().getChannel();
        String frame = trigger.getTemplate().getFrameJson();
        String type = trigger.getTemplate().getType();

        ContentValues values = new ContentValues();
        values.put("triggerId", triggerId);
        values.put("lastAccessTimestamp", lastAccessTimestamp);
        values.put("allowCache", allowCache);
        values.put("channel", channel);
        values.put("frame", frame);
        values.put("type", type);

        // The triggerId argument is both written into the row and used in the match, so the row's
        // triggerId stays the same.
        String[] whereArgs = {triggerId, trigger.getPromotionId()};
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            db.update("webview", values, "triggerId= ? AND " +
                    "promotionId = ?", whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new DBException("updateWebView error: " + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public Trigger selectWebViewTimestampHide(@NonNull String triggerId, @NonNull String promotionId) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "webview",  // The table to query
                new String[] { "lastAccessTimestamp", "hide"},               // The array of columns to return
                "triggerId = ? AND promotionId = ?",              // The columns for the WHERE clause
                new String[] { triggerId, promotionId },           // The values for the WHERE clause
                null,                                               // don't group the rows
                null,                                               // don't filter by row groups
                null                                                // The sort order
        );

        Trigger trigger = new Trigger();
        // If several rows match, the last one's values win. If none match, the returned Trigger is
        // a fresh object with its default fields.
        while(cursor.moveToNext()) {
            trigger.setLastAccessTimestamp(cursor.getString(cursor.getColumnIndex("lastAccessTimestamp")));
            trigger.setHide(cursor.getInt(cursor.getColumnIndex("hide")));
        }
        cursor.close();
        return trigger;
    }

    public void updateWebViewHide(@NonNull String triggerId, @NonNull String promotionId, Integer hide) throws DBException {
        // A missing row makes this return silently; no row is inserted, so the hide flag is set
        // only for rows already stored.
        boolean isExist = isWebViewExist(triggerId, promotionId);
        if(!isExist) return;

        Log.d(TAG, "Update :: " + triggerId + " : " + promotionId + " >>" + hide);

        String[] whereArgs = {triggerId, promotionId};
        ContentValues values = new ContentValues();
        values.put("hide", hide);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            db.update("webview", values, "triggerId= ? AND " +
                    "promotionId = ?", whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new DBException("updateWebViewHide error: " + ex.getMessage());
        } finally
        {
            // This line runs in finally, so the "Success" message is logged even when the update
            // threw.
            Log.d(TAG, "Success :: " + triggerId + " : " + promotionId + " >>" + hide);
            db.endTransaction();
        }
    }


    public void truncateWebViewTables() throws DBException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            // A null where clause deletes every row. The execSQL below runs in the same
            // transaction, so a failure in either one rolls back both.
            db.delete(
                    "webview",  // The table to delete from
                    null,               // no WHERE clause: delete all rows
                    null              // no WHERE arguments
            );
            db.execSQL("DELETE FROM webview");
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new DBException("truncateWebViewTables error: " + ex.getMessage());
        } finally {
            db.endTransaction();
        }


    }
}
