package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Queries that match filters on attributes through links.
 *
 */
public class CALMQueries {

	/**
	 * A fixed list from Arrays.asList. Its order is the order getQueryDescriptors returns, and
	 * both lookups stop at the first matching entry.
	 */
	private static final Collection<CALMQuery> CROSS_REPO_QUERIES;

	/**
	 * Null here means the query is not limited to one work item type. The alias makes that clear
	 * among the "defect" and "planItem" entries.
	 */
	private static final String ANY_TYPE = null;

	static {
		// Each entry is built from an item id, a query identifier, message keys for name and
		// description, a link type, an optional filter key or null, a work item type or ANY_TYPE,
		// and a number. The meaning of the number is defined in CALMQuery.
		CROSS_REPO_QUERIES = Arrays.asList(
				new CALMQuery("_hZdRwKggEd6jJ-gFkF9s-Q", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.defectsReadyForTesting", "CALMQueries.ID_DEFECTS_READY_FOR_TESTING", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_DEFECTS_READY_FOR_TESTING", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						null, 
						"defect", 4), //$NON-NLS-1$
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR5", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.defectsAffectingTests.current", "CALMQueries.ID_DEFECTS_AFFECTING_TESTS_CURRENT", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_DEFECTS_AFFECTING_TESTS_CURRENT", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.affectsExecutionResult", //$NON-NLS-1$
						null, ANY_TYPE, 
						3),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBRw", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.defectsBlockingTests", "CALMQueries.ID_DEFECTS_BLOCKING_TESTS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_DEFECTS_BLOCKING_TESTS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.blocksTestExecutionRecord", //$NON-NLS-1$
						"lastTestResultFailing", ANY_TYPE, //$NON-NLS-1$
						2),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR7", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsReadyForTesting", "CALMQueries.ID_STORIES_READY_FOR_TESTING", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_READY_FOR_TESTING", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						null, 
						"planItem", 4), //$NON-NLS-1$
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR6", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithoutTestCase", "CALMQueries.ID_STORIES_WITH_NO_TEST_CASE", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_NO_TEST_CASE", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						null, 
						"planItem", 8), //$NON-NLS-1$
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR8", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithoutTestCase.current", "CALMQueries.ID_STORIES_WITH_NO_TEST_CASE_CURRENT", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_NO_TEST_CASE_CURRENT", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						null, 
						"planItem", 9), //$NON-NLS-1$
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR2", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithoutTestExecutions", "CALMQueries.ID_STORIES_WITH_NO_TEST_EXECUTIONS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_NO_TEST_EXECUTIONS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						"noTests", ANY_TYPE, //$NON-NLS-1$
						2),
				new CALMQuery("_oFRpIBAIEd6j-av5kUkBR3", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithoutTestExecutions.current", "CALMQueries.ID_STORIES_WITH_NO_TEST_EXECUTIONS_CURRENT", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_NO_TEST_EXECUTIONS_CURRENT", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						"noTests", ANY_TYPE, //$NON-NLS-1$
						3),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR1", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithFailingTests", "CALMQueries.ID_STORIES_WITH_FAILING_TESTS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_FAILING_TESTS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						"failingTests", ANY_TYPE, //$NON-NLS-1$
						2),
				new CALMQuery("_oHRpIBAIFd6j-av5kUkBR1", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithFailingTests.current", "CALMQueries.ID_STORIES_WITH_FAILING_TESTS_CURRENT", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_FAILING_TESTS_CURRENT", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						"failingTests", ANY_TYPE, //$NON-NLS-1$
						3),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR3", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsSuccessfullyTested", "CALMQueries.ID_STORIES_SUCCESSFULLY_TESTED", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_SUCCESSFULLY_TESTED", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						"successfulTests", ANY_TYPE, //$NON-NLS-1$
						0),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBR4", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsSuccessfullyTested.current", "CALMQueries.ID_STORIES_SUCCESSFULLY_TESTED_CURRENT", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_SUCCESSFULLY_TESTED_CURRENT", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.testedByTestCase", //$NON-NLS-1$
						"successfulTests", ANY_TYPE, //$NON-NLS-1$
						1),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBQ1", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.implementingRequirement", "CALMQueries.ID_DEFECTS_WITH_REQUIREMENTS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_DEFECTS_WITH_REQUIREMENTS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.implementsRequirement", //$NON-NLS-1$
						null, ANY_TYPE, 
						2),
				new CALMQuery("_CY1UEG5qEd-vw6RqoffTtA", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.defectsAffectingRequirement", "CALMQueries.ID_DEFECTS_AFFECTING_REQUIREMENTS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_DEFECTS_AFFECTING_REQUIREMENTS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.rm.relatedRequirement", null, //$NON-NLS-1$
						"defect", 2), //$NON-NLS-1$
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBX1", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.openRelatedChangeRequests", "CALMQueries.ID_OPEN_DEFECTS_WITH_RELATED_OPEN", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_OPEN_DEFECTS_WITH_RELATED_OPEN", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.relatedChangeManagement", //$NON-NLS-1$
						"openItems", ANY_TYPE, //$NON-NLS-1$
						2),
				new CALMQuery("_oHRpIBAIEd6j-av5kUkBX2", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsAffectedByDefects", "CALMQueries.ID_STORIES_WITH_DEFECTS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_STORIES_WITH_DEFECTS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.cm.affectedByDefect", null, //$NON-NLS-1$
						"planItem", 0), //$NON-NLS-1$
				new CALMQuery("_Rf-lkMTeEd-8X9CRhkXtRQ", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.openRequirementsChangeRequests", "CALMQueries.ID_OPEN_RCR", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_OPEN_RCR", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.rm.tracksRequirement", //$NON-NLS-1$
						null, ANY_TYPE, 
						2),
				new CALMQuery("_DKh7QMTkEd-GKfLkp9J8qA", //$NON-NLS-1$
						"com.ibm.team.workitem.queries.lifecycle.planItemsWithoutRequirements", "CALMQueries.ID_PLAN_ITEMS_WITH_NO_REQS", //$NON-NLS-1$ //$NON-NLS-2$
						"CALMQueries.DESCRIPTION_PLAN_ITEMS_WITH_NO_REQS", //$NON-NLS-1$ 
						"com.ibm.team.workitem.linktype.implementsRequirement", //$NON-NLS-1$
						null, 
						"planItem", 8) //$NON-NLS-1$
		);
	}
	
	/**
	 * Length of a UUID.
	 */
	private static final int UUID_SIZE = 23;

	/**
	 * Gets the query that matches an identifier that includes an item identifier and an optional
	 * project area identifier. If no matching query exists, return null. 
	 * 
	 * @param queryId The query identifier that includes item identifier and optional project area identifier.
	 * @param defaultProjectAreaId If the query identifier does not include a project area identifier, then 
	 * this fail-over project area identifier is used.
	 * @return <code>null</code> if the query id does not match a known cross-repository query.
	 */
	public static CALMQuery getCALMQuery(String queryId, String defaultProjectAreaId) {
		// A null identifier, or one shorter than the item id, cannot match any query, so the
		// method returns null without touching the project area.
		if (queryId == null || UUID_SIZE > queryId.length())
			return null;
		// The first UUID_SIZE characters are the item id. With UUID_SIZE 23,
		// "_oHRpIBAIEd6j-av5kUkBR5" followed by a 23-character project area id splits into those
		// two halves.
		String itemId = queryId.substring(0, UUID_SIZE);
		for (CALMQuery query : CROSS_REPO_QUERIES) {
			// Item ids are compared exactly. The table is scanned in order and the first match
			// wins, so the ids in CROSS_REPO_QUERIES must stay distinct.
			if (query.getItemId().equals(itemId)) {
				String projectAreaId = queryId.substring(UUID_SIZE);
				// The suffix is used only when it is exactly UUID_SIZE characters long. An empty,
				// shorter or longer suffix is dropped in favour of defaultProjectAreaId, so the
				// default also replaces a malformed suffix, not just a missing one.
				if (UUID_SIZE != projectAreaId.length()) {
					projectAreaId = defaultProjectAreaId;
				}
				// This lookup runs only after an item id matches, so an unknown query never
				// resolves a project area.
				IProjectAreaHandle projectArea = RestUtils.getProjectArea(projectAreaId);
				return query.scopeToProjectArea(projectArea);
			}
		}
		return null;
	}

	/**
	 * Gets the query that matches a string identifier.
	 * 
	 * @param id A string identifier for a CALM query. see {@link CALMQuery#getIdentifier()} for the format of this string.
	 * @param projectArea The project area to scope the query to.
	 * @return <code>null</code> if the query id does not match a known cross-repository query.
	 */
	public static CALMQuery getCALMQueryByIdentifier(String id, IProjectAreaHandle projectArea) {
		// A null id returns null instead of failing in equals. Matching uses the identifier
		// string, not the item id.
		if (id != null) {
			for (CALMQuery query : CROSS_REPO_QUERIES) {
				if( query.getIdentifier().equals(id)) {
					// The shared table entry is not returned as is. The result is always passed
					// through scopeToProjectArea, as every lookup in this class does.
					return query.scopeToProjectArea(projectArea);
				}
			}
		}
		return null;
	}
	
	/**
	 * @return All queries, scoped to the given project area
	 */
	public static Collection<CALMQuery> getQueryDescriptors(IProjectAreaHandle projectArea) {
		// Builds a new list on each call, in table order, holding the scoped result for every
		// entry. Callers may change it without touching CROSS_REPO_QUERIES.
		List<CALMQuery> queries = new ArrayList<CALMQuery>(CROSS_REPO_QUERIES.size());
		for (CALMQuery query : CROSS_REPO_QUERIES) {
			queries.add(query.scopeToProjectArea(projectArea));
		}
		return queries;
	}
}
