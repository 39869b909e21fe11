/*
 * Checks which state-extension field of the query model ReferencePath chooses for a custom
 * attribute, based only on the attribute's type string. A proxy attribute supplies the type. The
 * extensions helper turns the chosen model into a QueryNode and returns its operator name, so each
 * case is a plain string comparison.
 */
package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.ibm.team.repository.common.query.QueryException;
import com.ibm.team.repository.common.query.ast.QueryNode;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel;

public class ReferencePathTest {

	/**
	 * Every method except getAttributeType and isStateExtension returns null from the proxy
	 * handler, so a call to one of them that returns a primitive would end in a
	 * NullPointerException when the proxy unboxes null.
	 */
	private static IQueryableAttribute custom(String type) {
		return (IQueryableAttribute) Proxy.newProxyInstance(IQueryableAttribute.class.getClassLoader(), new Class<?>[] { IQueryableAttribute.class },
				(proxy, method, args) -> method.getName().equals("getAttributeType") ? type : method.getName().equals("isStateExtension") ? Boolean.TRUE : null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String extensions(String type) {
		// The extension model is taken under ROOT, and only the op of its node is compared.
		return QueryNode.of(ReferencePath.getStateExtensions(WorkItemQueryModel.ROOT, custom(type))).op;
	}

	/** Custom attributes are stored in the state extensions of their kind; an enumeration's literal id is a string. */
	@Test
	public void customAttributesAreQueriedInTheExtensionsOfTheirType() {
		assertEquals("mediumStringExtensions", extensions("mediumHtml")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("mediumStringExtensions", extensions("tags")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("longExtensions", extensions("duration")); //$NON-NLS-1$ //$NON-NLS-2$
		// An enumeration's single literal maps to string extensions, while its list form
		// ("literalsList") maps to medium strings.
		assertEquals("stringExtensions", extensions("severity.literals")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("mediumStringExtensions", extensions("severity.literalsList")); //$NON-NLS-1$ //$NON-NLS-2$
		// For an item type, the extension name is the node's first argument rather than its
		// operator. It comes from getStateExtensionQueryModel on a ReferencePath instance.
		assertEquals("itemExtensions", QueryNode.of(new ReferencePath(WorkItemQueryModel.ROOT, custom("contributor")).getStateExtensionQueryModel()).args[0]); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// "uuid" has no extension field, so getStateExtensions must throw QueryException; if
			// it returns, fail runs.
			extensions("uuid"); //$NON-NLS-1$
			fail("a type without state extensions is refused"); //$NON-NLS-1$
		} catch (QueryException e) {
			// expected
		}
	}
}
