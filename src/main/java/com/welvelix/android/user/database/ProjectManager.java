/*
 * Stores and reads rows of one SQLite table, project, for the current user, whose id from
 * Config.USERID is kept in column mi. Rows with type 0 are handled as projects (groups), and type
 * 1 rows as members of a project identified by project_id plus user_jid. Each public method gets
 * the database from the DBHelper singleton through open(), runs its SQL, and calls close() both at
 * the end of the try block and in its catch block. write upserts incoming beans, the updateAdd
 * overloads refresh the latest-message fields of one group row, the query methods map cursor rows
 * onto ProjectBean, and deleteNoexist prunes stored rows against a fresh list, using query() to
 * read them.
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

/**
 * 群$群成员
 * 
 */
public class ProjectManager {
	final String TAG = "ColleagueManager";
	/**
	 * Context passed to DBHelper.getInstance on every open() and close().
	 */
	Context mContext;

	public ProjectManager(Context context) {
		mContext = context;
	}

	 

	/**
	 * Every caller in this class pairs this with close(), including in its catch block.
	 */
	public SQLiteDatabase open() {
		return DBHelper.getInstance(mContext).openDatabase();
	}

	public void close() {
		DBHelper.getInstance(mContext).closeDatabase();
	}

	/**
	 * Called before and after the batch loops in write and deleteNoexist; the body is empty, so
	 * these calls have no effect and run no transaction.
	 */
	public void openBegin() {
	}

	public void closeBegin() {
	}

	/**
	 * 写入群信息 或群成员
	 */
	public void write(List<ProjectBean> projects) {
		System.out.println("开始写入群列表");
		try {
			SQLiteDatabase db = open();

			openBegin();
			for (ProjectBean bean : projects) {
				Cursor c;
				// A row already exists if it matches type, project_id and user; member rows must
				// also match user_jid, so one project can hold many member rows but only one group
				// row.
				if (bean.type==0) {
					c = db.rawQuery("SELECT count(*) FROM project where (type=? and project_id=? and mi=?)",
							new String[] { bean.type + "", bean.project_id + "", Config.USERID });
				}else{
					c = db.rawQuery("SELECT count(*) FROM project where (type=? and project_id=? and user_jid=? and mi=?)", 
							new String[] {bean.type + "", bean.project_id + "", bean.user_jid, Config.USERID  });
				}
				// count(*) always yields exactly one row, so a single moveToNext positions the
				// cursor on it.
				c.moveToNext();
				

				int size = c.getInt(0);
				c.close();
				// New rows take number and xu from the bean; for example a bean with number 0
				// starts the group's counter at 0.
				if (size == 0) {
					db.execSQL(
							"INSERT INTO project(project_id,project_key,project_name,project_dec,user_jid,type,number,xu,mi) VALUES(?,?,?,?,?,?,?,?,?)",
							new Object[] { bean.project_id, bean.project_key, bean.project_name, bean.project_dec,
									bean.user_jid, bean.type, bean.number, bean.xu, Config.USERID });
				} else {
 					// A group row update writes xu but not number, so an existing message counter
 					// survives a resync of the project list.
 					if(bean.type==0){
						ContentValues initialValues = new ContentValues();
						initialValues.put("project_id", bean.project_id);
						initialValues.put("project_key", bean.project_key);
						initialValues.put("project_name", bean.project_name);
						initialValues.put("project_dec", bean.project_dec);
						initialValues.put("user_jid", bean.user_jid);
						initialValues.put("xu", bean.xu);
						initialValues.put("type", bean.type);
						db.update("project", initialValues,
								"type=? and project_id=? and mi=?",
								new String[] { bean.type + "", bean.project_id + "",
										Config.USERID });
					}else{
						// Member rows are updated without xu or number.
						ContentValues initialValues = new ContentValues();
						initialValues.put("project_id", bean.project_id);
						initialValues.put("project_key", bean.project_key);
						initialValues.put("project_name", bean.project_name);
						initialValues.put("project_dec", bean.project_dec);
						initialValues.put("user_jid", bean.user_jid);
						initialValues.put("type", bean.type);
						db.update("project", initialValues,
								"(type=? and project_id=? and user_jid=? and mi=?)",
								new String[] { bean.type + "", bean.project_id + "",bean.user_jid,
										Config.USERID });
					}
				}
			}
			closeBegin();
			close();
		} catch (Exception e) {
			// No transaction is used, so beans written before the failure stay saved and the
			// remaining beans are skipped.
			e.printStackTrace();
			close();
		}
		System.out.println("结束写入群列表");
	}

