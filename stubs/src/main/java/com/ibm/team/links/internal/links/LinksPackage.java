// Stand-in for the host platform's LinksPackage: the EMF package of the links model, registered under its namespace URI.
package com.ibm.team.links.internal.links;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class LinksPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

	public static final LinksPackage eINSTANCE = new LinksPackage();

	private final EClass fAuditableLinkFacade;

	protected LinksPackage() {
		setName("links"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		fAuditableLinkFacade = EcoreFactory.eINSTANCE.createEClass();
		fAuditableLinkFacade.setName("AuditableLinkFacade"); //$NON-NLS-1$
		fAuditableLinkFacade.setInterface(true);
		getEClassifiers().add(fAuditableLinkFacade);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	public EClass getAuditableLinkFacade() {
		return fAuditableLinkFacade;
	}
}
