// Stand-in for the host platform's RepositoryPackage: the EMF package of the repository model, registered under its namespace URI.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class RepositoryPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

	public static final RepositoryPackage eINSTANCE = new RepositoryPackage();

	public RepositoryFactory getRepositoryFactory() {
		return RepositoryFactory.eINSTANCE;
	}

	protected RepositoryPackage() {
		setName("repository"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}
}
