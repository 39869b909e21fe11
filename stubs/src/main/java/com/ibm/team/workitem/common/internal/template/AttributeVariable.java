// Stand-in for the host platform's AttributeVariable: a template variable such as ${owner}, kept by its declaration.
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.IAttributeVariable;

public class AttributeVariable implements IAttributeVariable<Object> {

	private final String fDeclaration;

	public AttributeVariable(String declaration) {
		fDeclaration = declaration;
	}

	public Identifier<?> getType() {
		return null;
	}

	public String getDeclaration() {
		return fDeclaration;
	}

	/** Variables are the same when their declarations are. */
	@Override
	public boolean equals(Object other) {
		return other instanceof IAttributeVariable && fDeclaration != null && fDeclaration.equals(((IAttributeVariable<?>) other).getDeclaration());
	}

	@Override
	public int hashCode() {
		return fDeclaration == null ? 0 : fDeclaration.hashCode();
	}
}
