// Stand-in for the host platform's query service, behind IQueryService and IServerQueryService:
// evaluates an item query (IItemQuery.ItemQuery over the QueryNode AST) against the item store.
// The model's root names the item type; a field is a path of properties from the item (a getter,
// else the item's property of that name; a reference to a stored item reads its current state);
// predicates =, != (on a many-valued field: it holds the value or not), <, <=, >, >=, in, like, is null, is type of, key/value and key exists of string extensions,
// exists (a correlated item of another type), and, or, not (a conjunction over the key and value fields of an extension map holds where one entry satisfies both, one over two fields of the elements of a many-valued field where one element does, and two != there where no element has both values); input arguments are taken by number from the parameters. Results are ordered (by a field, or by the value of a state extension entry),
// limited, and answered in pages (IQueryService) or all at once (IServerQueryService). Note for
// other developers: add a public method here (add only) when a caller needs one, and do not make
// this class implement the interfaces.
package com.ibm.team.repository.service.host;

import java.util.Collection;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.ItemProxy;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.QueryNode;

public class QueryEngine {

	/** Query field names that differ from the item's property names, by item type name. */
	private static final String[][] FIELD_ALIASES = { { "ChangeEvent", "eventTime", "time" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "ChangeEvent", "eventCategory", "category" }, { "ChangeEvent", "eventProcessArea", "processArea" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "ChangeEvent", "eventAuthor", "author" }, { "ChangeEvent", "eventContributors", "contributors" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "WorkItem", "internalState", "state2" }, { "WorkItem", "internalResolution", "resolution2" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "ProjectArea", "isInitialized", "initialized" }, { "WorkItem", "state", "state2" }, { "WorkItem", "resolution", "resolution2" }, { "AuditableLink", "name", "linkTypeId" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			{ "WorkItem", "type", "workItemType" }, { "WorkItem", "priority", "priority" }, { "WorkItem", "severity", "severity" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			{ "WorkItem", "subscriptions", "internalSubscriptions" }, // the subscribers (getSubscriptions answers their editor) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "WorkItem", "tags", "tags2" }, // each tag (getTags answers them as written) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "", "uri", "URI" } }; // a link's URI reference (no item) answers getURI //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** The results whose pages may still be fetched, by token; the oldest are dropped. */
	private final Map<UUID, List<Object>> fResults = new LinkedHashMap<UUID, List<Object>>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<UUID, List<Object>> eldest) {
			return size() > 100;
		}
	};

	/** One page of a query result (IItemQueryPage). */
	public static class Page implements PlatformProxy.Serving {
		private final UUID fToken;
		private final List<Object> fResult;
		private final int fStart;
		private final int fEnd;

		Page(UUID token, List<Object> result, int start, int size) {
			fToken = token;
			fResult = result;
			fStart = Math.min(start, result.size());
			fEnd = size <= 0 ? result.size() : (int) Math.min((long) fStart + size, result.size());
		}

		public Class<?>[] servedInterfaces() {
			return new Class<?>[] { IItemQueryPage.class, com.ibm.team.repository.common.query.ITextQueryPage.class };
		}

		/** The hits of a text query's page (Scored). */
		public List<Object> getScoredHandles() {
			return getItemHandles();
		}

		public List<Object> getItemHandles() {
			return new ArrayList<Object>(fResult.subList(fStart, fEnd));
		}

		public Object[] handlesAsArray() {
			return getItemHandles().toArray();
		}

		public int getResultSize() {
			return fResult.size();
		}

		public int getSize() {
			return fEnd - fStart;
		}

		public int getStartPosition() {
			return fStart;
		}

		public boolean hasNext() {
			return fEnd < fResult.size();
		}

		public int getNextStartPosition() {
			return fEnd;
		}

		public UUID getToken() {
			return fToken;
		}
	}

	/** A whole query result read one handle at a time (IItemQueryResult). */
	public static class Result {
		private final List<Object> fResult;
		private int fNext;
		private boolean fClosed;

		Result(List<Object> result) {
			fResult = result;
		}

		public boolean hasNext() {
			return !fClosed && fNext < fResult.size();
		}

		public Object nextHandle() {
			return fResult.get(fNext++);
		}

		public Object[] nextHandles(int count) {
			List<Object> next = fResult.subList(fNext, Math.min(fNext + count, fResult.size()));
			fNext += next.size();
			return next.toArray();
		}

		public Object[] toHandleArray() {
			return fResult.toArray();
		}

		/** The remaining handles. */
		public List<Object> toList() {
			List<Object> rest = new ArrayList<Object>(fResult.subList(fNext, fResult.size()));
			fNext = fResult.size();
			return rest;
		}

		public int getResultSize() {
			return fResult.size();
		}

		public boolean isClosed() {
			return fClosed;
		}

		public void close() {
			fClosed = true;
		}
	}

	private final ItemStore fItems;

	public QueryEngine(ItemStore items) {
		fItems = items;
	}

	/** The whole result (IServerQueryService). */
	public Result queryItems(Object query, Object[] parameters) throws TeamRepositoryException {
		return new Result(evaluate(query, parameters));
	}

	/**
	 * The context ids are ignored in this stub, which answers every matching item; the platform
	 * service keeps to items readable in those contexts.
	 */
	public Result queryItemsInContext(Object query, Object[] parameters, UUID[] contextIds) throws TeamRepositoryException {
		return queryItems(query, parameters);
	}

	/**
	 * This answers the same as queryItems, because the store keeps only committed states; the
	 * platform service also reads states not yet committed in the current transaction.
	 */
	public Result uncommittedQueryItems(Object query, Object[] parameters) throws TeamRepositoryException {
		return queryItems(query, parameters);
	}

	/** The first page of the result (IQueryService); later pages come from fetchPage with its token. */
	public Page queryItems(Object query, Object[] parameters, int pageSize) throws TeamRepositoryException {
		List<Object> result = evaluate(query, parameters);
		UUID token = UUID.generate();
		synchronized (fResults) {
			fResults.put(token, result);
		}
		return new Page(token, result, 0, pageSize);
	}

	public Page queryItems(Object query, Object[] parameters, int pageSize, Object monitor) throws TeamRepositoryException {
		return queryItems(query, parameters, pageSize);
	}

	private FullText fFullText;

	/** The full-text index that text queries read. */
	void setFullText(FullText fullText) {
		fFullText = fullText;
	}

	/**
	 * The first page of the work items whose full-text documents (their own or their attachments') match the
	 * text query (a serialized text search: its pattern), best first, each a Scored (ITextQueryPage); later
	 * pages come from fetchPage.
	 */
	public Page executeTextQuery(String query, int pageSize) throws TeamRepositoryException {
		List<Object> result = new ArrayList<Object>();
		IItemType type = com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE, attachment = com.ibm.team.workitem.common.model.IAttachment.ITEM_TYPE;
		String workItemType = type.getNamespaceURI() + '.' + type.getName();
		for (com.ibm.team.fulltext.common.model.IScoredResult hit : fFullText.find(query, new String[] { workItemType, attachment.getNamespaceURI() + '.' + attachment.getName() }, workItemType)) {
			com.ibm.team.repository.common.model.Scored scored = com.ibm.team.repository.common.model.RepositoryFactory.eINSTANCE.createScored();
			scored.setHandle(com.ibm.team.repository.common.Location.location(hit.getResult().getURI()).getItemHandle());
			scored.setScore(hit.getScore());
			result.add(scored);
		}
		UUID token = UUID.generate();
		synchronized (fResults) {
			fResults.put(token, result);
		}
		return new Page(token, result, 0, pageSize);
	}

	public Page fetchPage(UUID token, int start, int count) throws TeamRepositoryException {
		List<Object> result;
		synchronized (fResults) {
			result = fResults.get(token);
		}
		if (result == null)
			throw new com.ibm.team.repository.common.QueryExpiredException("Query result expired: " + token); //$NON-NLS-1$
		return new Page(token, result, start, count);
	}

	/** The current states of the items of the query's type that its filter accepts, ordered and limited. */
	List<Object> evaluate(Object query, Object[] parameters) throws TeamRepositoryException {
		if (!(query instanceof IItemQuery.ItemQuery))
			throw new TeamRepositoryException("Query not understood: " + query); //$NON-NLS-1$
		IItemQuery.ItemQuery itemQuery = (IItemQuery.ItemQuery) query;
		QueryNode model = QueryNode.of(itemQuery.model);
		if (model == null || model.parent != null)
			throw new TeamRepositoryException("Query model not understood: " + itemQuery.model); //$NON-NLS-1$
		Object[] params = parameters == null ? new Object[0] : parameters;
		List<Object> result = new ArrayList<Object>();
		for (Object item : fItems.select(item -> typeName(item).equals(model.op))) {
			if (itemQuery.filter == null || test(QueryNode.of(itemQuery.filter), item, params))
				result.add(item);
		}
		order(itemQuery, result);
		if (itemQuery.resultLimit >= 0 && result.size() > itemQuery.resultLimit)
			result = new ArrayList<Object>(result.subList(0, itemQuery.resultLimit));
		return result;
	}

	/** Sorts the items by the query's order elements, the first one deciding first. */
	private void order(com.ibm.team.repository.common.internal.queryast.AstQuery query, List<Object> items) {
		for (int i = query.order.size() - 1; i >= 0; i--) {
			QueryNode field = QueryNode.of(query.order.get(i));
			boolean descending = query.descending.get(i).booleanValue();
			String key = query.orderKeys.get(i);
			Collections.sort(items, (a, b) -> {
				Object x = value(field, a), y = value(field, b);
				if (key != null) { // the values of the state extension entries with the key
					x = x instanceof Map ? ((Map<?, ?>) x).get(key) : null;
					y = y instanceof Map ? ((Map<?, ?>) y).get(key) : null;
				}
				int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
				return descending ? -c : c;
			});
		}
	}

	private boolean test(QueryNode predicate, Object item, Object[] params) {
		Object[] args = predicate.args;
		QueryNode entries = "_and".equals(predicate.op) ? sameEntries(predicate.parent, QueryNode.of(args[0]), item) : null; //$NON-NLS-1$
		if (entries != null) // both sides read the entries of one key/value extension map: some entry must satisfy both
			return testEntries(entries, predicate, item, params);
		switch (predicate.op) {
		case "_and": //$NON-NLS-1$
			return test(predicate.parent, item, params) && test(QueryNode.of(args[0]), item, params);
		case "_or": //$NON-NLS-1$
			return test(predicate.parent, item, params) || test(QueryNode.of(args[0]), item, params);
		case "_not": //$NON-NLS-1$
			return !test(predicate.parent, item, params);
		case "_isNull": //$NON-NLS-1$
			return value(predicate.parent, item) == null;
		case "_isEmpty": { //$NON-NLS-1$
			Object value = value(predicate.parent, item);
			return value == null || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty() || value instanceof Object[] && ((Object[]) value).length == 0;
		}
		case "_isTypeOf": { //$NON-NLS-1$
			IItemType type = ItemStore.itemTypeOf(value(predicate.parent, item));
			return type != null && type.getName().equals(((IItemType) args[0]).getName()) && type.getNamespaceURI().equals(((IItemType) args[0]).getNamespaceURI());
		}
		case "_eqKeyValue": { //$NON-NLS-1$
			Object owner = value(predicate.parent.parent, item);
			return Objects.equals(call(owner, "getStringExtension", operand(args[0], item, params)), operand(args[1], item, params)); //$NON-NLS-1$
		}
		case "_keyExists": { //$NON-NLS-1$
			Object owner = value(predicate.parent, item);
			Object key = operand(args[0], item, params);
			return owner instanceof Map ? ((Map<?, ?>) owner).containsKey(key) : call(value(predicate.parent.parent, item), "getStringExtension", key) != null; //$NON-NLS-1$
		}
		case "_inLargeList": //$NON-NLS-1$
			return in(value(predicate.parent, item), drain(args[0]));
		case "_in": { //$NON-NLS-1$
			Object[] given = (Object[]) operand(args[0], item, params);
			Object[] values = new Object[given.length];
			for (int i = 0; i < given.length; i++) // an element may be an input argument
				values[i] = operand(given[i], item, params);
			return in(value(predicate.parent, item), values);
		}
		case "_like": { //$NON-NLS-1$
			Object value = value(predicate.parent, item);
			return value != null && like(operand(args[0], item, params).toString()).matcher(value.toString()).matches();
		}
		case "_contains": { // a many-valued reference holds the argument's item //$NON-NLS-1$
			Object value = value(predicate.parent, item);
			if (value instanceof Object[])
				value = java.util.Arrays.asList((Object[]) value);
			return value instanceof Collection && in(value, new Object[] { operand(args[0], item, params) });
		}
		case "_ignoreCaseLike": { //$NON-NLS-1$
			Object value = value(predicate.parent, item);
			return value != null && Pattern.compile(like(operand(args[0], item, params).toString()).pattern(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value.toString()).matches();
		}
		case "_exists": { // items of the other model exist whose field equals this item's field and that match the predicate //$NON-NLS-1$
			Object mine = value(QueryNode.of(args[1]), item);
			for (Object other : fItems.select(o -> typeName(o).equals(QueryNode.of(args[0]).op)))
				if (same(value(QueryNode.of(args[2]), other), mine) && (args[3] == null || test(QueryNode.of(args[3]), other, params)))
					return true;
			return false;
		}
		case "_isTrue": //$NON-NLS-1$
			return Boolean.TRUE.equals(value(predicate.parent, item));
		case "_isFalse": // an unset boolean field is false //$NON-NLS-1$
			return !Boolean.TRUE.equals(value(predicate.parent, item));
		default:
			break;
		}
		Object value = value(predicate.parent, item);
		Object operand = operand(args.length == 0 ? null : args[0], item, params);
		switch (predicate.op) {
		case "_eq": // a many-valued field (such as the tags) equals a value that it holds //$NON-NLS-1$
			return value instanceof Collection ? in(value, new Object[] { operand }) : same(value, operand);
		case "_notEq": //$NON-NLS-1$
			return value instanceof Collection ? !in(value, new Object[] { operand }) : !same(value, operand);
		case "_lt": //$NON-NLS-1$
			return value != null && operand != null && compare(value, operand) < 0;
		case "_ltOrEq": //$NON-NLS-1$
			return value != null && operand != null && compare(value, operand) <= 0;
		case "_gt": //$NON-NLS-1$
			return value != null && operand != null && compare(value, operand) > 0;
		case "_gtOrEq": //$NON-NLS-1$
			return value != null && operand != null && compare(value, operand) >= 0;
		default:
			throw new UnsupportedOperationException("Query predicate not understood: " + predicate.op); //$NON-NLS-1$
		}
	}

	/** An input argument's parameter, a field's value on the item, or the literal itself. */
	private Object operand(Object arg, Object item, Object[] params) {
		QueryNode node = QueryNode.of(arg);
		if (node == null)
			return arg;
		if (node.parent == null && "arg".equals(node.op)) //$NON-NLS-1$
			return params[((Integer) node.args[0]).intValue()];
		return value(node, item);
	}

	/** The entry of a key/value extension map that a conjunction is being tested on, by the path of the map's reference. */
	private final ThreadLocal<Map<String, Object>> fBoundEntries = ThreadLocal.withInitial(java.util.HashMap::new);

	/** The reference to a key/value extension map (a Map on the item) whose entries both predicates read (key and value), else null. */
	private QueryNode sameEntries(QueryNode left, QueryNode right, Object item) {
		QueryNode a = fieldOf(left), b = fieldOf(right);
		if (a == null || b == null || a.parent == null || b.parent == null || !a.parent.toString().equals(b.parent.toString()) || fBoundEntries.get().containsKey(a.parent.toString()))
			return null;
		Object owner = value(a.parent, item);
		return owner instanceof Map || owner instanceof Collection && !a.toString().equals(b.toString()) ? a.parent : null;
	}

	/** The field that a predicate tests: the predicate's first non-predicate ancestor. */
	private static QueryNode fieldOf(QueryNode predicate) {
		QueryNode node = predicate;
		while (node != null && node.op.startsWith("_")) //$NON-NLS-1$
			node = node.parent;
		return node;
	}

	/**
	 * Whether some entry of the map (or element of the many-valued field) that the reference reads satisfies the conjunction;
	 * for two != on the fields of a many-valued field's elements: whether no element has both values.
	 */
	private boolean testEntries(QueryNode reference, QueryNode conjunction, Object item, Object[] params) {
		String path = reference.toString();
		Object owner = value(reference, item);
		boolean negated = owner instanceof Collection && "_notEq".equals(conjunction.parent.op) && "_notEq".equals(QueryNode.of(conjunction.args[0]).op); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			for (Object entry : owner instanceof Map ? ((Map<?, ?>) owner).entrySet() : (Collection<?>) owner) {
				fBoundEntries.get().put(path, entry instanceof Map.Entry ? new java.util.AbstractMap.SimpleImmutableEntry<Object, Object>((Map.Entry<?, ?>) entry) : entry);
				if (negated ? !test(conjunction.parent, item, params) && !test(QueryNode.of(conjunction.args[0]), item, params) : test(conjunction, item, params))
					return !negated;
			}
			return negated;
		} finally {
			fBoundEntries.get().remove(path);
		}
	}

	/** The value of a field (a path of properties from the model's root) on the item. */
	private Object value(QueryNode field, Object item) {
		if (fBoundEntries.get().containsKey(field.toString()))
			return fBoundEntries.get().get(field.toString());
		if (field.parent == null)
			return isNamedStep(field) ? property(item, (String) field.args[0]) : item;
		Object owner = value(field.parent, item);
		if (owner == null)
			return null;
		if (owner instanceof Collection) { // a field of each element of a many-valued field
			List<Object> values = new ArrayList<Object>();
			for (Object element : (Collection<?>) owner)
				values.add(step(field, element));
			return values;
		}
		return step(field, owner);
	}

	private Object step(QueryNode field, Object owner) {
		if (owner instanceof IItemHandle && ("itemId".equals(field.op) || "stateId".equals(field.op))) //$NON-NLS-1$ //$NON-NLS-2$
			return "itemId".equals(field.op) ? ((IItemHandle) owner).getItemId() : ((IItemHandle) owner).getStateId(); //$NON-NLS-1$
		if (field.parent.parent != null && owner instanceof IItemHandle)
			owner = current((IItemHandle) owner);
		if ("_target".equals(field.op)) // a reference's item seen as the given model: the item itself //$NON-NLS-1$
			return owner;
		String property = isNamedStep(field) ? (String) field.args[0] : field.op;
		boolean aliased = false;
		for (String[] alias : FIELD_ALIASES)
			if (alias[1].equals(property) && alias[0].equals(typeName(owner))) {
				property = alias[2];
				aliased = true;
			}
		Object value = property(owner, property);
		if (value instanceof com.ibm.team.workitem.common.model.IApprovals) { // a work item's approvals field holds the approver of each approval
			List<Object> approvers = new ArrayList<Object>();
			for (com.ibm.team.workitem.common.model.IApproval approval : ((com.ibm.team.workitem.common.model.IApprovals) value).getContents())
				approvers.add(approval.getApprover());
			return approvers;
		}
		// the internal state and resolution fields, and the priority and severity fields, are strings: the typed identifier's string
		return aliased && value instanceof com.ibm.team.workitem.common.model.Identifier ? ((com.ibm.team.workitem.common.model.Identifier<?>) value).getStringIdentifier() : value;
	}

	/** The stored current state of a referenced item, else the reference itself. */
	private Object current(IItemHandle handle) {
		try {
			return fItems.itemExists(handle) ? fItems.fetchItem(handle, null) : handle;
		} catch (ItemNotFoundException e) {
			return handle;
		}
	}

	private static Object property(Object owner, String property) {
		Object backing = PlatformProxy.unwrap(owner);
		if (backing instanceof HostItem) // its label as IIteration.getLabel() answers it: property "label", else the name
			return "label".equals(property) ? ((HostItem) backing).getLabel() : ((HostItem) backing).get(property); //$NON-NLS-1$
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] { "get", "is" }) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				Method getter = owner.getClass().getMethod(prefix + suffix);
				return getter.invoke(owner);
			} catch (NoSuchMethodException e) {
				// try the next form
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return ItemProxy.isItemProxy(owner) ? ItemProxy.properties(owner).get(property) : null;
	}

	private static Object call(Object target, String method, Object argument) {
		try {
			return target.getClass().getMethod(method, String.class).invoke(target, argument);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Equal values; an item handle is equal to a handle of the same item or to its item id. */
	static boolean same(Object a, Object b) {
		if (a instanceof IItemHandle)
			a = ((IItemHandle) a).getItemId();
		if (b instanceof IItemHandle)
			b = ((IItemHandle) b).getItemId();
		if (a instanceof java.net.URI) // a string field read from a URI (a link's URI reference)
			a = a.toString();
		if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date)
			return compare(a, b) == 0;
		return Objects.equals(a, b);
	}

	private final Map<Object, Object[]> fDrained = Collections.synchronizedMap(new java.util.WeakHashMap<Object, Object[]>());

	/** The values of a large in-list, which can be read only once. */
	private Object[] drain(Object source) {
		return fDrained.computeIfAbsent(source, s -> {
			List<Object> values = new ArrayList<Object>();
			try {
				IInListValueSource<?> in = (IInListValueSource<?>) s;
				while (in.hasNext())
					values.add(in.next());
			} catch (TeamRepositoryException e) {
				throw new IllegalStateException(e);
			}
			return values.toArray();
		});
	}

	/** A value of a many-valued field is in the values where one of its values is. */
	private static boolean in(Object value, Object[] values) {
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value)
				if (in(element, values))
					return true;
			return false;
		}
		for (Object candidate : values)
			if (same(value, candidate))
				return true;
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a instanceof Date && b instanceof Date)
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	/** A like pattern: % any characters, _ one character, a backslash takes the next character as it is (the escape of the work item queries' patterns). */
	static Pattern like(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length())
				regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else
				regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private static String typeName(Object item) {
		IItemType type = ItemStore.itemTypeOf(PlatformProxy.unwrap(item));
		return type == null ? "" : type.getName(); //$NON-NLS-1$
	}

	/** The first page of the result read in the contexts (IQueryService; the store has one context). */
	public Page queryItemsInContext(Object query, Object[] parameters, int pageSize, UUID[] contextIds) throws TeamRepositoryException {
		return queryItems(query, parameters, pageSize);
	}

	/** A field or reference taken by its name (IDynamicQueryModel.getField/getReference), from the model's root when it has no parent. */
	private static boolean isNamedStep(QueryNode field) {
		return ("getField".equals(field.op) || "getReference".equals(field.op)) && field.args.length == 1 && field.args[0] instanceof String; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A data query (IRepositoryDataMediator): the items of the model's type that the filter accepts,
	 * in the query's order, as rows of the selected fields; a selection with an aggregate (max) gives one row over them all.
	 */
	public List<Object[]> queryData(Object metadata, Object mapping, Object query, Object[] parameters, Boolean flag, UUID[] contextIds) throws TeamRepositoryException {
		if (!(query instanceof com.ibm.team.repository.common.query.IDataQuery.DataQuery))
			throw new TeamRepositoryException("Query not understood: " + query); //$NON-NLS-1$
		com.ibm.team.repository.common.query.IDataQuery.DataQuery dataQuery = (com.ibm.team.repository.common.query.IDataQuery.DataQuery) query;
		QueryNode model = QueryNode.of(dataQuery.model);
		Object[] params = parameters == null ? new Object[0] : parameters;
		List<Object> items = new ArrayList<Object>();
		for (Object item : fItems.select(item -> model.op.equals(typeName(item))))
			if (dataQuery.filter == null || test(QueryNode.of(dataQuery.filter), item, params))
				items.add(item);
		order(dataQuery, items);
		boolean counted = false;
		for (Object element : dataQuery.selection)
			counted |= QueryNode.of(element).op.startsWith("count"); //$NON-NLS-1$
		if (!dataQuery.grouping.isEmpty() || counted)
			return groupRows(dataQuery, items, params);
		boolean aggregate = false;
		for (Object element : dataQuery.selection)
			aggregate |= "max".equals(QueryNode.of(element).op); //$NON-NLS-1$
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object item : aggregate ? Collections.singletonList(null) : items) {
			Object[] row = new Object[dataQuery.selection.size()];
			for (int i = 0; i < row.length; i++) {
				QueryNode element = QueryNode.of(dataQuery.selection.get(i));
				if ("max".equals(element.op)) { //$NON-NLS-1$
					for (Object each : items) {
						Object v = value(QueryNode.of(element.args[0]), each);
						if (v != null && (row[i] == null || compare(v, row[i]) > 0))
							row[i] = v;
					}
				} else
					row[i] = item == null ? null : value(element, item);
			}
			rows.add(row);
		}
		return rows;
	}

	/** A grouped field's value as the database keeps it: an item's id, a literal's string identifier, a list (the tags) as one string with each value between separators. */
	private static Object groupValue(Object value) {
		if (value instanceof IItemHandle)
			return ((IItemHandle) value).getItemId();
		if (value instanceof java.util.Collection) {
			List<String> values = new ArrayList<String>();
			for (Object each : (java.util.Collection<?>) value)
				values.add(String.valueOf(groupValue(each)));
			return new com.ibm.team.workitem.common.internal.util.SeparatedStringList(values).getSeparatedString();
		}
		return value instanceof com.ibm.team.workitem.common.model.Identifier ? ((com.ibm.team.workitem.common.model.Identifier<?>) value).getStringIdentifier() : value;
	}

	/** One row for each group of items with the same values of the grouped fields, with its counts; groups that fail "having" are left out. */
	private List<Object[]> groupRows(com.ibm.team.repository.common.query.IDataQuery.DataQuery dataQuery, List<Object> items, Object[] params) {
		Map<List<Object>, List<Object>> groups = new LinkedHashMap<List<Object>, List<Object>>();
		if (dataQuery.grouping.isEmpty()) // counts over all the items: one row, also where there are none
			groups.put(new ArrayList<Object>(), new ArrayList<Object>());
		for (Object item : items) {
			List<Object> key = new ArrayList<Object>();
			for (Object element : dataQuery.grouping) {
				Object v = value(QueryNode.of(element), item);
				key.add(groupValue(v));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<Object>()).add(item);
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (List<Object> group : groups.values()) {
			if (dataQuery.having != null && !group.isEmpty() && !test(QueryNode.of(dataQuery.having), group.get(0), params))
				continue;
			Object[] row = new Object[dataQuery.selection.size()];
			for (int i = 0; i < row.length; i++) {
				QueryNode element = QueryNode.of(dataQuery.selection.get(i));
				if ("count".equals(element.op)) { //$NON-NLS-1$
					row[i] = Integer.valueOf(group.size());
				} else if ("countDistinct".equals(element.op)) { //$NON-NLS-1$
					java.util.Set<Object> distinct = new java.util.HashSet<Object>();
					for (Object each : group) {
						Object v = value(QueryNode.of(element.args[0]), each);
						distinct.add(v instanceof IItemHandle ? ((IItemHandle) v).getItemId() : v);
					}
					row[i] = Integer.valueOf(distinct.size());
				} else {
					row[i] = group.isEmpty() ? null : groupValue(value(element, group.get(0)));
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** A data query's rows, one at a time (IServerQueryService): the rows of queryData over the store. */
	public DataResult queryData(Object query, Object[] parameters) throws TeamRepositoryException {
		return new DataResult(queryData(null, null, query, parameters, null, null));
	}

	/** The same in the contexts (the store has one context). */
	public DataResult queryDataInContext(Object query, Object[] parameters, UUID[] contextIds) throws TeamRepositoryException {
		return queryData(query, parameters);
	}

	/** The same, uncommitted states included (the store has only committed ones). */
	public DataResult uncommittedQueryData(Object query, Object[] parameters) throws TeamRepositoryException {
		return queryData(query, parameters);
	}

	/** The rows of a data query (IDataQueryResult), each an IDataRow. */
	public static class DataResult {
		private final java.util.Iterator<Object[]> fRows;
		private boolean fClosed;

		DataResult(List<Object[]> rows) {
			fRows = rows.iterator();
		}

		public boolean hasNext() {
			return !fClosed && fRows.hasNext();
		}

		public DataRow nextDataRow() {
			return new DataRow(fRows.next());
		}

		/** The remaining rows (IDataQueryResult.toDataRowArray). */
		public List<DataRow> toDataRowArray() {
			List<DataRow> rows = new ArrayList<DataRow>();
			while (hasNext())
				rows.add(nextDataRow());
			return rows;
		}

		public boolean isClosed() {
			return fClosed;
		}

		public void close() {
			fClosed = true;
		}
	}

	/** One row of a data query: its columns by index. */
	public static class DataRow {
		private final Object[] fColumns;

		DataRow(Object[] columns) {
			fColumns = columns;
		}

		public Object getObject(int index) {
			return fColumns[index];
		}

		public String getString(int index) {
			return fColumns[index] == null ? null : fColumns[index].toString();
		}

		public int getInt(int index) {
			return fColumns[index] == null ? 0 : ((Number) fColumns[index]).intValue();
		}

		public java.sql.Timestamp getTimestamp(int index) {
			return fColumns[index] == null ? null : new java.sql.Timestamp(((Date) fColumns[index]).getTime());
		}

		public UUID getUUID(int index) {
			return fColumns[index] instanceof IItemHandle ? ((IItemHandle) fColumns[index]).getItemId() : (UUID) fColumns[index];
		}
	}
}
