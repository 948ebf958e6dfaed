// Stand-in for ksoap2-android's SoapSerializationEnvelope, written for this project (ksoap2-android
// is not on Maven Central). Writes a SoapObject as the request body and reads the reply body back
// into a SoapObject tree (elements with children) of SoapPrimitive leaves (text-only elements).
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the properties are written in the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first value of the reply body, or null when it has none. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		// Several values give only the first here; ksoap2 returns a Vector holding all of them.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer xw) throws IOException {
		SoapObject rpc = (SoapObject) bodyOut;
		String ns = rpc.getNamespace();
		if (dotNet) {
			xw.setPrefix("", ns);
		}
		xw.startTag(ns, rpc.getName());
		xw.attribute(null, "id", "o0");
		xw.attribute(ENC, "root", "1");
		for (int i = 0; i < rpc.getPropertyCount(); i++) {
			String name = rpc.getPropertyName(i);
			Object value = rpc.getProperty(i);
			String pns = dotNet ? ns : "";
			xw.startTag(pns, name);
			if (value == null) {
				xw.attribute(XSI, "null", "true");
			} else {
				xw.attribute(XSI, "type", "d:string");
				xw.text(value.toString());
			}
			xw.endTag(pns, name);
		}
		xw.endTag(ns, rpc.getName());
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		Object body = read(parser);
		bodyIn = body instanceof SoapObject ? body
				: new SoapObject(parser.getNamespace(), parser.getName());
	}

	/** Reads the element at the parser's START_TAG up to its END_TAG. */
	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject obj = new SoapObject(parser.getNamespace(), parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			obj.attributes.add(new String[] {parser.getAttributeName(i), parser.getAttributeValue(i)});
		}
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				String child = parser.getName();
				obj.addProperty(child, read(parser));
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		if (obj.getPropertyCount() > 0) {
			return obj;
		}
		SoapPrimitive leaf = new SoapPrimitive(obj.getName(), text.toString());
		leaf.attributes = obj.attributes;
		return leaf;
	}
}
