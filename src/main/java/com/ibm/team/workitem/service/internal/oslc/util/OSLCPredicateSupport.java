package com.ibm.team.workitem.service.internal.oslc.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.VariableAttributeExpression;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.expression.variables.StatusVariable;
import com.ibm.team.workitem.common.internal.expression.WorkItemQueryAttributeFactory;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.workflow.IStateGroup;
import com.ibm.team.workitem.common.workflow.IStateGroup.OSLCGroup;
import com.ibm.team.workitem.common.workflow.IStateGroups;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides common handling to respond to OSLC queries with predicates such as
 * closed.
 */
public class OSLCPredicateSupport
{
	private final IWorkItemCommon fWorkItemCommon;
	private final IProjectAreaHandle fProjectArea;
	private IStateGroups fStateGroups;

	public OSLCPredicateSupport(IWorkItemCommon workItemCommon, IProjectAreaHandle projectArea)
	{
		super();
		fWorkItemCommon = workItemCommon;
		fProjectArea = projectArea;
	}

	/**
	 * Cache and return the state groups related in the factory project area.
	 * 
	 * @return the state groups related to the project area.
	 * @throws TeamRepositoryException
	 */
	private IStateGroups getStateGroups() throws TeamRepositoryException
	{
		// The state groups are fetched once per instance and reused by every predicate and
		// evaluator; a null result from the workflow manager would be fetched again on the next
		// call.
		if (fStateGroups == null)
		{
			fStateGroups = fWorkItemCommon.getWorkflowManager().getStateGroups(fProjectArea, null);
		}
		return fStateGroups;
	}

	/**
	 * Get the state groups for an oslc group.
	 * 
	 * @param group
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<IStateGroup> getStateGroups(OSLCGroup group) throws TeamRepositoryException
	{
		return getStateGroups().getStateGroups(group);
	}

	/**
	 * Create a predicate examiner to avoid duplicating information gathering
	 * when doing multiple predicate examinations on a work item.
	 * 
	 * @param workItem
	 * 
	 * @return a predicate examiner
	 * @throws TeamRepositoryException
	 */
	public OslcPredicateEvaluator getPredicateEvaluator(IWorkItem workItem) throws TeamRepositoryException
	{
		return new OslcPredicateEvaluator(workItem);
	}

