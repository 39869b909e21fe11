// Stand-in for the host platform's QueryableAttributePath: the chain of attributes that leads to a nested (path) attribute.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;

public abstract class QueryableAttributePath {

	/** The attributes from the top one down to the given attribute, following getParent(). */
	public static java.util.List<com.ibm.team.workitem.common.expression.IQueryableAttribute> getPath(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
		java.util.LinkedList<com.ibm.team.workitem.common.expression.IQueryableAttribute> path = new java.util.LinkedList<com.ibm.team.workitem.common.expression.IQueryableAttribute>();
		for (com.ibm.team.workitem.common.expression.IQueryableAttribute step = attribute; step != null; step = step.getParent())
			path.addFirst(step);
		return path;
	}

	/** The top attribute of the path that leads to the given attribute. */
	public static com.ibm.team.workitem.common.expression.IQueryableAttribute getRoot(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
		com.ibm.team.workitem.common.expression.IQueryableAttribute root = attribute;
		while (root.getParent() != null)
			root = root.getParent();
		return root;
	}

	/** The identifiers along the path to the attribute, joined by "/". */
	public static String createPathString(IQueryableAttribute arg0) {
		StringBuilder path = new StringBuilder();
		for (IQueryableAttribute step : getPath(arg0))
			path.append(path.length() > 0 ? "/" : "").append(step.getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		return path.toString();
	}

	/** The display names along the path to the attribute, joined by the separator. */
	public static String createPathLabel(IQueryableAttribute arg0, String arg1) {
		StringBuilder label = new StringBuilder();
		for (IQueryableAttribute step : getPath(arg0))
			label.append(label.length() > 0 ? arg1 : "").append(step.getDisplayName()); //$NON-NLS-1$
		return label.toString();
	}

	/** The last identifier of a path identifier (the parts are separated by '/'). */
	public static String getLeafIdentifier(String pathIdentifier) {
		return pathIdentifier == null ? null : pathIdentifier.substring(pathIdentifier.lastIndexOf('/') + 1);
	}
}
