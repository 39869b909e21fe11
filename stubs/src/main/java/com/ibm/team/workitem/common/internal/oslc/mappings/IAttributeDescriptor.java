// Stand-in for the host platform's IAttributeDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public interface IAttributeDescriptor {

	String getAttributeType();

	String getDeclaringType();

	String getDescription();

	String getDisplayName();

	String getInternalIdentifier();

	String getPublicIdentifier();

	String getReferenceName();

	String getNamespace();

	String getRepresentation();

	com.ibm.team.calm.foundation.common.Property getProperty(com.ibm.team.calm.foundation.common.oslc.Version version);

	Boolean getMemberProperty();

	int getMinOccurs();

	int getMaxOccurs();

	boolean isCollection();

	boolean isInlined();

	boolean isReadOnly();

	boolean matchesVersion(com.ibm.team.calm.foundation.common.oslc.Version version);
}
