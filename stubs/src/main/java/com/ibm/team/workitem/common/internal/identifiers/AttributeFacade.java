// Stand-in for the host platform's AttributeFacade: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.identifiers;

import com.ibm.team.workitem.common.model.Identifier;
public abstract class AttributeFacade {
	public abstract <T> Identifier<T> getInternalIdentifier(Identifier<?> publicIdentifier);

	public abstract Object getInternalValue(Identifier<?> publicIdentifier, Object publicValue);

	public abstract String getNamespace(Identifier<?> identifier);

	public abstract String qualify(Identifier<?> identifier);

	public abstract <T> Identifier<T> getPublicIdentifier(Identifier<?> internalIdentifier);

	public abstract boolean isMultiValueAttribute(Identifier<?> internalIdentifier);

	public abstract String getPublicValue(Identifier<?> internalIdentifier, Object internalValue);
}
