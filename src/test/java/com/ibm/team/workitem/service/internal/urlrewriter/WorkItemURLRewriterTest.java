/*
 * Tests WorkItemURLRewriter with a Proxy standing in for IJPIMappingService. On save, host URLs in
 * the summary, comments and string extensions become jpi references; on fetch they turn back.
 * translate yields null when nothing changes.
 */
package com.ibm.team.workitem.service.internal.urlrewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.model.IComments;

public class WorkItemURLRewriterTest {

	private static final String URL = "https://host/jazz/"; //$NON-NLS-1$
	private static final String JPI = "jpi://repo/"; //$NON-NLS-1$

	/** Maps URLs under https://host/jazz/ to jpi://repo/ and back. */
	private static IJPIMappingService mapping(final boolean hasMappings) {
		// hasMappings answers with the flag; every other call takes its first argument as the
		// text, urlToJpi mapping URL to JPI and any other method the reverse.
		return (IJPIMappingService) Proxy.newProxyInstance(WorkItemURLRewriterTest.class.getClassLoader(),
				new Class<?>[] { IJPIMappingService.class }, (p, m, a) -> {
					if (m.getName().equals("hasMappings")) //$NON-NLS-1$
						return hasMappings;
					String s = (String) a[0];
					boolean toJpi = m.getName().equals("urlToJpi"); //$NON-NLS-1$
					String from = toJpi ? URL : JPI, to = toJpi ? JPI : URL;
					return s.startsWith(from) ? to + s.substring(from.length()) : s;
				});
	}

	private static WorkItemImpl workItem(String text) {
		WorkItemImpl workItem = new WorkItemImpl();
		workItem.setSummary(text);
		IComments comments = workItem.getComments();
		comments.append(comments.createComment(null, XMLString.createFromXMLText("c " + text))); //$NON-NLS-1$
		workItem.setStringExtension("small", text); //$NON-NLS-1$
		workItem.setMediumStringExtension("medium", text); //$NON-NLS-1$
		// The comment and the large extension get a leading word, so their links sit inside the
		// text rather than at its start.
		workItem.setLargeStringExtension("large", "x " + text); //$NON-NLS-1$ //$NON-NLS-2$
		return workItem;
	}

	@Test
	public void rewritesLinksInEveryTextOnSaveAndBackOnFetch() throws Exception {
		String text = "see " + URL + "a?x=1&amp;y=2, and http://other/b"; //$NON-NLS-1$ //$NON-NLS-2$
		String stored = "see " + JPI + "a?x=1&amp;y=2, and http://other/b"; //$NON-NLS-1$ //$NON-NLS-2$
		WorkItemImpl workItem = workItem(text);
		WorkItemURLRewriter rewriter = new WorkItemURLRewriter();
		rewriter.rewriteItemOnSave(mapping(true), workItem);
		assertEquals(stored, workItem.getSummary());
		// The unset description stays null instead of being turned into text.
		assertNull(workItem.getDescription());
		assertEquals("c " + stored, ((Comment) workItem.getComments().getContents()[0]).getContent()); //$NON-NLS-1$
		assertEquals(stored, workItem.getStringExtensions().get("small")); //$NON-NLS-1$
		assertEquals(stored, workItem.getMediumStringExtensions().get("medium")); //$NON-NLS-1$
		assertEquals("x " + stored, workItem.getLargeStringExtensions().get("large")); //$NON-NLS-1$ //$NON-NLS-2$

		rewriter.rewriteItemOnFetch(mapping(true), workItem);
		assertEquals(text, workItem.getSummary());
		assertEquals("c " + text, ((Comment) workItem.getComments().getContents()[0]).getContent()); //$NON-NLS-1$
		assertEquals("x " + text, workItem.getLargeStringExtensions().get("large")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void translateKeepsTextAroundSeveralLinks() throws Exception {
		String html = "<a href=\"" + URL + "1\">" + URL + "1</a> then " + URL + "2."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Both the href value and the link text are rewritten, and the final period stays outside
		// the second link.
		assertEquals("<a href=\"jpi://repo/1\">jpi://repo/1</a> then jpi://repo/2.", new WorkItemURLRewriter().translate(mapping(true), html, true)); //$NON-NLS-1$
	}

	@Test
	public void unchangedTextAndMissingMappingsLeaveItemAlone() throws Exception {
		WorkItemURLRewriter rewriter = new WorkItemURLRewriter();
		// Null here means no change, whether no link matched or the text was empty or null.
		assertNull(rewriter.translate(mapping(true), "no links, http://other/c", true)); //$NON-NLS-1$
		assertNull(rewriter.translate(mapping(true), "", true)); //$NON-NLS-1$
		assertNull(rewriter.translate(mapping(true), null, false));
		WorkItemImpl workItem = workItem(URL + "a"); //$NON-NLS-1$
		// With hasMappings false the summary keeps its mapped URL.
		rewriter.rewriteItemOnSave(mapping(false), workItem);
		assertEquals(URL + "a", workItem.getSummary()); //$NON-NLS-1$
	}
}
