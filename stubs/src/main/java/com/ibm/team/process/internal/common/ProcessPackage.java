// Stand-in for the host platform's ProcessPackage: the EMF package of the process model, registered under its namespace URI.
package com.ibm.team.process.internal.common;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class ProcessPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.process"; //$NON-NLS-1$

	public static final ProcessPackage eINSTANCE = new ProcessPackage();

	protected ProcessPackage() {
		setName("process"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}
}
