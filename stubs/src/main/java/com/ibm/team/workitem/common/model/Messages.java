// Stand-in for the host platform's work item model messages: the texts shown for values that are not set.
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public class Messages {

	/** The text shown for an unassigned value. */
	public static final Text UnassignedValues = new Text("Unassigned"); //$NON-NLS-1$

	/** A text in the language of a localization context. */
	public static class Text {
		private final String fText;

		Text(String text) {
			fText = text;
		}

		public String getTarget(LocalizationContext context) {
			return fText;
		}
	}
}
