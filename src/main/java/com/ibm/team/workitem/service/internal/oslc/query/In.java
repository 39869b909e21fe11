/*
 * Term with the In operator kind that holds several values. toString prints the name followed by
 * the bracketed values, so values x and null on status print as "status in [x, null]".
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.Iterator;

public class In extends Term {
	public In(String name) {
		super(name, OperatorKind.In);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		Iterator<String> i = getValues().iterator();
		while(i.hasNext()) {
			String s = i.next();
			if (s == null) {
				b.append("null");
			} else {
				b.append(s);
			}
			if (i.hasNext()) {
				b.append(", ");
			}
		}
		b.append("]");
		return String.format("%s in %s", getPropertyName(), b); //$NON-NLS-1$
	}
}
