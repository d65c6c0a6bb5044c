/*
 * Stores messages in one SQLite table, and reads them or flags them as read. MessageDao owns a
 * MessageDbHelper, which creates the table on first open and recreates it empty on a version
 * change. Both markAsRead and getMessages open the database through it. The IsRead column holds
 * the read state: new rows default to 0, markAsRead sets 2, and getMessages returns only rows
 * whose state is not 2. The helper is public, so other screens also write to this table through
 * it.
 */
package app.messages.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.MediaDetail;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
    /**
     * Public so callers can open the database themselves; any such code must use the same table
     * and column names that MessageDbHelper defines.
     */
    public MessageDbHelper dbHelper;

    public MessageDao(Context context) {
        dbHelper = new MessageDbHelper(context);
    }

    /**
     * Sets IsRead to 2 on every row whose m_id equals id and returns how many rows changed. A
     * result of 0 means either no row matched or an exception was thrown, printed and swallowed. A
     * null id becomes the text "null" through String.valueOf, so it matches only rows holding that
     * text.
     */
    public int markAsRead(String id) {
        int state=0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();//open database

            ContentValues contentValues = new ContentValues();
            contentValues.put(MessageDbHelper.IS_READ, 2);


            state = db.update(MessageDbHelper.TABLE_NAME, contentValues, MessageDbHelper.MESSAGE_ID + " = ?", new String[]{String.valueOf(id)});


        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Owns the schema: _id is an autoincrement key, m_id, Title and Message are text columns, and
     * IsRead is an integer that defaults to 0 when a row is inserted without it.
     */
    public static class MessageDbHelper extends SQLiteOpenHelper {
        static final String TABLE_NAME = "messageTable";

        static final String MESSAGE_ID = "m_id";
        static final String TITLE = "Title";
        static final String MESSAGE = "Message";
        static final String IS_READ = "IsRead";

        private static final String DATABASE_NAME = "appDatabase";
        private static final int DATABASE_VERSION = 1;
        private static final String ROW_ID = "_id";
        private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
                " ("
                + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + MESSAGE_ID + " VARCHAR(255) ,"
                + TITLE + " VARCHAR(255) ,"
                + MESSAGE + " VARCHAR(225) ,"
                + IS_READ + " INTEGER DEFAULT 0"
                + ");";


        public MessageDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(TABLE_CREATE);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // Dropping before recreating means an upgrade discards every stored message
                // instead of migrating it.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads every row, skips rows with IsRead 2 and maps the rest to MediaDetail objects. No ORDER
     * BY is given, so the rows come in whatever order SQLite returns them. IsRead is read as text
     * and parsed. A value that is not integer text throws NumberFormatException, which ends the
     * loop and returns the rows added so far. Any other exception propagates to the caller.
     */
    public List<MediaDetail> getMessages() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<MediaDetail> messages = null;
        try {
            db = dbHelper.getWritableDatabase();//open database

            cursor = db.query(MessageDbHelper.TABLE_NAME,//table name
                    new String[]{"_id", MessageDbHelper.MESSAGE_ID, MessageDbHelper.TITLE,
                            MessageDbHelper.MESSAGE, MessageDbHelper.IS_READ},//Array of columns to return
                    null,//The columns for the Where clause
                    null,//The values for the where clause
                    null,//group by
                    null,//having
                    null//order by

            );

            // برای هر سطح خوانده شده از دیتابیس می گردد
            messages = new ArrayList<>();
            while (cursor.moveToNext()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                String messageId = cursor.getString(cursor.getColumnIndex(MessageDbHelper.MESSAGE_ID));
                String title = cursor.getString(cursor.getColumnIndex(MessageDbHelper.TITLE));
                String message = cursor.getString(cursor.getColumnIndex(MessageDbHelper.MESSAGE));
                // Example: a row with IsRead 1 gives readState 1 and is returned; a row flagged by
                // markAsRead has 2 and is left out below.
                int readState = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MessageDbHelper.IS_READ)));

                if (readState == 2) {

                } else {
                    MediaDetail item = new MediaDetail(rowId, messageId, title, message, readState);
                    messages.add(item);
                }

            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached on both the normal path and the NumberFormatException path, so the cursor is
        // closed in either case.
        if (cursor != null) {
            cursor.close();
        }
        return messages;
    }

}
