/*
 * Calls the SOAP method exec_sql of a .NET web service with a single cSql parameter, then prints
 * what comes back. The request is a SOAP 1.0 envelope sent through HttpTransportSE. After the call
 * the reply is read from envelope.bodyIn and each child property is printed; for children named
 * ds, the dept_name and dept_dec attributes are printed too.
 */
package com.welvelix.android.user.util;

import java.io.ByteArrayOutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {
	public void getRemoteInfo(String  phoneSec){
		String nameSpace="http://tempuri.org/";
		String methodName="exec_sql";
		String endPoint="http://uat.service.example:8000/Service/service_for_mobile.asmx";
		String soapAction="http://tempuri.org/exec_sql";
		//生成调用WebService方法的SOAP请求信息。该信息由SoapObject属性指定。  
		SoapObject client=new SoapObject(nameSpace, methodName);
		//设置调用WebService接口需要传入的参数
		client.addProperty("cSql","user_getdept");    
		
		//生成调用WebService方法的SOAP请求信息,并指定SOAP的版本   
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);    
		// bodyOut and setOutputSoapObject both set the outgoing body to client, so the later call
		// leaves it unchanged.
		envelope.bodyOut = client;  
		
		    //设置是否调用的是.Net开发的WebService    
		envelope.dotNet = true;   
		   //等价于envelope.bodyOut = client;  
		envelope.setOutputSoapObject(client);  
		
		HttpTransportSE ht = new HttpTransportSE(endPoint);  
		
		try  
		{  
		    //发起请求  
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			bos.write("".getBytes());
			// Serialises the envelope into an in-memory buffer with KXmlSerializer and ends it
			// with CRLF; the bytes stay local to this block.
			XmlSerializer xw=new KXmlSerializer();
			xw.setOutput(bos,null);
			envelope.write(xw);
			xw.flush();
			bos.write('\r');
			bos.write('\n');
			bos.flush();
			bos.toByteArray();
		    // Sends the envelope as an HTTP POST with the given SOAPAction; on success ksoap2
		    // parses the reply into envelope.bodyIn.
		    ht.call(soapAction, envelope); 
		  
		}  
		catch (Exception e)  
		{  
		    // A failed call is only logged; with no reply in bodyIn nothing is read below.
		    e.printStackTrace();  
		}  
		  
		//获取返回的数据  
		if (!(envelope.bodyIn instanceof SoapObject))
			return;
		// Execution reaches this point only when the reply body is a SoapObject.
		SoapObject object = (SoapObject) envelope.bodyIn;  
		//获取返回的结果  
		object.getProperty(0).toString();
		System.out.println("aaa1"+object.toString());
		System.out.println("aaa2"+object.getAttributeCount());
		System.out.println("aaa3"+object.getName());
		System.out.println("aaa4"+object.getNamespace());
		// getAttribute(0) is called only when at least one attribute exists.
		System.out.println("aaa5"+(object.getAttributeCount()>0 ? object.getAttribute(0) : null));
		System.out.println("aaa"+object.getProperty(0));
		System.out.println("aaa"+object.getPropertySafely(""));
		System.out.println("getProperty(0)="+object.getProperty(0).toString());
		System.out.println("="+object.getAttributeCount());
		if (object.getPropertyCount()>0) {
			for (int i = 0; i < object.getPropertyCount(); i++) {
				// Each child is cast to SoapPrimitive, and a child of another type raises a
				// ClassCastException that is not caught here.
				SoapPrimitive childObject = (SoapPrimitive)object.getProperty(i);
				
				System.out.println("childObject_name="+childObject.getName());
				
				// A child named ds holds one result row, and its values are read from its
				// attributes.
				if (childObject.getName().equals("ds")) {//判断是否有查询结果
					//根据返回参数名获取值

					Object dept_name = childObject.getAttribute("dept_name");
					Object dept_dec = childObject.getAttribute("dept_dec");
					System.out.println("dept_name="+dept_name+"   dept_dec="+dept_dec);
				} else if(childObject.getName().equals("ds")){
					//根据返回参数名获取值

					Object dept_name = childObject.getAttribute("dept_name");
					Object username = childObject.getAttribute("username");
					Object name = childObject.getAttribute("name");
					
					System.out.println("dept_name="+dept_name+"   username="+username+"  name="+name);
				}
			} 
		}
	}
	
}
