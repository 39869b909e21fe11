/*
 * Checks CALMLinkOperation, which adds or removes the back link to a work item in a resource held
 * by another lifecycle tool. fFriend plays the remote server: for each request that carries a
 * body, it records "uri ifMatch body" in fPuts, then answers from fAnswers by exact URI, or with
 * 200 and "{}" when no answer is set. Each test fills fAnswers, builds an operation with
 * operation(), and calls loadExistingState before writeModications or revertModications; the
 * assertions then read the recorded writes. When fStatus is not PROVIDER_RESPONDED, every request
 * ends with that status and no response.
 */
package com.ibm.team.workitem.service.internal.calm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;
import com.ibm.team.workitem.common.calm.CALMLinkType;
import com.ibm.team.workitem.service.internal.calm.CALMLinkOperation.Endpoint;

/**
 * Back links written into the resources of other lifecycle tools, over a friend server that
 * answers from a map of URL to (status, body, ETag) and records each PUT.
 */
public class CALMLinkOperationTest {

	/**
	 * RM is a requirement and RM_LINKS its link collection, CM is a change request, and WI is the
	 * work item whose back link is written into them.
	 */
	private static final String RM = "http://rm.example/req/1"; //$NON-NLS-1$
	private static final String RM_LINKS = "http://rm.example/req/1/links"; //$NON-NLS-1$
	private static final String CM = "http://cm.example/cr/7"; //$NON-NLS-1$
	private static final String WI = "http://wi.example/resource/itemName/com.ibm.team.workitem.WorkItem/3"; //$NON-NLS-1$

	/**
	 * Answers are keyed by the full request URI, query included. Each value is {status code, body,
	 * ETag or null}.
	 */
	private final Map<String, String[]> fAnswers = new HashMap<String, String[]>();
	/**
	 * These are instance fields, so JUnit gives every test an empty answer map and an empty write
	 * log.
	 */
	private final List<String> fPuts = new ArrayList<String>();
	private IOAuthConsumerService.ProviderStatus fStatus = IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED;

