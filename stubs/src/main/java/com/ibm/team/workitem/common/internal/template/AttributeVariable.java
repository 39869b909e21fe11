// Stand-in for the host platform's AttributeVariable: a template variable, kept by its declaration ${<attribute type id>}, e.g.
// ${priority}; it stands for the value of each templated attribute of that type, and is given by an attribute of that type.
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.IAttributeVariable;

public class AttributeVariable implements IAttributeVariable<Object> {

	private final String fDeclaration;
	/** The attribute that the template gives the variable to, or null. */
	private final String fAttribute;

	public AttributeVariable(String declaration) {
		this(declaration, null);
	}

	public AttributeVariable(String declaration, String attribute) {
		fDeclaration = declaration;
		fAttribute = attribute;
	}

	/** The attribute type that the declaration names (IAttributeType), or null for a declaration of another form. */
	public Identifier<?> getType() {
		if (fDeclaration == null || !fDeclaration.startsWith("${") || !fDeclaration.endsWith("}")) //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		return Identifier.create(com.ibm.team.workitem.common.internal.identifiers.IAttributeType.class, fDeclaration.substring(2, fDeclaration.length() - 1));
	}

	public String getDeclaration() {
		return fDeclaration;
	}

	/**
	 * The public identifier of an attribute whose value the variable gives: the first built-in attribute of the declared
	 * type (the variable gives each attribute of that type), else the one that the template gives it to (a custom attribute),
	 * else the one of the type's name; null for a declaration of another form.
	 */
	@Override
	public Identifier<com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute> getIdentifier() {
		Identifier<?> type = getType();
		if (type == null)
			return null;
		for (com.ibm.team.workitem.common.model.AttributeDescriptor each : com.ibm.team.workitem.common.model.AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS)
			if (each.getAttributeType().equals(type.getStringIdentifier()))
				return Identifier.create(com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute.class, (String) each.getIdentifier());
		return Identifier.create(com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute.class, fAttribute != null ? fAttribute : type.getStringIdentifier());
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
