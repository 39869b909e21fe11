/*
 * Sets the contract for rendering one attribute's change between two work item states, either as
 * plain text or as an HTML table fragment. It also holds the indent, arrow and line-break pieces
 * that implementations share to lay out that output.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

public interface IChangePresentation {
	/**
	 * Padding width for entries in text output, which list presentations apply with skip before
	 * each value.
	 */
	int INDENT  = 14;
	String TEXT_INDENT4 = "    ";
	String TEXT_ARROW = " --> ";
	String HTML_NBSP = "&nbsp;";
	String HTML_INDENT4 = HTML_NBSP+HTML_NBSP+HTML_NBSP+HTML_NBSP;
	/**
	 * HTML counterpart of TEXT_ARROW: an arrow entity with two non-breaking spaces on each side,
	 * so the spacing is not collapsed.
	 */
	String HTML_ARROW = HTML_NBSP+HTML_NBSP+"&rarr;"+HTML_NBSP+HTML_NBSP;
	String HTML_BR= "<br />";
	/**
	 * Puts a source newline before the break tag.
	 */
	String HTML_NL= "\n"+HTML_BR;
	String HTML_HISTORY_HEADER_CLASS_NAME = "HistoryColumn0";
	String HTML_HISTORY_CONTENT_CLASS_NAME = "HistoryColumn1"; 
	  
	String getChangeText(LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService) 
		throws TeamRepositoryException;

	String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService)
		throws TeamRepositoryException;


}
