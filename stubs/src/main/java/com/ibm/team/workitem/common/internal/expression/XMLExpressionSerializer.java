// Stand-in for the host platform's XMLExpressionSerializer: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.Expression;

public class XMLExpressionSerializer {

	public Expression deserialize(IPersistableElement arg0, AbstractSerializationContext arg1) {
		return null;
	}

	/** Reads an expression stored as XML text, ids, types and values mapped by the context. */
	public Expression deserialize(String xml, ISerializationContext context) throws com.ibm.team.workitem.common.expression.SerializationException {
		return null;
	}
}
