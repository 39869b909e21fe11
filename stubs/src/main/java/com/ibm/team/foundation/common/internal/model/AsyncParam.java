// Stand-in for the host platform's AsyncParam: the model object that carries a parameter to a task run after the transaction.
package com.ibm.team.foundation.common.internal.model;

import com.ibm.team.workitem.common.model.IWorkItem;

public class AsyncParam extends org.eclipse.emf.ecore.impl.EObjectImpl {

	private Object fParameter;

	public void setParameter(IWorkItem arg0) {
		fParameter = arg0;
	}

	public void setParameter(Object parameter) {
		fParameter = parameter;
	}

	public Object getParameter() {
		return fParameter;
	}
}
