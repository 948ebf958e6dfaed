/*
 * Turns XML response strings into the app's bean objects, one static method per response shape,
 * each walking the document once with an Android pull parser. Every method follows one pattern: it
 * rejects null or blank input, wraps the string's bytes in a stream, and reads events until
 * END_DOCUMENT. An opening ds tag (or ds1, ds2, ds3 where handled) creates a fresh bean, the child
 * tags fill its fields, and list methods add the bean to the result when that row tag closes. Tag
 * names are matched case-insensitively, and tags not named in a method are passed over. The
 * colleague and message methods also read Config.USERID, and the colleague list registers display
 * names with LoadName.
 */
package com.welvelix.android.user.http;

import android.content.Context;
import android.util.Xml;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.DiscussionResultBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull解析器解析类
 */
public class XmlPull {

	/**
	 * 添加讨论结果解析
	 */
	public static ResultBean DebateAddPullXml(String xmlInfo) {
		// Builds a single ResultBean from the result and result_value tags. The bean stays null
		// until an opening ds tag is read, so null is also what comes back when the XML has no ds
		// element.
		ResultBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			// When the input is null or blank, no stream is created and null is returned, as for a
			// failed call.
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		// Each call creates its own parser, so calls share no parser state. The stream is read as
		// UTF-8 because setInput is given that encoding.
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			// getEventType first reports START_DOCUMENT. The loop then moves forward one event per
			// pass, and only START_TAG events do any work here.
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// Every ds replaces the bean, so with two ds rows only the second is returned.
					// The field tags must come after an opening ds, because the bean only exists
					// from that point.
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ResultBean();
					} else if (tag.equalsIgnoreCase("result")) {
						// nextText returns the element's text and leaves the parser on that
						// element's END_TAG, which the next() at the bottom of the loop then
						// skips. It throws XmlPullParserException if the element holds child
						// elements.
						bean.result = parser.nextText();
					} else if (tag.equalsIgnoreCase("result_value")) {
						bean.result_value = parser.nextText();
					}
					break;
				}
				eventcode = parser.next();
			}
			// The stream is closed only when the whole document parsed; the error paths below
			// return without reaching this line.
			tInputStringStream.close();
			return bean;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;

	}

	/**
	 * 登录结果解析
	 */
	public static ResultBean LoginResultOkPullXml(String xmlInfo) {
		// Same flow as the method above, but only result is read. The bean is logged as JSON
		// before it is returned.
		ResultBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ResultBean();
					} else if (tag.equalsIgnoreCase("result")) {
						bean.result = parser.nextText();
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("bean=" + JsonUtil.toJSON(bean));
			tInputStringStream.close();
			return bean;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;

	}

	/**
	 * 同事-列表解析
	 */
	public static List<ColleagueBean> ColleaguePullXml(String xmlInfo) {
		// Maps each department name to the sequence number of its ds row, so the ds1 rows that
		// follow can pick up their department's position.
		Map<String, Object> map = new HashMap<String, Object>();
		// Counts ds rows in document order: the first ds gets 1, the second 2, and so on. ds1 rows
		// never advance it.
		int xu = 0;
		List<ColleagueBean> list = new ArrayList<ColleagueBean>();
		ColleagueBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// ds rows get type 0 and ds1 rows get type 1. Both kinds land in the same
					// list, and type tells them apart.
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ColleagueBean();
						bean.type = 0;
					} else if (tag.equalsIgnoreCase("ds1")) {
						bean = new ColleagueBean();
						bean.type = 1;
					} else if (tag.equalsIgnoreCase("dept_name")) {
						// dept_name, dept_dec, username and name are read into whichever kind of
						// row is open, so a ds or ds1 row takes only the tags it contains.
						bean.dept_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("dept_dec")) {
						bean.dept_dec = parser.nextText();
					} else if (tag.equalsIgnoreCase("username")) {
						bean.username = parser.nextText();
					} else if (tag.equalsIgnoreCase("name")) {
						bean.name = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					// The row is finished only at its closing tag, so its fields are complete when
					// it is numbered. For example, ds rows for departments A then B get xu 1 and
					// 2, and the map holds A→1, B→2.
					if (end.equalsIgnoreCase("ds")) {
						System.out.println("Config.USERID=" + Config.USERID + "   username=" + bean.username + " dept_name" + bean.dept_name
								+ " dept_nike=" + bean.dept_dec);
						xu++;
						bean.xu = xu;
						// If two ds rows share a dept_name, put overwrites the entry, and ds1 rows
						// after that take the later number.
						map.put(bean.dept_name, bean.xu);
						list.add(bean);
						System.out.println("bean=" + JsonUtil.toJSON(bean));
					} else if (end.equalsIgnoreCase("ds1")) {
						// A ds1 row whose username equals Config.USERID (case-sensitive) is left
						// out of the list. Its name is still registered below.
						if (!Config.USERID.equals(bean.username)) {
							System.out.println("Config.USERID=" + Config.USERID + "   username=" + bean.username + " dept_name" + bean.dept_name);
							// A ds1 row gets the sequence number of the ds row with the same
							// dept_name, or 0 when no department row before it has that name.
							// The map holds the last number stored for each department name.
							bean.xu = map.containsKey(bean.dept_name) ? (Integer) map.get(bean.dept_name) : 0;
							list.add(bean);
							System.out.println("bean=" + JsonUtil.toJSON(bean));
						}
						// Registers a display name for every ds1 user, including the current one.
						// A null or empty name falls back to the username, so user "u1" with an
						// empty name is registered as "u1".
						LoadName.getInstance().setName(bean.username, bean.name != null && bean.name.length() > 0 ? bean.name : bean.username);
					}
					break;
				}
				eventcode = parser.next();
			}
			// On success the list is ds and ds1 rows in document order. On a parse error the rows
			// closed so far are returned.
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 同事-详情记录解析
	 */
	public static List<ColleagueItemBean> ColleagueItemPullXml(String xmlInfo) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<ColleagueItemBean> list = new ArrayList<ColleagueItemBean>();
		ColleagueItemBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						// Each ds is one message row. The current bean collects fields until its
						// closing ds adds it to the list.
						bean = new ColleagueItemBean();
					} else if (tag.equalsIgnoreCase("conversationID")) {
						// conversationID and sentDate are parsed with Long.parseLong, so text that
						// is not a number raises NumberFormatException, which ends the parse like
						// a parse error.
						bean.conversationID = Long.parseLong(parser.nextText());
					} else if (tag.equalsIgnoreCase("fromJID")) {
						bean.fromJID = parser.nextText();
					} else if (tag.equalsIgnoreCase("username")) {
						bean.username = parser.nextText();
						// isComMeg is true only when username equals Config.USERID exactly, case
						// included, and false for every other username.
						if (bean.username.equals(Config.USERID)) {
							bean.isComMeg = true;
						} else {
							bean.isComMeg = false;
						}
					} else if (tag.equalsIgnoreCase("fromJIDResource")) {
						bean.fromJIDResource = parser.nextText();
					} else if (tag.equalsIgnoreCase("toJID")) {
						bean.toJID = parser.nextText();
					} else if (tag.equalsIgnoreCase("tousername")) {
						bean.tousername = parser.nextText();
					} else if (tag.equalsIgnoreCase("toJIDResource")) {
						bean.toJIDResource = parser.nextText();
					} else if (tag.equalsIgnoreCase("sentDate")) {
						bean.sentDate = Long.parseLong(parser.nextText());
					} else if (tag.equalsIgnoreCase("sentDateTime")) {
						bean.sentDateTime = parser.nextText();
					} else if (tag.equalsIgnoreCase("body")) {
						bean.body = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// Inserting at index 0 reverses document order: rows A, B, C come back as
						// C, B, A. Each insert shifts the existing elements along.
						list.add(0, bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException | NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 项目详情记录解析
	 */
	public static List<ColleagueItemBean> ProjectItemPullXml(String xmlInfo, Context mContext) {
		// Parses message rows like the colleague message parser, with two differences: the body
		// text passes through StringEmojiUtil.getMsg with the given Context, and the user
		// comparison ignores case.
		Map<String, Object> map = new HashMap<String, Object>();
		List<ColleagueItemBean> list = new ArrayList<ColleagueItemBean>();
		ColleagueItemBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ColleagueItemBean();
					} else if (tag.equalsIgnoreCase("conversationID")) {
						bean.conversationID = Long.parseLong(parser.nextText());
					} else if (tag.equalsIgnoreCase("fromJID")) {
						bean.fromJID = parser.nextText();
					} else if (tag.equalsIgnoreCase("username")) {
						bean.username = parser.nextText();
						// Called on Config.USERID, so "ABC" and "abc" both mark the row as the
						// current user's.
						if (Config.USERID.equalsIgnoreCase(bean.username)) {
							bean.isComMeg = true;
						} else {
							bean.isComMeg = false;
						}
					} else if (tag.equalsIgnoreCase("fromJIDResource")) {
						bean.fromJIDResource = parser.nextText();
					} else if (tag.equalsIgnoreCase("toJID")) {
						bean.toJID = parser.nextText();
					} else if (tag.equalsIgnoreCase("tousername")) {
						bean.tousername = parser.nextText();
					} else if (tag.equalsIgnoreCase("toJIDResource")) {
						bean.toJIDResource = parser.nextText();
					} else if (tag.equalsIgnoreCase("sentDate")) {
						bean.sentDate = Long.parseLong(parser.nextText());
					} else if (tag.equalsIgnoreCase("sentDateTime")) {
						bean.sentDateTime = parser.nextText();
					} else if (tag.equalsIgnoreCase("body")) {
						// The body stored is whatever StringEmojiUtil.getMsg returns for the raw
						// text and the given Context, not the raw text itself.
						bean.body = StringEmojiUtil.getMsg(parser.nextText(), mContext);
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// Newest-first order comes from inserting at the front, as in the
						// colleague message parser; rows A, B come back as B, A.
						list.add(0, bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException | NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 项目解析
	 */
	public static List<ProjectBean> ProjectPullXml(String xmlInfo) {
		// Reads project rows from ds (type 0) and ds1 (type 1) elements into one list in document
		// order. Rows missing project_id still get the bean's default value.
		List<ProjectBean> list = new ArrayList<ProjectBean>();
		ProjectBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				// The only event that can report START_DOCUMENT is the first one from
				// getEventType, so this logs once per parse.
				case XmlPullParser.START_DOCUMENT:
					System.out.println("解析开始");
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ProjectBean();
						bean.type = 0;
					} else if (tag.equalsIgnoreCase("ds1")) {
						bean = new ProjectBean();
						bean.type = 1;
					} else if (tag.equalsIgnoreCase("project_id")) {
						// project_id must be numeric text. Otherwise Long.parseLong throws, and
						// the handler below returns the rows closed so far.
						bean.project_id = Long.parseLong(parser.nextText());
					} else if (tag.equalsIgnoreCase("project_key")) {
						bean.project_key = parser.nextText();
					} else if (tag.equalsIgnoreCase("project_name")) {
						bean.project_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("project_dec")) {
						bean.project_dec = parser.nextText();
					} else if (tag.equalsIgnoreCase("user_jid")) {
						bean.user_jid = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// The bean is new for each row, so this adds one to that row's own
						// starting xu. It is not a running count across rows.
						bean.xu += 1;
						list.add(bean);
					} else if (end.equalsIgnoreCase("ds1")) {
						bean.xu += 1;
						list.add(bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException | NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 任务列表解析（type为0）
	 */
	public static List<DiscussionOneBean> DiscussionOnePullXml(String xmlInfo) {
		// Reads task rows and marks every one with type 0. Each closing ds appends its row, so the
		// order matches the document.
		List<DiscussionOneBean> list = new ArrayList<DiscussionOneBean>();
		DiscussionOneBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// Fields come from the child tags of the open ds. A tag that appears twice in
					// one row keeps its last value.
					if (tag.equalsIgnoreCase("ds")) {
						bean = new DiscussionOneBean();
						bean.type = 0;
					} else if (tag.equalsIgnoreCase("user_task_id")) {
						bean.user_task_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("process_instance_id")) {
						bean.process_instance_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_list_id")) {
						bean.task_list_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_user")) {
						bean.create_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_result")) {
						bean.task_result = parser.nextText();
					} else if (tag.equalsIgnoreCase("read_flag")) {
						bean.read_flag = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_datetime")) {
						bean.create_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_name")) {
						bean.task_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_text")) {
						bean.task_text = parser.nextText();
					} else if (tag.equalsIgnoreCase("responsor_user")) {
						bean.responsor_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_completed_datetime")) {
						bean.task_completed_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_status")) {
						bean.task_status = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// Appended at the end, unlike the message parsers, so no reordering
						// happens.
						list.add(bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 任务列表解析（type为1）
	 */
	public static List<DiscussionOneBean> DiscussionTwoPullXml(String xmlInfo) {
		// Same task row parsing with type 1, except that read_flag is not read here; it keeps the
		// bean's default value.
		List<DiscussionOneBean> list = new ArrayList<DiscussionOneBean>();
		DiscussionOneBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new DiscussionOneBean();
						bean.type = 1;
					} else if (tag.equalsIgnoreCase("user_task_id")) {
						bean.user_task_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("process_instance_id")) {
						bean.process_instance_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_list_id")) {
						bean.task_list_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_user")) {
						bean.create_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_result")) {
						bean.task_result = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_datetime")) {
						bean.create_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_name")) {
						bean.task_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_text")) {
						bean.task_text = parser.nextText();
					} else if (tag.equalsIgnoreCase("responsor_user")) {
						bean.responsor_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_completed_datetime")) {
						bean.task_completed_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_status")) {
						bean.task_status = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						list.add(bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 任务列表解析（type为2）
	 */
	public static List<DiscussionOneBean> DiscussionThreePullXml(String xmlInfo) {
		// Same task row parsing with type 2, and read_flag is read again, as in the type 0 parser.
		List<DiscussionOneBean> list = new ArrayList<DiscussionOneBean>();
		DiscussionOneBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new DiscussionOneBean();
						bean.type = 2;
					} else if (tag.equalsIgnoreCase("user_task_id")) {
						bean.user_task_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("process_instance_id")) {
						bean.process_instance_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_list_id")) {
						bean.task_list_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_user")) {
						bean.create_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_result")) {
						bean.task_result = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_datetime")) {
						bean.create_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_name")) {
						bean.task_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_text")) {
						bean.task_text = parser.nextText();
					} else if (tag.equalsIgnoreCase("responsor_user")) {
						bean.responsor_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_completed_datetime")) {
						bean.task_completed_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_status")) {
						bean.task_status = parser.nextText();
					} else if (tag.equalsIgnoreCase("read_flag")) {
						bean.read_flag = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						list.add(bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("list=" + JsonUtil.toJSON(list));
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 任务-审核结果解析
	 */
	public static DiscussionResultBean DiscussionResultPullXml(String xmlInfo) {

		// Builds one DiscussionResultBean from task_text, task_ES and ES_datetime. With several ds
		// elements, only the fields inside the last ds are kept.
		DiscussionResultBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new DiscussionResultBean();
					} else if (tag.equalsIgnoreCase("task_text")) {
						bean.task_text = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_ES")) {
						bean.task_ES = parser.nextText();
					} else if (tag.equalsIgnoreCase("ES_datetime")) {
						bean.ES_datetime = parser.nextText();
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("bean=" + JsonUtil.toJSON(bean));
			tInputStringStream.close();
			return bean;
		} catch (XmlPullParserException e) {
			// Both error kinds print the same message and stack trace, then return the bean built
			// so far, which may be null or partly filled.
			System.out.println("XMPP解析错误！");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("XMPP解析错误！");
			e.printStackTrace();
		}
		return bean;

	}

	/**
	 * 任务操作结果解析
	 */
	public static ResultBean DiscussionResultOkPullXml(String xmlInfo) {
		// Reads only the result tag of the last ds into a ResultBean and logs it as JSON. This is
		// the same flow as the login result parser.
		ResultBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ResultBean();
					} else if (tag.equalsIgnoreCase("result")) {
						bean.result = parser.nextText();
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("bean=" + JsonUtil.toJSON(bean));
			tInputStringStream.close();
			return bean;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;

	}

	/**
	 * 检查是否有新的待审核
	 */
	public static DiscussionOneBean DiscussionDynamicOnePullXml(String xmlInfo) {
		// Returns just the first task row, marked type 0. Parsing stops at the first closing ds,
		// and any later rows are never read.
		DiscussionOneBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new DiscussionOneBean();
						bean.type = 0;
					} else if (tag.equalsIgnoreCase("user_task_id")) {
						bean.user_task_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("process_instance_id")) {
						bean.process_instance_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_list_id")) {
						bean.task_list_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_user")) {
						bean.create_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_result")) {
						bean.task_result = parser.nextText();
					} else if (tag.equalsIgnoreCase("read_flag")) {
						bean.read_flag = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_datetime")) {
						bean.create_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_name")) {
						bean.task_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_text")) {
						bean.task_text = parser.nextText();
					} else if (tag.equalsIgnoreCase("responsor_user")) {
						bean.responsor_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_completed_datetime")) {
						bean.task_completed_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_status")) {
						bean.task_status = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// Returning here means the JSON log and the stream close after the loop
						// run only when no ds element closes. In that case bean is null, or partly
						// filled if a ds was opened but never closed.
						return bean;
					}
					break;
				}
				eventcode = parser.next();
			}
			System.out.println("检查是否有新的待审核bean=" + JsonUtil.toJSON(bean));
			tInputStringStream.close();
			return bean;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * 检查是否有我的审核新动态
	 */
	public static DiscussionOneBean DiscussionDynamicThreePullXml(String xmlInfo) {
		// Like the type 0 single-row check, but marks the row type 2 and also reads read_flag.
		DiscussionOneBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new DiscussionOneBean();
						bean.type = 2;
					} else if (tag.equalsIgnoreCase("user_task_id")) {
						bean.user_task_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("process_instance_id")) {
						bean.process_instance_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_list_id")) {
						bean.task_list_id = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_user")) {
						bean.create_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_result")) {
						bean.task_result = parser.nextText();
					} else if (tag.equalsIgnoreCase("create_datetime")) {
						bean.create_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_name")) {
						bean.task_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_text")) {
						bean.task_text = parser.nextText();
					} else if (tag.equalsIgnoreCase("responsor_user")) {
						bean.responsor_user = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_completed_datetime")) {
						bean.task_completed_datetime = parser.nextText();
					} else if (tag.equalsIgnoreCase("task_status")) {
						bean.task_status = parser.nextText();
					} else if (tag.equalsIgnoreCase("read_flag")) {
						bean.read_flag = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// The first complete ds row is returned at once, so with rows A and B only
						// A comes back.
						return bean;
					}
					break;
				}
				eventcode = parser.next();
			}
			// Reached only when no ds closed. Here the stream is closed before logging, the
			// reverse of the type 0 check.
			tInputStringStream.close();
			System.out.println("检查是否有我的审核新动态bean=" + JsonUtil.toJSON(bean));
			return bean;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * 讨论-列表解析
	 */
	public static List<ProjectBean> DebatePullXml(String xmlInfo) {
		// Collects rows from four element names into one list in document order, adding createtime
		// and createuser to the project fields.
		List<ProjectBean> list = new ArrayList<ProjectBean>();
		ProjectBean bean = null;
		ByteArrayInputStream tInputStringStream = null;
		try {
			if (xmlInfo != null && !xmlInfo.trim().equals(""))
				tInputStringStream = new ByteArrayInputStream(xmlInfo.getBytes());
			else
				return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventcode = parser.getEventType();
			while (eventcode != XmlPullParser.END_DOCUMENT) {
				switch (eventcode) {
				case XmlPullParser.START_DOCUMENT:
					System.out.println("解析开始");
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("ds")) {
						bean = new ProjectBean();
						bean.type = 0;
					} else if (tag.equalsIgnoreCase("ds1")) {
						bean = new ProjectBean();
						bean.type = 1;
					} else if (tag.equalsIgnoreCase("ds2")) {
						bean = new ProjectBean();
						bean.type = 2;
					} else if (tag.equalsIgnoreCase("ds3")) {
						// ds3 rows get type 1, the same as ds1, so a caller sees ds1 and ds3 rows
						// as one kind. For example, ds, ds1, ds2, ds3 give types 0, 1, 2, 1.
						bean = new ProjectBean();
						bean.type = 1;
					} else if (tag.equalsIgnoreCase("project_id")) {
						// project_id must be numeric text, or Long.parseLong throws
						// NumberFormatException, which ends the parse like a parse error.
						bean.project_id = Long.parseLong(parser.nextText());
					} else if (tag.equalsIgnoreCase("project_key")) {
						bean.project_key = parser.nextText();
					} else if (tag.equalsIgnoreCase("project_name")) {
						bean.project_name = parser.nextText();
					} else if (tag.equalsIgnoreCase("project_dec")) {
						bean.project_dec = parser.nextText();
					} else if (tag.equalsIgnoreCase("user_jid")) {
						bean.user_jid = parser.nextText();
					} else if (tag.equalsIgnoreCase("createtime")) {
						bean.createtime = parser.nextText();
					} else if (tag.equalsIgnoreCase("createuser")) {
						bean.createuser = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String end = parser.getName();
					if (end.equalsIgnoreCase("ds")) {
						// Each kind of row is finished the same way: its own xu goes up by one
						// from the bean's starting value, and the row is appended.
						bean.xu += 1;
						list.add(bean);
					} else if (end.equalsIgnoreCase("ds1")) {
						bean.xu += 1;
						list.add(bean);
					} else if (end.equalsIgnoreCase("ds2")) {
						bean.xu += 1;
						list.add(bean);
					} else if (end.equalsIgnoreCase("ds3")) {
						bean.xu += 1;
						list.add(bean);
					}
					break;
				}
				eventcode = parser.next();
			}
			tInputStringStream.close();
			return list;
		} catch (XmlPullParserException | NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
}
