/*
 * Posts multipart forms to the attachment REST service, then checks the JSON or HTML reply,
 * downloads of what was stored, and a work item that links the upload. post sends one body with a
 * fixed boundary and requires 200. part builds one file part, and the caller appends the closing
 * delimiter. projectAreaId supplies the area that the upload is stored in. workItemService calls
 * the work item REST service to save and read back a work item that links an uploaded attachment.
 * A failed upload still answers 200, with the error inside the JSON.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and uploads files through the attachment upload service.
 */
public class AttachmentUploadTest extends HostTests {

	/**
	 * Same service as the download tests; uploads go to its root with the options in the query.
	 */
	private static final String SERVICE = "com.ibm.team.workitem.service.internal.rest.IAttachmentRestService"; //$NON-NLS-1$

	/**
	 * The 200 check runs before the body is read, so every upload must answer 200, even a failing
	 * one. JSON is requested through Accept.
	 */
	private static String post(String query, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + SERVICE + "/?" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		c.setDoOutput(true);
		// The boundary XyZ must match the "--XyZ" delimiters that part writes and the "--XyZ--"
		// that closes each body.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ"); //$NON-NLS-1$ //$NON-NLS-2$
		c.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String projectAreaId() throws Exception {
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		// Takes the first area that findProcessAreas returns for all-null arguments; it throws if
		// there is none.
		return ((IProjectArea) process.findProcessAreas(null, null, null)[0]).getItemId().getUuidValue();
	}

	private static String part(String name, String text) {
		// Each part is its headers, a blank line, the text and CRLF; the part's field name is
		// always "file", and its content type is always text/plain.
		return "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void uploadStoresEachFileAsAnAttachmentThatDownloadsAgain() throws Exception {
		// A full Windows path "C:\dir\a.txt" is stored as a.txt, while "b\c.txt" keeps its
		// backslash, which JSON escapes as b\\c.txt. Sizes are byte counts: "first" is 5 and
		// "second!" is 7.
		String answer = post("multiple=true&projectId=" + projectAreaId(), part("C:\\dir\\a.txt", "first") + part("b\\c.txt", "second!") + "--XyZ--\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(answer, answer.contains("\"name\":\"a.txt\",\"size\":5")); //$NON-NLS-1$
		assertTrue(answer, answer.contains("\"name\":\"b\\\\c.txt\",\"size\":7")); //$NON-NLS-1$
		// The first "uuid" in the reply belongs to the first file. Adding 8 skips the length of
		// the text "uuid":" searched for, and the value ends at the next quote.
		int start = answer.indexOf("\"uuid\":\"") + 8; //$NON-NLS-1$
		String uuid = answer.substring(start, answer.indexOf('"', start));
		// A bare uuid after the service path downloads the content, here the first file's "first".
		HttpURLConnection download = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + SERVICE + "/" + uuid).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try (InputStream in = download.getInputStream()) {
			assertEquals("first", new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
		}
	}

