/*
 * Drives the script provider service over HTTP against the project area seeded by HostTests.
 * attach stores process attachments through the content and process services, which changes what
 * the service answers for that area. The single test reads the scripts before and after attaching,
 * and that order matters because the first request expects the tag of an area without scripts.
 * Requests go through get, which appends the query as given. Answers are read by body, which
 * decodes them as UTF-8.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Asks the script provider service that the start serves for the scripts of the seeded project area.
 */
public class ScriptProviderServiceTest extends HostTests {

	private static HttpURLConnection get(String query) throws Exception {
		// The query is not URL-encoded here, so callers pass only values that need no encoding,
		// such as item ids and the script paths used below.
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IScriptProviderService.class.getName() + "/?" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Saves process attachments (path, text) to the project area. */
	private static void attach(String... pathsAndTexts) throws Exception {
		// The content service stores each attachment's bytes and answers the handle that the
		// attachment keeps.
		IContentService contents = (IContentService) fHost.getService(IContentService.class.getName());
		// A working copy is needed because the area is changed by addAttachment and then saved.
		IProjectArea area = (IProjectArea) projectArea(fHost).getWorkingCopy();
		List<IProcessItem> items = new ArrayList<IProcessItem>();
		// Arguments come in pairs: an even index holds the path and the next index holds its text,
		// so an odd count fails at i + 1.
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			IProcessAttachment attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
			attachment.setProcessContainer(area);
			attachment.setPath(pathsAndTexts[i]);
			byte[] bytes = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
			// The stored length is the UTF-8 byte count, not the character count.
			attachment.setContent(contents.storeContent("text/javascript", "UTF-8", new ByteArrayInputStream(bytes), bytes.length)); //$NON-NLS-1$ //$NON-NLS-2$
			area.addAttachment(attachment);
			items.add(attachment);
		}
		// The area itself is saved in the same call as its new attachments.
		items.add(area);
		((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).saveProcessItems(items.toArray(new IProcessItem[items.size()]));
	}

	@Test
	public void scriptsAreTaggedByTheirLatestChangeAndNotSentAgainUnchanged() throws Exception {
		String projectArea = projectArea(fHost).getItemId().getUuidValue();
		HttpURLConnection scripts = get("projectAreaItemId=" + projectArea); //$NON-NLS-1$
		assertEquals(200, scripts.getResponseCode());
		assertEquals("\"0\"", scripts.getHeaderField("ETag")); // no script attachments //$NON-NLS-1$ //$NON-NLS-2$
		// A request without projectAreaItemId is refused with 400, even when a script name is
		// given.
		assertEquals(400, get("scriptName=x").getResponseCode()); //$NON-NLS-1$

		// Of three attachments, the two under /scripts/ are expected in the answer and the one
		// under /templates/ is not.
		attach("/scripts/first.js", "var first;", "/scripts/second.js", "var second;", "/templates/other.xml", "<other/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		scripts = get("projectAreaItemId=" + projectArea); //$NON-NLS-1$
		String body = body(scripts);
		assertTrue(body, body.contains("var first;") && body.contains("var second;") && !body.contains("other")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// After the save the tag must differ from "0", so it follows the attachments' latest
		// change.
		assertTrue(scripts.getHeaderField("ETag"), !"\"0\"".equals(scripts.getHeaderField("ETag"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection unchanged = get("projectAreaItemId=" + projectArea); //$NON-NLS-1$
		// Sending back the tag just received must make the unchanged answer a 304.
		unchanged.setRequestProperty("If-None-Match", scripts.getHeaderField("ETag")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(304, unchanged.getResponseCode());
		// scriptName narrows the answer to the one script whose path is given.
		body = body(get("projectAreaItemId=" + projectArea + "&scriptName=/scripts/second.js")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(body, body.contains("var second;") && !body.contains("var first;")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
