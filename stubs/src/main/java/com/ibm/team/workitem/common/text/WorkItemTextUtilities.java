// Stand-in for the host platform's WorkItemTextUtilities: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.text;

import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.TimeZone;

public abstract class WorkItemTextUtilities {

	/** The work item's id as text, not formatted by locale. */
	public static Object getWorkItemId(IWorkItem arg0) {
		return Integer.toString(arg0.getId());
	}

	public static String getWorkItemText(IWorkItem arg0) {
		return null;
	}

	/** The work item's id as text (null for no work item). */
	public static String formatWorkItemId(IWorkItem arg0, TimeZone arg1) {
		return arg0 == null ? null : String.valueOf(arg0.getId());
	}

	/** The text of the work item, cut to at most maxLength characters. */
	public static String getWorkItemText(IWorkItem workItem, int maxLength) {
		String text = getWorkItemText(workItem);
		return text != null && text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/** The text of a work item by its id label and plain summary: "<id>: <summary>". */
	public static String getWorkItemText(String idLabel, String summary) {
		return idLabel + ": " + summary; //$NON-NLS-1$
	}
}
