/*
 * Saves three work items straight through the repository item service, then builds AND and OR
 * terms of attribute conditions, transforms each term into a query AST and runs it as an item
 * query on the query service. The returned item ids are compared with the saved ones: each test
 * names its expected matches as a sublist of the ids kept in save order.
 */
package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemProxy;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.expression.ASTExpression;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Turns work item expressions into query ASTs and runs them on the query service of the start.
 */
public class ASTTransformerTest extends HostTests {

	/**
	 * Item ids of the saved work items, in the order of the table in setUpClass; every expected
	 * sublist indexes into it, so reordering or adding rows there changes the tests' answers.
	 */
	private static List<UUID> fIds = new ArrayList<UUID>();

	@BeforeClass
	public static void setUpClass() throws Exception {
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		// Each row is a summary and an id; the id is parsed to an Integer so the tests' numeric
		// comparisons apply. Which summaries start with or contain Disk or slow is what the
		// expected results rest on.
		String[][] workItems = { { "Disk full on build machine", "3" }, { "Login page slow", "1" }, { "Disk quota too small", "2" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String[] values : workItems) {
			IWorkItem workItem = ItemProxy.create(IWorkItem.class, IWorkItem.ITEM_TYPE);
			ItemProxy.properties(workItem).put("summary", values[0]); //$NON-NLS-1$
			ItemProxy.properties(workItem).put("id", Integer.valueOf(values[1])); //$NON-NLS-1$
			fIds.add(((IItemHandle) items.saveItem(workItem)).getItemId());
		}
	}

	private static AttributeExpression condition(String attribute, AttributeOperation operation, Object value) throws Exception {
		// The attribute is looked up by its identifier with no project area and no auditable
		// common passed.
		return new AttributeExpression(QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(null, attribute, null, null), operation, value);
	}

	private static List<UUID> run(Expression expression) throws Exception {
		// The evaluation context gets null for its first two arguments and an empty UUID array;
		// the result carries both the query and the parameters that the query service binds.
		ASTExpression ast = ASTTransformer.transform(expression, new ServerEvaluationContext(null, null, new UUID[0]), null, 0, null);
		IQueryService queryService = (IQueryService) fHost.getService(IQueryService.class.getName());
		// Only the page at 0 is read; ids are kept in the order the page lists them, and the
		// assertions expect save order.
		IItemQueryPage page = queryService.queryItems((IItemQuery) ast.getQuery(), ast.getParameters().toArray(), 0);
		List<UUID> ids = new ArrayList<UUID>();
		for (Object handle : page.getItemHandles())
			ids.add(((IItemHandle) handle).getItemId());
		return ids;
	}

	@Test
	public void termOfConditionsRunsOnTheQueryService() throws Exception {
		Term term = new Term(Term.Operator.AND);
		term.add(condition("summary", AttributeOperation.STARTS_WITH, "Disk")); //$NON-NLS-1$ //$NON-NLS-2$
		// Disk full on build machine (id 3) and Disk quota too small (id 2) both start with Disk,
		// but only id 3 is at least 3, so the answer is the first saved item alone.
		term.add(condition("id", AttributeOperation.GREATER_OR_EQUALS, Integer.valueOf(3))); //$NON-NLS-1$
		assertEquals(fIds.subList(0, 1), run(term));
	}

	@Test
	public void orTermAndNegatedOperations() throws Exception {
		Term or = new Term(Term.Operator.OR);
		or.add(condition("summary", AttributeOperation.CONTAINS, "slow")); //$NON-NLS-1$ //$NON-NLS-2$
		or.add(condition("id", AttributeOperation.EQUALS, Integer.valueOf(2))); //$NON-NLS-1$
		// Login page slow contains slow and Disk quota too small has id 2, giving the second and
		// third saved items.
		assertEquals(fIds.subList(1, 3), run(or));
		Term not = new Term(Term.Operator.AND);
		not.add(condition("summary", AttributeOperation.NOT_CONTAINS, "Disk")); //$NON-NLS-1$ //$NON-NLS-2$
		// Negation inside a one-member AND term: only Login page slow lacks Disk.
		assertEquals(fIds.subList(1, 2), run(not));
	}
}
