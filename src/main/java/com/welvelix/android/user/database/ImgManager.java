/*
 * Works on the same discussion table as DiscussionManager, with the same queries, keyed by page
 * (the bean's type), process instance and Config.USERID in mi. write upserts a list without
 * touching any stored show value and reports it back through each bean, while updateOne writes
 * show as the bean holds it. Each call opens the database through DBHelper and closes it again
 * before returning, including after a caught exception.
 */
package com.welvelix.android.user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.core.Config;

import java.util.List;

public class ImgManager {
Context mContext;
final String TAG = "ColleagueManager";
	public ImgManager(Context context){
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
	 * Mutates and returns the same list. A new row gets show 0, and an existing row's show is
	 * copied into the bean. Because inserts and updates run one by one, a failure partway keeps
	 * what was already written.
	 */
	public List<DiscussionOneBean> write(List<DiscussionOneBean> tasks){
		try{
			SQLiteDatabase db=this.open();
			this.openBegin();
			Cursor c = null;
			for (DiscussionOneBean item : tasks) {
				if(c!=null) c.close();
				// The type is turned into a string with +"" so every bind argument is a String, as
				// rawQuery requires.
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
			// Earlier cursors are closed as the loop moves on, the last one here; an empty list
			// leaves c null, and the exception lands in the catch.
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
	 * A count of zero means insert, and anything else means update. show is written in both
	 * branches, which write never does for existing rows.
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
