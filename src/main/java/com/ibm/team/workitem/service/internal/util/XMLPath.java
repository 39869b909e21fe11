package com.ibm.team.workitem.service.internal.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method of an {@link XMLParserUtil} handler with the element path it handles,
 * e.g. <code>/configuration/types/type</code>. The method is called when that element starts,
 * with the element's attributes and, if it takes one, the object returned by the handler of the
 * nearest enclosing element. A path ending in <code>#content</code> is called when the element
 * ends, with its attributes, its text content and that enclosing object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMLPath {
	/**
	 * An absolute path from the document root, optionally ending in #content. Only one handler
	 * method is used per path.
	 */
	String value();
}
