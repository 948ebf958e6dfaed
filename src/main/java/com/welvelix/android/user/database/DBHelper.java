/*
 * Manages the app's SQLite schema through one shared SQLiteOpenHelper and hands out its writable
 * database to callers. Creation and every version upgrade both run createTable, which drops and
 * recreates seven tables, each with a mi column that DebateManager fills with Config.USERID.
 * Callers use openDatabase and closeDatabase as a counted pair, so the database closes only when
 * the last holder releases it. openBegin and closeBegin form a second counted pair on top of that:
 * the outermost level starts one transaction and commits it when it ends.
 */
package com.welvelix.android.user.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvelix.android.user.core.MyApplication;

public class DBHelper extends SQLiteOpenHelper {
	final String TAG = "DBHelper";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static final String DATABASE_NAME = "xmppuserdata.db";
	private static final int DATABASE_VERSION = 6;
	private static DBHelper instance = null;

	/**
	 * Synchronized so that two threads racing on the first call still build only one helper; after
	 * that the ctx argument is ignored and the first caller's context is kept.
	 */
	public static synchronized DBHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new DBHelper(ctx);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * Because createTable drops each table before creating it, moving from any older version to 6
	 * discards every stored row instead of migrating it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop all tables and create them again
		createTable(db);
	}

	/**
	 * No table declares a primary key or unique constraint, so the schema itself does not stop
	 * duplicate rows; DebateManager checks a count before each insert.
	 */
	void createTable(SQLiteDatabase db) {
		Log.e(TAG, "初始化数据库!");
		//通信录信息
		db.execSQL("DROP TABLE IF EXISTS colleague");
		db.execSQL("CREATE TABLE colleague("
				+ "_id VARCHAR(50), dept_name VARCHAR(100), dept_dec VARCHAR(100),"
				+ "username VARCHAR(100),name VARCHAR(100),type INTEGER,"
				+ "onoffline VARCHAR(10), nick VARCHAR(100), signature VARCHAR(100),"
				+ "  number INTEGER, chatdate LONG,img VARCHAR(3000),xu INTEGER, mi VARCHAR(30)" + ")");
		//项目组信息
		db.execSQL("DROP TABLE IF EXISTS project");
		db.execSQL("CREATE TABLE project("
				+ "_id VARCHAR(50), project_id LONG, project_key VARCHAR(100),"
				+ "project_name VARCHAR(100),project_dec VARCHAR(100),"
				+ "user_jid VARCHAR(100),type INTEGER, "
				+ "chatdate LONG,signature VARCHAR(100), " + " number INTEGER,"
				+ "fromusername VARCHAR(100),xu INTEGER,mi VARCHAR(30)" + ")");
		//讨论组
		db.execSQL("DROP TABLE IF EXISTS debate");
		db.execSQL("CREATE TABLE debate("
				+ "_id VARCHAR(50), project_id LONG, project_key VARCHAR(100),"
				+ "project_name VARCHAR(100),project_dec VARCHAR(100),"
				+ "user_jid VARCHAR(100),type INTEGER, "
				+ "chatdate LONG,signature VARCHAR(100), " + " number INTEGER,"
				+ "fromusername VARCHAR(100),xu INTEGER,createtime VARCHAR(20),createuser VARCHAR(100),mi VARCHAR(30)" + ")");
		//项目组聊天信息
		db.execSQL("DROP TABLE IF EXISTS msg");
		db.execSQL("CREATE TABLE msg("
				+ "_id VARCHAR(50), conversationid LONG, fromjid VARCHAR(100),"
				+ "username VARCHAR(100),fromjidresource VARCHAR(100),"
				+ "tojid VARCHAR(100),tousername VARCHAR(100), tojidresource VARCHAR(100),"
				+ "sentdate LONG,sentdatetime VARCHAR(100),body VARCHAR(100),iscommeg VARCHAR(10),"
				+ "img VARCHAR(3000),mi VARCHAR(30)" + ")");
		//讨论组聊天信息
		db.execSQL("DROP TABLE IF EXISTS msgproject");
		db.execSQL("CREATE TABLE msgproject("
				+ "_id VARCHAR(50), conversationid LONG, fromjid VARCHAR(100),"
				+ "username VARCHAR(100),fromjidresource VARCHAR(100),"
				+ "tojid VARCHAR(100),tousername VARCHAR(100), tojidresource VARCHAR(100),"
				+ "sentdate LONG,sentdatetime VARCHAR(100),body VARCHAR(100),iscommeg VARCHAR(10),"
				+ "img VARCHAR(3000),mi VARCHAR(30)" + ")");
		//总未读
		db.execSQL("DROP TABLE IF EXISTS discussion");
		db.execSQL("CREATE TABLE discussion("
				+ "_id VARCHAR(50),process_instance_id VARCHAR(100),create_datetime VARCHAR(30),page  INTEGER,show INTEGER,mi VARCHAR(30)" + ")");
		//图片地址保存
		db.execSQL("DROP TABLE IF EXISTS img");
		db.execSQL("CREATE TABLE img("
				+ "_id VARCHAR(50),img VARCHAR(3000),create_datetime LONG,name VARCHAR(100),mi VARCHAR(30)" + ")");
	}

	public SQLiteDatabase getDb() {
		return this.getWritableDatabase();
	}

	/**
	 * Shared by the methods below: openDatabase sets it, and openBegin and closeBegin use it, so
	 * those two must run after an openDatabase call.
	 */
	private static SQLiteDatabase db;

	/**
	 * Number of openDatabase calls not yet matched by closeDatabase.
	 */
	private int num = 0;

	public synchronized SQLiteDatabase openDatabase() {
		num++;
		db = DBHelper.getInstance(MyApplication.getInstance()).getWritableDatabase();
		return db;
	}

	/**
	 * Two opens and one close leave num at 1 and the database open; only the close that brings num
	 * back to 0 actually closes it.
	 */
	public synchronized void closeDatabase() {
		num--;
		if (num == 0) {
			db.close();
		}
	}

	/**
	 * Nesting depth of openBegin calls; it must return to 0 before the transaction ends.
	 */
	private int beginnum = 0;

	public SQLiteDatabase openBegin() {
		beginnum++;
		if (beginnum == 1) {
			db.beginTransaction();
		}
		return db;
	}

	public void closeBegin() {
		beginnum--;
		// Success is marked and the transaction ended only when the outermost level finishes;
		// inner closeBegin calls just lower the count.
		if (beginnum == 0) {
			// Marking success before endTransaction makes the transaction commit; without it,
			// endTransaction rolls the whole transaction back.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
}
