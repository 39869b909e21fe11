// Stand-in for the host platform's XMLConverter: reads an HTML fragment into an HTMLHandler (its text, line breaks and links; other markup is dropped).
package com.ibm.team.foundation.common.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class XMLConverter {

	private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>"); //$NON-NLS-1$
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	public static Object parseHTML(XMLString arg0, HTMLHandler arg1) {
		String html = arg0.getXMLText();
		Matcher m = TAG.matcher(html);
		int last = 0;
		boolean inReference = false;
		while (m.find()) {
			if (m.start() > last)
				arg1.text(unescape(html.substring(last, m.start())));
			last = m.end();
			String name = m.group(2).toLowerCase();
			boolean end = m.group(1).length() > 0;
			if ("br".equals(name)) { //$NON-NLS-1$
				arg1.text("\n"); //$NON-NLS-1$
			} else if ("a".equals(name) && !end) { //$NON-NLS-1$
				Matcher href = HREF.matcher(m.group(3));
				if (href.find()) {
					arg1.beginReference(unescape(href.group(1) != null ? href.group(1) : href.group(2)));
					inReference = true;
				}
			} else if ("a".equals(name) && inReference) { //$NON-NLS-1$
				arg1.endReference();
				inReference = false;
			}
		}
		if (last < html.length())
			arg1.text(unescape(html.substring(last)));
		if (inReference)
			arg1.endReference();
		return null;
	}

	private static String unescape(String xml) {
		StringBuilder b = new StringBuilder();
		Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").matcher(xml); //$NON-NLS-1$
		int last = 0;
		while (m.find()) {
			b.append(xml, last, m.start());
			String e = m.group(1);
			if (e.startsWith("#x") || e.startsWith("#X")) //$NON-NLS-1$ //$NON-NLS-2$
				b.appendCodePoint(Integer.parseInt(e.substring(2), 16));
			else if (e.startsWith("#")) //$NON-NLS-1$
				b.appendCodePoint(Integer.parseInt(e.substring(1)));
			else if ("lt".equals(e)) b.append('<'); //$NON-NLS-1$
			else if ("gt".equals(e)) b.append('>'); //$NON-NLS-1$
			else if ("amp".equals(e)) b.append('&'); //$NON-NLS-1$
			else if ("quot".equals(e)) b.append('"'); //$NON-NLS-1$
			else if ("apos".equals(e)) b.append('\''); //$NON-NLS-1$
			else if ("nbsp".equals(e)) b.append('\u00a0'); //$NON-NLS-1$
			else b.append(m.group());
			last = m.end();
		}
		return b.append(xml.substring(last)).toString();
	}
}
