/*
 * Turns distances and timestamps, given as epoch milliseconds or ISO-style strings, into short
 * Chinese display strings. The caching methods all share one static map. Each keys it by its own
 * prefix (D, L, STRYMD, YMD, TWO, System, Order) plus the raw input, so equal inputs handled by
 * different methods never collide. The map is emptied all at once when it passes 300 or 500
 * entries, and single entries are never evicted. The relative-day formatters share one scheme:
 * they format the message time and now as "yyyy-MM-dd HH:mm", compare the first ten characters,
 * and use getDateDays for the gap in whole days.
 */
package com.welvelix.android.user.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：距离换算工具类 <br/>
 * 
 */
public class MathUtil {
	/**
	 * Holds String values for every prefix except STRYMD, under which parsed Date objects are
	 * stored.
	 */
	private static Map<String,Object> map = new HashMap<String,Object>();
	/**
	 * 方法描述：以完整公里或者不满一公里的米为单位显示距离
	 * 
	 * @param distance
	 * @return
	 */
	
	
	public static String getDistance(Double distance){
		// The input is in kilometres. For example, 0.05 is 50 metres and gives "100米以内", 0.4567 is
		// 456.7 metres and pattern "0" rounds it to "457米", and 12.34 gives "12.3公里". A distance
		// of exactly 0 gives the empty string, which is cached too.
		String str = "";
		if(!map.containsKey("D"+distance)){
			// Once the shared map holds more than 300 entries it is cleared completely before the
			// new value is stored.
			if(map.size()>300){
				map.clear();
			}
			if(distance != 0){//两点之间的距离不为0，则进行转换
				if(distance<1){//距离<1时，显示米数
					// This two-decimal metre string is used only for the comparison with 100; the
					// text actually shown is formatted again with no decimals.
					String metres = new DecimalFormat("#0.##").format(new BigDecimal(distance * 1000)).toString();
					if (new Double(metres)<100) {
						str="100米以内";
					}else {
						str=new DecimalFormat("0").format(new BigDecimal(distance * 1000)).toString()+"米";
					}
				}else{//距离>=1时，显示公里数
					str=new DecimalFormat("#0.#").format(new BigDecimal(distance)).toString()+"公里";
				}
			}
			map.put("D"+distance,str);
		}else{
			str = (String) map.get("D"+distance);
		}
		return str;
	}