	private final IOAuthConsumerService fFriend = new IOAuthConsumerService() {
		public ProviderStatus send(HttpHost host, HttpRequest request, boolean doNotModifyResponse, IResponseProcessor processor) throws java.io.IOException, TeamRepositoryException {
			String uri = request.getRequestLine().getUri();
			if (request instanceof HttpEntityEnclosingRequest) {
				// The If-Match value is recorded so tests can check that a write carries the ETag
				// read before it; when the header is absent, the text "null" is recorded.
				String ifMatch = request.containsHeader("If-Match") ? request.getFirstHeader("If-Match").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
				fPuts.add(uri + " " + ifMatch + " " + EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Returning here skips processResponse entirely, so the operation receives no response
			// at all, only the status.
			if (fStatus != ProviderStatus.PROVIDER_RESPONDED)
				return fStatus;
			String[] answer = fAnswers.containsKey(uri) ? fAnswers.get(uri) : new String[] { "200", "{}", null }; //$NON-NLS-1$ //$NON-NLS-2$
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, Integer.parseInt(answer[0]), "Status " + answer[0]); //$NON-NLS-1$
			response.setEntity(new StringEntity(answer[1], "UTF-8")); //$NON-NLS-1$
			if (answer[2] != null)
				response.setHeader("ETag", answer[2]); //$NON-NLS-1$
			processor.processResponse(response);
			return ProviderStatus.PROVIDER_RESPONDED;
		}
	};

	private CALMLinkOperation operation(CALMLinkType type, String source, boolean add) {
		// The target endpoint is always WI labelled "3: Crash"; add chooses between adding and
		// removing the link in source.
		return CALMLinkOperation.create(type, new Endpoint(source, "Source"), new Endpoint(WI, "3: Crash"), add, new HttpAccess(fFriend)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void requirementGetsTheWorkItemAddedToItsImplementedByCollection() throws Exception {
		// The requirement names its link collection through calm:implementedByCollection, and the
		// operation follows it to RM_LINKS.
		fAnswers.put(RM, new String[] { "200", "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:oslc_rm='http://open-services.net/xmlns/rm/1.0/' xmlns:calm='http://galbenia.net/xmlns/prod/jazz/calm/1.0/'>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<oslc_rm:Requirement><calm:implementedByCollection rdf:resource='" + RM_LINKS + "'/></oslc_rm:Requirement></rdf:RDF>", null }); //$NON-NLS-1$ //$NON-NLS-2$
		// The collection holds one labelled entry and one unlabelled entry, and is served with the
		// ETag "e1".
		fAnswers.put(RM_LINKS, new String[] { "200", "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:oslc_rm='http://open-services.net/xmlns/rm/1.0/' xmlns:calm='http://galbenia.net/xmlns/prod/jazz/calm/1.0/'><oslc_rm:LinkCollection>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<calm:implementedBy><rdf:Description rdf:about='http://wi.example/1'><rdfs:label>1: Old</rdfs:label></rdf:Description></calm:implementedBy>" //$NON-NLS-1$
				+ "<calm:implementedBy><rdf:Description rdf:about='http://wi.example/2'/></calm:implementedBy>" //$NON-NLS-1$
				+ "</oslc_rm:LinkCollection></rdf:RDF>", "\"e1\"" }); //$NON-NLS-1$ //$NON-NLS-2$
		CALMLinkOperation op = operation(CALMLinkType.IMPLEMENTS_REQUIREMENT, RM, true);
		op.loadExistingState();
		op.writeModications();

		// Exactly one write is expected: the collection, sent with If-Match "e1", keeping the
		// labelled old entry and adding WI with its label.
		assertEquals(1, fPuts.size());
		String put = fPuts.get(0);
		assertTrue(put, put.startsWith(RM_LINKS + " \"e1\" ")); //$NON-NLS-1$
		assertTrue(put, put.contains("rdf:about=\"http://wi.example/1\"") && put.contains("1: Old")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(put, put.contains("rdf:about=\"" + WI + "\"") && put.contains("3: Crash")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse("an entry without label is dropped", put.contains("http://wi.example/2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void changeRequestLinkRemovedThenRestoredByRevert() throws Exception {
		// Change request links are JSON; the list holds WI and a second item, 9.
		String links = "{\"oslc_cm:relatedChangeManagement\":[{\"rdf:resource\":\"" + WI + "\",\"oslc_cm:label\":\"3: Crash\"},{\"rdf:resource\":\"http://wi.example/9\",\"oslc_cm:label\":\"9: Other\"}]}"; //$NON-NLS-1$ //$NON-NLS-2$
		// Links are fetched with a property selection query whose colon is percent-encoded, and
		// the map key must match that URI exactly.
		fAnswers.put(CM + "?oslc_cm.properties=oslc_cm%3ArelatedChangeManagement", new String[] { "200", links, "\"e2\"" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CALMLinkOperation op = operation(CALMLinkType.RELATED_CHANGE_MANAGEMENT, CM, false);
		op.revertModications(); // nothing loaded: nothing written
		op.loadExistingState();
		op.writeModications();
		op.revertModications();

		// Two writes are expected: the removal, sent with "e2" and keeping only item 9, then the
		// revert, which puts WI back beside item 9.
		assertEquals(2, fPuts.size());
		assertTrue(fPuts.get(0), fPuts.get(0).contains("\"e2\"") && fPuts.get(0).contains("wi.example/9") && !fPuts.get(0).contains(WI)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fPuts.get(1), fPuts.get(1).contains(WI) && fPuts.get(1).contains("wi.example/9")); //$NON-NLS-1$
	}

	@Test
	public void failuresOfTheOtherServer() throws Exception {
		// A 406 on reading the requirement becomes a message that names the endpoint by its label,
		// "Source".
		fAnswers.put(RM, new String[] { "406", "", null }); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			operation(CALMLinkType.IMPLEMENTS_REQUIREMENT, RM, true).loadExistingState();
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals("The resource Source is not a requirement.", e.getMessage()); //$NON-NLS-1$
		}
		// A 500 with a JSON message becomes an exception whose text ends with the status and the
		// server's message.
		fAnswers.put(CM + "?oslc_cm.properties=oslc_cm%3ArelatedChangeManagement", new String[] { "500", "{\"message\":\"disk full\"}", null }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			operation(CALMLinkType.RELATED_CHANGE_MANAGEMENT, CM, true).loadExistingState();
			fail();
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error creating the back link in Source:") && e.getMessage().endsWith("500 disk full")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// From here on, every request ends without a response, whatever fAnswers holds.
		fStatus = IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH;
		try {
			operation(CALMLinkType.TESTED_BY_TEST_CASE, CM, false).loadExistingState();
			fail();
		} catch (NotLoggedInException e) {
			// passed through unwrapped, so that the caller can sign in
		}
	}
}
