package com.ibm.team.workitem.service.internal.draft;

import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.List;

/**
 * Internal work item draft representation
 * @noimplement This interface is not intended to be implemented by clients. Clients should instead subclass the work item model classes.
 * @noextend This interface is not intended to be extended by clients.
 * 
 */
public interface DraftWorkItem {
    /**
     * Returns the value of the '<em><b>Work Item</b></em>' reference. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the value of the '<em>Work Item</em>' reference.
     * @see #isSetWorkItem()
     * @see #unsetWorkItem()
     * @see #setWorkItem(IWorkItem)
     * @see com.ibm.team.workitem.service.internal.draft.DraftPackage#getDraftWorkItem_WorkItem()
     * @model required="true" unsettable="true"
     *        annotation="teamReference belongsToHandle='false' minRetrievalProfile='LARGE' forceNonHandleType='true'"
     * @generated
     */
    IWorkItem getWorkItem();

    /**
     * Sets the value of the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem <em>Work Item</em>}' reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @param value the new value of the '<em>Work Item</em>' reference.
     * @see #isSetWorkItem()
     * @see #unsetWorkItem()
     * @see #getWorkItem()
     * @generated
     */
    void setWorkItem(IWorkItem value);

    /**
     * Unsets the value of the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem
     * <em>Work Item</em>}' reference. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #isSetWorkItem()
     * @see #getWorkItem()
     * @see #setWorkItem(IWorkItem)
     * @generated
     */
    void unsetWorkItem();

    /**
     * Returns whether the value of the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem
     * <em>Work Item</em>}' reference is set. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return whether the value of the '<em>Work Item</em>' reference is set.
     * @see #unsetWorkItem()
     * @see #getWorkItem()
     * @see #setWorkItem(IWorkItem)
     * @generated
     */
    boolean isSetWorkItem();

    /**
     * Returns the value of the '<em><b>Auditable Links</b></em>' reference list. The list contents are of type
     * {@link com.ibm.team.links.common.ILink}. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the value of the '<em>Auditable Links</em>' reference list.
     * @see #isSetAuditableLinks()
     * @see #unsetAuditableLinks()
     * @see com.ibm.team.workitem.service.internal.draft.DraftPackage#getDraftWorkItem_AuditableLinks()
     * @model resolveProxies="true" unsettable="true"
     *        annotation="teamReference forceNonHandleType='true'"
     * @generated
     */
    List getAuditableLinks();

    /**
     * Unsets the value of the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getAuditableLinks
     * <em>Auditable Links</em>}' reference list. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #isSetAuditableLinks()
     * @see #getAuditableLinks()
     * @generated
     */
    void unsetAuditableLinks();

    /**
     * Returns whether the value of the '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getAuditableLinks
     * <em>Auditable Links</em>}' reference list is set. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return whether the value of the '<em>Auditable Links</em>' reference list is set.
     * @see #unsetAuditableLinks()
     * @see #getAuditableLinks()
     * @generated
     */
    boolean isSetAuditableLinks();

} // DraftWorkItem
