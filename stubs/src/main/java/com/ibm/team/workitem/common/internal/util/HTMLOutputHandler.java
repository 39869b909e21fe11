// Stand-in for the host platform's HTMLOutputHandler: writes the HTML read by XMLConverter back as sanitized XHTML (text through scan rules, links kept, other markup dropped).
package com.ibm.team.workitem.common.internal.util;

import java.util.Arrays;
import java.util.List;

import com.ibm.team.foundation.common.text.HTMLHandler;
import com.ibm.team.foundation.common.text.XMLConverter;
import com.ibm.team.foundation.common.text.XMLString;

public class HTMLOutputHandler extends HTMLHandler {

	/** Reads the characters of a text one by one; unread steps back one character. */
	public interface Scanner {
		int read();

		void unread();
	}

	/** Consumes characters from the scanner and answers their XHTML, or null (having unread them) when it does not apply. */
	public interface IScanRule {
		String evaluate(Scanner scanner);
	}

	private final List<IScanRule> fRules;
	private final StringBuilder fOut = new StringBuilder();

	public HTMLOutputHandler(boolean allowsRichText, List<IScanRule> rules) {
		fRules = rules;
	}

	public HTMLOutputHandler(boolean allowsRichText, boolean extendedRichText) {
		this(allowsRichText, Arrays.<IScanRule> asList(new ScanRules.LineDelimiterRule(true), new ScanRules.EntityRule(allowsRichText)));
	}

	@Override
	public void beginReference(CharSequence reference) {
		fOut.append("<a href=\"").append(XMLString.createFromPlainText(reference.toString()).getXMLText()).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void endReference() {
		fOut.append("</a>"); //$NON-NLS-1$
	}

	@Override
	public void text(CharSequence text) {
		final String s = text.toString();
		final int[] pos = { 0 };
		Scanner scanner = new Scanner() {
			public int read() {
				int c = pos[0] < s.length() ? s.charAt(pos[0]) : -1;
				pos[0]++;
				return c;
			}

			public void unread() {
				pos[0]--;
			}
		};
		while (pos[0] < s.length()) {
			String replacement = null;
			for (IScanRule rule : fRules) {
				replacement = rule.evaluate(scanner);
				if (replacement != null)
					break;
			}
			fOut.append(replacement != null ? replacement : String.valueOf((char) scanner.read()));
		}
	}

	public XMLString getXHTML() {
		return XMLString.createFromXMLText(fOut.toString());
	}

	public XMLString sanitizeHtml(XMLString arg0) {
		XMLConverter.parseHTML(arg0, this);
		return getXHTML();
	}

	/** Whether the HTML read held extended rich text; the markup this stand-in keeps (text, line breaks, links) is none. */
	public boolean hasExtendedRichText() {
		return false;
	}
}
