/*
 * Tests how OSLCPredicateSupport turns the OSLC closed, fixed, in-progress, reviewed, verified and
 * approved predicates into query expressions, and how its evaluator checks them against a single
 * work item. Every collaborator is a proxy fake that answers by method name. The fakes read the
 * fGroups and fWorkflow maps each time they are called, so a test fills those maps and then calls
 * support(). If no state group is mapped for an OSLC group, the tests expect a fallback to a
 * status category for state predicates and to an approval type with an "approved" state for
 * approval predicates.
 */
package com.ibm.team.workitem.service.internal.oslc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.Test;

import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.VariableAttributeExpression;
import com.ibm.team.workitem.common.expression.variables.StatusVariable;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IStateGroup;
import com.ibm.team.workitem.common.workflow.IStateGroup.OSLCGroup;
import com.ibm.team.workitem.common.workflow.IStateGroups;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.common.workflow.IWorkflowManager;

public class OSLCPredicateSupportTest {

	/** An object of the interface whose methods answer through the function (method name, arguments). */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// equals and hashCode go by identity so that fakes can be compared in assertEquals and
		// stored as values. Every other method, toString included, goes to the answer function.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getName().equals("equals")) //$NON-NLS-1$
				return p == a[0];
			if (m.getName().equals("hashCode")) //$NON-NLS-1$
				return System.identityHashCode(p);
			return answer.apply(m.getName(), a);
		});
	}

	private static IStateGroup group(String topLevelGroupId) {
		// Every method of this fake group returns the given id, whatever the method's name.
		return fake(IStateGroup.class, (m, a) -> topLevelGroupId);
	}

	/**
	 * An OSLC group with no key here makes the fake IStateGroups return an empty list, which is
	 * the unmapped case the fallback tests rely on.
	 */
	private final Map<OSLCGroup, List<IStateGroup>> fGroups = new EnumMap<OSLCGroup, List<IStateGroup>>(OSLCGroup.class);
	/** State group by "state/resolution" of the work item's workflow. */
	private final Map<String, IStateGroup> fWorkflow = new HashMap<String, IStateGroup>();

	private OSLCPredicateSupport support() {
		// The fake answers by looking up its first argument, whichever method is called.
		IStateGroups groups = fake(IStateGroups.class, (m, a) -> fGroups.containsKey(a[0]) ? fGroups.get(a[0]) : Collections.emptyList());
		IWorkflowManager manager = fake(IWorkflowManager.class, (m, a) -> groups);
		// The key joins the first two arguments with "/", so a null resolution yields "s1/null",
		// as used in the evaluator test.
		IWorkflowInfo info = fake(IWorkflowInfo.class, (m, a) -> fWorkflow.get(a[0] + "/" + a[1])); //$NON-NLS-1$
		// Only getWorkflowManager and findWorkflowInfo return something; every other method of the
		// fake IWorkItemCommon returns null.
		return new OSLCPredicateSupport(fake(IWorkItemCommon.class, (m, a) -> m.equals("getWorkflowManager") ? manager //$NON-NLS-1$
				: m.equals("findWorkflowInfo") ? info : null), null); //$NON-NLS-1$
	}

	/** A work item in state s1 with resolution r1, with approvals given as type, state pairs. */
	private static IWorkItem workItem(String... approvals) {
		List<IApprovalDescriptor> descriptors = new ArrayList<IApprovalDescriptor>();
		// The arguments are read in type and state pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException at approvals[i + 1].
		for (int i = 0; i < approvals.length; i += 2) {
			String type = approvals[i], state = approvals[i + 1];
			// getTypeIdentifier returns the type, and every other method returns the state.
			descriptors.add(fake(IApprovalDescriptor.class, (m, a) -> m.equals("getTypeIdentifier") ? type : state)); //$NON-NLS-1$
		}
		IApprovals approvalsObject = fake(IApprovals.class, (m, a) -> descriptors);
		// Any method other than getState2 and getResolution2 returns the approvals object.
		return fake(IWorkItem.class, (m, a) -> m.equals("getState2") ? Identifier.create(IState.class, "s1") //$NON-NLS-1$ //$NON-NLS-2$
				: m.equals("getResolution2") ? Identifier.create(IResolution.class, "r1") : approvalsObject); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void assertAttributeExpression(Expression expression, String attribute, AttributeOperation operation, Object value) {
		// The cast throws ClassCastException, which fails the test, if the expression is not an
		// AttributeExpression.
		AttributeExpression attributeExpression = (AttributeExpression) expression;
		assertEquals(attribute, attributeExpression.getAttributeIdentifier());
		assertEquals(operation, attributeExpression.getOperation());
		assertEquals(value, attributeExpression.getValue());
	}

	@Test
	public void mappedStateGroupsBecomeStateGroupTerm() throws Exception {
		IStateGroup a = group("closed"), b = group("closed"); //$NON-NLS-1$ //$NON-NLS-2$
		fGroups.put(OSLCGroup.CLOSED, Arrays.asList(a, b));
		// Two mapped closed groups give an OR of STATE_GROUP_EQUALS terms on stateGroup2, in the
		// order the groups were listed.
		Term term = (Term) support().getClosedPredicate(false);
		assertEquals(Term.Operator.OR, term.getOperator());
		assertEquals(2, term.getExpressions().size());
		assertAttributeExpression(term.getExpressions().get(0), "stateGroup2", AttributeOperation.STATE_GROUP_EQUALS, a); //$NON-NLS-1$
		assertAttributeExpression(term.getExpressions().get(1), "stateGroup2", AttributeOperation.STATE_GROUP_EQUALS, b); //$NON-NLS-1$

		// Inverting applies De Morgan's law: the OR of equals becomes an AND of
		// STATE_GROUP_NOT_EQUALS.
		Term inverted = (Term) support().getClosedPredicate(true);
		assertEquals(Term.Operator.AND, inverted.getOperator());
		assertAttributeExpression(inverted.getExpressions().get(1), "stateGroup2", AttributeOperation.STATE_GROUP_NOT_EQUALS, b); //$NON-NLS-1$
	}

	@Test
	public void unmappedStatePredicatesUseTopLevelStatusCategory() throws Exception {
		OSLCPredicateSupport support = support();
		// With nothing mapped, closed and fixed both compare the state with a StatusVariable of
		// the same value, while in progress uses a different value, and inverting turns EQUALS
		// into NOT_EQUALS.
		Expression closed = support.getClosedPredicate(false);
		assertTrue(closed instanceof VariableAttributeExpression);
		assertAttributeExpression(closed, IWorkItem.STATE_PROPERTY, AttributeOperation.EQUALS, new StatusVariable(2));
		assertAttributeExpression(support.getFixedPredicate(true), IWorkItem.STATE_PROPERTY, AttributeOperation.NOT_EQUALS, new StatusVariable(2));
		assertAttributeExpression(support.getInProgressPredicate(false), IWorkItem.STATE_PROPERTY, AttributeOperation.EQUALS, new StatusVariable(4));
	}

	@Test
	public void unmappedApprovalPredicatesMatchTypeAndApprovedState() throws Exception {
		// With no reviewed group mapped, the predicate needs both the type "review" and the
		// cumulative state "approved".
		Term reviewed = (Term) support().getReviewedPredicate(false);
		assertEquals(Term.Operator.AND, reviewed.getOperator());
		assertAttributeExpression(reviewed.getExpressions().get(0), "typeIdentifier", AttributeOperation.EQUALS, "review"); //$NON-NLS-1$ //$NON-NLS-2$
		assertAttributeExpression(reviewed.getExpressions().get(1), "cumulativeStateIdentifier", AttributeOperation.EQUALS, "approved"); //$NON-NLS-1$ //$NON-NLS-2$
		// Inverting flips the type comparison to NOT_EQUALS.
		Term notVerified = (Term) support().getVerifiedPredicate(true);
		assertAttributeExpression(notVerified.getExpressions().get(0), "typeIdentifier", AttributeOperation.NOT_EQUALS, "verification"); //$NON-NLS-1$ //$NON-NLS-2$
		// As soon as a group is mapped for APPROVED, the approved predicate switches to an OR term
		// of state groups.
		fGroups.put(OSLCGroup.APPROVED, Arrays.asList(group("closed"))); //$NON-NLS-1$
		assertEquals(Term.Operator.OR, ((Term) support().getApprovedPredicate(false)).getOperator());
	}

	@Test
	public void evaluatorPrefersMappedGroupsThenFallsBackToCategory() throws Exception {
		IStateGroup resolved = group("closed"), inProgress = group("inprogress"); //$NON-NLS-1$ //$NON-NLS-2$
		// Both keys are filled because the asserts below need both: closed matches through
		// resolved, stored under s1/r1, and verified matches through inProgress, stored under
		// s1/null.
		fWorkflow.put("s1/r1", resolved); //$NON-NLS-1$
		fWorkflow.put("s1/null", inProgress); //$NON-NLS-1$
		fGroups.put(OSLCGroup.CLOSED, Arrays.asList(resolved));
		fGroups.put(OSLCGroup.VERIFIED, Arrays.asList(inProgress));
		OSLCPredicateSupport.OslcPredicateEvaluator evaluator = support().getPredicateEvaluator(workItem());
		assertTrue(evaluator.evaluateIsClosedPredicate());
		assertTrue(evaluator.evaluateInProgressPredicate());
		// Fixed has no mapped group, so the evaluator falls back to the category, which the test
		// expects to be false here.
		assertFalse(evaluator.evaluateIsFixedPredicate());
		assertTrue(evaluator.evaluateIsVerifiedPredicate());
	}

	@Test
	public void evaluatorNeedsEveryApprovalOfTheTypeApproved() throws Exception {
		OSLCPredicateSupport.OslcPredicateEvaluator evaluator = support().getPredicateEvaluator(
				workItem("approval", "approved", "review", "approved", "approval", "pending")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// Of the two "approval" approvals one is pending, so approved is false. The single
		// "review" approval is approved, so reviewed is true. With no "verification" approval at
		// all, verified is false.
		assertFalse(evaluator.evaluateIsApprovedPredicate());
		assertTrue(evaluator.evaluateIsReviewedPredicate());
		assertFalse(evaluator.evaluateIsVerifiedPredicate());
	}
}
