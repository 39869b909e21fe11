/*
 * Builds the email notification for one saved work item change: it finds who should be mailed and
 * supplies the change text that mail templates render. A factory creates the instance and then
 * runs init, which loads the old state and the modifier, renders the attribute changes and the
 * link changes (read from the change event's string extensions) as plain text and as an HTML
 * table, and builds the shared work item and change wrappers. computeRecipients considers the
 * modifier, the current and previous owners, the subscribers and any newly added subscribers. Each
 * one is kept only if their "workitems" mail configuration accepts this kind of change for their
 * relationship and they can read the new state. The test factories skip init and fill the same
 * fields with placeholder messages, so every field that ChangeWrapper reads must be set before
 * templates are evaluated.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.mailconfig.WorkItemChange;
import com.ibm.team.workitem.common.internal.mailconfig.WorkItemNotificationFilter;
import com.ibm.team.workitem.common.internal.mailconfig.WorkItemRelationship;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.ModelFactory;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.AbstractAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.ContributorRelationWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.ContributorWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.DateWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.HTMLAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.IAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.ITemplateEncodingContext;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemTemplateEvaluationContext;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * This class is used to compute recipients of the email notification, and creates the email
 * messages to be sent.
 * 
 */
public class WorkItemNotificationCreator extends AbstractNotificationCreator {

	/** attribute for storing the old work item state */
	protected IWorkItem fOldWorkItemState;

	/** attribute for storing the modifier of the change */
	protected IContributor fModifier;

	/**
	 * The identifiers of the attributes which have changed. Cannot be
	 * <code>null</code>.
	 */
	protected Set<String> fChangedAttributesIdentifiers;

	/**
	 * Plain-text change description: the change presentation's attribute text followed by any link
	 * changes. ChangeWrapper returns it from getRaw and passes it to the HTML wrapper alongside
	 * fChangesHTML.
	 */
	protected String fChangesPlainText;

	/**
	 * HTML change description: a table holding the attribute rows from the change presentation and
	 * then one row per changed link type.
	 */
	protected String fChangesHTML;

	/**
	 * Wraps the new work item state; built once and shared by the template context of every
	 * recipient.
	 */
	protected WorkItemWrapper fWorkItemWrapper;

	/**
	 * Inner-class instance, so its getters read this creator's fields at the time they are first
	 * called.
	 */
	protected ChangeWrapper fChangeWrapper;

	/**
	 * Null until set or first read; getChangePresentation then falls back to the default instance.
	 */
	protected ChangePresentation fChangePresentation;

	private ChangePresentation getChangePresentation() {
		if (fChangePresentation == null) {
			fChangePresentation= ChangePresentation.getInstance();
		}
		return fChangePresentation;
	}

	/**
	 * Must be called before init, because init reads the presentation twice while building the
	 * text and HTML descriptions.
	 */
	private void setChangePresentation(ChangePresentation changePresentation) {
		fChangePresentation= changePresentation;
	}

	/**
	 * Leaves the computed fields unset; only init or one of the test factories fills them.
	 */
	private WorkItemNotificationCreator(IChangeEvent changeEvent, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		super(changeEvent, workItemServer, repositroyItemService);
	}

	/**
	 * Creates a new instance of <code>WorkItemNotificationCreator</code>.
	 * 
	 * @param changeEvent
	 *            the change event
	 * @param workItemServer
	 *            the work item server
	 * @param repositroyItemService
	 *            the repository item service
	 * @return the new <code>WorkItemNotificationCreator</code> instance
	 * @throws TeamRepositoryException
	 */
	public static WorkItemNotificationCreator newInstance(IChangeEvent changeEvent, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		final WorkItemNotificationCreator instance= new WorkItemNotificationCreator(changeEvent, workItemServer, repositroyItemService);
		// init must run before the instance is used, or the change texts, the changed identifiers
		// and both wrappers stay null.
		instance.init();
		return instance;
	}

	/**
	 * Creates a new instance of <code>WorkItemNotificationCreator</code>.
	 * 
	 * @param changeEvent
	 *            the change event
	 * @param workItemServer
	 *            the work item server
	 * @param repositoryItemService
	 *            the repository item service
	 * @param changePresentation
	 *            the change presentation used for generating the change description
	 * @return the new <code>WorkItemNotificationCreator</code> instance
	 * @throws TeamRepositoryException
	 */
	public static WorkItemNotificationCreator newInstance(IChangeEvent changeEvent, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService, ChangePresentation changePresentation) throws TeamRepositoryException {
		final WorkItemNotificationCreator instance= new WorkItemNotificationCreator(changeEvent, workItemServer, repositoryItemService);
		// Set before init so that both the text and the HTML pass use the given presentation and
		// not the default instance.
		instance.setChangePresentation(changePresentation);
		instance.init();
		return instance;
	}

