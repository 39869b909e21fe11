/*
 * Parses an XML document with SAX and hands each element to the handler method whose XMLPath value
 * equals the element's slash-separated path from the root. The constructor builds the
 * path-to-method map once, and each parse keeps a stack of frames for the open elements. When an
 * element starts, its path's method gets the attributes and the nearest result any enclosing
 * element's method returned. When it ends, the path plus "#content" gets the element's trimmed
 * text. Handler and parser failures reach the caller as XMLParseException.
 */
package com.ibm.team.workitem.service.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document with SAX and calls the methods of a handler object that are marked with
 * {@link XMLPath} for the element paths they name.
 */
public class XMLParserUtil {

	/**
	 * Appended to an element's path to find the method called at the element's end rather than its
	 * start.
	 */
	private static final String CONTENT_SUFFIX = "#content"; //$NON-NLS-1$

	/** One open element: its attributes, its text so far and the object its handler returned. */
	private static class Frame {
		final String fPath;
		/**
		 * Copied because a SAX parser may reuse the Attributes object once startElement returns,
		 * and the content handler reads these at endElement.
		 */
		final Attributes fAttributes;
		/**
		 * Collects the text across the several characters() calls a parser may make for one
		 * element.
		 */
		final StringBuilder fContent = new StringBuilder();
		/**
		 * Stays null when the path has no method or the method returns null or void, so
		 * enclosingResult looks past this frame.
		 */
		Object fResult;

		Frame(String path, Attributes attributes) {
			fPath = path;
			fAttributes = new AttributesImpl(attributes);
		}
	}

	private final Object fHandler;
	/**
	 * Only public methods, inherited ones included, are found; if two share a path, the one put
	 * last replaces the earlier.
	 */
	private final Map<String, Method> fMethods = new HashMap<String, Method>();

	public XMLParserUtil(Object handler) {
		fHandler = handler;
		// Builds the path-to-method map consulted by call.
		for (Method method : handler.getClass().getMethods()) {
			XMLPath path = method.getAnnotation(XMLPath.class);
			if (path != null)
				fMethods.put(path.value(), method);
		}
	}

	public void parse(URL url) throws XMLParseException {
		if (url == null)
			throw new XMLParseException(new IOException("No document to parse")); //$NON-NLS-1$
		try {
			InputStream in = url.openStream();
			try {
				parse(new InputSource(in));
			} finally {
				// Closed even when parsing throws; an IOException from opening or closing is
				// wrapped like any other.
				in.close();
			}
		} catch (IOException e) {
			throw new XMLParseException(e);
		}
	}

	public void parse(InputSource source) throws XMLParseException {
		final List<Frame> stack = new ArrayList<Frame>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Makes the parser reject any document with a DOCTYPE declaration; a factory that does
			// not know the feature throws, ending the parse with XMLParseException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			factory.newSAXParser().parse(source, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Example: a root element "config" gets "/config", and its child "type" gets
					// "/config/type".
					String parentPath = stack.isEmpty() ? "" : stack.get(stack.size() - 1).fPath; //$NON-NLS-1$
					Frame frame = new Frame(parentPath + '/' + qName, attributes);
					// Read before the new frame is pushed, so an element never counts as its own
					// enclosing element.
					Object parent = enclosingResult(stack);
					stack.add(frame);
					// Kept on the frame so nested elements receive this result as their parent.
					frame.fResult = call(frame.fPath, frame.fAttributes, null, parent);
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// Text goes only to the innermost open element: for <a>x<b>y</b>z</a>, a
					// collects "xz" and b collects "y".
					if (!stack.isEmpty())
						stack.get(stack.size() - 1).fContent.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					// Popped first, so the content method receives the enclosing element's result,
					// not the one this element's start method returned; the content method's
					// return value is dropped.
					Frame frame = stack.remove(stack.size() - 1);
					call(frame.fPath + CONTENT_SUFFIX, frame.fAttributes, frame.fContent.toString().trim(), enclosingResult(stack));
				}
			});
		} catch (SAXException e) {
			// A handler exception arrives wrapped in a SAXException by call; unwrapping it makes
			// that exception the cause the caller sees.
			throw new XMLParseException(e.getException() != null ? e.getException() : e);
		} catch (ParserConfigurationException e) {
			throw new XMLParseException(e);
		} catch (IOException e) {
			throw new XMLParseException(e);
		}
	}

	/**
	 * Searches from the innermost frame outward, skipping frames with no result; null when none
	 * has one.
	 */
	private static Object enclosingResult(List<Frame> stack) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).fResult != null)
				return stack.get(i).fResult;
		}
		return null;
	}

	/**
	 * Calls the handler method for the path, if any, handing it the attributes, then the content
	 * (for a content path) and the enclosing object, as far as its parameters take them.
	 */
	private Object call(String path, Attributes attributes, String content, Object parent) throws SAXException {
		Method method = fMethods.get(path);
		if (method == null)
			return null;
		// Arguments are filled by position: an Attributes first parameter, then a String only for
		// content calls, then the parent if its type fits. A slot that does not match is left
		// null, so a method taking (Attributes, Foo) on a start path gets the attributes and, when
		// the enclosing result is a Foo, that result.
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		int next = 0;
		if (next < types.length && types[next] == Attributes.class)
			args[next++] = attributes;
		if (content != null && next < types.length && types[next] == String.class)
			args[next++] = content;
		if (next < types.length && types[next].isInstance(parent))
			args[next] = parent;
		try {
			return method.invoke(fHandler, args);
		} catch (InvocationTargetException e) {
			// Exceptions thrown by the handler are rethrown as the SAXException's wrapped
			// exception so parse can unwrap them; a thrown Error stays inside the
			// InvocationTargetException.
			throw new SAXException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
		} catch (IllegalAccessException e) {
			throw new SAXException(e);
		}
	}
}