	/**
	 * Gets the expression for closed predicate.
	 * 
	 * @param invert
	 *            if the predicate should be for not closed
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	public Expression getClosedPredicate(boolean invert) throws TeamRepositoryException
	{
		// When the project area maps no state group to the closed OSLC group, the query falls back
		// to the top-level state category passed as 2, the same one used for fixed.
		List<IStateGroup> oslcGroups = getStateGroups(OSLCGroup.CLOSED);

		if (oslcGroups.isEmpty())
		{
			return getTopLevelStateGroupExpression(2, invert);
		} else
		{
			return createStateGroupExpression(oslcGroups, invert);
		}

	}

	/**
	 * Gets the expression for fixed predicate.
	 * 
	 * @param invert
	 *            if the predicate should be for not fixed
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	public Expression getFixedPredicate(boolean invert) throws TeamRepositoryException
	{
		List<IStateGroup> oslcGroups = getStateGroups(OSLCGroup.FIXED);

		if (oslcGroups.isEmpty())
		{
			// Fixed shares the closed fallback category, so without a fixed mapping a fixed query
			// matches every closed work item.
			return getTopLevelStateGroupExpression(2, invert);
		} else
		{
			return createStateGroupExpression(oslcGroups, invert);
		}
	}

	/**
	 * Gets the expression for inprogress predicate.
	 * 
	 * @param invert
	 *            if the predicate should be for not in progress
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	public Expression getInProgressPredicate(boolean invert) throws TeamRepositoryException
	{
		List<IStateGroup> oslcGroups = getStateGroups(OSLCGroup.INPROGRESS);

		if (oslcGroups.isEmpty())
		{
			// Without an in-progress mapping the query falls back to the top-level category passed
			// as 4.
			return getTopLevelStateGroupExpression(4, invert);
		} else
		{
			return createStateGroupExpression(oslcGroups, invert);
		}
	}

	/**
	 * Gets the expression for approved predicate.
	 * 
	 * @param invert
	 *            if the predicate should be for not approved
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	public Expression getApprovedPredicate(boolean invert) throws TeamRepositoryException
	{
		List<IStateGroup> oslcGroups = getStateGroups(OSLCGroup.APPROVED);

		if (oslcGroups.isEmpty())
		{
			// Without an approved mapping the predicate is decided by approval descriptors of the
			// approval type instead of by workflow state.
			return getApprovalExpression(WorkItemApprovals.APPROVAL_TYPE, invert);
		} else
		{
			return createStateGroupExpression(oslcGroups, invert);
		}
	}

	/**
	 * Gets the expression for reviewed predicate.
	 * 
	 * @param invert
	 *            if the predicate should be for not reviewed
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	public Expression getReviewedPredicate(boolean invert) throws TeamRepositoryException
	{
		List<IStateGroup> oslcGroups = getStateGroups(OSLCGroup.REVIEWED);

		if (oslcGroups.isEmpty())
		{
			return getApprovalExpression(WorkItemApprovals.REVIEW_TYPE, invert);
		} else
		{
			return createStateGroupExpression(oslcGroups, invert);
		}
	}

	/**
	 * Gets the expression for verified predicate.
	 * 
	 * @param invert
	 *            if the predicate should be for not verified
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	public Expression getVerifiedPredicate(boolean invert) throws TeamRepositoryException
	{
		List<IStateGroup> oslcGroups = getStateGroups(OSLCGroup.VERIFIED);

		if (oslcGroups.isEmpty())
		{
			return getApprovalExpression(WorkItemApprovals.VERIFICATION_TYPE, invert);
		} else
		{
			return createStateGroupExpression(oslcGroups, invert);
		}
	}

	/**
	 * Gets the expression based on stateGroup.
	 * 
	 * @param oslcGroups
	 *            description of group
	 * @param invert
	 *            if the predicate should be for not
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	private Expression createStateGroupExpression(List<IStateGroup> oslcGroups, boolean invert)
			throws TeamRepositoryException
	{
		IQueryableAttribute stateGroupAttribute = getAttribute("stateGroup2"); //$NON-NLS-1$

		// Inverting turns "in any of the groups" into "in none of the groups", so the OR of equals
		// becomes an AND of not-equals; with two groups A and B, not-closed reads state group != A
		// AND state group != B.
		Term term = new Term(invert ? Term.Operator.AND : Term.Operator.OR);
		AttributeOperation operator = invert ? AttributeOperation.STATE_GROUP_NOT_EQUALS
				: AttributeOperation.STATE_GROUP_EQUALS;
		// An empty list yields a term with no children; the public callers never pass one because
		// they take the fallback branch instead.
		for (IStateGroup stateGroup : oslcGroups)
		{
			term.add(new AttributeExpression(stateGroupAttribute, operator, stateGroup));
		}
		return term;
	}

	/**
	 * Gets the expression for a top level state group.
	 * 
	 * @param stateGroup
	 *            the top level state group
	 * @param invert
	 *            if the predicate should be for not
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	private Expression getTopLevelStateGroupExpression(int stateGroup, boolean invert) throws TeamRepositoryException
	{
		IQueryableAttribute state = getAttribute(IWorkItem.STATE_PROPERTY);

		// The status variable stands for every state in the given top-level category, so one
		// expression covers all of them.
		StatusVariable variable = new StatusVariable(stateGroup);

		AttributeOperation operator = invert ? AttributeOperation.NOT_EQUALS : AttributeOperation.EQUALS;
		return new VariableAttributeExpression(state, operator, (IAttributeVariable) variable);
	}

	/**
	 * Gets the expression for an approval type predicate.
	 * 
	 * @param approvaltype
	 *            the approval type
	 * @param invert
	 *            if the predicate should be for not approved
	 * 
	 * @return the predicate expression
	 * @throws TeamRepositoryException
	 */
	private Expression getApprovalExpression(IApprovalType approvaltype, boolean invert) throws TeamRepositoryException
	{
		IQueryableAttribute approvalDescriptor = getAttribute(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY);
		IQueryableAttribute cumulativeState = approvalDescriptor
				.getChildAttribute(WorkItemQueryAttributeFactory.APPROVAL_DESC_CUMULATIVE_STATE_IDENTIFIER_PROPERTY);
		IQueryableAttribute type = approvalDescriptor
				.getChildAttribute(WorkItemQueryAttributeFactory.APPROVAL_DESC_TYPE_IDENTIFIER_PROPERTY);

		// Both conditions apply to the same approval descriptor attribute: its type must match and
		// its cumulative state must be approved.
		Term term = new Term(Term.Operator.AND);
		// The same operator is applied to both conditions when inverted, so the inverted term
		// requires a different type and a non-approved state together.
		AttributeOperation operator = invert ? AttributeOperation.NOT_EQUALS : AttributeOperation.EQUALS;
		term.add(new AttributeExpression(type, operator, approvaltype.getIdentifier()));
		term.add(new AttributeExpression(cumulativeState, operator, WorkItemApprovals.APPROVED_STATE.getIdentifier()));
		return term;
	}

