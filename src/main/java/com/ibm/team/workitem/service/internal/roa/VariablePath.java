/*
 * Holds a path template whose segments may be variables written in braces, and builds a concrete
 * path by putting bound values in place of those variables.
 */
package com.ibm.team.workitem.service.internal.roa;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class VariablePath {

	/**
	 * A segment counts only if it has at least two characters and begins with '{' and ends with
	 * '}', so "{}" is a variable with an empty name while "{" or null is not.
	 */
	public static boolean isVariable(String segment) {

		if (segment != null && segment.length() > 1) {
			if (segment.charAt(0) == '{' && segment.charAt(segment.length() - 1) == '}') {
				return true;
			}
		}
		return false;
	}

	public static String getVariableName(String segment) {
		if (isVariable(segment)) {
			return segment.substring(1, segment.length() - 1);
		}
		return null;
	}
	
	private final IPath fVariablePath;
	
	public VariablePath(IPath path) {
		fVariablePath = path;
	}
	
	public IPath getVariablePath() {
		return fVariablePath;
	}

	/**
	 * Example: for template items/{type}/list and bindings {type=state}, the result is
	 * items/state/list. An unbound variable such as {kind} is appended unchanged.
	 */
	public IPath bind(Map<String, String> bindings) {
		IPath path = new Path(""); //$NON-NLS-1$
		for (String segment : fVariablePath.segments()) {
			String variableName = getVariableName(segment);
			if (variableName != null && bindings.containsKey(variableName)) {
				path = path.append(bindings.get(variableName));
			} else {
				path = path.append(segment);
			}
		}
		return path;
	}	
}
