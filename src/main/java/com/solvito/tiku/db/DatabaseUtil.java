/*
 * Stores one row per recording id, holding its status and local path, in a private SQLite
 * database. The constructor creates the table if it is absent, so both methods can run right after
 * construction.
 */
package com.solvito.tiku.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvito.tiku.json.LiveVod;

/** 数据库工具类 **/
public class DatabaseUtil {
	private final SQLiteDatabase db;

	public DatabaseUtil(Context context) {
		db = context.openOrCreateDatabase("tiku.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = db.rawQuery("SELECT status, localPath FROM livevod WHERE vodId = ?", new String[] { vodId });
		// With no row for the id, the returned object keeps its default empty strings and is never
		// null.
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** 没有记录时添加 **/
	public void UpdateVodId(LiveVod vod, String vodId) {
		// INSERT OR REPLACE overwrites any row with the same id, so this call both adds and
		// updates.
		db.execSQL("INSERT OR REPLACE INTO livevod (vodId, status, localPath) VALUES (?, ?, ?)",
				new Object[] { vodId, vod.status, vod.localPath });
	}
}
