// Stand-in for the host platform's ScanRules: the scan rules of HTMLOutputHandler for line breaks, runs of spaces and the characters XML escapes.
package com.ibm.team.workitem.common.internal.util;

public abstract class ScanRules {

	/** A line delimiter (\n, \r or \r\n) becomes a br element. */
	public static class LineDelimiterRule implements HTMLOutputHandler.IScanRule {
		private final boolean fXHTML;

		public LineDelimiterRule(boolean xhtml) {
			fXHTML = xhtml;
		}

		public String evaluate(HTMLOutputHandler.Scanner scanner) {
			int c = scanner.read();
			if (c == '\r') {
				if (scanner.read() != '\n')
					scanner.unread();
			} else if (c != '\n') {
				scanner.unread();
				return null;
			}
			return fXHTML ? "<br/>" : "<br>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** A space followed by another space becomes a non-breaking space, so that runs of spaces stay. */
	public static class SpaceRule implements HTMLOutputHandler.IScanRule {
		public String evaluate(HTMLOutputHandler.Scanner scanner) {
			int c = scanner.read();
			if (c == ' ') {
				int next = scanner.read();
				scanner.unread();
				if (next == ' ')
					return "&#160;"; //$NON-NLS-1$
			}
			scanner.unread();
			return null;
		}
	}

	/** The characters that XML escapes become entities. */
	public static class EntityRule implements HTMLOutputHandler.IScanRule {
		public EntityRule(boolean allowsRichText) {
		}

		public String evaluate(HTMLOutputHandler.Scanner scanner) {
			switch (scanner.read()) {
			case '<': return "&lt;"; //$NON-NLS-1$
			case '>': return "&gt;"; //$NON-NLS-1$
			case '&': return "&amp;"; //$NON-NLS-1$
			case '"': return "&quot;"; //$NON-NLS-1$
			default:
				scanner.unread();
				return null;
			}
		}
	}
}