	/** The url that the upload answers, and the attachment's location by its number, lead to its content. */
	@Test
	@SuppressWarnings("unchecked")
	public void anUploadedAttachmentsLocationsAnswerItsContent() throws Exception {
		// The reply holds a "files" list. Each entry has a url, a numeric id and a uuid, and this
		// test uses the first entry.
		Map<String, Object> file = ((List<Map<String, Object>>) new ObjectMapper().readValue(post("multiple=true&projectId=" + projectAreaId(), part("spec.txt", "the spec") + "--XyZ--\r\n"), Map.class).get("files")).get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Both the url from the reply and the item-name location built from the numeric id under
		// /resource/ must serve the same content and file name.
		for (String url : new String[] { (String) file.get("url"), "http://127.0.0.1:" + fHost.getPort() + "/resource/itemName/com.ibm.team.workitem.Attachment/" + file.get("id") }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			HttpURLConnection download = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(url, 200, download.getResponseCode());
			assertTrue(download.getHeaderField("Content-Disposition").contains("spec.txt")); //$NON-NLS-1$ //$NON-NLS-2$
			try (InputStream in = download.getInputStream()) {
				assertEquals("the spec", new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
			}
		}
	}

	/** A file uploaded without a content type is downloaded as plain bytes. */
	@Test
	@SuppressWarnings("unchecked")
	public void aFileWithoutAContentTypeDownloadsAsBytes() throws Exception {
		// This part has no Content-Type header, unlike the ones part builds.
		String answer = post("multiple=true&projectId=" + projectAreaId(), "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"raw.dat\"\r\n\r\nbytes\r\n--XyZ--\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> file = ((List<Map<String, Object>>) new ObjectMapper().readValue(answer, Map.class).get("files")).get(0); //$NON-NLS-1$
		HttpURLConnection download = (HttpURLConnection) new URL((String) file.get("url")).openConnection(); //$NON-NLS-1$
		assertEquals(200, download.getResponseCode());
		assertEquals("application/octet-stream", download.getContentType()); //$NON-NLS-1$
	}

	/** Without multiple=true the upload answers its file's HTML reply alone. */
	@Test
	public void aSingleUploadAnswersOnlyItsHtmlReply() throws Exception {
		String answer = post("projectId=" + projectAreaId(), part("one.txt", "single") + "--XyZ--\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The reply is one HTML line: "File Upload Response:_", text without a comma, a comma,
		// then the size 6 of "single".
		assertTrue(answer, answer.matches("<html><body>File Upload Response:_[^,]+,6</body></html>")); //$NON-NLS-1$
	}

	@Test
	public void aPartWithoutAFileNameFailsTheUpload() throws Exception {
		// The part's Content-Disposition has no filename, so the JSON reply carries an error
		// object.
		String answer = post("multiple=true&projectId=" + projectAreaId(), "--XyZ\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nhi\r\n--XyZ--\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(answer, answer.startsWith("{\"error\":")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anUploadedAttachmentLinkedToAWorkItemKeepsItsNumberAndCreator() throws Exception {
		Map<String, Object> file = ((List<Map<String, Object>>) new ObjectMapper().readValue(post("multiple=true&projectId=" + projectAreaId(), part("log.txt", "trace") + "--XyZ--\r\n"), Map.class).get("files")).get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// A category of the project area is needed as the work item's category value; the first
		// one found is used.
		String category = ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(RestUtils.getProjectArea(projectAreaId()), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue();
		// Attribute ids and values are repeated parameters that are paired by order. updateLinks
		// adds an attachment link whose target is the uploaded uuid. The JSON is URL-encoded
		// because it contains quotes and braces.
		String form = "projectAreaItemId=" + projectAreaId() + "&attributeIdentifiers=type&attributeValues=defect&attributeIdentifiers=category&attributeValues=" + category //$NON-NLS-1$ //$NON-NLS-2$
				+ "&updateLinks=" + URLEncoder.encode("{\"cmd\":\"addLink\",\"type\":\"com.ibm.team.workitem.linktype.attachment\",\"end\":\"target\",\"itemId\":\"" + file.get("uuid") + "\"}", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// workItem2 saves the work item; workItemDTO2 then reads it back by itemId without its
		// attributes.
		Map<String, Object> saved = (Map<String, Object>) new ObjectMapper().readValue(workItemService("POST", "workItem2", form), Map.class).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, Object> read = new ObjectMapper().readValue(workItemService("GET", "workItemDTO2", "includeAttributes=false&itemId=" + saved.get("itemId")), Map.class); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Map<String, Object> linkType = ((List<Map<String, Object>>) read.get("linkTypes")).get(0); //$NON-NLS-1$
		assertEquals("com.ibm.team.workitem.linktype.attachment", linkType.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> target = (Map<String, Object>) ((List<Map<String, Object>>) linkType.get("linkDTOs")).get(0).get("target"); //$NON-NLS-1$ //$NON-NLS-2$
		// The upload must already have been given a positive number, which the link target must
		// repeat.
		assertTrue(file.toString(), (Integer) file.get("id") > 0); //$NON-NLS-1$
		assertEquals(file.get("id"), target.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		// The target's creator is expected to be this fixed user id.
		assertEquals("jdoe", ((Map<String, Object>) target.get("creator")).get("userId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Calls the work item REST service's method with the form (GET or POST) and answers its JSON text. */
	private static String workItemService(String method, String name, String form) throws Exception {
		// The form goes into the query for GET and into the body for POST. US-ASCII is enough
		// there because the callers' forms are URL-encoded.
		String url = "http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/" + name; //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection c = (HttpURLConnection) new URL("GET".equals(method) ? url + '?' + form : url).openConnection(); //$NON-NLS-1$
		if ("POST".equals(method)) { //$NON-NLS-1$
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.US_ASCII));
			}
		}
		// Any other code fails the test, showing the code and the error body.
		if (c.getResponseCode() != 200)
			throw new AssertionError(c.getResponseCode() + " " + new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
