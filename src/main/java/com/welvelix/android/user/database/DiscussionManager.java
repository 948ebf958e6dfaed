/*
 * Keeps rows of the discussion table in step with DiscussionOneBean items, one row per page (the
 * item's type), process instance and Config.USERID in the mi column. write upserts a list and
 * copies each stored show value back into the beans, while updateOne upserts one item and also
 * stores its show value. Each method gets the database from DBHelper through open() and hands it
 * back through close(), on success and in the catch.
 */
package com.welvelix.android.user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.core.Config;

import java.util.List;

public class DiscussionManager {
/**
 * Only used to reach DBHelper in open() and close().
 */
Context mContext;
final String TAG = "ColleagueManager";
	public DiscussionManager(Context context){
		this.mContext = context;
	}
	public SQLiteDatabase open(){
		return DBHelper.getInstance(this.mContext).openDatabase();
	}
	public void close(){
		DBHelper.getInstance(this.mContext).closeDatabase();
	}
	public void openBegin(){
		
	}

	public void closeBegin(){
		
	}
	/**
	 * Returns the list it was given, with each item's show overwritten: 0 for a new row, or the
	 * stored value for an existing one, so this method never changes a stored show. Statements run
	 * one at a time, so if an exception stops the loop, the earlier items stay written and the
	 * rest are skipped.
	 */
	public List<DiscussionOneBean> write(List<DiscussionOneBean> tasks){
		try{
			SQLiteDatabase db=this.open();
			this.openBegin();
			Cursor c = null;
			for (DiscussionOneBean item : tasks) {
				if(c!=null) c.close();
				c=db.rawQuery("SELECT * FROM discussion where (page=? and process_instance_id=? and mi=?)", new String[]{item.type+"",item.process_instance_id, Config.USERID});
				boolean boo=c.moveToNext();
				if(!boo){
					item.show=0;
					  db.execSQL("INSERT INTO discussion(process_instance_id,create_datetime,page,show,mi) VALUES(?,?,?,?,?)", 
				               new Object[]{item.process_instance_id,item.create_datetime,item.type,item.show,Config.USERID});
				}else{
					item.show=c.getInt(c.getColumnIndex("show"));
					ContentValues values=new ContentValues();
					values.put("create_datetime", item.create_datetime);
					values.put("page", item.type);
					db.update("discussion", values, "page=? and process_instance_id=? and mi=?", new String[]{item.type+"",item.process_instance_id,Config.USERID});
				}
			}
			// Each earlier cursor is closed as the loop moves on, the last one here; on an empty
			// list c is still null and this line throws, which the catch below absorbs.
			c.close();
			this.closeBegin();
			this.close();
		}catch(Exception e){
			e.printStackTrace();
			this.close();
		}
		return tasks;
	}
	/**
	 * Counts matching rows first, then inserts or updates; unlike write, it stores item.show as
	 * given and leaves the bean unchanged.
	 */
	public void updateOne(DiscussionOneBean item){
		try{
			SQLiteDatabase db=this.open();
			Cursor c = db.rawQuery("SELECT count(*) FROM discussion where (page=? and process_instance_id=? and mi=?)", new String[]{item.type+"",item.process_instance_id, Config.USERID});
			c.moveToNext();
			int count=c.getInt(0);
			c.close();
			if(count==0){
				  db.execSQL("INSERT INTO discussion(process_instance_id,create_datetime,page,show,mi) VALUES(?,?,?,?,?)", 
			               new Object[]{item.process_instance_id,item.create_datetime,item.type,item.show,Config.USERID});
			}else{
				ContentValues values=new ContentValues();
				values.put("create_datetime", item.create_datetime);
				values.put("page", item.type);
				values.put("show", item.show);
				db.update("discussion", values, "page=? and process_instance_id=? and mi=?", new String[]{item.type+"",item.process_instance_id,Config.USERID});
			}
			this.close();
		}catch(Exception e){
			e.printStackTrace();
			this.close();
		}
	}
}
