/*
 * Runs the server's stored procedures from the app by sending SOAP 1.0 requests to the mobile web
 * service at Config.ApiSoap, then turns each reply into beans. Most methods put the procedure name
 * and its quoted arguments into one cSql text property of the exec_sql web method. Login instead
 * calls exec_server_reg with two properties. Each method builds the request, serializes it, calls
 * the service and checks the body type. It then passes the first reply property, an XML string, to
 * the matching XmlPull parser. Many requests insert Config.USERID, so the caller must set it
 * first, and every caught failure comes back as null rather than an exception.
 */
package com.welvelix.android.user.http;

import android.content.Context;
import android.util.Log;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.DiscussionResultBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static methods and no fields, so calls share no state beyond Config. Each call blocks
 * on HttpTransportSE.call until the server answers, so on Android these methods must run off the
 * main thread.
 */
public class HttpPara {
	// 在SQL字符串字面量中转义单引号
	private static String sqlQuote(String value) {
		// Doubles every single quote so the value stays one literal inside the '...' that callers
		// wrap around it; for example O'Neil becomes O''Neil. A null passes through, and string
		// concatenation then writes the four letters null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Sends the account and password to exec_server_reg as two separate properties. It returns a
	 * new ResultBean whose result field holds the raw first reply property, with no XmlPull
	 * parsing, unlike the other methods. It returns null when the call throws or the reply body is
	 * not a SoapObject.
	 */
	public static ResultBean HttpLoginResult(String user_acc,String pwd) {
		ResultBean result = new ResultBean();
		String nameSpace = Config.NameSoap;
		String methodName = "exec_server_reg";
		// The endpoint is rebuilt from Config.ApiSoap on every call, so a changed base address
		// takes effect on the next request without any reset.
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		// This becomes the SOAPAction header; it must name the same web method as methodName,
		// which is exec_server_reg here and exec_sql in every other method.
		String soapAction = "http://tempuri.org/exec_server_reg";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		// The quotes become part of the property value, so an account ab'c travels as 'ab''c'.
		rpc.addProperty("user_acc", "'" + sqlQuote(user_acc) + "'");
		rpc.addProperty("pwd", "'" + sqlQuote(pwd) + "'");
		
		// The log masks the password with asterisks, but it prints the account unquoted and
		// unescaped.
		System.out.println("cSql=exec_server_reg '"+ user_acc +"','***'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		// dotNet makes ksoap2 write the parameters in the namespace that ASP.NET asmx services
		// read. Without it, the server could see the properties as missing.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		try {
			// Serializes the envelope into an in-memory buffer and then appends CR and LF (bytes
			// 13 and 10). This sits in the same try as the call, so a serialization error also
			// ends in the null return.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			// Posts the envelope and parses the reply into envelope.bodyIn. It throws on I/O or
			// XML parse errors, which the catch turns into null.
			transport.call(soapAction, envelope);

		} catch (Exception e) {
			return null;
		}
		// When the reply body is anything other than a SoapObject, such as a parsed fault, this
		// returns null instead of letting the cast below throw.
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		
		// The service returns its answer as the body's first property.
		String res = detail.getProperty(0).toString();
		System.out.println("获取认证接口result=" + res);
		result.result= res;
		return result;
	}
	
	/**
	 * Asks user_getdept for the people tied to Config.USERID, with the id written raw between
	 * quotes. XmlPull.ColleaguePullXml turns the reply into the list. The method returns null if
	 * the call fails or the body is not a SoapObject.
	 */
	public static List<ColleagueBean> HttpColleague(){
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_getdept '"+Config.USERID+"'");
		System.out.println("22222222获取成员请求参数 user_getdept '"+Config.USERID+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return null;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		System.out.println("222222222获取参数 请求结果result=" + res);
		// The list is whatever ColleaguePullXml builds from the reply string; this method adds no
		// empty-list handling of its own.
		List<ColleagueBean> list = XmlPull.ColleaguePullXml(res);
		return list;
	}
	
	/**
	 * Stores a position by running user_save_latlng with the user name, latitude and longitude,
	 * each quote-doubled and each passed as a string. It returns the raw first reply property
	 * rather than a parsed bean. On any exception it prints the message and returns null.
	 */
	public static String HttpLoc(String username,String lat,String lng) {
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";		
		String soapAction = "http://tempuri.org/exec_sql";
		
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		// For example, user a with 31.2 and 121.5 produces: user_save_latlng 'a','31.2','121.5'.
		rpc.addProperty("cSql", "user_save_latlng '"+sqlQuote(username)+"','"+sqlQuote(lat)+"','"+sqlQuote(lng)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

			transport.call(soapAction, envelope);
			// ksoap2's getResponse throws when the body is a fault. Because this log line is
			// inside the try, a faulted reply ends in the null return before the cast below.
			System.out.println("隐私接口返回结果"+envelope.getResponse().toString());

		} catch (Exception e) {
			System.out.println("e="+e.getMessage());
			return null;
		}
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		System.out.println("result=" + res);
		
		return res;
	}
	/**
	 * Runs user_getflag for the given user name. It parses the reply with
	 * DiscussionResultOkPullXml, the same parser the approval submit uses, into a ResultBean.
	 * Since result starts as null, the catch returns null.
	 */
	public static ResultBean HttpLoginLoc(String username) {
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";		
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_getflag '"+sqlQuote(username)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		ResultBean result = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

			transport.call(soapAction, envelope);
			// As in HttpLoc, getResponse inside the try routes a fault reply to the catch.
			System.out.println("隐私接口返回结果"+envelope.getResponse().toString());
		} catch (Exception e) {
			return result;
		}
		SoapObject detail = (SoapObject) envelope.bodyIn;
		
			String res = detail.getProperty(0).toString();
			System.out.println("隐私接口返回结果result=" + res);
			result = XmlPull.DiscussionResultOkPullXml(res);
		
		return result;
	}
	
	/**
	 * Runs user_getproject for Config.USERID and parses the reply into ProjectBean objects with
	 * XmlPull.ProjectPullXml. The list variable is still null when the catch returns it.
	 */
	public static List<ProjectBean> HttpProject(){
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_getproject '"+Config.USERID+"'");
		System.out.println("项目接口请求：user_getproject '"+Config.USERID+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		List<ProjectBean> list = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return list;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;

			String res = detail.getProperty(0).toString();
			System.out.println("项目接口结果result=" + res);
			list = XmlPull.ProjectPullXml(res);
		
		return list;
	}
	//获取流程
	public static List<DiscussionOneBean> HttpOne(Date time){
		// Runs user_gettask for Config.USERID and the given time, then parses the reply with
		// DiscussionOnePullXml. The time must not be null, because SimpleDateFormat.format throws
		// before any request goes out.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		
		// A new formatter is made on each call, which avoids sharing a non-thread-safe
		// SimpleDateFormat. It uses the device's default time zone and a 24-hour clock.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// For example, USERID 1 at half past one in the afternoon gives: user_gettask
		// '1','2011-01-01 13:30:00'. The month and day are always zero-padded to two digits.
		rpc.addProperty("cSql", "user_gettask '"+Config.USERID+"','"+sf.format(time)+"'");
		System.out.println("cSql=user_gettask '"+Config.USERID+"','"+sf.format(time)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		List<DiscussionOneBean> list = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return list;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		list = XmlPull.DiscussionOnePullXml(res);
		return list;
	}
	//获取流程动态数量 user_gettask '1','2011-1-1 12:00:00'

	public static DiscussionOneBean HttpDynamicOne(){
		// Sends the same user_gettask request as HttpOne, but with the current device time in
		// place of a caller-supplied one. DiscussionDynamicOnePullXml then reads the reply into a
		// single bean rather than a list.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Fetched once, so the request and the log line show the same moment.
		Date time = new Date();
		rpc.addProperty("cSql", "user_gettask '"+Config.USERID+"','"+sf.format(time)+"'");
		System.out.println("cSql=user_gettask '"+Config.USERID+"','"+sf.format(time)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;

		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		DiscussionOneBean result = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return result;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		result = XmlPull.DiscussionDynamicOnePullXml(res);
		return result;
	}
	
	//获取历史流程中心 user_gettask_his '2','2011-1-1 12:00:00'
	public static List<DiscussionOneBean> HttpTwo(Date time){
		// Runs user_gettask_his with Config.USERID and the formatted time, and parses the reply
		// with DiscussionTwoPullXml. Its argument shape and null rules match HttpOne.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rpc.addProperty("cSql", "user_gettask_his '"+Config.USERID+"','"+sf.format(time)+"'");
		System.out.println("cSql=user_gettask_his '"+Config.USERID+"','"+sf.format(time)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		List<DiscussionOneBean> list = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return list;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		list = XmlPull.DiscussionTwoPullXml(res);
		return list;
	}
	
	//获取我的请求 user_getmyrequest '2','2011-1-1 12:00:00'
	public static List<DiscussionOneBean> HttpThree(Date time){
		// Runs user_getmyrequest with Config.USERID and the formatted time, and parses the reply
		// with DiscussionThreePullXml into DiscussionOneBean objects.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rpc.addProperty("cSql", "user_getmyrequest '"+Config.USERID+"','"+sf.format(time)+"'");
		System.out.println("cSql=user_getmyrequest '"+Config.USERID+"','"+sf.format(time)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		List<DiscussionOneBean> list = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return list;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		list = XmlPull.DiscussionThreePullXml(res);
		return list;
	}
	//获取我的请求数量 user_getmyrequest_noread  '2','2011-1-1 12:00:00'
	public static DiscussionOneBean HttpDynamicThree(){
		// Runs user_getmyrequest_noread with Config.USERID and the current device time.
		// DiscussionDynamicThreePullXml then reads the reply into one bean, the counterpart of
		// HttpDynamicOne for the request list.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date time = new Date();
		rpc.addProperty("cSql", "user_getmyrequest_noread '"+Config.USERID+"','"+sf.format(time)+"'");
		System.out.println("cSql=user_getmyrequest_noread '"+Config.USERID+"','"+sf.format(time)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		DiscussionOneBean result = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return result;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		result = XmlPull.DiscussionDynamicThreePullXml(res);
		return result;
	}
	//获取流程明细 user_getmyrequest_info
	public static DiscussionResultBean HttpDiscussionResult(String process_instance_id,String task_list_id){
		// Fetches the detail for one process instance and task list entry with
		// user_getmyrequest_info, quote-doubling both ids. DiscussionResultPullXml builds the
		// result, and any exception, including a fault thrown by getResponse, returns null.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);

		// For example, ids 10 and 3 give: user_getmyrequest_info '10','3'.
		rpc.addProperty("cSql", "user_getmyrequest_info '"+sqlQuote(process_instance_id)+"','"+sqlQuote(task_list_id)+"'");
		System.out.println("cSql=user_gettask_info '"+process_instance_id+"','"+task_list_id+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;

		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);

			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				os.write("".getBytes());
				XmlSerializer xs = new KXmlSerializer();
				xs.setOutput(os, null);
				envelope.write(xs);
				
				xs.flush();
				os.write(13);
				os.write(10);
				os.flush();

		

				transport.call(soapAction, envelope);
				// getResponse runs inside the try, so a fault reply reaches the catch rather than
				// the unchecked cast below.
				System.out.println("服务器返回的是："+envelope.getResponse().toString());
			} catch (Exception e) {
				System.out.println("请求出错"+e.getLocalizedMessage());
				return null;
			}
			SoapObject detail = (SoapObject) envelope.bodyIn;
			String res = detail.getProperty(0).toString();
			return XmlPull.DiscussionResultPullXml(res);
	}
	
	/**
	 * Submits a decision on a task with user_gettask_p. The six arguments are Config.USERID, the
	 * instance id, the task list id, the message, bitmapStr and ok, in that order. All but USERID
	 * are quote-doubled. The whole bitmapStr is embedded in the cSql text, so the request size
	 * grows directly with it. The reply is parsed with DiscussionResultOkPullXml.
	 */
	public static ResultBean HttpDiscussionResultOk(String process_instance_id,String task_list_id,String msg,String bitmapStr, String ok){
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);

		// For example, USERID 1, ids 10 and 3, message ok, empty bitmapStr and flag 1 give:
		// user_gettask_p '1','10','3','ok','','1'.
		rpc.addProperty("cSql", "user_gettask_p '"+Config.USERID+"','"+sqlQuote(process_instance_id)+"','"+sqlQuote(task_list_id)+"','"+sqlQuote(msg)+"','"+sqlQuote(bitmapStr)+"','"+sqlQuote(ok)+"'");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
			try {
				System.out.println("进去审批");
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				os.write("".getBytes());
				XmlSerializer xs = new KXmlSerializer();
				xs.setOutput(os, null);
				envelope.write(xs);
				
				xs.flush();
				os.write(13);
				os.write(10);
				os.flush();

		

				transport.call(soapAction, envelope);
				System.out.println("带审批 服务器返回的是："+envelope.getResponse().toString());
			} catch (Exception e) {
				System.out.println("msggage="+e.getMessage());
				return null;
			}
			System.out.println("envelope.bodyIn="+envelope.bodyIn);
			System.out.println("envelope.bodyIn="+JsonUtil.toJSON(envelope));
			SoapObject detail;
			// The cast has its own try, so a body that is not a SoapObject makes the method return
			// null instead of throwing a ClassCastException to the caller.
			try {
			 detail = (SoapObject) envelope.bodyIn;
			}catch (Exception e) {
				System.out.println("aaa="+e.getMessage());
				return null;
			}
			String res = detail.getProperty(0).toString();
		return XmlPull.DiscussionResultOkPullXml(res);
	}

	/**
	 * Loads message history between two users with user_gethismessage_for_talk and parses it with
	 * ColleagueItemPullXml. The from and to values are quote-doubled. The long time is written as
	 * decimal digits inside quotes, so 1500 becomes '1500'.
	 */
	public static List<ColleagueItemBean> HttpColleagueItem(String from,String to,long time){
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_gethismessage_for_talk '"+sqlQuote(from)+"','"+sqlQuote(to)+"','"+time+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		List<ColleagueItemBean> list = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return list;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		
		String res = detail.getProperty(0).toString();
		list = XmlPull.ColleagueItemPullXml(res);
		return list;
	}
	
	/**
	 * Loads a room's history with user_gethisproject, with the room quote-doubled and the time
	 * written as digits. The context is passed through to ProjectItemPullXml, the only parser here
	 * that receives one. The request is logged through Log.e under the tag http.
	 */
	public static List<ColleagueItemBean> HttpProjectItem(String room,long time,
			Context context){
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_gethisproject '"+sqlQuote(room)+"','"+time+"'");
		rpc.addProperty("cSql", "user_gethisproject '"+sqlQuote(room)+"','"+time+"'");
		Log.e("http", "http=user_gethisproject '"+room+"','"+time+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		List<ColleagueItemBean> list = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return list;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		
		String res = detail.getProperty(0).toString();
		list = XmlPull.ProjectItemPullXml(res,context);
		return list;
	}
	
	/**
	 * Runs user_get_talk_group for Config.USERID. DebatePullXml parses the reply into ProjectBean
	 * objects, the same bean type that HttpProject returns. An exception prints its message and
	 * returns null.
	 */
	public static List<ProjectBean> HttpDebate() {
		
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";		
		String soapAction = "http://tempuri.org/exec_sql";
		
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		//user_get_talk_group '1'
		rpc.addProperty("cSql", "user_get_talk_group '"+Config.USERID+"'");
		System.out.println("项目接口请求：user_get_talk_group '"+Config.USERID+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			System.out.println("讨论组获取接口"+e.getMessage());
			return null;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		
		String res = detail.getProperty(0).toString();
		System.out.println("项目接口结果result=" + res);
		return  XmlPull.DebatePullXml(res);
		
	}
	
	/**
	 * Creates a group with Config.USERID as the creator. The name and description are
	 * quote-doubled, and DebateAddPullXml reads the reply into a ResultBean. The method returns
	 * null when the call fails or the body is not a SoapObject.
	 */
	public static ResultBean HttpDebateAdd(String name,String dec) {
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";		
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		//user_create_talk_group '创建人','创建组名或项目名','创建组描述'
		rpc.addProperty("cSql", "user_create_talk_group '"+Config.USERID+"','"+sqlQuote(name)+"','"+sqlQuote(dec)+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		ResultBean result =null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return result;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();
		result= XmlPull.DebateAddPullXml(res);
		return result;
	}
	
	
	/**
	 * Deletes a group by its numeric id. The id is appended without quotes, so 42 is sent as:
	 * user_delete_talk_group 42. A long always prints as digits with an optional minus sign, so
	 * there is nothing to escape. The reply goes through DebateAddPullXml, the same parser as
	 * group creation.
	 */
	public static ResultBean HttpDebateDelete(long params) {
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_delete_talk_group "+params);
		System.out.println("刪除接口请求：user_delete_talk_group '"+params+"'");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				os.write("".getBytes());
				XmlSerializer xs = new KXmlSerializer();
				xs.setOutput(os, null);
				envelope.write(xs);
				xs.flush();
				os.write(13);
				os.write(10);
				os.flush();

		

				transport.call(soapAction, envelope);
				// A fault reply makes getResponse throw here, which sends it to the null return
				// before the cast below.
				System.out.println("刪除 服务器返回的是："+envelope.getResponse().toString());
			} catch (Exception e) {
				System.out.println("刪除 "+e.getMessage());
				return null;
			}
			SoapObject detail = (SoapObject) envelope.bodyIn;

			String res = detail.getProperty(0).toString();
		return XmlPull.DebateAddPullXml(res);
	}
	
	
	//添加成员user_create_talk_group_user 讨论组id，添加成员'1,2,3,4,5'
	public static ResultBean HttpDebateAddOk(long userid,String jidlist) {
		// Adds members to a group with user_create_talk_group_user. It passes userid as a quoted
		// number and jidlist as one quote-doubled comma-separated string; for example, 7 and 1,2,3
		// give: user_create_talk_group_user '7','1,2,3'. The reply is parsed by DebateAddPullXml,
		// and any failure returns null.
		String nameSpace = Config.NameSoap;
		String methodName = "exec_sql";
		String endPoint = Config.ApiSoap+ "/Service/service_for_mobile.asmx";
		String soapAction = "http://tempuri.org/exec_sql";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		rpc.addProperty("cSql", "user_create_talk_group_user '"+userid+"','"+sqlQuote(jidlist)+"'");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;

		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		ResultBean result =null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			os.write("".getBytes());
			XmlSerializer xs = new KXmlSerializer();
			xs.setOutput(os, null);
			envelope.write(xs);
			xs.flush();
			os.write(13);
			os.write(10);
			os.flush();

	

			transport.call(soapAction, envelope);
		} catch (Exception e) {
			return result;
		}
		if (!(envelope.bodyIn instanceof SoapObject))
			return null;
		SoapObject detail = (SoapObject) envelope.bodyIn;
		String res = detail.getProperty(0).toString();

		System.out.println("result="+res);
		result= XmlPull.DebateAddPullXml(res);
		return result;
	}
	
	
}
