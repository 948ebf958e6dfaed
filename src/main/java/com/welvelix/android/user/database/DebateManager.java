/*
 * Reads and writes the debate table for the current user, scoping every statement with mi =
 * Config.USERID. Each public method takes the database from the shared DBHelper through open() and
 * releases it with close() on both the normal and the catch path, so the helper's open count
 * returns to where it started. Rows of type 0 and 2 are matched by type and project_id, or by
 * project_key when counters change; type 1 member rows are also matched by user_jid. write and
 * writeOne upsert by counting and then inserting or updating. updateAdd changes number, signature,
 * chatdate and fromusername. The query methods map cursor rows into ProjectBean, and deleteNoexist
 * prunes rows missing from a fresh list.
 */
package com.welvelix.android.user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class DebateManager {
	final String TAG = "ColleagueManager";
	Context mContext;

	public DebateManager(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * Each call raises DBHelper's open count; every path through the methods below calls close()
	 * once to lower it again.
	 */
	public SQLiteDatabase open() {
		return DBHelper.getInstance(mContext).openDatabase();
	}

	public void close() {
		DBHelper.getInstance(mContext).closeDatabase();
	}

	public void openBegin() {
	}

	public void closeBegin() {
		return;
	}

	/**
	 * Upserts each bean in list order, with a count query choosing between insert and update. If
	 * two beans in one list share a key, they produce one row: the first inserts it and the second
	 * overwrites its updated columns.
	 */
	public void write(List<ProjectBean> debates) {
		System.out.println("开始写入讨论列表");

		try {
			SQLiteDatabase db = open();
			openBegin();
			for (ProjectBean bean : debates) {
				Cursor c;
				// 判断是否是项目资讯
				if (bean.type == 0 || bean.type == 2) {
					c = db.rawQuery(
							"SELECT count(*) FROM debate where (type=? and project_id=? and mi=?)",
							new String[] { bean.type+"", bean.project_id+"",
									Config.USERID });
				} else {
					c = db.rawQuery(
							"SELECT count(*) FROM debate where (type=? and project_id=? and user_jid=? and mi=?)",
							new String[] { bean.type+"", bean.project_id+"",
									bean.user_jid, Config.USERID });
				}
				// count(*) always returns exactly one row, so moveToNext lands on it and getInt(0)
				// is the number of matches, 0 or more.
				c.moveToNext();
				int count = c.getInt(0);
				c.close();
				// The insert omits _id, chatdate, signature and fromusername, so those start as
				// NULL; queryProjects skips such a row until updateAdd sets its signature.
				if (count == 0) {
					db.execSQL(
							"INSERT INTO debate(project_id,project_key,project_name,project_dec,user_jid,type,number,xu,createtime,createuser,mi) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { bean.project_id,
									bean.project_key, bean.project_name,
									bean.project_dec, bean.user_jid,
									bean.type, bean.number, bean.xu,bean.createtime,bean.createuser,
									Config.USERID });
				} else {
					// 判断是否是项目资讯
					if (bean.type != 0 && bean.type != 2) {
						// 更新
						ContentValues values = new ContentValues();
						// Neither update branch writes number, chatdate, signature or
						// fromusername, so the values set by updateAdd survive a refresh of the
						// list; this branch for types other than 0 and 2 also leaves xu unchanged.
						values.put("project_id", bean.project_id);
						values.put("project_key", bean.project_key);
						values.put("project_name", bean.project_name);
						values.put("project_dec", bean.project_dec);
						values.put("user_jid", bean.user_jid);
						values.put("type", bean.type);
						values.put("createtime", bean.createtime);
						values.put("createuser", bean.createuser);
						db.update(
								"debate",
								values,
								"(type=? and project_id=? and user_jid=? and mi=?)",
								new String[] { bean.type+"", bean.project_id+"",
										bean.user_jid, Config.USERID });
					}else{
						// 更新
						ContentValues values = new ContentValues();
						values.put("project_id", bean.project_id);
						values.put("project_key", bean.project_key);
						values.put("project_name", bean.project_name);
						values.put("project_dec", bean.project_dec);
						values.put("user_jid", bean.user_jid);
						values.put("xu", bean.xu);
						values.put("type", bean.type);
						values.put("createtime", bean.createtime);
						values.put("createuser", bean.createuser);
						db.update(
								"debate",
								values,
								"type=? and project_id=? and mi=?",
								new String[] { bean.type+"", bean.project_id+"",
										Config.USERID });
					}
				}
			}
			closeBegin();
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束写入讨论列表");
	}

	/**
	 * Applies the same count-then-insert-or-update rules as write, to a single bean without the
	 * loop.
	 */
	public void writeOne(ProjectBean bean) {
		System.out.println("开始写入讨论列表");

		try {
			SQLiteDatabase db = open();

			Cursor c;
			if (bean.type == 0 || bean.type == 2) {
				c = db.rawQuery(
						"SELECT count(*) FROM debate where (type=? and project_id=? and mi=?)",
						new String[] { bean.type+"", bean.project_id+"",
								Config.USERID });
			} else {
				c = db.rawQuery(
						"SELECT count(*) FROM debate where (type=? and project_id=? and user_jid=? and mi=?)",
						new String[] { bean.type+"", bean.project_id+"",
								bean.user_jid, Config.USERID });
			}
			c.moveToNext();
			int count = c.getInt(0);
			c.close();
			if (count == 0) {
				db.execSQL(
						"INSERT INTO debate(project_id,project_key,project_name,project_dec,user_jid,type,number,xu,createtime,createuser,mi) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { bean.project_id,
								bean.project_key, bean.project_name,
								bean.project_dec, bean.user_jid,
								bean.type, bean.number, bean.xu,bean.createtime,bean.createuser,
								Config.USERID });
			} else {
				// 判断是否是项目资讯
				if (bean.type != 0 && bean.type != 2) {
					// 更新
					ContentValues values = new ContentValues();
					values.put("project_id", bean.project_id);
					values.put("project_key", bean.project_key);
					values.put("project_name", bean.project_name);
					values.put("project_dec", bean.project_dec);
					values.put("user_jid", bean.user_jid);
					values.put("type", bean.type);
					values.put("createtime", bean.createtime);
					values.put("createuser", bean.createuser);
					db.update(
							"debate",
							values,
							"(type=? and project_id=? and user_jid=? and mi=?)",
							new String[] { bean.type+"", bean.project_id+"",
									bean.user_jid, Config.USERID });
				}else{
					// 更新
					ContentValues values = new ContentValues();
					values.put("project_id", bean.project_id);
					values.put("project_key", bean.project_key);
					values.put("project_name", bean.project_name);
					values.put("project_dec", bean.project_dec);
					values.put("user_jid", bean.user_jid);
					values.put("xu", bean.xu);
					values.put("type", bean.type);
					values.put("createtime", bean.createtime);
					values.put("createuser", bean.createuser);
					db.update(
							"debate",
							values,
							"type=? and project_id=? and mi=?",
							new String[] { bean.type+"", bean.project_id+"",
									Config.USERID });
				}
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束写入讨论列表");
	}

	/**
	 * Matches by project_key rather than project_id and never changes type 1 rows; when nothing
	 * matches, the statement updates no rows and raises no error.
	 */
	public void updateAdd(String project_key, String signature, long chatdate,
			String from) {
		System.out.println("群表更新一条数据");

		try {
			// Adds one to number for each call. Only group rows (type 0 or 2) matching project_key
			// for this user are touched; a count of 3 becomes 4.
			SQLiteDatabase db = open();
			db.execSQL(
					"update debate set signature = ?, number=number+1, chatdate=? ,fromusername = ? where (type=0 or type=2) and project_key=? and mi=?",
					new Object[] { signature, chatdate, from, project_key,
							Config.USERID });
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束群表更新一条数据");
	}

	/**
	 * Overwrites number instead of incrementing it, so passing 0 resets the counter; it sets the
	 * same three other columns as the first overload.
	 */
	public void updateAdd(String project_key, String signature, long chatdate,
			String from, int number) {
		System.out.println("群表更新最后一条数据");

		try {
			SQLiteDatabase db = open();
			db.execSQL(
					"update debate set signature = ?, number=?, chatdate=? ,fromusername = ? where (type=0 or type=2) and project_key=? and mi=?",
					new Object[] { signature, number, chatdate, from,
							project_key, Config.USERID });
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束群表更新最后一条数据");
	}

	/**
	 * 查询列表
	 * 
	 * @return
	 */
	public List<ProjectBean> queryDebate(int type) {
		System.out.println("开始查询讨论列表");
		// Stays empty both when no row matches and when a SQLiteException occurs, so the caller
		// cannot tell the two cases apart.
		List<ProjectBean> result = new ArrayList<ProjectBean>();
		try {
			SQLiteDatabase db = open();

			// type is bound as text, and SQLite applies the INTEGER column's affinity when
			// comparing, so "1" matches a stored 1; rows come back in ascending xu order.
			Cursor c = db.rawQuery(
					"SELECT * from debate where mi=? and type=? order by xu",
					new String[] {Config.USERID,type+""  });

			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c
						.getColumnIndex("project_name"));
				bean.project_dec = c
						.getString(c.getColumnIndex("project_dec"));
				bean.createtime = c
						.getString(c.getColumnIndex("createtime"));
				bean.createuser = c
						.getString(c.getColumnIndex("createuser"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c
						.getColumnIndex("fromusername"));
				result.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询项目列表");
		return result;
	}

	/**
	 * 查询单个项目的成员列表
	 * 
	 * @return
	 */
	public List<ProjectBean> queryUser(long project_id) {
		// Only type 1 member rows are returned.
		System.out.println("开始查询单个项目的成员列表" + " project_key=" + project_id);
		List<ProjectBean> result = new ArrayList<ProjectBean>();
		try {
			SQLiteDatabase db = open();

			// A NULL xu sorts first in SQLite's ascending order; for project_id 7 this returns
			// every type 1 row of project 7 for this user.
			Cursor c = db.rawQuery(
					"SELECT * from debate where mi=? and type=1 and project_id=? order by xu",
					new String[] { Config.USERID,
							project_id + ""  });

			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c
						.getColumnIndex("project_name"));
				bean.project_dec = c
						.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c
						.getColumnIndex("fromusername"));
				bean.createtime = c.getString(c.getColumnIndex("createtime"));
				bean.createuser = c.getString(c.getColumnIndex("createuser"));
				result.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询单个项目成员列表" + JsonUtil.toJSON(result));
		return result;
	}
	/**
	 * Declares List<TimeBean> yet adds ProjectBean objects, which compiles only because
	 * ProjectBean is a subtype of TimeBean; callers must cast to reach the project fields.
	 */
	public List<TimeBean> queryProjects() {
		System.out.println("开始查询项目列表queryProjects");
		List<TimeBean> result = new ArrayList<TimeBean>();
		try {
			SQLiteDatabase db = open();

			// signature!='' is false for NULL as well as for empty text, so rows never given a
			// non-empty signature by updateAdd are left out; results are ordered by project_id.
			Cursor c = db.rawQuery(
					"SELECT * from debate where mi=? and (type=0 or type=2) and signature!='' order by project_id",
					new String[] { Config.USERID });

			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.page = 4;
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c
						.getColumnIndex("project_name"));
				bean.project_dec = c
						.getString(c.getColumnIndex("project_dec"));
				bean.createtime = c
						.getString(c.getColumnIndex("createtime"));
				bean.createuser = c
						.getString(c.getColumnIndex("createuser"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c
						.getColumnIndex("fromusername"));
				result.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询项目列表");
		return result;
	}
	/**
	 * 查询项目组列表
	 * 
	 * @return
	 */
	public List<ProjectBean> query() {
		System.out.println("开始查询项目组列表");
		List<ProjectBean> result = new ArrayList<ProjectBean>();
		try {
			SQLiteDatabase db = open();

			// Returns every row of every type for this user, ordered by project_id and then type,
			// so a project's type 0 row comes before its type 1 rows; xu, createtime and
			// createuser are not read and keep the bean defaults.
			Cursor c = db.rawQuery(
					"SELECT * from debate where mi=?  order by project_id,type",
					new String[] { Config.USERID });

			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c
						.getColumnIndex("project_name"));
				bean.project_dec = c
						.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c
						.getColumnIndex("fromusername"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				result.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询项目组列表");
		return result;
	}

	/**
	 * 删除群表里不存在的用户
	 * 
	 * @param list
	 */
	public void deleteNoexist(List<ProjectBean> list) {
		System.out.println("开始删除群表里不存在的用户");
		try {
			SQLiteDatabase db = open();
			openBegin();

			// query() opens and closes on its own; the open above keeps DBHelper's count at 1 or
			// more, so query's close lowers it from 2 to 1 and leaves db usable here.
			List<ProjectBean> uList = query();
			boolean boo = true;
			// Each stored row is compared with each incoming bean, and a row survives only if some
			// bean matches its key; with stored rows A and B and a list holding only A, B is
			// deleted.
			for (ProjectBean ubean : uList) {
				boo = true;
				for (ProjectBean bean : list) {
					// Type 0 and 2 rows match on project_key and type 1 rows on project_id and user_jid.
					if ((ubean.type==0 && bean.type == 0 && ubean.project_key.equals(bean.project_key))
							|| (ubean.type==2 && bean.type == 2 && ubean.project_key.equals(bean.project_key))
							|| (ubean.type==1 && bean.type == 1&& ubean.project_id == bean.project_id && ubean.user_jid.equals(bean.user_jid))){
						boo = false;
						break;
					}
				}
				if (boo) {
					Log.e("删除：", "删除：type=" + ubean.type + " project_key="
							+ ubean.project_key + " user_jid=" + ubean.user_jid);
					// Rows of type 0 and 2 were matched by project_key but are deleted by type and
					// project_id, so every row of that type under the same project_id is removed.
					if (ubean.type == 0 || ubean.type == 2) {
						db.execSQL(
								"delete from debate where (type=? and project_id=? and mi=?)",
								new Object[] { ubean.type,
										ubean.project_id, Config.USERID });
					} else {
						db.execSQL(
								"delete from debate where (type=? and project_id=? and user_jid=? and mi=?)",
								new Object[] { ubean.type,
										ubean.project_id, ubean.user_jid,
										Config.USERID });
					}
				}
			}
			closeBegin();
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}

		System.out.println("结束删除群表里不存在的用户");

	}

	/**
	 * 删除项目里所有的人
	 * 
	 * @param projectId
	 */
	public void deleteDebate(long projectId) {
		try {
			SQLiteDatabase db = open();
			// Deletes rows of every type under projectId for this user, whereas deleteDebateChild
			// below keeps the type 0 and 2 rows.
			db.execSQL(
					"delete from debate where project_id=? and mi=?",
					new Object[] { projectId, Config.USERID });
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * 删除项目成员
	 * 
	 * @param projectId
	 */
	public void deleteDebateChild(long projectId) {
		try {
			SQLiteDatabase db = open();
			// Removes only the type 1 rows; the project's other rows stay.
			db.execSQL(
					"delete from debate where type=1 and project_id=? and mi=?",
					new Object[] { projectId, Config.USERID });
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	public ProjectBean queryProjectOne(String project_key) {
		System.out.println("开始项目列表queryProjectOne  project_key="
				+ project_key);
		// Stays null when nothing matches or a SQLiteException occurs; when several rows share
		// project_key, the loop replaces bean each time and the last row wins.
		ProjectBean bean = null;
		try {
			SQLiteDatabase db = open();

			Cursor c = db.rawQuery(
					"SELECT * from debate where mi=? and (type=0 or type=2) and project_key=?",
					new String[] { Config.USERID,
							project_key + "" });

			while (c.moveToNext()) {
				bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c
						.getColumnIndex("project_name"));
				bean.project_dec = c
						.getString(c.getColumnIndex("project_dec"));
				bean.createtime = c
						.getString(c.getColumnIndex("createtime"));
				bean.createuser = c
						.getString(c.getColumnIndex("createuser"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c
						.getColumnIndex("fromusername"));
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		return bean;
	}
}
