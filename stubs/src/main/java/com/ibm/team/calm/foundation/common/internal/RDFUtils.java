// Stand-in for the host platform's RDFUtils: tells whether a property can be written as an RDF/XML element.
package com.ibm.team.calm.foundation.common.internal;

import com.ibm.team.calm.foundation.common.Property;

public abstract class RDFUtils {

	/** Whether the property has a namespace and a local name that is an XML name, as an RDF/XML property element needs. */
	public static boolean isValidRDFXMLProperty(Property property) {
		String name = property.getName();
		if (!property.isQualified() || name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
			return false;
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'))
				return false;
		}
		return true;
	}
}
