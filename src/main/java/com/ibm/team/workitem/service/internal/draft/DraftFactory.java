package com.ibm.team.workitem.service.internal.draft;

import com.ibm.team.workitem.service.internal.draft.impl.DraftFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc --> The <b>Factory</b> for the model. It provides a create method for each non-abstract class of the model. <!--
 * end-user-doc -->
 * 
 * @see com.ibm.team.workitem.service.internal.draft.DraftPackage
 */
public interface DraftFactory extends EFactory {
    /**
     * The singleton instance of the factory. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    DraftFactory eINSTANCE = DraftFactoryImpl.init();

    /**
     * Returns a new object of class '<em>Draft Work Item</em>'. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return a new object of class '<em>Draft Work Item</em>'.
     * @generated
     */
    DraftWorkItem createDraftWorkItem();

    /**
     * Returns the package supported by this factory. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the package supported by this factory.
     * @generated
     */
    DraftPackage getDraftPackage();

} // DraftFactory
