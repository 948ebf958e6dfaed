// Stand-in for ksoap2-android's SoapEnvelope, written for this project (ksoap2-android is not on
// Maven Central). Holds only what the app's callers use: the SOAP 1.1 envelope around a body.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	public static final int VER10 = 100;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/1999/XMLSchema";
	public static final String XSI = "http://www.w3.org/1999/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;

	/**
	 * The version is ignored here: every envelope uses the 1999 schema namespaces, which ksoap2
	 * picks only for VER10.
	 */
	public SoapEnvelope(int version) {
	}

	public void write(XmlSerializer xw) throws IOException {
		xw.setPrefix("i", XSI);
		xw.setPrefix("d", XSD);
		xw.setPrefix("c", ENC);
		xw.setPrefix("v", ENV);
		xw.startTag(ENV, "Envelope");
		xw.startTag(ENV, "Header");
		xw.endTag(ENV, "Header");
		xw.startTag(ENV, "Body");
		writeBody(xw);
		xw.endTag(ENV, "Body");
		xw.endTag(ENV, "Envelope");
	}

	protected void writeBody(XmlSerializer xw) throws IOException {
	}

	/** Reads the reply envelope; the parser is namespace-aware and before the document start. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if ("Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parseBody(parser);
	}

	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		skip(parser);
	}

	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0;) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				depth++;
			} else if (type == XmlPullParser.END_TAG) {
				depth--;
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}
}
