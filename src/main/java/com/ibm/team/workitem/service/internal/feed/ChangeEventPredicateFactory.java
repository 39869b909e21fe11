/*
 * Translates feed URL parameters into one ChangeEventPredicate built on the model and input args
 * of the shared ChangeEventQuery. It looks up contributors by user id and resolves project areas
 * to include their team areas. createPredicate calls each process method once and combines the
 * results, and every process method allocates input args on fQuery while building its part. A
 * parameter that is absent yields ChangeEventPredicate.NULL, which drops out of the combination.
 */
package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a predicate for a change event query, given url parameters.
 */
public class ChangeEventPredicateFactory {

	/**
	 * Keys and accepted values of the URL parameters read through ParameterMap; a key may hold
	 * several values, but only the first u value is ever used.
	 */
	public static final String ATTRIBUTE = "a"; //$NON-NLS-1$
	public static final String PROJECT = "p"; //$NON-NLS-1$
	public static final String USER = "u"; //$NON-NLS-1$
	public static final String RANGE = "r"; //$NON-NLS-1$
	public static final String RANGE_SUBSCRIPTION = "subscription"; //$NON-NLS-1$
	public static final String RANGE_OWN = "own"; //$NON-NLS-1$

	public static final String CATEGORY = "c"; //$NON-NLS-1$
	public static final String CATEGORY_WORKITEM = "workitem"; //$NON-NLS-1$
	public static final String CATEGORY_MESSAGE = "message"; //$NON-NLS-1$
	public static final String STATE = "s"; //$NON-NLS-1$
	public static final String STATE_NEW = "new"; //$NON-NLS-1$
	public static final String STATE_DONE = "done"; //$NON-NLS-1$

	/**
	 * Source of the model and of every input arg; the predicates built here use args allocated on
	 * this query.
	 */
	private final ChangeEventQuery fQuery;
	private final IContributorService fContributorService;
	private final IAuditableServer fAuditableServer;

	public ChangeEventPredicateFactory(ChangeEventQuery query,
			IContributorService contributorService,
			IAuditableServer auditableServer) {
		this.fQuery = query;
		this.fContributorService = contributorService;
		this.fAuditableServer = auditableServer;
	}

	/**
	 * 
	 * @param urlParameters
	 * @param since
	 * @return a predicate for the change event query that maps url parameters
	 * @throws TeamRepositoryException
	 */
	public ChangeEventPredicate createPredicate(ParameterMap urlParameters,
			Timestamp since) throws TeamRepositoryException {
		// Combines user AND (message OR (project AND work item)) AND since. Java evaluates these
		// calls left to right, so input args are allocated in the same order in which each part's
		// params are concatenated. Example: with c=workitem and p set but no u, the user and
		// message parts are NULL, so the result is the project part AND the workItemChange
		// category.
		return ChangeEventPredicate.NULL.and(processUserValue(urlParameters)).and(
				processMessageRelatedValues(urlParameters).or(
						processProjectValues(urlParameters)
								.and(processWorkItemRelatedValues(urlParameters)))).and(
				processSinceValue(since));
	}

	/**
	 * A null since adds no time bound; otherwise events must be at or after since.
	 */
	protected ChangeEventPredicate processSinceValue(Timestamp since) {
		if (since == null) {
			return ChangeEventPredicate.NULL;
		}
		return new ChangeEventPredicate(fQuery.getModel().eventTime()
				._gtOrEq(fQuery.newDateTimeArg()), since);
	}

	/**
	 * Excludes events whose modifiedBy is the given user, so that user's own changes are left out.
	 */
	private ChangeEventPredicate processUserValue(ParameterMap urlParameters)
			throws TeamRepositoryException {
		if (urlParameters.hasParameter(USER)) {
			String userId = urlParameters.get(USER)[0];
			IContributorHandle user = fContributorService
					.fetchContributorByUserId(userId);
			IItemHandleInputArg modifiedByArg = fQuery.newItemHandleArg();
			return new ChangeEventPredicate(fQuery.getModel().modifiedBy()
					._eq(modifiedByArg)._not(), user);
		}
		return ChangeEventPredicate.NULL;
	}

	private ChangeEventPredicate processProjectValues(ParameterMap urlParameters)
			throws TeamRepositoryException {
		if (!urlParameters.hasParameter(PROJECT)) {
			return ChangeEventPredicate.NULL;
		}
		// Params and input args are added in pairs, one arg per handle.
		List<IItemHandleInputArg> inputArgs = new ArrayList<IItemHandleInputArg>();
		List<Object> params = new ArrayList<Object>();
		String[] projectAreaIds = urlParameters.get(PROJECT);
		for (int i = 0; i < projectAreaIds.length; i++) {
			IProjectAreaHandle handle = null;
			try {
				// An id that UUID.valueOf rejects throws IllegalArgumentException before anything
				// is added for it, so it is skipped.
				UUID itemId = UUID.valueOf(projectAreaIds[i]);
				handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
						.createItemHandle(itemId, null);
				params.add(handle);
				inputArgs.add(fQuery.newItemHandleArg());

				// Resolves the full project area so its team areas can be added. For example, one
				// project with two team areas puts three handles into the IN clause.
				IProjectArea projectArea = (IProjectArea) fAuditableServer
						.resolveAuditable(handle,
								ItemProfile.PROJECT_AREA_FULL, null);
				for (Object teamArea : projectArea.getTeamAreas()) {
					params.add(teamArea);
					inputArgs.add(fQuery.newItemHandleArg());
				}
			} catch (IllegalArgumentException e) {
				// ignore invalid project IDs
			}
		}

		return new ChangeEventPredicate(fQuery.getModel().eventProcessArea()
				._in(inputArgs.toArray(new IItemHandleInputArg[inputArgs
						.size()])), params.toArray());
	}

