// Stand-in for the host platform's IIdentifierMapping: maps public attribute identifiers to internal ones.
package com.ibm.team.workitem.common.internal.identifiers;

public interface IIdentifierMapping {

	/** The internal identifier the public attribute identifier stands for. */
	com.ibm.team.workitem.common.model.Identifier<?> getInternalIdentifier(com.ibm.team.workitem.common.model.Identifier<IPublicAttribute> publicIdentifier);
}
