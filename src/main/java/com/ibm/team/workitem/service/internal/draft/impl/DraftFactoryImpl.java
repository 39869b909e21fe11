package com.ibm.team.workitem.service.internal.draft.impl;

import com.ibm.team.workitem.service.internal.draft.DraftFactory;
import com.ibm.team.workitem.service.internal.draft.DraftPackage;
import com.ibm.team.workitem.service.internal.draft.DraftWorkItem;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Factory</b>. <!-- end-user-doc -->
 * @generated
 */
public class DraftFactoryImpl extends EFactoryImpl implements DraftFactory {
    /**
     * Creates the default factory implementation. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public static DraftFactory init() {
        try {
            DraftFactory theDraftFactory = (DraftFactory) EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.workitem.service.draft");
            if (theDraftFactory != null) {
                return theDraftFactory;
            }
        } catch (Exception exception) {
            EcorePlugin.INSTANCE.log(exception);
        }
        return new DraftFactoryImpl();
    }

    /**
     * Creates an instance of the factory. <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public DraftFactoryImpl() {
        super();
    }

    /**
     * @generated
     */
    public EObject create(EClass eClass) {
        switch (eClass.getClassifierID()) {
        case DraftPackage.DRAFT_WORK_ITEM:
            return (EObject)createDraftWorkItem();
        default:
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public DraftWorkItem createDraftWorkItem() {
        DraftWorkItemImpl draftWorkItem = new DraftWorkItemImpl();
        return draftWorkItem;
    }

    /**
     * Returns the package supported by this factory. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the package supported by this factory.
     * @generated
     */
    @Override
    public DraftPackage getDraftPackage() {
        return (DraftPackage) getEPackage();
    }

    /**
     * <!-- begin-user-doc --> Returns the draft package singleton. <!-- end-user-doc -->
     * 
     * @generated
     */
    public static DraftPackage getPackage() {
        return DraftPackage.eINSTANCE;
    }

} // DraftFactoryImpl