	/**
	 * 
	 * @param attributeIdentifier
	 *            the identifier of the attribute
	 * 
	 * @return the attribute type
	 * @throws TeamRepositoryException
	 */
	private IQueryableAttribute getAttribute(String attributeIdentifier) throws TeamRepositoryException
	{
		// Attributes are looked up in the project area on each call; nothing is cached here.
		IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
		return factory.findAttribute(fProjectArea, attributeIdentifier, fWorkItemCommon.getAuditableCommon(), null);
	}

	/**
	 * Computes the same predicates as the query methods but directly against one work item,
	 * gathering its workflow data once in the constructor.
	 */
	public class OslcPredicateEvaluator
	{
		private final IWorkItem fWorkItem;
		private final IWorkflowInfo fWorkflowInfo;
		private final IStateGroup fWorkItemStateResolutionGroup;
		private final IStateGroup fWorkItemStateGroup;
		private Map<IApprovalType, List<IApprovalDescriptor>> fWorkItemApprovalDescriptors;

		private OslcPredicateEvaluator(IWorkItem workItem) throws TeamRepositoryException
		{
			fWorkItem = workItem;
			// Workflow info and both state groups are resolved eagerly, so building an evaluator
			// costs lookups even if no predicate is later evaluated.
			fWorkflowInfo = fWorkItemCommon.findWorkflowInfo(fWorkItem, null);
			// One group is matched with the resolution and one without, so a state group defined
			// for a specific resolution takes precedence over one defined for the state alone.
			fWorkItemStateResolutionGroup = fWorkflowInfo.getStateGroup(fWorkItem.getState2(),
					fWorkItem.getResolution2());
			fWorkItemStateGroup = fWorkflowInfo.getStateGroup(fWorkItem.getState2(), null);
		}

		/**
		 * Return information about a specific approval type. If null, then the
		 * work item does not participate in this approval type.
		 * 
		 * @param approvaltype
		 * @return information on the approval or null if not participating
		 */
		private List<IApprovalDescriptor> getWorkItemApprovalDescriptors(IApprovalType approvaltype)
		{
			// The map is built on first use and then reused, so later changes to the work item's
			// approvals are not seen by this evaluator.
			if (fWorkItemApprovalDescriptors == null)
			{
				fWorkItemApprovalDescriptors = new HashMap<IApprovalType, List<IApprovalDescriptor>>();
				List<IApprovalDescriptor> approvals = fWorkItem.getApprovals().getDescriptors();
				if (approvals != null && approvals.size() > 0)
				{
					for (IApprovalDescriptor approvalDescriptor : approvals)
					{
						// Descriptors are grouped by type; several descriptors of the same type
						// all land in one list in their original order.
						IApprovalType type = WorkItemApprovals.getType(approvalDescriptor.getTypeIdentifier());
						List<IApprovalDescriptor> descriptors = fWorkItemApprovalDescriptors.get(type);
						if (descriptors == null)
						{
							descriptors = new ArrayList<IApprovalDescriptor>();
							fWorkItemApprovalDescriptors.put(type, descriptors);
						}
						descriptors.add(approvalDescriptor);
					}
				}
			}
			// Returns null both when the work item has no approvals and when it has none of this
			// type.
			return fWorkItemApprovalDescriptors.get(approvaltype);
		}

		/**
		 * Return the state group for the OSLC group state. This will be the
		 * matching OSLCGroup state group or if there is no matching OSLCGroup
		 * state group assigned to the work item defaults to the current state
		 * assigned to the work item. If null then the work item is NOT in the
		 * particular closed group.
		 * 
		 * @param oslcGroup
		 *            group in which the work item may be in
		 * @return state group for the work item or null if none match.
		 * @throws TeamRepositoryException
		 */
		private IStateGroup getStateGroupForOslcGroup(OSLCGroup oslcGroup) throws TeamRepositoryException
		{
			List<IStateGroup> stateGroups = getStateGroups(oslcGroup);
			if (stateGroups == null || stateGroups.isEmpty())
			{
				return null;
			}

			// The resolution-specific group is tried before the state-only group, matching the
			// precedence set up in the constructor.
			if (fWorkItemStateResolutionGroup != null && stateGroups.contains(fWorkItemStateResolutionGroup))
			{
				return fWorkItemStateResolutionGroup;
			}

			if (fWorkItemStateGroup != null && stateGroups.contains(fWorkItemStateGroup))
			{
				return fWorkItemStateGroup;
			}
			// defaults to none if doesn't match
			return null;
		}