	/**
	 * 方法描述：时间格式化，详情参考代码 <br/>
	 * 
	 * @return
	 */
	public static String getDate(long chatDate) {
		String str;
    	// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is an unused placeholder.
    	String[] week = {"","星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
    	if (!map.containsKey("L"+chatDate)) {
    		if(map.size()>300){
				map.clear();
			}
        	Date start=new Date(chatDate);//获取消息时间
    		String startstr = DateTimeUtil.dateFormat(start, "yyyy-MM-dd HH:mm");
    		String endstr = DateTimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm");
    		// substring(10) keeps the space before HH:mm, so today's result reads like "今天 08:05".
    		String starttime=startstr.substring(10);
    		if (startstr.subSequence(0, 10).equals(endstr.substring(0, 10))) {//当天
    			str="今天"+starttime;
			}else {
				// This is the gap in days from the message day to today. A timestamp in the future
				// gives 0 or less and falls into the weekday branch.
				int day=MathUtil.getDateDays(endstr.substring(0, 10), startstr.substring(0, 10));
				if (day<7) {
					if (day==1) {//昨天
						str="昨天"+starttime;
					}else {
						Calendar c=Calendar.getInstance();
						c.setTime(start);
						int mWay=c.get(Calendar.DAY_OF_WEEK);
						str=week[mWay]+starttime;
					}
				}else{
					// For messages older than a week, the year is dropped (characters 5 to 16,
					// "MM-dd HH:mm") when it matches the current year; otherwise the full string
					// is kept.
					if (startstr.substring(0,4).equals(endstr.subSequence(0, 4))) {
						str=startstr.substring(5,16);
					}else {
						str=startstr.substring(0,16);
					}
				}
			}
        	map.put("L"+chatDate, str);
		}else {
			str = (String) map.get("L"+chatDate);
		}
    	return str;
    }
    
	/**
	 * Parses with pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z takes a numeric zone such as +0800,
	 * caches the Date, and formats it through getDate. If parsing fails, the current time is kept
	 * and cached, so the label reads as today.
	 */
	public static String getStringYmdDate(String chatDate) {
		Date date = new Date();
		if (!map.containsKey("STRYMD" + chatDate)) {
			if(map.size()>500){
				map.clear();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			try {
				date = sdf.parse(chatDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(date!=null){
				map.put("STRYMD" + chatDate, date);
			}
		}else{
			date = (Date) map.get("STRYMD" + chatDate);
		}
		return MathUtil.getDate(date.getTime());
	}
    
    /**
     * Parses the same ISO-style pattern and renders it as "yyyy-MM-dd HH:mm". On a parse error the
     * current time is formatted instead.
     */
    public static String getYmdDate(String chatDate) {
    	String str;
    	if (!map.containsKey("YMD"+chatDate)) {
    		if(map.size()>500){
				map.clear();
			}
    		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    		Date date=new Date();
    		try{
    			date=sdf.parse(chatDate);
    		}catch (ParseException e) {
    			e.printStackTrace();
			}
    		str=DateTimeUtil.dateFormat(date, "yyyy-MM-dd HH:mm");
		}else {
			str = (String) map.get("YMD"+chatDate);
		}
    	return str;
    }
    
	/**
	 * 
	 * 描述：字符串转Date
	 * 
	 * @param chatDate
	 * @return
	 */
	public static Date getDateYmdDate(String chatDate) {
		// On a parse error the stack trace is printed and the current time is returned, so a
		// successful or caught parse never yields null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date date = new Date();
		try {
			date = sdf.parse(chatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 
	 * 描述：字符串转Date
	 * 
	 * @param chatDate
	 * @return
	 */
	public static Date getDateTwoDate(String chatDate) {
		// Same as getDateYmdDate, but the pattern also expects three millisecond digits after a
		// dot, as in "T08:05:30.123+0800".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Date date = new Date();
		try {
			date = sdf.parse(chatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 
	 * 描述：字符串转String
	 * 
	 * @param chatDate
	 * @return
	 */
	public static String getTwoDate(String chatDate) {
		String str = "";
		// Null or empty input returns the empty string without touching the cache.
		if(chatDate!=null&&chatDate.length()>0){
			if (!map.containsKey("TWO"+chatDate)) {
				if(map.size()>500){
					map.clear();
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				Date date = new Date();
				try {
					date = sdf.parse(chatDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				str=DateTimeUtil.dateFormat(date, "yyyy-MM-dd HH:mm");
			}else {
				str = (String) map.get("TWO"+chatDate);
			}
		}
		return str;
	}

	/**
     * 方法描述：计算两个日期相差的天数 <br/>
     * @param date1
     * @param date2
     * @return
     */
    public static int  getDateDays(String date1,String date2) {
    	int days=0;
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
    	try {
    		Date dateEnd=sdf.parse(date1);
    		Date dateBegin=sdf.parse(date2);
    		long end=dateEnd.getTime();
    		long begin=dateBegin.getTime();
    		// The millisecond difference is divided down to days and truncated toward zero by the
    		// int cast. A parse failure is printed and leaves 0.
    		days=(int) ((end-begin)/1000/60/60/24);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return days;
	}

    /**
     * Works like getDate, with three differences: the hour loses a leading zero ("08:05" becomes
     * "8:05"), a newline separates the day label from the time, and anything a week or more old
     * shows the time alone.
     */
    public static String getSystemDate(long chatDate) {
    	String str;
    	String[] week = {"","星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
    	if (!map.containsKey("System"+chatDate)) {
    		if(map.size()>300){
				map.clear();
			}
        	Date start=new Date(chatDate);//获取消息时间
        	String startstr = DateTimeUtil.dateFormat(start, "yyyy-MM-dd HH:mm");
        	String endstr = DateTimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm");
        	String starttime;//时间
        	// Character 11 is the first hour digit of "yyyy-MM-dd HH:mm".
        	if (startstr.substring(11, 12).equals("0")) {
        		starttime=startstr.substring(12);
			}else {
				starttime=startstr.substring(11);
			}
        	if (startstr.subSequence(0, 10).equals(endstr.substring(0, 10))) {//当天
        		str="今天\n"+starttime;
			}else {
				int day=MathUtil.getDateDays(endstr.substring(0, 10), startstr.substring(0, 10));
				if (day<7) {
					if (day==1) {//昨天
						str="昨天\n"+starttime;
					}else {
						Calendar c=Calendar.getInstance();
						c.setTime(start);
						int mWay=c.get(Calendar.DAY_OF_WEEK);
						str=week[mWay]+"\n"+starttime;
					}
				}else{
					str = starttime;
				}
			}
        	map.put("System"+chatDate, str);
		}else {
			str = (String) map.get("System"+chatDate);
		}
    	return str;
    }

    /**
     * Works like getDate but puts a space between the label and the time. Past a week it returns
     * the whole "yyyy-MM-dd HH:mm" string, whatever the year.
     */
    public static String getOrderDate(long chatDate) {
    	String str;
    	String[] week = {"","星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
    	if (!map.containsKey("Order"+chatDate)) {
    		if(map.size()>300){
				map.clear();
			}
        	Date start=new Date(chatDate);//获取消息时间
        	String startstr = DateTimeUtil.dateFormat(start, "yyyy-MM-dd HH:mm");
        	String endstr = DateTimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm");
        	// substring(11) is just "HH:mm" with no leading space, unlike the slice getDate uses.
        	String starttime=startstr.substring(11);
        	if (startstr.subSequence(0, 10).equals(endstr.substring(0, 10))) {//当天
        		str="今天 "+starttime;
			}else {
				int day=MathUtil.getDateDays(endstr.substring(0, 10), startstr.substring(0, 10));
				if (day<7) {
					if (day==1) {//昨天
						str="昨天 "+starttime;
					}else {
						Calendar c=Calendar.getInstance();
						c.setTime(start);
						int mWay=c.get(Calendar.DAY_OF_WEEK);
						str=week[mWay]+" "+starttime;
					}
				}else{
					str = startstr;
				}
			}
        	map.put("Order"+chatDate, str);
		}else {
			str = (String) map.get("Order"+chatDate);
		}
    	return str;
	}
}
