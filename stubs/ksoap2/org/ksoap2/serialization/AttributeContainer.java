// Stand-in for ksoap2-android's AttributeContainer, written for this project (ksoap2-android is not
// on Maven Central): the XML attributes of a reply element.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class AttributeContainer {
	/** name/value pairs in document order */
	List<String[]> attributes = new ArrayList<String[]>();

	public int getAttributeCount() {
		return attributes.size();
	}

	public Object getAttribute(int index) {
		return attributes.get(index)[1];
	}

	/** The value of the named attribute, or null when there is none. */
	public Object getAttribute(String name) {
		// A missing name gives null in this stub, unlike ksoap2, which throws a RuntimeException.
		for (String[] a : attributes) {
			if (a[0].equals(name)) {
				return a[1];
			}
		}
		return null;
	}
}
