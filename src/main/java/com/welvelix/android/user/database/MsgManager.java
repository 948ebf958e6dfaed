/*
 * Stores chat messages (ColleagueItemBean) in the msg table, tagging each row with Config.USERID
 * in mi, and reads rows back for that user only. write and writeOne append rows with no duplicate
 * check. query pages through the exchange between two usernames before a given time, and queryAll
 * returns up to 1000 of the newest rows. Each method opens the database through DBHelper and
 * closes it before returning, including after a caught exception.
 */
package com.welvelix.android.user.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class MsgManager {
Context mContext;
final String TAG = "ColleagueManager";
	public MsgManager(Context context){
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
	 * Inserts every message as a new row, so writing the same list twice stores each message
	 * twice. isComMeg is stored in its string form, "true" or "false".
	 */
	public void write(List<ColleagueItemBean> messages){
		System.out.println("开始写入聊天列表");
		try{
			SQLiteDatabase db=this.open();
			this.openBegin();
			for (ColleagueItemBean item : messages) {
				 db.execSQL("INSERT INTO msg(conversationid,fromjid,username,fromjidresource,tojid,tousername,tojidresource,sentdate,sentdatetime,body,iscommeg,img,mi) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)", 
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
	 * Same insert as write, for a single message.
	 */
	public  void writeOne(ColleagueItemBean item){
		System.out.println("开始写入聊天列表");
		try{
			SQLiteDatabase db=this.open();
			 db.execSQL("INSERT INTO msg(conversationid,fromjid,username,fromjidresource,tojid,tousername,tojidresource,sentdate,sentdatetime,body,iscommeg,img,mi) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)", 
		               new Object[]{item.conversationID,item.fromJID,item.username,item.fromJIDResource,item.toJID,item.tousername,item.toJIDResource,item.sentDate,item.sentDateTime,item.body,item.isComMeg+"",item.img,Config.USERID});
			
			this.close();
		}catch(Exception e){
			e.printStackTrace();
			this.close();
		}
		System.out.println("结束写入聊天列表");
	}
	/**
	 * Returns up to num messages sent strictly before time between from and to, in either
	 * direction, oldest first. The inner select takes the newest num rows by sentdate descending,
	 * and the outer select re-sorts them ascending. For sentdate values 10, 20, 30, 40 with time
	 * 35 and num 2, the inner select yields 30, 20 and the result is 20, 30. Only SQLiteException
	 * is caught; other exceptions reach the caller.
	 */
	public List<ColleagueItemBean> query(String from,String to,long time,int num){
		System.out.println("开始查询同事列表");
		List<ColleagueItemBean> result=new ArrayList<ColleagueItemBean>();
		try{
			SQLiteDatabase db=this.open();
			System.out.println("from="+from+" to="+to+" time="+time+" num="+num);

			Cursor c=db.rawQuery("SELECT * from (SELECT * from msg where mi=? and sentdate<? and ((username=? and tousername=?) or (username=? and tousername=?)) order by   sentdate desc limit 0,? )   order by sentdate", new String[]{Config.USERID,time+"",from,to,to,from,num+""});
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
				// Turns the stored string back into a boolean; any value other than "true",
				// ignoring case, gives false.
				item.isComMeg=Boolean.parseBoolean(c.getString(c.getColumnIndex("iscommeg")));
				item.img=c.getString(c.getColumnIndex("img"));
				System.out.println("msg="+ JsonUtil.toJSON(item));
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
 * Returns at most 1000 of the user's messages across all conversations, newest first. The img
 * column is not read, so item.img is not set here.
 */
public List<ColleagueItemBean> queryAll(){
		System.out.println("开始查询同事列表");
		List<ColleagueItemBean> result=new ArrayList<ColleagueItemBean>();
		try{
			SQLiteDatabase db=this.open();

			Cursor c=db.rawQuery("SELECT * from msg where mi=? order by sentdate desc limit 1000 ", new String[]{Config.USERID});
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
				System.out.println("msg="+JsonUtil.toJSON(item));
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
