// Stand-in for the host platform's query AST: each query model, field, input argument and predicate is a dynamic proxy over a node that records the call that made it (parent node, operation, arguments), for the stand-in query service to evaluate; an item type's root model lists the properties of its item interface's getters as its fields and references.
package com.ibm.team.repository.common.query.ast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public final class QueryNode implements InvocationHandler {

	public final QueryNode parent;
	public final String op;
	public final Object[] args;

	private QueryNode(QueryNode parent, String op, Object[] args) {
		this.parent = parent;
		this.op = op;
		this.args = args == null ? new Object[0] : args;
	}

	/** The root model of an item type's query, named by the item type name. */
	public static <T> T root(Class<T> type, String itemTypeName) {
		return make(type, new QueryNode(null, itemTypeName, null));
	}

	/** The root model of an item type's query as a proxy of several model interfaces. */
	public static Object root(String itemTypeName, Class<?>... types) {
		return Proxy.newProxyInstance(QueryNode.class.getClassLoader(), types, new QueryNode(null, itemTypeName, null));
	}

	/** The item interface of a root model, whose getters give its fields and references (getAllFields, getAllReferences), or null. */
	private Class<?> fItemInterface;

	/** The same, with the fields and references of the item interface. */
	public static Object root(String itemTypeName, Class<?> itemInterface, Class<?>[] types) {
		QueryNode node = new QueryNode(null, itemTypeName, null);
		node.fItemInterface = itemInterface;
		return Proxy.newProxyInstance(QueryNode.class.getClassLoader(), types, node);
	}

	/** A node that is not made from a parent, such as a query's input argument. */
	public static <T> T make(Class<T> type, String op, Object... args) {
		return make(type, new QueryNode(null, op, args));
	}

	/** The node behind a model, field, argument or predicate, or null for another object. */
	public static QueryNode of(Object o) {
		if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof QueryNode)
			return (QueryNode) Proxy.getInvocationHandler(o);
		return null;
	}

	private static <T> T make(Class<T> type, QueryNode node) {
		return type.cast(Proxy.newProxyInstance(QueryNode.class.getClassLoader(), new Class<?>[] { type }, node));
	}

	public Object invoke(Object proxy, Method method, Object[] a) {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if (name.equals("equals")) //$NON-NLS-1$
				return proxy == a[0];
			if (name.equals("hashCode")) //$NON-NLS-1$
				return System.identityHashCode(proxy);
			return toString();
		}
		if (name.equals("getField") && method.getReturnType() == IField.class) // a field taken by name may be of any kind //$NON-NLS-1$
			return Proxy.newProxyInstance(QueryNode.class.getClassLoader(), new Class<?>[] { IField.class, IUUIDField.class, IStringField.class, IBooleanField.class }, new QueryNode(this, name, a));
		if (name.equals("getReference") && method.getReturnType() == IDynamicQueryModel.class) // a reference taken by name leads to one item //$NON-NLS-1$
			return make(ISingleItemQueryModel.class, new QueryNode(this, name, a));
		if (name.equals("_target") && a != null && a.length == 1 && of(a[0]) != null) // the referenced item seen as the given model //$NON-NLS-1$
			return Proxy.newProxyInstance(QueryNode.class.getClassLoader(), a[0].getClass().getInterfaces(), new QueryNode(this, name, a));
		if (method.getReturnType() == java.util.List.class) { // the names of fields and references: the properties of the item interface's getters, a reference where it answers an item
			java.util.List<Object> names = new java.util.ArrayList<Object>();
			for (Method getter : fItemInterface == null ? new Method[0] : fItemInterface.getMethods()) {
				String property = getter.getParameterCount() == 0 ? getter.getName().replaceFirst("^(get|is)(?=[A-Z])", "") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (property.length() > 0 && property.length() < getter.getName().length() && com.ibm.team.repository.common.IItemHandle.class.isAssignableFrom(getter.getReturnType()) == name.equals("getAllReferences")) //$NON-NLS-1$
					names.add(java.beans.Introspector.decapitalize(property));
			}
			return names;
		}
		if (method.getReturnType().isInterface())
			return make(method.getReturnType(), new QueryNode(this, name, a));
		return null;
	}

	@Override
	public String toString() {
		return (parent == null ? "" : parent + ".") + op + (args.length == 0 ? "" : Arrays.deepToString(args)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