	/**
	 * 更新群表中的数据
	 */
	public void updateAdd(String project_key,String signature, long chatdate,
			String from) {
		System.out.println("群表更新一条数据");
		try {
			SQLiteDatabase db = open();
			// The counter is incremented inside SQL, so a stored number of 3 becomes 4 without
			// reading it first; only the type 0 row with this project_key is touched, and if none
			// matches nothing changes.
			db.execSQL(
					"update project set signature = ?, number=number+1, chatdate=? ,fromusername = ? where type=0 and project_key=? and mi=?",
					new Object[] {signature, chatdate,  from ,project_key, Config.USERID});
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束群表更新一条数据");
	}

	
	/**
	 * 更新群表中的数据
	 */
	public void updateAdd(String project_key,String signature, long chatdate,
			String from,int number) {
		System.out.println("群表更新最后一条数据");
		try {
			SQLiteDatabase db = open();
			// Unlike the other overload, number is overwritten with the given value rather than
			// incremented.
			db.execSQL(
					"update project set signature = ?, number=?, chatdate=? ,fromusername = ? where type=0 and project_key=? and mi=?",
					new Object[] {signature,number, chatdate,  from ,project_key, Config.USERID});
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束群表更新最后一条数据");
	}
	
	
	
	
	/**
	 * 查询群列表
	 */
	public List<ProjectBean> queryProject() {
		System.out.println("开始查询项目列表");
		List<ProjectBean> list = new ArrayList<ProjectBean>();
		try {
			SQLiteDatabase db = open();
			// Only group rows, ordered by xu; returns an empty list when nothing matches or an
			// SQLiteException is raised.
			Cursor c = db.rawQuery("SELECT * from project where mi=? and type=0 order by xu",
					new String[] { Config.USERID });
			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c.getColumnIndex("project_name"));
				bean.project_dec = c.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c.getColumnIndex("fromusername"));
				// Logs every group row as JSON at error level.
				Log.e("aaaaaaaaaa群查询：","群查询="+JsonUtil.toJSON(bean));
				list.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询项目列表");
		return list;
	}
	/**
	 * 查询群成员列表
	 */
	public List<ProjectBean> queryUser(long project_id) {
		System.out.println("开始查询单个项目的成员列表 project_key="+project_id);
		List<ProjectBean> list = new ArrayList<ProjectBean>();
		try {
			SQLiteDatabase db = open();
			// Member rows of one project, ordered by project_key; project_id is bound as a string.
			Cursor c = db.rawQuery("SELECT * from project where mi=? and type=1 and project_id=? order by project_key",
					new String[] { Config.USERID ,project_id+"" });
			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c.getColumnIndex("project_name"));
				bean.project_dec = c.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c.getColumnIndex("fromusername"));
				list.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询单个项目成员列表"+JsonUtil.toJSON(list));
		return list;
	}
	/**
	 * 查询群列表,有消息的项目
	 */
	public List<TimeBean> queryProjects() {
		System.out.println("开始查询项目列表queryProjects");
		List<TimeBean> list = new ArrayList<TimeBean>();
		try {
			SQLiteDatabase db = open();
			// Rows whose signature is NULL are excluded as well as empty ones, since a comparison
			// with NULL is never true in SQL; only groups that have a stored last message are
			// returned.
			Cursor c = db.rawQuery("SELECT * from project where mi=? and type=0 and signature!='' order by project_id",
					new String[] { Config.USERID });
			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				// Each returned bean starts at page 1; the bean is added to a List of TimeBean, so
				// ProjectBean is assignable to TimeBean.
				bean.page=1;
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c.getColumnIndex("project_name"));
				bean.project_dec = c.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c.getColumnIndex("fromusername"));
				list.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询项目列表");
		return list;
	}
	/**
	 * 查询群列表
	 */
	public List<ProjectBean> query( ) {
		System.out.println("开始查询项目组列表");
		List<ProjectBean> list = new ArrayList<ProjectBean>();
		try {
			SQLiteDatabase db = open();
			// All rows of the user, ordered by project_id and then type, so a project's group row
			// comes before its member rows.
			Cursor c = db.rawQuery("SELECT * from project where mi=?  order by project_id,type",
					new String[] { Config.USERID  });
			while (c.moveToNext()) {
				ProjectBean bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c.getColumnIndex("project_name"));
				bean.project_dec = c.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate")); 
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c.getColumnIndex("fromusername"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				list.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询项目组列表");
		return list;
	}
	
	/**
	 * Deletes every stored row for this user that has no counterpart in list, so list is expected
	 * to hold the complete current set of groups and members.
	 */
	public void deleteNoexist(List<ProjectBean> list ){
		System.out.println("开始删除群表里不存在的用户");
		try {
			SQLiteDatabase db = open();
			openBegin();
			// query() makes its own open()/close() pair, nested inside this method's pair, before
			// any delete runs.
			List<ProjectBean> uList= query();
			for(ProjectBean ubean : uList){
				boolean boo=true;
				for(ProjectBean bean : list){
					// Groups match on project_key, members on both project_id and user_jid; for
					// example a stored member (project_id 5, user_jid A) is kept only if list has
					// a type 1 bean with 5 and A. A stored row with a null key throws, is caught
					// below and stops the pruning.
					if( (ubean.type==0&&bean.type==0&&ubean.project_key.equals(bean.project_key)) || (ubean.type==1&&bean.type==1&&ubean.project_id==bean.project_id&&ubean.user_jid.equals(bean.user_jid))  ){
						boo=false;
						break;
					}
				} 
				if(boo){
					Log.e("删除：","删除：type="+ubean.type+" project_key="+ubean.project_key+" user_jid="+ubean.user_jid);
					// Although groups are matched by project_key, a group is deleted by
					// project_id, and the type condition keeps its member rows; stored rows of any
					// type other than 0 or 1 never match and reach the member branch.
					if (ubean.type == 0) {
						db.execSQL("delete from project where (type=? and project_id=? and mi=?)",
								new Object[] { ubean.type, ubean.project_id, Config.USERID  });
					}else{
						db.execSQL("delete from project where (type=? and project_id=? and user_jid=? and mi=?)",
								new Object[] { ubean.type, ubean.project_id, ubean.user_jid,  Config.USERID  });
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
	 * 查询群列表中的某一个项目
	 */
	public ProjectBean queryProjectOne(String project_key) {
		System.out.println("开始项目列表queryProjectOne  project_key="+project_key);
		// Stays null when no row matches; if several rows match, the last one read is returned.
		ProjectBean bean=null;
		try {
			SQLiteDatabase db = open();
			Cursor c = db.rawQuery("SELECT * from project where mi=? and type=0 and project_key=?",
					new String[] { Config.USERID , project_key+""});
			while (c.moveToNext()) {
				 bean = new ProjectBean();
				bean.project_id = c.getLong(c.getColumnIndex("project_id"));
				bean.project_key = c.getString(c.getColumnIndex("project_key"));
				bean.project_name = c.getString(c.getColumnIndex("project_name"));
				bean.project_dec = c.getString(c.getColumnIndex("project_dec"));
				bean.type = c.getInt(c.getColumnIndex("type"));
				bean.user_jid = c.getString(c.getColumnIndex("user_jid"));
				bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
				bean.signature = c.getString(c.getColumnIndex("signature"));
				bean.number = c.getInt(c.getColumnIndex("number"));
				bean.fromusername = c.getString(c.getColumnIndex("fromusername"));
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		return bean;
	}

}