	private ChangeEventPredicate processMessageRelatedValues(
			ParameterMap urlParameters) throws TeamRepositoryException {
		ChangeEventPredicate result = ChangeEventPredicate.NULL;
		// Only c=message enables this part; otherwise NULL lets the project and work item part
		// stand alone in the OR.
		if (!urlParameters.hasParameterValue(CATEGORY, CATEGORY_MESSAGE)) {
			return result;
		}
		BaseChangeEventQueryModel.ChangeEventQueryModel model = fQuery.getModel();
		// Only "message at me" events and approval changes
		result = result
				.and(
						model
								.eventCategory()
								._eq("com.ibm.team.feeds.messagesAtMe")
								._or(
										model
												.eventCategory()
												._eq("com.ibm.team.feeds.approvalChange")
												._and(
														model
																.stringExtensions()
																._keyExists("activityType"))));

		// Requires a specified user...
		if (!urlParameters.hasParameter(USER)) {
			// This exception aborts the whole createPredicate call, so a message feed without u
			// yields no predicate at all.
			throw new FeedBadRequestException(
					"Must specify user for 'message' category.");
		}
		// ...which we add as a filter:
		IContributorHandle contribHandle = fContributorService
				.fetchContributorByUserId(urlParameters.get(USER)[0]);
		// Restricts to events whose contributors include the user.
		result = result
				.and(model.eventContributors()._contains(
						fQuery.newItemHandleArg()), contribHandle);

		return result;
	}

	private ChangeEventPredicate processWorkItemRelatedValues(
			ParameterMap urlParameters) throws TeamRepositoryException {
		ChangeEventPredicate result = ChangeEventPredicate.NULL;
		// Only c=workitem enables this part.
		if (!urlParameters.hasParameterValue(CATEGORY, CATEGORY_WORKITEM)) {
			return result;
		}
		result = result.and(fQuery.getModel().eventCategory()
				._eq("com.ibm.team.feeds.workItemChange"));

		// Range filtering needs u; an r value without u is ignored.
		if (urlParameters.hasParameter(USER)) {
			String userId = urlParameters.get(USER)[0];
			IContributorHandle user = fContributorService
					.fetchContributorByUserId(userId);
			ChangeEventPredicate rangePred = ChangeEventPredicate.NULL;
			if (urlParameters.hasParameter(RANGE)) {
				// own matches events the user authored, and subscription matches events listing
				// the user among their contributors. With both values the two are OR-ed.
				if (urlParameters.hasParameterValue(RANGE, RANGE_OWN)) {
					rangePred = rangePred.or(fQuery.getModel().eventAuthor()
							._eq(fQuery.newItemHandleArg()), user);
				}
				if (urlParameters
						.hasParameterValue(RANGE, RANGE_SUBSCRIPTION)) {
					rangePred = rangePred.or(fQuery.getModel()
							.eventContributors()._contains(
									fQuery.newItemHandleArg()), user);
				}
				// If r holds neither known value, rangePred stays NULL and and() returns result
				// unchanged.
				result = result.and(rangePred);
			}
		}

		if (urlParameters.hasParameter(STATE)) {
			BaseStringExtensionEntryQueryModel.ManyStringExtensionEntryQueryModel stringExtensions = fQuery
					.getModel().stringExtensions();
			ChangeEventPredicate statePred = ChangeEventPredicate.NULL;
			// new matches creation activities only.
			if (urlParameters.hasParameterValue(STATE, STATE_NEW)) {
				statePred = statePred.or(stringExtensions
						._eqKeyValue(IActivityStreamFeed.STRING_EXTENSION_TYPE_ID,
								"http://galbenia.net/ns/cm#work-item/create"));
			}
			// done matches a resolve activity only when it has no target extension or its target
			// is "Fixed"; with both new and done, the two tests are OR-ed.
			if (urlParameters.hasParameterValue(STATE, STATE_DONE)) {
				statePred = statePred
						.or(stringExtensions
								._eqKeyValue(
										IActivityStreamFeed.STRING_EXTENSION_TYPE_ID,
										"http://galbenia.net/ns/cm#work-item/resolve")._and(
										stringExtensions._keyExists(
												IActivityStreamFeed.STRING_EXTENSION_TARGET)
												._not()
												._or(
														stringExtensions
																._eqKeyValue(
																		IActivityStreamFeed.STRING_EXTENSION_TARGET,
																		"Fixed"))));
			}
			// If s holds neither known value, statePred is NULL and result is unchanged.
			result = result.and(statePred);
		}
		return result;
	}

}
