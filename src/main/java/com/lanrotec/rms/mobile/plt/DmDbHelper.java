/*
 * Opens a single SQLite file at a fixed path and exposes query, insert, batch-execute, version and
 * delete operations, both as bridge methods that take a webview and a JSONArray of arguments and
 * as plain Java overloads. Each operation calls openOrCreate for a fresh handle and closes it in
 * its own finally block, so no connection is shared between calls. Query results come back as JSON
 * arrays of string-valued row objects. Failures come back as text starting with "el:" instead of
 * throwing.
 */
package com.lanrotec.rms.mobile.plt;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lanrotec.rms.mobile.util.LogUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库工具对象类
 */
public class DmDbHelper extends StandardFeature {
	/**
	 * Lazily created shared instance returned by getInstance; the constructor is not private, so
	 * other instances can still exist.
	 */
	private static DmDbHelper dmDbHelper = null;
	private String dbname = "rmsa.db";
	/**
	 * The full file path is dbpath + dbname; every open in openOrCreate uses that concatenation.
	 */
	@SuppressLint("SdCardPath")
	private String dbpath = "/data/data/com.lanrotec.rms/databases/";

	/**
	 * If the first open fails, creates the directory and an empty file, then reopens and sets
	 * version 0. A handle left in a transaction is ended, and a read-only handle is closed and
	 * reopened once. The caller owns and must close the result, which is null if both opens fail.
	 */
	@JavascriptInterface
	private SQLiteDatabase openOrCreate() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("系统未能自动创建数据库，开始创建数据库文件");
			File f = new File(dbpath);
			if (!f.exists()) {
				f.mkdirs();
			}
			File f1 = new File(dbpath + dbname);
			try {
				if (!f1.exists()) {
					f1.createNewFile();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			SQLiteDatabase.releaseMemory();
			try {
				db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
				db.setVersion(0);
				System.out.println("成功创建数据库，已打开数据库文件");
			} catch (Exception e1) {
				e1.printStackTrace();
				System.out.println("创建数据库失败");
			}
		}
		if (db != null) {
			if (db.inTransaction()) {
				System.out.println("db.inTransaction():true");
				db.endTransaction();
			}
			if (db.isDbLockedByCurrentThread()) {
				System.out.println("db.isDbLockedByCurrentThread():true");
			}
			if (db.isReadOnly()) {
				System.out.println("db.isReadOnly():true");
			}
			if (db.isReadOnly()) {
				db.close();
				db.releaseReference();

				SQLiteDatabase.releaseMemory();

				// Unlike the earlier opens, this one is not wrapped in a try, so a failure here
				// reaches the caller's catch.
				db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
			}
		}
		return db;
	}

	@JavascriptInterface
	public static DmDbHelper getInstance() {
		if (dmDbHelper == null) {
			dmDbHelper = new DmDbHelper();
		}
		return dmDbHelper;
	}

	/**
	 * Bridge wrapper: delegates to the int overload and wraps the number with JSUtil.wrapJsVar for
	 * the script side.
	 */
	@JavascriptInterface
	public String getDbVersion(IWebview pWebview, JSONArray array) {
		return JSUtil.wrapJsVar(getDbVersion());
	}

