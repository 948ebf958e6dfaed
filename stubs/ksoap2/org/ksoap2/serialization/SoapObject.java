// Stand-in for ksoap2-android's SoapObject, written for this project (ksoap2-android is not on
// Maven Central): a named element with ordered, named properties (the request's parameters, or the
// children of a reply element).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject extends AttributeContainer {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property of that name; a RuntimeException when there is none. */
	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(index);
	}

	/** The first property of that name, or null when there is none. */
	public Object getPropertySafely(String name) {
		int index = names.indexOf(name);
		// A missing name gives null here; ksoap2 returns a NullSoapObject instead.
		return index < 0 ? null : values.get(index);
	}

	String getPropertyName(int index) {
		return names.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
