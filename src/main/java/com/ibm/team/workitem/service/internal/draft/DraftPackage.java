package com.ibm.team.workitem.service.internal.draft;

import com.ibm.team.workitem.service.internal.draft.impl.DraftPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc --> The <b>Package</b> for the model. It contains accessors for the meta objects to represent
 * <ul>
 * <li>each class,</li>
 * <li>each feature of each class,</li>
 * <li>each enum,</li>
 * <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * 
 * @see com.ibm.team.workitem.service.internal.draft.DraftFactory
 * @model kind="package"
 *        annotation="teamPackage clientBasePackage='com.ibm.team.workitem.service.internal' version='0.1'"
 * @generated
 */
public interface DraftPackage extends EPackage {
    /**
     * The package name. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    String eNAME = "draft";

    /**
     * The package namespace URI. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    String eNS_URI = "com.ibm.team.workitem.service.draft";

    /**
     * The package namespace name. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    String eNS_PREFIX = "DraftWorkItem";

    /**
     * The singleton instance of the package. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    DraftPackage eINSTANCE = DraftPackageImpl.init();

    /**
     * The meta object id for the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem <em>Draft Work Item</em>}' class.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem
     * @see com.ibm.team.workitem.service.internal.draft.impl.DraftPackageImpl#getDraftWorkItem()
     * @generated
     */
    int DRAFT_WORK_ITEM = 0;

    /**
     * The feature id for the '<em><b>Work Item</b></em>' reference. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     * @ordered
     */
    int DRAFT_WORK_ITEM__WORK_ITEM = 0;

    /**
     * The feature id for the '<em><b>Auditable Links</b></em>' reference list. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     * @ordered
     */
    int DRAFT_WORK_ITEM__AUDITABLE_LINKS = 1;

    /**
     * The number of structural features of the '<em>Draft Work Item</em>' class. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     * @ordered
     */
    int DRAFT_WORK_ITEM_FEATURE_COUNT = 2;

    /**
     * Returns the meta object for class '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem <em>Draft Work Item</em>}'. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the meta object for class '<em>Draft Work Item</em>'.
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem
     * @generated
     */
    EClass getDraftWorkItem();

    /**
     * Returns the meta object for the reference '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem
     * <em>Work Item</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the meta object for the reference '<em>Work Item</em>'.
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem()
     * @see #getDraftWorkItem()
     * @generated
     */
    EReference getDraftWorkItem_WorkItem();

    /**
     * Returns the meta object for the reference list '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getAuditableLinks
     * <em>Auditable Links</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the meta object for the reference list '<em>Auditable Links</em>'.
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getAuditableLinks()
     * @see #getDraftWorkItem()
     * @generated
     */
    EReference getDraftWorkItem_AuditableLinks();

    /**
     * Returns the factory that creates the instances of the model. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the factory that creates the instances of the model.
     * @generated
     */
    DraftFactory getDraftFactory();

    /**
     * <!-- begin-user-doc --> Defines literals for the meta objects that represent
     * <ul>
     * <li>each class,</li>
     * <li>each feature of each class,</li>
     * <li>each enum,</li>
     * <li>and each data type</li>
     * </ul>
     * <!-- end-user-doc -->
     * 
     * @generated
     */
    interface Literals {
        /**
         * The meta object literal for the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem <em>Draft Work Item</em>}'
         * class. <!-- begin-user-doc --> <!-- end-user-doc -->
         * 
         * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem
         * @see com.ibm.team.workitem.service.internal.draft.impl.DraftPackageImpl#getDraftWorkItem()
         * @generated
         */
        EClass DRAFT_WORK_ITEM = eINSTANCE.getDraftWorkItem();

        /**
         * The meta object literal for the '<em><b>Work Item</b></em>' reference feature. <!-- begin-user-doc --> <!-- end-user-doc -->
         * 
         * @generated
         */
        EReference DRAFT_WORK_ITEM__WORK_ITEM = eINSTANCE.getDraftWorkItem_WorkItem();

        /**
         * The meta object literal for the '<em><b>Auditable Links</b></em>' reference list feature. <!-- begin-user-doc --> <!--
         * end-user-doc -->
         * 
         * @generated
         */
        EReference DRAFT_WORK_ITEM__AUDITABLE_LINKS = eINSTANCE.getDraftWorkItem_AuditableLinks();

    }

} // DraftPackage