	/**
	 * Any failure, a null handle included, lands in the catch and yields 0, after finally has
	 * closed whatever was opened.
	 */
	public int getDbVersion() {
		SQLiteDatabase db = null;
		try {
			db = openOrCreate();
			if (db == null) {
				Toast.makeText(DmApplication.getInstance(), "数据库db==null！", Toast.LENGTH_LONG).show();
			}
			return db.getVersion();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
		return 0;
	}

	@JavascriptInterface
	public String setDbVersion(IWebview pWebview, JSONArray array) throws JSONException {
		// The version is read from the first array element; getInt throws JSONException if it is
		// absent or not numeric.
		setDbVersion(array.getInt(0));
		return JSUtil.wrapJsVar(true);
	}

	public void setDbVersion(int version) {
		SQLiteDatabase db = null;
		try {
			db = openOrCreate();
			db.setVersion(version);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Deletes through Context.deleteDatabase and then calls openOrCreate only to recreate an empty
	 * database, closing it at once.
	 */
	public void delDatabaseFile() {
		SQLiteDatabase.releaseMemory();

		File f = new File(dbpath);
		if (f.exists()) {
			File f1 = new File(dbpath + dbname);
			f1.deleteOnExit();

			Context ctx = DmApplication.getInstance();
			ctx.deleteDatabase(dbname);
			LogUtil.i("删除数据库成功");
		}
		SQLiteDatabase db = null;
		try {
			db = openOrCreate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}

	@JavascriptInterface
	public void delDatabaseFile(IWebview pWebview, JSONArray array) {
		delDatabaseFile();
	}

	/**
	 * The SQL text is the first array element. On success the JSON text is reparsed and wrapped;
	 * on failure the "el:" string is returned unwrapped.
	 */
	@JavascriptInterface
	public String selectSql(IWebview pWebview, JSONArray jsonArray) throws JSONException {
		String sql = jsonArray.getString(0);
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openOrCreate();
			c = db.rawQuery(sql, null);
			return JSUtil.wrapJsVar(new JSONArray(cursorToJsonString(c)));
		} catch (Exception e) {
			return "el:" + e.getMessage();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
	}

	/**
	 * Same flow as the bridge version, but returns the raw JSON text.
	 */
	public String selectSql(String sql) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openOrCreate();
			c = db.rawQuery(sql, null);
			return cursorToJsonString(c);
		} catch (Exception e) {
			return "el:" + e.getMessage();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
	}

	@JavascriptInterface
	public String selectSql(String sql, String[] selectionArgs) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openOrCreate();
			// selectionArgs are bound in order to the "?" placeholders in sql.
			c = db.rawQuery(sql, selectionArgs);
			return cursorToJsonString(c);
		} catch (Exception e) {
			return "el:" + e.getMessage();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
	}

	/**
	 * Walks every row from the first and puts each column value as a string, with SQL NULL turned
	 * into "". Row id=1, name=NULL gives [{"id":"1","name":""}]. An empty cursor gives []. The
	 * cursor is closed here, so callers' finally blocks find it closed.
	 */
	@JavascriptInterface
	public String cursorToJsonString(Cursor c) throws JSONException {
		JSONArray ja = new JSONArray();
		JSONObject jo;
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				jo = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					jo.put(c.getColumnName(i), c.getString(i) == null ? "" : c.getString(i));
				}
				ja.put(jo);
				c.moveToNext();
			} while (!c.isAfterLast());
		}
		c.close();
		return ja.toString();
	}

	@JavascriptInterface
	public String insertJsonArrayString(IWebview pWebview, JSONArray array) throws JSONException {
		Log.d("------------------", "come in ");
		// Index 0 is the table name and index 1 is the JSON array text; a missing index throws
		// before the try.
		String table = array.getString(0);
		String jsonArray = array.getString(1);
		String s;
		try {
			JSONArray ja = new JSONArray(jsonArray);
			s = JSUtil.wrapJsVar(insertJsonArray(table, ja));
		} catch (Exception e) {
			s = "el:" + e.getMessage();
		}
		return s;
	}

	public String insertJsonArrayString(String table, String jsonArray) {
		String s;
		try {
			JSONArray ja = new JSONArray(jsonArray);
			s = insertJsonArray(table, ja);
		} catch (Exception e) {
			s = "el:" + e.getMessage();
		}
		return s;
	}

	/**
	 * Inserts every non-null row in one transaction. Each row's own keys become column names,
	 * because names is cleared after every row, and each value is stored via getString. For
	 * [{"a":1},null,{"b":"x"}] it inserts a="1", then b="x". On the first SQLite or JSON error it
	 * returns "el:" and finally ends the transaction without marking it successful, so no row is
	 * kept.
	 */
	@JavascriptInterface
	public String insertJsonArray(String table, JSONArray rows) {
		SQLiteDatabase db = null;
		try {
			boolean initFields = false;
			String[] names = null;
			try {
				db = openOrCreate();
				db.beginTransaction();
				for (int i = 0; i < rows.length(); i++) {
					if (!rows.isNull(i)) {
						ContentValues values = new ContentValues();
						if (!initFields) {
							JSONArray ns = rows.getJSONObject(i).names();
							names = new String[ns.length()];
							for (int j = 0; j < ns.length(); j++) {
								names[j] = ns.getString(j);
							}
						}
						for (int j = 0; j < names.length; j++) {
							values.put(names[j], rows.getJSONObject(i).getString(names[j]));
						}
						db.insertOrThrow(table, null, values);
						initFields = false;
						names = null;
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				return "el:" + e.getMessage();
			} catch (JSONException e) {
				return "el:" + e.getMessage();
			}
			return "success";
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					if (db.inTransaction()) {
						db.endTransaction();
					}
					db.close();
				}
			}
		}
	}

	/**
	 * The first argument must be a JSON array of SQL strings; it is copied into a String[] for
	 * execute.
	 */
	@JavascriptInterface
	public String executeSqls(IWebview pWebview, JSONArray array) {
		Log.d("DmDbHelper", "454618");
		ArrayList<String> list = new ArrayList<String>();
		String[] sqls = null;
		JSONArray ja;
		try {
			ja = array.getJSONArray(0);
			for (int i = 0; i < ja.length(); i++) {
				list.add(ja.getString(i));
			}
			sqls = new String[list.size()];
			list.toArray(sqls);
		} catch (JSONException e) {
			e.printStackTrace();
			return JSUtil.wrapJsVar("el:" + e.getMessage());
		}
		return JSUtil.wrapJsVar(execute(sqls));
	}

	@JavascriptInterface
	public String executeSqls(String[] sqls) {
		Log.d("DmDbHelper", "454619");
		return execute(sqls);
	}

	/**
	 * Runs all statements in one transaction, committed when finally calls endTransaction after
	 * setTransactionSuccessful. On an error it records the exception text and current time into
	 * the EminAppException table through insertJsonArrayString, which opens its own handle. It
	 * then returns "el:" plus the message.
	 */
	@JavascriptInterface
	private String execute(String[] sqls) {
		SQLiteDatabase db = null;
		try {
			db = openOrCreate();
			db.beginTransaction();
			for (String sql : sqls) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			return "success";
		} catch (Exception e) {
			// 先回滚事务，异常记录才能写入
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
			String infoStr = null;
			try {
				JSONArray ja = new JSONArray();
				JSONObject jo = new JSONObject();
				jo.put("info", e.toString());
				jo.put("time", System.currentTimeMillis());
				ja.put(jo);
				infoStr = ja.toString();
			} catch (Exception exc) {
				// Built by hand when JSONObject fails, with double quotes in the message swapped
				// for single quotes so the string literal stays intact.
				infoStr = "[{\"info\":\"" + exc.toString().replaceAll("\"", "'") + "\",\"time\":\""
						+ System.currentTimeMillis() + "\"}]";
			}
			DmDbHelper.getInstance().insertJsonArrayString("EminAppException", infoStr);
			return "el:" + e.getMessage();
		} finally {
			if (db != null) {
				if (db.isOpen()) {
					if (db.inTransaction()) {
						db.endTransaction();
					}
					db.close();
				}
			}
		}
	}
}