	/**
	 * Creates a new instance of <code>WorkItemNotificationCreator</code>.
	 * <p>
	 * This method is only for use in testing. The <code>ChangeEvent</code> is simulated with
	 * default values.
	 * 
	 * @param workItem
	 *            the work item handle
	 * @param modifier
	 *            the contributor handle of the modifier
	 * @param workItemServer
	 *            the work item server
	 * @param repositroyItemService
	 *            the repository item service
	 * @return the new <code>WorkItemNotificationCreator</code> instance
	 * @throws TeamRepositoryException
	 */
	public static WorkItemNotificationCreator newCreationTestInstance(IWorkItemHandle workItem, IContributorHandle modifier, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		// Synthetic event: the modifier, the current time and the work item, with no
		// reference-type extensions, so no link changes appear.
		final ChangeEvent changeEvent= RepositoryFactory.eINSTANCE.createChangeEvent();
		changeEvent.setModifiedBy(modifier);
		changeEvent.setTime(new Timestamp(new Date().getTime()));
		changeEvent.setItem(workItem);

		final WorkItemNotificationCreator instance= new WorkItemNotificationCreator(changeEvent, workItemServer, repositroyItemService);
		instance.fModifier= (IContributor) repositroyItemService.fetchItem(changeEvent.getModifiedBy(), ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
		// Placeholder messages take the place of a computed change description.
		instance.fChangesPlainText= Messages.getString(null, "WorkItemNotificationCreator.CHANGE_DESCRIPTION_PLACE_HOLDER");
		instance.fChangesHTML= Messages.getString(null, "WorkItemNotificationCreator.CHANGE_DESCRIPTION_PLACE_HOLDER_HTML");
		// Immutable empty set, so no attribute filter matches. fOldWorkItemState stays null, so
		// the item is treated as newly created.
		instance.fChangedAttributesIdentifiers= Collections.emptySet();
		instance.fWorkItemWrapper= new WorkItemWrapper(instance.getTemplateEncodingContext(), instance.getNewWorkItemState(), instance.getWorkItemServer(), instance.getRepositoryItemService());
		// Qualified creation is required because ChangeWrapper is an inner class tied to this
		// instance.
		instance.fChangeWrapper= instance.new ChangeWrapper(instance.getTemplateEncodingContext());
		return instance;
	}

	/**
	 * Creates a new instance of <code>WorkItemNotificationCreator</code>.
	 * <p>
	 * This method is only for use in testing. The <code>ChangeEvent</code> is simulated with
	 * default values.
	 * 
	 * @param workItem
	 *            the work item handle
	 * @param modifier
	 *            the contributor handle of the modifier
	 * @param workItemServer
	 *            the work item server
	 * @param repositroyItemService
	 *            the repository item service
	 * @return the new <code>WorkItemNotificationCreator</code> instance
	 * @throws TeamRepositoryException
	 */
	public static WorkItemNotificationCreator newChangedTestInstance(IWorkItemHandle workItem, IContributorHandle modifier, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		final ChangeEvent changeEvent= RepositoryFactory.eINSTANCE.createChangeEvent();
		changeEvent.setModifiedBy(modifier);
		changeEvent.setTime(new Timestamp(new Date().getTime()));
		changeEvent.setItem(workItem);

		final WorkItemNotificationCreator instance= new WorkItemNotificationCreator(changeEvent, workItemServer, repositroyItemService);
		instance.fModifier= (IContributor) repositroyItemService.fetchItem(changeEvent.getModifiedBy(), ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
		instance.fChangesPlainText= Messages.getString(null, "WorkItemNotificationCreator.CHANGE_DESCRIPTION_PLACE_HOLDER");
		instance.fChangesHTML= Messages.getString(null, "WorkItemNotificationCreator.CHANGE_DESCRIPTION_PLACE_HOLDER_HTML");
		// The old state is the same object as the new one, so the item counts as changed rather
		// than new, and every state comparison finds no state change.
		instance.fOldWorkItemState= instance.getNewWorkItemState();
		instance.fChangedAttributesIdentifiers= Collections.emptySet();
		instance.fWorkItemWrapper= new WorkItemWrapper(instance.getTemplateEncodingContext(), instance.getNewWorkItemState(), instance.getWorkItemServer(), instance.getRepositoryItemService());
		instance.fChangeWrapper= instance.new ChangeWrapper(instance.getTemplateEncodingContext());
		return instance;
	}

	/**
	 * Creates a new instance of <code>WorkItemNotificationCreator</code>.
	 * <p>
	 * This method is only for use in testing. The <code>ChangeEvent</code> is simulated with
	 * default values.
	 * 
	 * @param workItem
	 *            the work item handle
	 * @param modifier
	 *            the contributor handle of the modifier
	 * @param workItemServer
	 *            the work item server
	 * @param repositroyItemService
	 *            the repository item service
	 * @return the new <code>WorkItemNotificationCreator</code> instance
	 * @throws TeamRepositoryException
	 */
	public static WorkItemNotificationCreator newCommentsAddedTestInstance(IWorkItemHandle workItem, IContributorHandle modifier, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		final ChangeEvent changeEvent= RepositoryFactory.eINSTANCE.createChangeEvent();
		changeEvent.setModifiedBy(modifier);
		changeEvent.setTime(new Timestamp(new Date().getTime()));
		changeEvent.setItem(workItem);

		final WorkItemNotificationCreator instance= new WorkItemNotificationCreator(changeEvent, workItemServer, repositroyItemService);
		instance.fModifier= (IContributor) repositroyItemService.fetchItem(changeEvent.getModifiedBy(), ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
		instance.fChangesPlainText= Messages.getString(null, "WorkItemNotificationCreator.NEW_COMMENTS_CHANGE_DESCRIPTION_PLACE_HOLDER");
		instance.fChangesHTML= Messages.getString(null, "WorkItemNotificationCreator.NEW_COMMENTS_CHANGE_DESCRIPTION_PLACE_HOLDER_HTML");
		// Oldstate and new state identical, only with different comments list
		instance.fOldWorkItemState= (IWorkItem) instance.getRepositoryItemService().fetchState((IWorkItemHandle) instance.getChangeEvent().getItem(), ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE).getPropertiesArray());
		// Switches the new state to its working copy; that working copy is what receives the
		// placeholder comment below, while the old state keeps the separately fetched list.
		instance.setNewWorkItemState((IWorkItem) instance.getNewWorkItemState().getWorkingCopy());
		final Comment comment= ModelFactory.eINSTANCE.createComment();
		comment.setCreator(modifier);
		comment.setCreationDate(changeEvent.getTime());
		comment.setContent(Messages.getString(null, "WorkItemNotificationCreator.NEW_COMMENT_PLACE_HOLDER"));
		instance.getNewWorkItemState().getComments().append(comment);
		// Immutable single-entry set, so ChangeWrapper.getIsCommentAdded returns true and filters
		// keyed on comments can match.
		instance.fChangedAttributesIdentifiers= Collections.singleton(IWorkItem.COMMENTS_PROPERTY);

		instance.fWorkItemWrapper= new WorkItemWrapper(instance.getTemplateEncodingContext(), instance.getNewWorkItemState(), instance.getWorkItemServer(), instance.getRepositoryItemService());
		instance.fChangeWrapper= instance.new ChangeWrapper(instance.getTemplateEncodingContext());
		return instance;
	}

	private void init() throws TeamRepositoryException {
		// Null when the item was just created; every "is new" check in this class depends on this
		// field.
		fOldWorkItemState= getOldState();

		fModifier= (IContributor) getRepositoryItemService().fetchItem(getChangeEvent().getModifiedBy(), ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
		StringBuilder content= new StringBuilder();
		// The presentation appends the attribute text to content and returns the changed attribute
		// identifiers; the set must be mutable because a link marker may be added to it next.
		fChangedAttributesIdentifiers= getChangePresentation().getChangeText(getLocalizationContext(), content, getWorkItemServer().getAuditableServer(), getNewWorkItemState(), fOldWorkItemState, isWorkItemNew());
		// Link changes are appended after the attribute text in the same buffer.
		boolean linkChanges= fillLinkChanges(content);
		if (linkChanges) {
			// Records link edits among the changed identifiers that the mail filters in
			// shouldReceiveWorkItemMail examine.
			fChangedAttributesIdentifiers.add("linkAttributeIdentifier"); //$NON-NLS-1$
		}
		fChangesPlainText= content.toString();
		// A fresh buffer for the HTML pass. The identifiers returned by getChangeHTML are not
		// used, because the plain-text pass already produced them.
		content= new StringBuilder();
		content.append("<table class=\"changes\">\n"); //$NON-NLS-1$
		getChangePresentation().getChangeHTML(getLocalizationContext(), content, getWorkItemServer().getAuditableServer(), getNewWorkItemState(), fOldWorkItemState, isWorkItemNew());
		// Link rows go inside the table, before it is closed.
		fillLinkHtmlChanges(content);
		content.append("\n</table>\n"); //$NON-NLS-1$
		fChangesHTML= content.toString();
		// Built last and reused for every recipient; ChangeWrapper reads the description fields
		// lazily.
		fWorkItemWrapper= new WorkItemWrapper(getTemplateEncodingContext(), getNewWorkItemState(), getWorkItemServer(), getRepositoryItemService());
		fChangeWrapper= new ChangeWrapper(getTemplateEncodingContext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Recipient> computeRecipients(final ItemReadPermissionChecker itemReadPermissionChecker, final Log log) throws TeamRepositoryException {
		// Filled by the collector below through Recipient.addToSetIfValid.
		final Set<Recipient> recipients= new HashSet<Recipient>();

		// The local class captures the permission checker, the log and the result set. A
		// TeamRepositoryException for one contributor is logged, if a log was given, and
		// swallowed, so the remaining candidates are still considered.
		class RecipientsCollector {
			public void considerRecipient(IContributor contributor, final WorkItemRelationship relation, Recipient.Relation recipientRelation, boolean isAddedSubscriber) {
				try {
					// The mail preferences are checked first; the read-permission check on the new
					// state runs only if the preferences accept the change.
					if (shouldReceiveWorkItemMail(contributor, relation, isAddedSubscriber) && itemReadPermissionChecker.hasPermissions(contributor, getNewWorkItemState())) {
						Recipient.createFromContributor(contributor, recipientRelation, WorkItemNotificationCreator.this.useHtmlFormat(contributor)).addToSetIfValid(recipients);
					}
				} catch (TeamRepositoryException e) {
					if (log != null) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		RecipientsCollector collector= new RecipientsCollector();

		// modifier
		IContributor modifier= resolveContributor(getChangeEvent().getModifiedBy());
		WorkItemRelationship relation= WorkItemRelationship.MODIFIER;
		collector.considerRecipient(modifier, relation, Recipient.Relation.MODIFIER, false);
		// owner
		IContributor owner= resolveContributor(getNewWorkItemState().getOwner());
		// An owner who made the change is filtered under the MODIFIER relationship, but is still
		// added with the OWNER recipient relation.
		relation= modifier.sameItemId(owner) ? WorkItemRelationship.MODIFIER : WorkItemRelationship.OWNER;
		collector.considerRecipient(owner, relation, Recipient.Relation.OWNER, false);
		// A new item has no old state and so no previous owner.
		if (fOldWorkItemState != null) {
			final IContributor previousOwner= resolveContributor(fOldWorkItemState.getOwner());
			// The previous owner is considered only when ownership changed; for example, after
			// reassignment from A to B, both A and B are considered.
			if (!owner.sameItemId(previousOwner)) {
				relation= modifier.sameItemId(previousOwner) ? WorkItemRelationship.MODIFIER : WorkItemRelationship.OWNER;
				collector.considerRecipient(previousOwner, relation, Recipient.Relation.OWNER, false);
			}
		}

		// subscribers
		IContributorHandle[] subscribers= getNewWorkItemState().getSubscriptions().getContents();
		// creator
		IContributor creator= resolveContributor(getNewWorkItemState().getCreator());
		// The creator is considered only as one of the subscribers; a creator who is not
		// subscribed is never a candidate here.
		for (int i= 0; i < subscribers.length; i++) {
			IContributor subscriber= resolveContributor(subscribers[i]);
			if (subscriber.sameItemId(creator)) {
				relation= getCreatorRelation(creator, modifier);
				collector.considerRecipient(creator, relation, Recipient.Relation.CREATOR, false);
			} else {
				relation= modifier.sameItemId(subscriber) ? WorkItemRelationship.MODIFIER : WorkItemRelationship.SUBSCRIBER;
				collector.considerRecipient(subscriber, relation, Recipient.Relation.SUBSCRIBER, false);
			}
		}
		
		// consider newly subscribed subscribers
		IContributorHandle[] oldSubscribers= fOldWorkItemState != null ? fOldWorkItemState.getSubscriptions().getContents() : null;
		ItemHandleAwareHashSet<IContributorHandle> addedSubscribers= new ItemHandleAwareHashSet<IContributorHandle>();
		// Added subscribers are the new list minus the old one; for example, old {A, B} and new
		// {B, C} leave {C}.
		addedSubscribers.addAll(Arrays.asList(subscribers));
		if (oldSubscribers != null) {
			addedSubscribers.removeAll(Arrays.asList(oldSubscribers));
		}
		for (IContributorHandle addedSubscriberHandle : addedSubscribers) {
			IContributor addedSubscriber = resolveContributor(addedSubscriberHandle);
			// Each added subscriber was already considered in the loop above. This second pass,
			// with isAddedSubscriber true, lets mailWhenSubscribed admit them even when their
			// filters rejected the first pass. The modifier is excluded, so subscribing yourself
			// sends no mail this way.
			if (!modifier.sameItemId(addedSubscriber)) {
				collector.considerRecipient(addedSubscriber, WorkItemRelationship.SUBSCRIBER, Recipient.Relation.SUBSCRIBER, true);
			}
		}

		return recipients;
	}

	/**
	 * Inverts the filter map into the changes that the given relationship wants. For example,
	 * {COMPLETED: [OWNER, SUBSCRIBER], OTHER_CHANGE: [CREATOR]} with OWNER yields {COMPLETED}.
	 */
	private Set<WorkItemChange> filterChangesByRelationship(Map<WorkItemChange, List<WorkItemRelationship>> filters, WorkItemRelationship relation) {
		final Set<WorkItemChange> results= new HashSet<WorkItemChange>();
		for (Map.Entry<WorkItemChange, List<WorkItemRelationship>> filterEntry : filters.entrySet()) {
			WorkItemChange change= filterEntry.getKey();
			List<WorkItemRelationship> relations= filterEntry.getValue();
			if (relations.contains(relation)) {
				results.add(change);
			}
		}
		return results;
	}

	/**
	 * The creator is filtered as MODIFIER only when they made this change to an existing item; on
	 * creation they stay CREATOR, so creation filters apply. This calls getOldState again rather
	 * than reading fOldWorkItemState.
	 */
	private WorkItemRelationship getCreatorRelation(IContributor creator, IContributor modifier) throws TeamRepositoryException {
		final boolean isNotNewItem= getOldState() != null;
		return (modifier.sameItemId(creator) && isNotNewItem) ? WorkItemRelationship.MODIFIER : WorkItemRelationship.CREATOR;
	}

	/**
	 * An item is new exactly when no old state was found.
	 */
	private boolean isWorkItemNew() {
		if (fOldWorkItemState == null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks are applied in order: the added-subscriber override, the global receiveMails switch,
	 * the creation filter, the OTHER_CHANGE catch-all, and then each selected change kind. The
	 * first check that decides returns; if none matches, the result is false. getBoolean defaults
	 * both settings to true when absent.
	 */
	private boolean shouldReceiveWorkItemMail(IContributor contributor, WorkItemRelationship relation, boolean isAddedSubscriber) throws TeamRepositoryException {
		IMemento workItemsConfig= getContributorConfiguration(contributor, "workitems"); //$NON-NLS-1$
		// Filters come from the contributor's own "workitems" configuration, so each candidate is
		// evaluated on their own settings.
		final Map<WorkItemChange, List<WorkItemRelationship>> filters= WorkItemNotificationFilter.createFrom(workItemsConfig);
		final Set<WorkItemChange> changes= filterChangesByRelationship(filters, relation);

		// Newly added subscribers receive a mail if the respective setting
		// allows it, no matter about the receiveMails and the configured
		// changes settings.
		if (isAddedSubscriber && getBoolean(workItemsConfig, "mailWhenSubscribed", true)) { //$NON-NLS-1$
			return true;
		}

		// Second criterium: should a mail about this work item be received at all?
		if (!getBoolean(workItemsConfig, "receiveMails", true)) { //$NON-NLS-1$
			return false;
		}

		// Third criterium: Does the kind of change fulfill the filter settings?

		if (isWorkItemNew() && !changes.contains(WorkItemChange.WORK_ITEM_CREATED_REOPENED)) {
			return false;
		}

		// TODO can be optimized by querying the change presentation directly to see
		// whether something has changed that is not expressed by filters.
		if (changes.contains(WorkItemChange.OTHER_CHANGE)) {
			// Copied because removeAll would otherwise change the shared identifier set. If any
			// changed identifier is not covered by a specific attribute filter, this counts as
			// another change. For example, changed {a, b} with only b in the attribute set leaves
			// {a}, so mail is sent.
			final List<String> changedAttributesIdsCopy= new ArrayList<String>(fChangedAttributesIdentifiers);
			final Set<String> attributeIdenfitiers= WorkItemChange.getAttributeIdenfitiers();
			changedAttributesIdsCopy.removeAll(attributeIdenfitiers);
			if (!changedAttributesIdsCopy.isEmpty()) {
				return true;
			}
		}

		// general attribute change
		for (WorkItemChange change : changes) {
			// A generic change kind decides for itself whether any of the changed identifiers
			// match it.
			if (change.isGeneric() && change.applies(fChangedAttributesIdentifiers)) {
				return true;
			}
			// Try all attribute change options:
			if (!change.isGeneric()) {
				switch (change) {
					case WORK_ITEM_CREATED_REOPENED: {
						if (isWorkItemNew()) {
							return true;
						}

						// fOldWorkItemState is non-null here, because the new-item case has
						// already returned.
						if (getNewWorkItemState().getState2().equals(fOldWorkItemState.getState2())) {
							break; // State did not change at all, nothing to check here.
						}

						// With no workflow info found, state groups can't be compared and this
						// kind does not match.
						final IWorkflowInfo workFlowInfo= getWorkItemServer().findWorkflowInfo(getNewWorkItemState(), null);
						if (workFlowInfo != null) {
							final int newStateGroup= workFlowInfo.getStateGroup(getNewWorkItemState().getState2());
							final int oldStateGroup= workFlowInfo.getStateGroup(fOldWorkItemState.getState2());
							// from the closed states group back to the open states group
							if (oldStateGroup == 2 && newStateGroup == 1) {
								return true;
							}
						}
						break;
					}

					case WORK_ITEM_COMPLETED: {
						if (isWorkItemNew()) {
							break; // Not an attribute change to another state.
						}

						if (getNewWorkItemState().getState2().equals(fOldWorkItemState.getState2())) {
							break; // State did not change at all, nothing to check here.
						}

						final IWorkflowInfo workFlowInfo= getWorkItemServer().findWorkflowInfo(getNewWorkItemState(), null);
						if (workFlowInfo != null) {
							final int newStateGroup= workFlowInfo.getStateGroup(getNewWorkItemState().getState2());
							final int oldStateGroup= workFlowInfo.getStateGroup(fOldWorkItemState.getState2());
							// A change between two states of the same group does not count as
							// completion.
							if (oldStateGroup != newStateGroup) { // State group did change.
								// into the closed states group
								if (newStateGroup == 2) {
									return true;
								}
							}
						}
						break;
					}

					case START_STOP_WORKING_CHANGE: {
						if (isWorkItemNew()) {
							break; // Not an attribute change to another state.
						}

						if (getNewWorkItemState().getState2().equals(fOldWorkItemState.getState2())) {
							break; // State did not change at all, nothing to check here.
						}

						final IWorkflowInfo workFlowInfo= getWorkItemServer().findWorkflowInfo(getNewWorkItemState(), null);
						if (workFlowInfo != null) {
							final int newStateGroup= workFlowInfo.getStateGroup(getNewWorkItemState().getState2());
							final int oldStateGroup= workFlowInfo.getStateGroup(fOldWorkItemState.getState2());
							// Only a move between groups counts, whether into or out of group 4.
							if (oldStateGroup != newStateGroup) { // State group did change.
								// into or out of the in progress states group
								if (oldStateGroup == 4 || newStateGroup == 4) {
									return true;
								}
							}
						}
						break;
					}

					case OTHER_STATE_CHANGE: {
						if (isWorkItemNew()) {
							break; // Not an attribute change to another state.
						}

						if (getNewWorkItemState().getState2().equals(fOldWorkItemState.getState2())) {
							break; // State did not change at all, nothing to check here.
						}

						final IWorkflowInfo workFlowInfo= getWorkItemServer().findWorkflowInfo(getNewWorkItemState(), null);
						if (workFlowInfo != null) {
							final int newStateGroup= workFlowInfo.getStateGroup(getNewWorkItemState().getState2());
							final int oldStateGroup= workFlowInfo.getStateGroup(fOldWorkItemState.getState2());
							// Matches a state change that stays within one group, such as a move
							// between two states of the same group.
							if (oldStateGroup == newStateGroup) { // no states group change.
								return true;
							}
						}
						break;
					}

					default :
						break;
				}
			}
		}

		// Criterium not fulfilled:
		return false;
	}

	/**
	 * Reads link changes from the event's string extensions. "reference_types" is extended by
	 * "reference_types1", "reference_types2" and so on, joined with no separator, and split on
	 * ':'. For example, "a:b" plus ":c" gives the types a, b and c. Each type's added and deleted
	 * counts select that many indexed comment extensions. Returns true if any type had a nonzero
	 * count.
	 */
	private boolean fillLinkChanges(StringBuilder mailTemp) {
		boolean changes= false;
		String allinonetypes= getChangeEvent().getStringExtension("reference_types"); //$NON-NLS-1$
		if (allinonetypes == null) {
			return changes;
		}
		// Stops at the first missing index, so any chunks after a gap are ignored.
		for (int i= 1; getChangeEvent().getStringExtension("reference_types" + i) != null; i++) { //$NON-NLS-1$
			allinonetypes= allinonetypes + getChangeEvent().getStringExtension("reference_types" + i); //$NON-NLS-1$
		}
		// Empty entries, such as those from "::" or a leading ':', are skipped by the length check
		// below.
		String[] reftypes= allinonetypes.split(":"); //$NON-NLS-1$
		for (String referenceType : reftypes) {
			if (referenceType.length() > 0) {
				String addedcountString= getChangeEvent().getStringExtension(referenceType + "_added_count"); //$NON-NLS-1$
				String deletedcountString= getChangeEvent().getStringExtension(referenceType + "_deleted_count"); //$NON-NLS-1$
				// A type missing either count is skipped entirely.
				if (addedcountString == null || deletedcountString == null) {
					continue;
				}
				// A non-numeric count throws NumberFormatException, which passes out of init and
				// the factory.
				int addedcount= Integer.parseInt(addedcountString);
				int deletedcount= Integer.parseInt(deletedcountString);
				if (addedcount == 0 && deletedcount == 0) {
					continue;
				}
				changes= true;
				// The type name is bound into the localized link label.
				mailTemp.append(NLS.bind(DefaultChangePresentation.getLinkLabel(getLocalizationContext()), referenceType));
				mailTemp.append(":\n"); //$NON-NLS-1$
				if (addedcount > 0) {
					mailTemp.append("    "); //$NON-NLS-1$
					mailTemp.append(DefaultChangePresentation.getAddedLabel(getLocalizationContext()));
					mailTemp.append(":\n"); //$NON-NLS-1$
					for (int commentIndex= 0; commentIndex < addedcount; commentIndex++) {
						String comment= getChangeEvent().getStringExtension(referenceType + "_added_comment" + commentIndex); //$NON-NLS-1$
						DefaultChangePresentation.skip(mailTemp, 14);
						mailTemp.append(comment);
						mailTemp.append('\n');
					}
				}
				if (deletedcount > 0) {
					mailTemp.append("    "); //$NON-NLS-1$
					mailTemp.append(DefaultChangePresentation.getRemovedLabel(getLocalizationContext()));
					mailTemp.append(":\n"); //$NON-NLS-1$
					for (int commentIndex= 0; commentIndex < deletedcount; commentIndex++) {
						String comment= getChangeEvent().getStringExtension(referenceType + "_deleted_comment" + commentIndex); //$NON-NLS-1$
						DefaultChangePresentation.skip(mailTemp, 14);
						mailTemp.append(comment);
						mailTemp.append('\n');
					}
				}
			}
		}

		return changes;
	}

	/**
	 * HTML counterpart of fillLinkChanges, with the same extension parsing and skipping rules. It
	 * adds one table row per changed type: the escaped label cell, then a cell listing the added
	 * and then the removed entries.
	 */
	private void fillLinkHtmlChanges(StringBuilder mailTemp) {
		String allinonetypes= getChangeEvent().getStringExtension("reference_types"); //$NON-NLS-1$
		if (allinonetypes == null) {
			return;
		}
		for (int i= 1; getChangeEvent().getStringExtension("reference_types" + i) != null; i++) { //$NON-NLS-1$
			allinonetypes= allinonetypes + getChangeEvent().getStringExtension("reference_types" + i); //$NON-NLS-1$
		}
		String[] reftypes= allinonetypes.split(":"); //$NON-NLS-1$
		for (String referenceType : reftypes) {
			if (referenceType.length() > 0) {
				String addedcountString= getChangeEvent().getStringExtension(referenceType + "_added_count"); //$NON-NLS-1$
				String deletedcountString= getChangeEvent().getStringExtension(referenceType + "_deleted_count"); //$NON-NLS-1$
				if (addedcountString == null || deletedcountString == null) {
					continue;
				}
				int addedcount= Integer.parseInt(addedcountString);
				int deletedcount= Integer.parseInt(deletedcountString);
				if (addedcount == 0 && deletedcount == 0) {
					continue;
				}

				mailTemp.append("<tr><td>"); //$NON-NLS-1$
				// The type name comes from event data, so it is escaped before being bound into
				// the label.
				mailTemp.append(NLS.bind(DefaultChangePresentation.getLinkLabel(getLocalizationContext()), escapeHtml(referenceType)));
				mailTemp.append("&nbsp;"); //$NON-NLS-1$
				mailTemp.append("</td><td>"); //$NON-NLS-1$

				if (addedcount > 0) {
					mailTemp.append(DefaultChangePresentation.getAddedLabel(getLocalizationContext()));
					mailTemp.append(':');
					mailTemp.append("\n<br />"); //$NON-NLS-1$
					for (int commentIndex= 0; commentIndex < addedcount; commentIndex++) {
						String comment= getChangeEvent().getStringExtension(referenceType + "_added_comment" + commentIndex); //$NON-NLS-1$
						// appendComment turns an entry that ends in a parenthesized URL into a
						// link.
						appendComment(mailTemp, comment);
					}
				}
				if (deletedcount > 0) {
					mailTemp.append(DefaultChangePresentation.getRemovedLabel(getLocalizationContext()));
					mailTemp.append(':');
					mailTemp.append("\n<br />"); //$NON-NLS-1$
					for (int commentIndex= 0; commentIndex < deletedcount; commentIndex++) {
						String comment= getChangeEvent().getStringExtension(referenceType + "_deleted_comment" + commentIndex); //$NON-NLS-1$
						appendComment(mailTemp, comment);
					}
				}
				mailTemp.append("</td></tr>"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Always writes the indent, even for a null comment. It uses the last '(' and the last ')' in
	 * the comment. If the text between them parses as a java.net.URL, it writes an anchor;
	 * otherwise it writes the whole escaped comment followed by a line break. For example, "Task 5
	 * (u)", where u parses, becomes a link to u with the text "Task 5".
	 */
	private void appendComment(StringBuilder mailTemp, String comment) {
		mailTemp.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
		if (comment != null) {
			int openingBrackedIndex= comment.lastIndexOf('(');
			int closingBrackedIndex= comment.lastIndexOf(')');
			// A '(' at index 0 leaves no link text, so the comment is written as plain text.
			if (openingBrackedIndex > 0 && closingBrackedIndex > openingBrackedIndex) {
				String urlCandidate= comment.substring(openingBrackedIndex + 1, closingBrackedIndex);
				try {
					new URL(urlCandidate); // validate URL if there is a valid url
					// Ends the link text one character before the '(' and so drops that character.
					String linkText= comment.substring(0, openingBrackedIndex - 1);
					mailTemp.append("<a href=\""); //$NON-NLS-1$
					mailTemp.append(escapeHtml(urlCandidate));
					mailTemp.append("\">"); //$NON-NLS-1$
					mailTemp.append(escapeHtml(linkText));
					mailTemp.append("</a>"); //$NON-NLS-1$
					return;
				} catch (MalformedURLException e) {
					mailTemp.append(escapeHtml(comment));
				}
			} else {
				mailTemp.append(escapeHtml(comment));
			}
			mailTemp.append("\n<br />"); //$NON-NLS-1$
		}
	}

	/**
	 * Escapes the five HTML-significant characters one at a time; for example, a<b & 'c' becomes
	 * a&lt;b &amp; &#39;c&#39;. A null argument throws NullPointerException when its length is
	 * read.
	 */
	private static String escapeHtml(String text) {
		StringBuilder result= new StringBuilder(text.length());
		for (int i= 0; i < text.length(); i++) {
			char c= text.charAt(i);
			switch (c) {
				case '<':
					result.append("&lt;"); //$NON-NLS-1$
					break;
				case '>':
					result.append("&gt;"); //$NON-NLS-1$
					break;
				case '&':
					result.append("&amp;"); //$NON-NLS-1$
					break;
				case '"':
					result.append("&quot;"); //$NON-NLS-1$
					break;
				case '\'':
					result.append("&#39;"); //$NON-NLS-1$
					break;
				default :
					result.append(c);
					break;
			}
		}
		return result.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected WorkItemTemplateEvaluationContext getTemplateEvaluationContextForRecipient(Recipient recipient) {
		// Only the recipient and relation wrappers are built per recipient; the work item and
		// change wrappers built earlier are shared across all recipients.
		IAttributeWrapper recipientRelation= new ContributorRelationWrapper(getTemplateEncodingContext(), recipient.getRelation().getIdentifier());
		return WorkItemTemplateEvaluationContext.newWorkItemChangedContext(fWorkItemWrapper, fChangeWrapper, ContributorWrapper.getInstanceFromRecipient(getTemplateEncodingContext(), recipient), recipientRelation);
	}

	/**
	 * Returns the HTML table built by init, or the placeholder text in test instances.
	 */
	public String getChangesHtml() {
		return fChangesHTML;
	}

	/**
	 * Wrapper class for change objects.
	 */
	public class ChangeWrapper extends AbstractAttributeWrapper {

		/**
		 * Each of these wrappers is created on first access and cached for later template calls.
		 */
		private IAttributeWrapper fChangeDescription;

		private IAttributeWrapper fDateWrapper;

		private IAttributeWrapper fContributorWrapper;

		/**
		 * Constructor
		 * 
		 * @param encodingContext
		 */
		public ChangeWrapper(ITemplateEncodingContext encodingContext) {
			super(encodingContext);
		}

		public IAttributeWrapper getDescription() throws TeamRepositoryException {
			if (fChangeDescription == null) {
				// Holds both renderings; fChangesHTML and fChangesPlainText must already be set
				// when this is first called.
				fChangeDescription= new HTMLAttributeWrapper(fContext, fChangesHTML, fChangesPlainText);
			}
			return fChangeDescription;
		}

		/**
		 * Uses the same rule as isWorkItemNew: a missing old state means the item was created.
		 */
		public boolean getIsCreation() {
			if (fOldWorkItemState == null) {
				return true;
			} else {
				return false;
			}
		}

		public IAttributeWrapper getDate() {
			if (fDateWrapper == null) {
				if (getIsCreation()) {
					// A creation is dated by the work item's creation date; any other change is
					// dated by the event time. The first result is cached.
					fDateWrapper= new DateWrapper(fContext, getNewWorkItemState().getCreationDate(), ""); //$NON-NLS-1$
				} else {
					fDateWrapper= new DateWrapper(fContext, getChangeEvent().getTime(), ""); //$NON-NLS-1$
				}
			}
			return fDateWrapper;
		}

		public boolean getIsCommentAdded() {
			// True when the comments property is among the changed identifiers, as in the
			// comments-added test instance.
			return fChangedAttributesIdentifiers.contains(IWorkItem.COMMENTS_PROPERTY);
		}

		public IAttributeWrapper getContributor() throws TeamRepositoryException {
			if (fContributorWrapper == null) {
				// Wraps the modifier fetched by init or by a test factory.
				fContributorWrapper= ContributorWrapper.getInstanceFromContributor(fContext, fModifier);
			}
			return fContributorWrapper;
		}

		@Override
		public String getRaw() {
			// Raw value is the plain-text change description.
			return fChangesPlainText;
		}

	}

}
