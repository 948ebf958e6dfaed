package com.welvelix.android.user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.imgdown.LoadOffonLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 同事(部门$成员)及单聊会话
 * 
 */
public class ColleagueManager {
	final String TAG = "ColleagueManager";
	Context mContext;

	public ColleagueManager(Context context) {
		mContext = context;
	}

	public SQLiteDatabase open() {
		return DBHelper.getInstance(mContext).openDatabase();
	}

	public void close() {
		DBHelper.getInstance(mContext).closeDatabase();
	}

	/**
	 * 写入部门或成员，已有的行只更新通讯录字段，保留会话字段
	 */
	public void write(List<ColleagueBean> colleagues) {
		System.out.println("开始写入同事列表");
		try {
			SQLiteDatabase db = open();

			for (ColleagueBean bean : colleagues) {
				String where;
				String[] args;
				if (bean.type == 0) {
					where = "type=? and dept_name=? and mi=?";
					args = new String[] { bean.type + "", bean.dept_name, Config.USERID };
				} else {
					where = "type=? and username=? and mi=?";
					args = new String[] { bean.type + "", bean.username, Config.USERID };
				}
				Cursor c = db.rawQuery("SELECT count(*) FROM colleague where " + where, args);
				c.moveToNext();
				int size = c.getInt(0);
				c.close();

				ContentValues initialValues = new ContentValues();
				initialValues.put("dept_name", bean.dept_name);
				initialValues.put("dept_dec", bean.dept_dec);
				initialValues.put("username", bean.username);
				initialValues.put("name", bean.name);
				initialValues.put("type", bean.type);
				initialValues.put("xu", bean.xu);
				if (size == 0) {
					initialValues.put("number", 0);
					initialValues.put("mi", Config.USERID);
					db.insert("colleague", null, initialValues);
				} else {
					db.update("colleague", initialValues, where, args);
				}
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束写入同事列表");
	}

	/**
	 * 收到单聊消息：更新最后一条消息，未读数加1
	 */
	public void updateAdd(String username, String signature, long chatdate) {
		System.out.println("同事表更新一条数据");
		try {
			SQLiteDatabase db = open();
			if (exist(db, username)) {
				db.execSQL(
						"update colleague set signature = ?, number=number+1, chatdate=? where type=1 and username=? and mi=?",
						new Object[] { signature, chatdate, username, Config.USERID });
			} else {
				insert(db, username, signature, chatdate, 1);
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束同事表更新一条数据");
	}

	/**
	 * 更新最后一条消息及未读数
	 */
	public void updateAdd(String username, String signature, long chatdate, int number) {
		System.out.println("同事表更新最后一条数据");
		try {
			SQLiteDatabase db = open();
			if (exist(db, username)) {
				db.execSQL(
						"update colleague set signature = ?, number=?, chatdate=? where type=1 and username=? and mi=?",
						new Object[] { signature, number, chatdate, username, Config.USERID });
			} else {
				insert(db, username, signature, chatdate, number);
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束同事表更新最后一条数据");
	}

	private boolean exist(SQLiteDatabase db, String username) {
		Cursor c = db.rawQuery("SELECT count(*) FROM colleague where type=1 and username=? and mi=?",
				new String[] { username, Config.USERID });
		c.moveToNext();
		int size = c.getInt(0);
		c.close();
		return size > 0;
	}

	/**
	 * 通讯录还未同步的用户发来消息时，先建一行会话，同步通讯录时补全部门
	 */
	private void insert(SQLiteDatabase db, String username, String signature, long chatdate, int number) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("username", username);
		initialValues.put("name", LoadName.getInstance().getName(username));
		initialValues.put("type", 1);
		initialValues.put("signature", signature);
		initialValues.put("number", number);
		initialValues.put("chatdate", chatdate);
		initialValues.put("mi", Config.USERID);
		db.insert("colleague", null, initialValues);
	}

	/**
	 * 查询有消息的同事(动态列表)
	 */
	public List<TimeBean> queryDynamics() {
		System.out.println("开始查询同事会话列表");
		List<TimeBean> list = new ArrayList<TimeBean>();
		try {
			SQLiteDatabase db = open();
			Cursor c = db.rawQuery("SELECT * from colleague where mi=? and type=1 and signature!='' order by chatdate desc",
					new String[] { Config.USERID });
			while (c.moveToNext()) {
				ColleagueBean bean = read(c);
				bean.page = 0;
				list.add(bean);
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询同事会话列表");
		return list;
	}

	/**
	 * 群成员转为同事列表(名称、在线状态)
	 */
	public List<ColleagueBean> writeImg(List<ProjectBean> members) {
		System.out.println("开始查询群成员信息");
		List<ColleagueBean> list = new ArrayList<ColleagueBean>();
		try {
			SQLiteDatabase db = open();
			for (ProjectBean pbean : members) {
				if (pbean.type != 1 || pbean.user_jid == null) {
					continue;
				}
				ColleagueBean bean = new ColleagueBean();
				bean.type = 1;
				bean.username = pbean.user_jid.indexOf("@") > 0 ? pbean.user_jid.substring(0,
						pbean.user_jid.indexOf("@")) : pbean.user_jid;
				Cursor c = db.rawQuery("SELECT name from colleague where type=1 and username=? and mi=?",
						new String[] { bean.username, Config.USERID });
				if (c.moveToNext()) {
					bean.name = c.getString(0);
				}
				c.close();
				if (bean.name == null || bean.name.length() < 1) {
					bean.name = LoadName.getInstance().getName(bean.username);
				}
				bean.offonline = LoadOffonLine.getInstance().getOffonline(bean.username);
				list.add(bean);
			}
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询群成员信息");
		return list;
	}

	/**
	 * 查询通讯录：部门行(type=0)及其成员(type=1)
	 */
	public List<ColleagueBean> query() {
		System.out.println("开始查询同事列表");
		List<ColleagueBean> list = new ArrayList<ColleagueBean>();
		try {
			SQLiteDatabase db = open();
			Cursor c = db.rawQuery("SELECT * from colleague where mi=? and dept_name is not null order by xu,type",
					new String[] { Config.USERID });
			while (c.moveToNext()) {
				list.add(read(c));
			}
			c.close();
			close();
		} catch (SQLiteException e) {
			close();
		}
		System.out.println("结束查询同事列表");
		return list;
	}

	/**
	 * 删除服务器上已不存在的部门或成员
	 */
	public void deleteNoexist(List<ColleagueBean> list) {
		System.out.println("开始删除同事表里不存在的用户");
		try {
			List<ColleagueBean> uList = query();
			SQLiteDatabase db = open();
			for (ColleagueBean ubean : uList) {
				boolean boo = true;
				for (ColleagueBean bean : list) {
					if ((ubean.type == 0 && bean.type == 0 && ubean.dept_name.equals(bean.dept_name))
							|| (ubean.type == 1 && bean.type == 1 && ubean.username.equals(bean.username))) {
						boo = false;
						break;
					}
				}
				if (boo) {
					if (ubean.type == 0) {
						db.execSQL("delete from colleague where (type=? and dept_name=? and mi=?)",
								new Object[] { ubean.type, ubean.dept_name, Config.USERID });
					} else {
						db.execSQL("delete from colleague where (type=? and username=? and mi=?)",
								new Object[] { ubean.type, ubean.username, Config.USERID });
					}
				}
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		System.out.println("结束删除同事表里不存在的用户");
	}

	private ColleagueBean read(Cursor c) {
		ColleagueBean bean = new ColleagueBean();
		bean.dept_name = c.getString(c.getColumnIndex("dept_name"));
		bean.dept_dec = c.getString(c.getColumnIndex("dept_dec"));
		bean.username = c.getString(c.getColumnIndex("username"));
		bean.name = c.getString(c.getColumnIndex("name"));
		bean.type = c.getInt(c.getColumnIndex("type"));
		bean.xu = c.getInt(c.getColumnIndex("xu"));
		bean.signature = c.getString(c.getColumnIndex("signature"));
		bean.number = c.getInt(c.getColumnIndex("number"));
		bean.chatdate = c.getLong(c.getColumnIndex("chatdate"));
		return bean;
	}
}
