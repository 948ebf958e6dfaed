/*
 * Converts between text emoticons and rendered emoji images in chat messages. Two parallel arrays
 * pair each emoticon, which ends in a space, with a code string. getMap copies the pairs into the
 * static emojiMap, getMsg replaces each emoticon with the output of EmoticonUtil and ParseMsgUtil,
 * and getMsgTo turns that output back into emoticon text.
 */
package com.welvelix.android.user.util;

import android.content.Context;
import android.text.Html;

import com.welvelix.android.user.uictrlm.EmoticonUtil;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StringEmojiUtil {
	public static StringEmojiUtil my = new StringEmojiUtil();
	/**
	 * key[i] pairs with value[i]; both arrays hold 21 entries and must stay the same length.
	 */
	static String[] key = {">:o "          ,":-[ "   ,"?:| "   ,"B-) "   ,":'( "   ,"]:) "     ,":-D "      ,":-) "        ,":^0 "       ,":x " ,";\\ "       ,":-( "      ,":| " ,":0 "        ,":-p "      ,";-) "    ,"(!) " ,"(i) " ,"(-) "     ,"(+) " ,"(heart) "};
	static String[] value = {"1f621" ,"263a" ,"2753", "1f60e", "1f628", "1f608", "1f603",  "1f604", "1f606", "1f618", "1f60f" , "1f61f" , "1f610", "1f62f", "1f61d",   "1f609", "2757","2139", "2796", "2795", "2764" };
	public static Map<String, Object> emojiMap = new HashMap<String, Object>();
	
	public static StringEmojiUtil getInstall() {
		return my;
	}
	
	
	
	public static Map<String, Object> getEmojiMap(){
		// Static fields initialise in textual order, so when the constructor runs while my is
		// being built, key and emojiMap are still null. That sends this call to the else branch,
		// and the map is filled only by later getMap calls.
		if (key != null) {
			for (int i = 0; i < key.length; i++) {
				emojiMap.put(key[i], value[i]);
			}
			System.out.println("111111111111111111111111111111111");
		}else {
			System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		}
		return emojiMap;
	}

	private StringEmojiUtil() {
		getEmojiMap();
	}
	
	public static Map<String, Object> getMap() {
		// Every pair is put again on each call, which overwrites existing entries instead of
		// growing the map.
		for (int i = 0; i < key.length; i++) {
			emojiMap.put(key[i], value[i]);
		}
		return emojiMap;
	}

    public static String getMsg(String msg,Context context){
    	try {
    		if (msg==null) {
				msg = "";
			}
    		String str="";
    		Map<String, Object> map = getMap();
    		Iterator<String> iter = map.keySet().iterator();
    		 // Replacement follows HashMap iteration order. ":| " is contained in "?:| ", so which
    		 // of the two is visited first decides how "?:| " is rendered.
    		 while (iter.hasNext()) {
    			str = iter.next();
    			 msg = msg.replace(str, ParseMsgUtil.convertToMsg(Html.fromHtml(
    					 EmoticonUtil.formatFaces(map.get(str)+""),
    						 EmoticonUtil.getImageGetter(context), null), context));
    	   }
    		 // Any ":-) " still left after the loop is rendered with code 1f603.
    		 str=":-) ";
    		 msg = msg.replace(str, ParseMsgUtil.convertToMsg(Html.fromHtml(
					 EmoticonUtil.formatFaces("1f603"),
						 EmoticonUtil.getImageGetter(context), null), context));
    		
			
		} catch (Exception e) {
			// Any failure is printed, and the text as converted so far is returned.
			System.out.println("e1="+e.getMessage());
		}
    	 return msg;
    }
    
    /**
     * Reverses getMsg: each rendered emoji string found in msg is replaced by its emoticon. msg
     * must not be null.
     */
    public String getMsgTo(String msg,Context context){
    		String str="";
    		Map<String, Object> map = getMap();
    		Iterator<String> iter = map.keySet().iterator();
    		 while (iter.hasNext()) {
    			str = iter.next();
    			msg=msg.replace(ParseMsgUtil.convertToMsg(Html.fromHtml(
   					 EmoticonUtil.formatFaces(""+map.get(str)),
   						 EmoticonUtil.getImageGetter(context), null), context), str);
    	   }
    		
    	
    	 return msg;
	
    }

	
	
}