		/**
		 * Determines whether the work item is in the state group category
		 * specified. This is used when there is no OSLCGroup state group
		 * assigned.
		 * 
		 * @param oslcGroup
		 *            group in which the work item may be in
		 * @param stateGroupCategory
		 *            name of state group category
		 * 
		 * @return if the work item is in the state group category
		 * @throws TeamRepositoryException
		 */
		private boolean evaluateUsingStateGroupCategory(OSLCGroup oslcGroup, String stateGroupCategory)
				throws TeamRepositoryException
		{
			IStateGroup stateGroup = getStateGroupForOslcGroup(oslcGroup);
			// A mapped OSLC state group that contains the work item decides the answer on its own;
			// the category check runs only when there is no such match.
			if (stateGroup != null)
			{
				return true;
			} else
			{
				if (fWorkItemStateGroup != null)
				{
					// Compares the top-level category id of the current state, for example
					// "closed" or "inprogress", with the category the caller asks for.
					return fWorkItemStateGroup.getTopLevelGroupId().equals(stateGroupCategory);
				} else if (fWorkItemStateResolutionGroup != null)
				{
					// should't have a null state2, but check anyway
					return fWorkItemStateResolutionGroup.getTopLevelGroupId().equals(stateGroupCategory);
				} else
				{
					// bad state2 values here
					return false;
				}
			}
		}

		/**
		 * Determines whether the work item is in the approval defined by the
		 * approvalType
		 * 
		 * @param oslcGroup
		 *            group in which the work item may be in
		 * @param approvalType
		 *            the approval type
		 * 
		 * @return if the work item is in the oslc group or all its approvals
		 *         of the type are approved
		 * @throws TeamRepositoryException
		 */
		private boolean evaluateUsingApprovalDescriptors(OSLCGroup oslcGroup, IApprovalType approvalType)
				throws TeamRepositoryException
		{
			// determine if there is an oslc state group
			IStateGroup stateGroup = getStateGroupForOslcGroup(oslcGroup);
			if (stateGroup != null)
			{
				return true;
			} else
			{
				List<IApprovalDescriptor> descriptors = getWorkItemApprovalDescriptors(approvalType);
				// A work item with no descriptors of this type counts as not approved, not as
				// vacuously approved.
				if (descriptors == null || descriptors.isEmpty())
				{
					return false;
				}
				for (IApprovalDescriptor descriptor : descriptors)
				{
					IApprovalState approvalState = WorkItemApprovals.getState(descriptor.getCumulativeStateIdentifier());
					// Every descriptor of the type must be approved; a single pending or rejected
					// one makes the whole predicate false.
					if (!WorkItemApprovals.APPROVED_STATE.equals(approvalState))
					{
						return false;
					}
				}
				return true;
			}
		}

		/**
		 * Determines whether the work item is in a closed state
		 * 
		 * @return if the work item is in a closed state
		 * @throws TeamRepositoryException
		 */
		public boolean evaluateIsClosedPredicate() throws TeamRepositoryException
		{
			return evaluateUsingStateGroupCategory(OSLCGroup.CLOSED, "closed"); //$NON-NLS-1$
		}

		/**
		 * Determines whether the work item is in an inprogress state
		 * 
		 * @return if the work item is in an inprogress state
		 * @throws TeamRepositoryException
		 */
		public boolean evaluateInProgressPredicate() throws TeamRepositoryException
		{
			return evaluateUsingStateGroupCategory(OSLCGroup.INPROGRESS, "inprogress"); //$NON-NLS-1$
		}

		/**
		 * Determines whether the work item is in a fixed state
		 * 
		 * @return if the work item is in a fixed state
		 * @throws TeamRepositoryException
		 */
		public boolean evaluateIsFixedPredicate() throws TeamRepositoryException
		{
			// Fixed uses the "closed" category as its fallback, mirroring the query side, so a
			// closed work item counts as fixed when no fixed group is mapped.
			return evaluateUsingStateGroupCategory(OSLCGroup.FIXED, "closed"); //$NON-NLS-1$
		}

		/**
		 * Determines whether the work item is verified
		 * 
		 * @return if the work item is verified
		 * @throws TeamRepositoryException
		 */
		public boolean evaluateIsVerifiedPredicate() throws TeamRepositoryException
		{
			return evaluateUsingApprovalDescriptors(OSLCGroup.VERIFIED, WorkItemApprovals.VERIFICATION_TYPE);
		}

		/**
		 * Determines whether the work item is approved
		 * 
		 * @return if the work item is approved
		 * @throws TeamRepositoryException
		 */
		public boolean evaluateIsApprovedPredicate() throws TeamRepositoryException
		{
			return evaluateUsingApprovalDescriptors(OSLCGroup.APPROVED, WorkItemApprovals.APPROVAL_TYPE);
		}

		/**
		 * Determines whether the work item is reviewed
		 * 
		 * @return if the work item is reviewed
		 * @throws TeamRepositoryException
		 */
		public boolean evaluateIsReviewedPredicate() throws TeamRepositoryException
		{
			return evaluateUsingApprovalDescriptors(OSLCGroup.REVIEWED, WorkItemApprovals.REVIEW_TYPE);
		}
	}
}
