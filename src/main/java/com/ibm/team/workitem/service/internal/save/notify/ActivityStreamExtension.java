/*
 * Decides which activity type and target a work item save publishes to an activity stream, and
 * writes them as string extensions on the change event. apply checks cases in priority order:
 * creation, an approval vote, a state-group transition, an added comment when nothing else of note
 * changed, and finally a generic change; each matching case sets its values and returns. Changed
 * attributes are found by rendering each candidate attribute's change as HTML and keeping those
 * with non-empty output, and their tracked identifiers are recorded as a comma-separated list. All
 * helpers read the old and new states and the creation flag from the save parameter held since
 * construction, and most repository failures fall back to empty lists, null or defaults instead of
 * propagating.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemURI;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.feed.IActivityStreamFeed;
import com.ibm.team.workitem.service.internal.save.notify.CommentsChangePresentation.AddedComment;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

public class ActivityStreamExtension {

	/**
	 * Source of the old and new work item states and the creation flag read by every helper.
	 */
	private ISaveParameter fSaveParameter;
	/**
	 * Used to build localization contexts, to resolve comment links, and through getService to
	 * reach the work item server.
	 */
	private IAuditableServer fAuditableServer;

	public ActivityStreamExtension(ISaveParameter saveParameter, IAuditableServer auditableServer) {
		this.fSaveParameter = saveParameter;
		this.fAuditableServer = auditableServer;
	}

	/**
	 * Order matters: an approval vote is reported in preference to a state change made in the same
	 * save, and a state-group transition in preference to an added comment.
	 */
	public void apply(IChangeEvent event) {
		// On creation nothing else is computed, so the attributes extension is never set for new
		// work items.
		if (fSaveParameter.isCreation()) {
			event.setStringExtension("activityType", //$NON-NLS-1$
					"http://galbenia.net/ns/cm#work-item/create"); //$NON-NLS-1$
			return;
		}

		// Computed before the approval check so the attributes extension is on the event whichever
		// activity type is chosen afterwards.
		List<IAttribute> changedAttributes = findChangedAttributes();
		if (!changedAttributes.isEmpty()) {
			event.setStringExtension("attributes", computeAttributeChange(changedAttributes)); //$NON-NLS-1$
		}

		IWorkItem oldWorkItem = (IWorkItem) fSaveParameter.getOldState();
		IWorkItem newWorkItem = (IWorkItem) fSaveParameter.getNewState();
		LocalizationContext lc = getLocalizationContext(fAuditableServer, newWorkItem.getProjectArea());

		// check if the change was an approval-related one such as review or
		// approve
		ActivityStreamApprovalDifferencer approvalDifferencer = new ActivityStreamApprovalDifferencer();
		approvalDifferencer.diff(oldWorkItem, newWorkItem, fSaveParameter.isCreation(), lc);
		// Any verb other than NO_VOTE means the differencer found an approval action, which
		// becomes the activity type together with its target.
		if (approvalDifferencer.getVerb() != VoteResult.NO_VOTE) {
			event.setStringExtension("activityType", approvalDifferencer.getVerb()); //$NON-NLS-1$
			event.setStringExtension("target", approvalDifferencer.getTarget()); //$NON-NLS-1$
			return;
		}

		// if attributes were modified but include the state then we can
		// check if the category changed and it may be reported
		// as resolve/reopen etc rather than just work-item/change
		if (applyStateGroupChange(event, newWorkItem, oldWorkItem)) {
			// Reached only when the state moved into a different state group that maps to resolve,
			// reopen or in-progress.
			return;
		}

		// if only comments or subscriptions were modified ignore them
		List<IAttribute> importantAttributes = ignoreComments(ignoreSubscriptions(changedAttributes));

		// report added comments
		if (importantAttributes.isEmpty()) {
			// Runs only when nothing but comments or subscriptions changed; a subscription-only
			// save with no added comment falls through to the generic change below.
			List<AddedComment> changedComments = findAddedChangedComments();
			if (!changedComments.isEmpty()) {
				event.setStringExtension("activityType", //$NON-NLS-1$
						"http://galbenia.net/ns/cm#comment/add"); //$NON-NLS-1$
				// Target is "index;link" for exactly one added comment and null for several.
				event.setStringExtension("target", computeCommentChange(changedComments)); //$NON-NLS-1$
				return;
			}
		}

		event.setStringExtension("activityType", //$NON-NLS-1$
				"http://galbenia.net/ns/cm#work-item/change"); //$NON-NLS-1$
		// A target is named only when one attribute is unambiguous: either one remains after
		// filtering, or else the single changed attribute was the comments or subscriptions one;
		// with two or more important attributes no target is set.
		if (importantAttributes.size() == 1) {
			event.setStringExtension("target", //$NON-NLS-1$
					"'" + importantAttributes.get(0).getDisplayName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (changedAttributes.size() == 1) {
			event.setStringExtension("target", "'" + changedAttributes.get(0).getDisplayName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Returns true only when it has set an activity type. A null new state, or an unchanged one,
	 * skips the check. Both states are mapped through the workflow found for the old work item. A
	 * move between two groups where neither is group 2 and the new one is not group 4 returns
	 * false, leaving the generic change.
	 */
	private boolean applyStateGroupChange(IChangeEvent event, IWorkItem newWorkItem, IWorkItem oldWorkItem) {
		if (newWorkItem.getState2() != null && !newWorkItem.getState2().equals(oldWorkItem.getState2())) {
			IWorkflowInfo workflowInfo = null;
			try {
				workflowInfo = getWorkItemServer().findWorkflowInfo(oldWorkItem, null);
			} catch (TeamRepositoryException e) {
				// A workflow lookup failure yields false so apply falls through to the generic
				// handling rather than aborting.
				return false;
			}
			int oldStateGroup = workflowInfo.getStateGroup(oldWorkItem.getState2());
			int newStateGroup = workflowInfo.getStateGroup(newWorkItem.getState2());
			// A state change that stays inside one group, e.g. between two resolved states, is not
			// reported as a transition.
			if (newStateGroup == oldStateGroup) {
				return false;
			}
			// state group 2: resolved states
			if (newStateGroup == 2) {
				event.setStringExtension("activityType", //$NON-NLS-1$
						"http://galbenia.net/ns/cm#work-item/resolve"); //$NON-NLS-1$
				// Target is set only when a resolution exists; the name itself may still be null
				// if its workflow lookup fails.
				if (newWorkItem.getResolution2() != null) {
					event.setStringExtension("target", getResolutionName()); //$NON-NLS-1$
				}
				return true;
			}
			// Tested after the resolved case, so leaving group 2 for any group, including group 4,
			// is reported as reopen rather than in-progress.
			if (oldStateGroup == 2) {
				event.setStringExtension("activityType", //$NON-NLS-1$
						"http://galbenia.net/ns/cm#work-item/reopen"); //$NON-NLS-1$
				return true;
			}
			// state group 4: in-progress states
			if (newStateGroup == 4) {
				event.setStringExtension("activityType", //$NON-NLS-1$
						"http://galbenia.net/ns/cm#work-item/inprogress"); //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Recomputed on every call, so findChangedAttributes and findAddedChangedComments each rebuild
	 * the list.
	 */
	private List<IAttribute> buildSortedAttributeList() throws TeamRepositoryException {
		IWorkItem oldState = (IWorkItem) fSaveParameter.getOldState();
		IWorkItem newWorkItem = (IWorkItem) fSaveParameter.getNewState();

		return ChangePresentation.getInstance().buildSortedAttributeList(fAuditableServer, getWorkItemServer(), newWorkItem,
				oldState, fSaveParameter.isCreation());
	}

	/**
	 * Keeps an attribute only when its presentation renders non-empty HTML, so values that differ
	 * but have nothing displayable are dropped. A repository failure returns whatever was
	 * collected before it, possibly an empty list.
	 */
	private List<IAttribute> findChangedAttributes() {

		List<IAttribute> result = new LinkedList<IAttribute>();
		IWorkItem oldState = (IWorkItem) fSaveParameter.getOldState();
		IWorkItem newWorkItem = (IWorkItem) fSaveParameter.getNewState();

		try {

			LocalizationContext lc = getLocalizationContext(fAuditableServer, newWorkItem.getProjectArea());

			for (IAttribute attribute : buildSortedAttributeList()) {

				IChangePresentation changePresentation = ChangePresentation.getInstance().getChangePresentation(attribute);

				// skip attributes that have no displayable text when in a
				// HTML format
				String html = changePresentation.getChangeHTML(ChangePresentation.getInstance().fLinkDetector, lc, attribute,
						oldState, newWorkItem, fSaveParameter.isCreation(), fAuditableServer);
				if (html.length() > 0) {
					result.add(attribute);
				}
			}
		} catch (TeamRepositoryException e) {
		}
		return result;
	}

	/**
	 * Builds a new order-preserving list and leaves the input untouched, so apply still sees
	 * comments in changedAttributes for its single-attribute fallback.
	 */
	private List<IAttribute> ignoreComments(List<IAttribute> attributes) {

		List<IAttribute> result = new LinkedList<IAttribute>();

		// copy all non comment attributes to a new list
		for (IAttribute attribute : attributes) {

			if (!attribute.getIdentifier().equals(IWorkItem.COMMENTS_PROPERTY)) {
				result.add(attribute);
			}

		}

		return result;
	}

	/**
	 * Same filtering pattern as ignoreComments, applied first by apply so both filters compose.
	 */
	private List<IAttribute> ignoreSubscriptions(List<IAttribute> attributes) {
		List<IAttribute> result = new LinkedList<IAttribute>();

		// copy all non subscription attributes to a new list
		for (IAttribute attribute : attributes) {
			if (!attribute.getIdentifier().equals(IWorkItem.SUBSCRIPTIONS_PROPERTY)) {
				result.add(attribute);
			}
		}

		return result;
	}

	/**
	 * Only comment presentations contribute; null results are skipped, and a repository failure
	 * returns the partial list.
	 */
	private List<AddedComment> findAddedChangedComments() {
		List<AddedComment> result = new LinkedList<AddedComment>();
		IWorkItem oldState = (IWorkItem) fSaveParameter.getOldState();
		IWorkItem newWorkItem = (IWorkItem) fSaveParameter.getNewState();

		try {
			for (IAttribute attribute : buildSortedAttributeList()) {
				IChangePresentation changePresentation = ChangePresentation.getInstance().getChangePresentation(attribute);
				if (changePresentation instanceof CommentsChangePresentation) {
					List<AddedComment> commentChanges = ((CommentsChangePresentation) changePresentation).computeChanges(oldState,
							newWorkItem, fAuditableServer);
					if (commentChanges != null) {
						result.addAll(commentChanges);
					}
				}
			}
		} catch (TeamRepositoryException e) {
		}
		return result;
	}

	/**
	 * Looks up the workflow from the new state, unlike applyStateGroupChange which uses the old
	 * one; returns null on failure.
	 */
	private String getResolutionName() {
		IWorkItem newState = (IWorkItem) fSaveParameter.getNewState();
		IWorkflowInfo workflowInfo;
		try {
			workflowInfo = getWorkItemServer().findWorkflowInfo(newState, null);
			return workflowInfo.getResolutionName(newState.getResolution2());
		} catch (TeamRepositoryException e) {
			return null;
		}
	}

	private String computeCommentChange(List<AddedComment> changedComments) {
		// Zero or several comments give null; e.g. one comment with index 3 gives "3;" followed by
		// that comment's URI.
		if (changedComments.size() != 1) {
			return null;
		}
		AddedComment comment = changedComments.get(0);
		URI commentLink = ItemURI.createWorkItemCommentURI(fAuditableServer, (IWorkItem) fSaveParameter.getNewState(),
				comment.getIndex());
		return String.format("%d;%s", comment.getIndex(), commentLink); //$NON-NLS-1$
	}

	/**
	 * Keeps only identifiers in TRACKED_ATTRIBUTES, in input order; e.g. tracked "a" then "b" give
	 * "a,b". apply still sets the extension when none of them are tracked.
	 */
	protected String computeAttributeChange(List<IAttribute> attributes) {
		List<String> attributeNames = new LinkedList<String>();
		for (IAttribute attribute : attributes) {
			if (IActivityStreamFeed.TRACKED_ATTRIBUTES.contains(attribute.getIdentifier())) {
				attributeNames.add(attribute.getIdentifier());
			}
		}
		return StringUtils.join(attributeNames, ","); //$NON-NLS-1$
	}

	/**
	 * Looked up on each call rather than cached in a field.
	 */
	protected IWorkItemServer getWorkItemServer() {
		return fAuditableServer.getService(IWorkItemServer.class);
	}

	/**
	 * Create a localization context based on the project's locale and timezone
	 * 
	 * @param auditableServer
	 * @param projectArea
	 * @return the context based on the project area, or the default context if
	 *         the context could not be resolved
	 */
	public static LocalizationContext getLocalizationContext(IAuditableServer auditableServer, IProjectAreaHandle projectArea) {
		// Any TeamRepositoryException becomes the default context, so callers never handle that
		// exception.
		LocalizationContext lc;
		try {
			lc = LocalizationContext.createProjectAreaContext(auditableServer, projectArea, null);
		} catch (TeamRepositoryException e) {
			lc = LocalizationContext.getDefault();
		}
		return lc;
	}
}
