// Stand-in for the host platform's ModelPackage: the EMF package of the work item model, registered under its namespace URI.
package com.ibm.team.workitem.common.internal.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Builds the WorkItem and Comment classes only on first request; all three of Comment's attributes
 * take any Java object.
 */
public class ModelPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.workitem"; //$NON-NLS-1$

	public static final ModelPackage eINSTANCE = new ModelPackage();

	private final EClass fWorkItemFacade;

	protected ModelPackage() {
		setName("workitem"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		fWorkItemFacade = EcoreFactory.eINSTANCE.createEClass();
		fWorkItemFacade.setName("WorkItemFacade"); //$NON-NLS-1$
		fWorkItemFacade.setInterface(true);
		getEClassifiers().add(fWorkItemFacade);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	public EClass getWorkItemFacade() {
		return fWorkItemFacade;
	}

	public EClass getWorkItem() {
		if (fWorkItem == null) {
			fWorkItem = EcoreFactory.eINSTANCE.createEClass();
			fWorkItem.setName("WorkItem"); //$NON-NLS-1$
			getEClassifiers().add(fWorkItem);
		}
		return fWorkItem;
	}

	private EClass fWorkItem;

	/**
	 * These feature getters give null here, where a generated EMF package gives the feature
	 * itself.
	 */
	public Object getWorkItem_InternalApprovalDescriptors() {
		return null;
	}

	public Object getWorkItem_InternalApprovals() {
		return null;
	}

	public EStructuralFeature getApprovalDescriptor_CumulativeStateIdentifier() {
		return null;
	}

	public EStructuralFeature getApproval_StateIdentifier() {
		return null;
	}

	private EClass fComment;

	/** The EMF class of a comment: its content (XML text), creator and creation date. */
	public EClass getComment() {
		if (fComment == null) {
			fComment = EcoreFactory.eINSTANCE.createEClass();
			fComment.setName("Comment"); //$NON-NLS-1$
			for (String name : new String[] { "content", "creator", "creationDate" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				org.eclipse.emf.ecore.EAttribute feature = EcoreFactory.eINSTANCE.createEAttribute();
				feature.setName(name);
				feature.setEType(org.eclipse.emf.ecore.EcorePackage.Literals.EJAVA_OBJECT);
				fComment.getEStructuralFeatures().add(feature);
			}
			getEClassifiers().add(fComment);
		}
		return fComment;
	}
}
