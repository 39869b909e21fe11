// Stand-in for the host platform's EMFAttributeDescriptor: a versioned attribute descriptor whose value is read from the item at an EMF path.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public abstract class EMFAttributeDescriptor extends AbstractVersionedDescriptor implements IAttributeDescriptor {

	public abstract String getEMFPath();
}
