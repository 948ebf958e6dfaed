/*
 * Mirrors the message store for the msgproject table. Messages are appended per Config.USERID in
 * mi, read back as a conversation page or as the newest 1000 rows, and DeleteOne removes a whole
 * conversation by project key. Each method opens the database through DBHelper and closes it
 * before returning, also on the caught-exception path. Nothing here checks for duplicates, so
 * repeated writes of one message leave repeated rows.
 */
package com.welvelix.android.user.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class MsgProjectManager {
Context mContext;
final String TAG = "ColleagueManager";
	public MsgProjectManager(Context context){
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
	 * Inserts each message as a new row, in list order. A failure partway leaves the rows inserted
	 * so far in the table and skips the rest.
	 */
	public void write(List<ColleagueItemBean> messages){
		System.out.println("开始写入聊天列表");
		try{
			SQLiteDatabase db=this.open();
			this.openBegin();
			for (ColleagueItemBean item : messages) {
				 db.execSQL("INSERT INTO msgproject(conversationid,fromjid,username,fromjidresource,tojid,tousername,tojidresource,sentdate,sentdatetime,body,iscommeg,img,mi) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)", 
			               new Object[]{item.conversationID,item.fromJID,item.username,item.fromJIDResource,item.toJID,item.tousername,item.toJIDResource,item.sentDate,item.sentDateTime,item.body,item.isComMeg+"",item.img,Config.USERID});
			
			}
			this.closeBegin();
			this.close();
		}catch(Exception e){
			e.printStackTrace();
			this.close();
		}
		System.out.println("结束写入聊天列表");
	}
	/**
	 * Removes every row of this user whose sender or recipient username equals bean.project_key,
	 * which covers both directions of the exchange. A null bean still opens and closes the
	 * database but deletes nothing.
	 */
	public void DeleteOne(ProjectBean bean){
		System.out.println("开始写入聊天列表");
		try{
			SQLiteDatabase db=this.open();
			this.openBegin();
			if(bean!=null){
				db.execSQL("delete from msgproject where (tousername=? or username=?) and mi=?", 
		               new Object[]{bean.project_key,bean.project_key,Config.USERID});
							
		}
		this.closeBegin();
			this.close();
		}catch(Exception e){
			e.printStackTrace();
			this.close();
		}
		System.out.println("结束写入聊天列表");
	}
	/**
	 * Single-message form of write, with the same column order.
	 */
	public  void writeOne(ColleagueItemBean item){
		System.out.println("开始写入聊天列表");
		try{
			SQLiteDatabase db=this.open();
			 db.execSQL("INSERT INTO msgproject(conversationid,fromjid,username,fromjidresource,tojid,tousername,tojidresource,sentdate,sentdatetime,body,iscommeg,img,mi) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)", 
		               new Object[]{item.conversationID,item.fromJID,item.username,item.fromJIDResource,item.toJID,item.tousername,item.toJIDResource,item.sentDate,item.sentDateTime,item.body,item.isComMeg+"",item.img,Config.USERID});
			
			this.close();
		}catch(Exception e){
			e.printStackTrace();
			this.close();
		}
		System.out.println("结束写入聊天列表");
	}
	/**
	 * Pages backwards through the exchange between from and to: up to num rows with sentdate
	 * strictly below time, picked newest first and returned oldest first. With rows at 5, 15 and
	 * 25, time 25 and num 5, the 25 row is excluded and the result is 5, 15. Passing the earliest
	 * returned sentdate as the next time fetches the page before it.
	 */
	public List<ColleagueItemBean> query(String from,String to,long time,int num){
		System.out.println("开始查询同事列表");
		List<ColleagueItemBean> result=new ArrayList<ColleagueItemBean>();
		try{
			SQLiteDatabase db=this.open();
			System.out.println("from="+from+" to="+to+" time="+time+" num="+num);

			Cursor c=db.rawQuery("SELECT * from (SELECT * from msgproject where mi=? and sentdate<? and ((username=? and tousername=?) or (username=? and tousername=?)) order by   sentdate desc limit 0,? )   order by sentdate", new String[]{Config.USERID,time+"",from,to,to,from,num+""});
			while(c.moveToNext()){
				System.out.println("1111111111111111111111111111");
				ColleagueItemBean item= new ColleagueItemBean() ;
				item.conversationID=c.getLong(c.getColumnIndex("conversationid"));
				item.fromJID=c.getString(c.getColumnIndex("fromjid"));
				item.username=c.getString(c.getColumnIndex("username"));
				item.fromJIDResource=c.getString(c.getColumnIndex("fromjidresource"));
				item.toJID=c.getString(c.getColumnIndex("tojid"));
				item.tousername=c.getString(c.getColumnIndex("tousername"));
				item.toJIDResource=c.getString(c.getColumnIndex("tojidresource"));
				item.sentDate=c.getLong(c.getColumnIndex("sentdate"));
				item.sentDateTime=c.getString(c.getColumnIndex("sentdatetime"));
				item.body=c.getString(c.getColumnIndex("body"));
				// Reads back the string written by write; only "true", ignoring case, becomes
				// true.
				item.isComMeg=Boolean.parseBoolean(c.getString(c.getColumnIndex("iscommeg")));
				item.img=c.getString(c.getColumnIndex("img"));
				System.out.println("msgproject="+ JsonUtil.toJSON(item));
				result.add(item);
			}
			c.close();
			this.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			this.close();
		}
		System.out.println("结束查询同事列表");
		return result;
	}
/**
 * Returns the newest 1000 rows for this user across all conversations, in descending sentdate. img
 * is not copied into the beans.
 */
public List<ColleagueItemBean> queryAll(){
		System.out.println("开始查询同事列表");
		List<ColleagueItemBean> result=new ArrayList<ColleagueItemBean>();
		try{
			SQLiteDatabase db=this.open();

			Cursor c=db.rawQuery("SELECT * from msgproject where mi=? order by sentdate desc limit 1000 ", new String[]{Config.USERID});
			while(c.moveToNext()){
				System.out.println("1111111111111111111111111111");
				ColleagueItemBean item= new ColleagueItemBean() ;
				item.conversationID=c.getLong(c.getColumnIndex("conversationid"));
				item.fromJID=c.getString(c.getColumnIndex("fromjid"));
				item.username=c.getString(c.getColumnIndex("username"));
				item.fromJIDResource=c.getString(c.getColumnIndex("fromjidresource"));
				item.toJID=c.getString(c.getColumnIndex("tojid"));
				item.tousername=c.getString(c.getColumnIndex("tousername"));
				item.toJIDResource=c.getString(c.getColumnIndex("tojidresource"));
				item.sentDate=c.getLong(c.getColumnIndex("sentdate"));
				item.sentDateTime=c.getString(c.getColumnIndex("sentdatetime"));
				item.body=c.getString(c.getColumnIndex("body"));
				item.isComMeg=Boolean.parseBoolean(c.getString(c.getColumnIndex("iscommeg")));
				System.out.println("msgproject="+JsonUtil.toJSON(item));
				result.add(item);
			}
			c.close();
			this.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			this.close();
		}
		System.out.println("结束查询同事列表");
		return result;
	}
}
