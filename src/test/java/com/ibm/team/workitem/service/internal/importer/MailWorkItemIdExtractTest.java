package com.ibm.team.workitem.service.internal.importer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The work item id of a mail: from its subject ("12:", "[12]", "(12)", the first of these forms
 * winning), else from the first line of its body, else none (-1).
 */
public class MailWorkItemIdExtractTest {

	/**
	 * parse returns -1 when the mail names no id.
	 */
	private static int id(String subject, String body) throws Exception {
		Mail mail = new Mail();
		mail.setSubject(subject);
		mail.setBody(body);
		return new MailWorkItemIdExtract().parse(mail);
	}

	@Test
	public void idIsTakenFromEachSubjectFormThenFromTheBody() throws Exception {
		assertEquals(12, id("Re: Defect 12: Broken build", null)); //$NON-NLS-1$
		assertEquals(7, id("Re: Defect 7: Broken", null)); //$NON-NLS-1$
		assertEquals(12, id("Re: [12] Broken build", null)); //$NON-NLS-1$
		// A colon after the brackets does not stop the "[12]" form from being read.
		assertEquals(12, id("Re: [12]: Broken build", null)); //$NON-NLS-1$
		assertEquals(12, id("Re: (12) Broken build", null)); //$NON-NLS-1$
		// The "3:" form ranks before "(12)", even though "(12)" comes first in the text.
		assertEquals(3, id("Re: (12) Defect 3: Broken", null)); //$NON-NLS-1$
		// With no id in the subject, the id is read from the end of the body's first line.
		assertEquals(34, id("Re: Broken build", "http://host/ccm/resource/itemName/WorkItem/34\nmore")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(-1, id("Re: Broken build", "Nothing here")); //$NON-NLS-1$ //$NON-NLS-2$
		// A colon that does not follow a number names no id.
		assertEquals(-1, id("Re: Broken build", "Hi: see build 2")); // no number in the place of an id //$NON-NLS-1$ //$NON-NLS-2$
	}
}
