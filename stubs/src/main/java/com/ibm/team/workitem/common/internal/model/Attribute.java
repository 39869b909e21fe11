// Stand-in for the host platform's Attribute: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import java.util.List;
import com.ibm.team.repository.common.IAuditableHandle;

/**
 * Each setter here ignores its argument and getDependencies gives null, so nothing set on an
 * attribute can be read back.
 */
public abstract class Attribute extends org.eclipse.emf.ecore.impl.EObjectImpl implements com.ibm.team.workitem.common.model.IAttribute {

	public Object setIdentifier(String arg0) {
		return null;
	}

	public void setItemId(UUID arg0) {
		}

	public void setProjectArea(IProjectAreaHandle arg0) {
		}

	public void setFullTextKind(String arg0) {
		}

	public List getDependencies() {
		return null;
	}

	public Object setAttributeType(String arg0) {
		return null;
	}

	public Object setBuiltIn(boolean arg0) {
		return null;
	}

	public Object setReadOnly(Object arg0) {
		return null;
	}

	public Object setInternal(Object arg0) {
		return null;
	}
}
