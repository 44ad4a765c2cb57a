/*
 * Saves notices in the "notice" table of the app database ghapp.db. One instance holds the
 * database, created on first getInstance with the application context; the table is created when
 * missing. saveNotice copies each Notice field into its column.
 */
package db.ghapp.XMPP;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import db.ghapp.Model.Notice;

//通知的存储
public class NoticeManger {

    private static NoticeManger instance;
    private SQLiteDatabase db;

    private NoticeManger(Context context) {
        db = context.openOrCreateDatabase("ghapp.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, type INTEGER,"
                + " content TEXT, notice_from TEXT, status INTEGER, notice_time TEXT, mainsessionid TEXT)");
    }

    public static synchronized NoticeManger getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new NoticeManger(context.getApplicationContext());
        }
        return instance;
    }

    //保存通知，返回新记录的 id，失败时返回 -1
    public long saveNotice(Notice notice) {
        ContentValues values = new ContentValues();
        values.put("title", notice.getTitle());
        values.put("type", notice.getNoticeType());
        values.put("content", notice.getContent());
        values.put("notice_from", notice.getFrom());
        values.put("status", notice.getStatus());
        values.put("notice_time", notice.getNoticeTime());
        values.put("mainsessionid", notice.getMainsessionId());
        return db.insert("notice", null, values);
    }
}
