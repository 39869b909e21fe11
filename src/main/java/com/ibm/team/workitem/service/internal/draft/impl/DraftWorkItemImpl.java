package com.ibm.team.workitem.service.internal.draft.impl;

import com.ibm.team.links.common.ILink;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.draft.DraftPackage;
import com.ibm.team.workitem.service.internal.draft.DraftWorkItem;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Draft Work Item</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.ibm.team.workitem.service.internal.draft.impl.DraftWorkItemImpl#getWorkItem <em>Work Item</em>}</li>
 * <li>{@link com.ibm.team.workitem.service.internal.draft.impl.DraftWorkItemImpl#getAuditableLinks <em>Auditable Links</em>}</li>
 * </ul>
 * 
 * @generated
 */
public class DraftWorkItemImpl extends EObjectImpl implements DraftWorkItem {
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected int ALL_FLAGS = 0;

    /**
     * The cached value of the '{@link #getWorkItem() <em>Work Item</em>}' reference. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getWorkItem()
     * @generated
     * @ordered
     */
    protected IWorkItem workItem;

    /**
     * The offset of the flags representing the value of the '{@link #isSetWorkItem() <em>Workitem</em>}' reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getWorkItem()
     * @generated
     * @ordered
     */
    protected static final int WORK_ITEM_ESETFLAG = 1 << 0;

    /**
     * The cached value of the '{@link #getAuditableLinks() <em>Auditable Links</em>}' reference list. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 
     * @see #getAuditableLinks()
     * @generated
     * @ordered
     */
    protected EList auditableLinks;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected DraftWorkItemImpl() {
        super();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected EClass eStaticClass() {
        return DraftPackage.Literals.DRAFT_WORK_ITEM;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public IWorkItem getWorkItem() {
        if (workItem != null && ((EObject)workItem).eIsProxy()) {
            InternalEObject oldWorkItem = (InternalEObject)workItem;
            workItem = (IWorkItem)eResolveProxy(oldWorkItem);
            if (workItem != oldWorkItem) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM, oldWorkItem, workItem));
            }
        }
        return workItem;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public IWorkItem basicGetWorkItem() {
        return workItem;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void setWorkItem(IWorkItem newWorkItem) {
        IWorkItem oldWorkItem = workItem;
        workItem = newWorkItem;
        boolean oldWorkItemESet = (ALL_FLAGS & WORK_ITEM_ESETFLAG) != 0;
        ALL_FLAGS |= WORK_ITEM_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM, oldWorkItem, workItem, !oldWorkItemESet));
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void unsetWorkItem() {
        IWorkItem oldWorkItem = workItem;
        boolean oldWorkItemESet = (ALL_FLAGS & WORK_ITEM_ESETFLAG) != 0;
        workItem = null;
        ALL_FLAGS &= ~WORK_ITEM_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM, oldWorkItem, null, oldWorkItemESet));
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean isSetWorkItem() {
        return (ALL_FLAGS & WORK_ITEM_ESETFLAG) != 0;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public List getAuditableLinks() {
        if (auditableLinks == null) {
            auditableLinks = new EObjectResolvingEList.Unsettable(ILink.class, this, DraftPackage.DRAFT_WORK_ITEM__AUDITABLE_LINKS);
        }
        return auditableLinks;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void unsetAuditableLinks() {
        if (auditableLinks != null) ((InternalEList.Unsettable)auditableLinks).unset();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean isSetAuditableLinks() {
        return auditableLinks != null && ((InternalEList.Unsettable)auditableLinks).isSet();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM:
            if (resolve) return getWorkItem();
            return basicGetWorkItem();
        case DraftPackage.DRAFT_WORK_ITEM__AUDITABLE_LINKS:
            return getAuditableLinks();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM:
            setWorkItem((IWorkItem)newValue);
            return;
        case DraftPackage.DRAFT_WORK_ITEM__AUDITABLE_LINKS:
            getAuditableLinks().clear();
            getAuditableLinks().addAll((Collection)newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
        case DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM:
            unsetWorkItem();
            return;
        case DraftPackage.DRAFT_WORK_ITEM__AUDITABLE_LINKS:
            unsetAuditableLinks();
            return;
        }
        super.eUnset(featureID);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case DraftPackage.DRAFT_WORK_ITEM__WORK_ITEM:
            return isSetWorkItem();
        case DraftPackage.DRAFT_WORK_ITEM__AUDITABLE_LINKS:
            return isSetAuditableLinks();
        }
        return super.eIsSet(featureID);
    }

} // DraftWorkItemImpl
