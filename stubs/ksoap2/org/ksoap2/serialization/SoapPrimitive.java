// Stand-in for ksoap2-android's SoapPrimitive, written for this project (ksoap2-android is not on
// Maven Central): a reply element holding only text; toString() is that text.
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {
	private final String name;
	private final String value;

	public SoapPrimitive(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return value;
	}
}
