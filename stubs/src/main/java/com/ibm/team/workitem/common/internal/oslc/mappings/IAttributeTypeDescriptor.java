// Stand-in for the host platform's IAttributeTypeDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public interface IAttributeTypeDescriptor {

	java.util.Collection<IAttributeDescriptor> getAttributeDescriptors();

	String getAttributeTypeIdentifier();

	String getNamespace();

	String getPublicIdentifier();

	com.ibm.team.calm.foundation.common.Property getProperty(com.ibm.team.calm.foundation.common.oslc.Version version);

	com.ibm.team.calm.foundation.common.CustomNamespaceContext getNamespaceContext(com.ibm.team.calm.foundation.common.oslc.Version version);

	boolean isLiteralType();
}
