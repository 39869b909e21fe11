package com.ibm.team.workitem.service.internal.draft.impl;

import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.service.internal.draft.DraftFactory;
import com.ibm.team.workitem.service.internal.draft.DraftPackage;
import com.ibm.team.workitem.service.internal.draft.DraftWorkItem;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Package</b>. <!-- end-user-doc -->
 * @generated
 */
public class DraftPackageImpl extends EPackageImpl implements DraftPackage {
    /**
     * @generated
     */
    private EClass draftWorkItemEClass = null;

    /**
     * Creates an instance of the model <b>Package</b>, registered with {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by
     * the package package URI value. <!-- begin-user-doc --> This method is used to initialize {@link DraftPackage#eINSTANCE} when that
     * field is accessed. Clients should not invoke it directly. Instead, they should simply access that field to obtain the package.
     * <!-- end-user-doc -->
     * 
     * @see #eNS_URI
     * @see org.eclipse.emf.ecore.EPackage.Registry
     * @generated
     */
    private DraftPackageImpl() {
        super(eNS_URI, DraftFactory.eINSTANCE);
    }

    private static boolean isInited = false;

    /**
     * Creates, registers, and initializes the <b>Package</b> for this
     * model, and for any others upon which it depends.  Simple
     * dependencies are satisfied by initializing all dependent packages
     * before this package's contents are created.
     * <p>Invocation of this method will not affect any packages that have
     * already been initialized.
     * <!-- begin-user-doc -->
     * This method is used to initialize {@link DraftPackage#eINSTANCE} when that
     * field is accessed. Clients should not invoke it directly. Instead, they should simply
     * access that field to obtain the package. 
     * <!-- end-user-doc -->
     * 
     * @see #eNS_URI
     * @see org.eclipse.emf.ecore.EPackage.Registry
     * @generated
     */
    public static DraftPackage init() {
        if (isInited) return (DraftPackage)EPackage.Registry.INSTANCE.getEPackage(DraftPackage.eNS_URI);

        // Obtain or create and register package
        DraftPackageImpl theDraftPackage = (DraftPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(DraftPackage.eNS_URI) instanceof DraftPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(DraftPackage.eNS_URI) : new DraftPackageImpl());

        isInited = true;

        // Initialize simple dependencies
        ModelPackage.eINSTANCE.eClass();
        LinksPackage.eINSTANCE.eClass();
        RepositoryPackage.eINSTANCE.eClass();
        ProcessPackage.eINSTANCE.eClass();

        // Create package meta-data objects
        theDraftPackage.createPackageContents();

        // Initialize created meta-data
        theDraftPackage.initializePackageContents();

        // Mark meta-data to indicate it can't be changed
        theDraftPackage.freeze();

        return theDraftPackage;
    }


    /**
     * Returns the meta object for class '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem <em>Draft Work Item</em>}'. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the meta object for class '<em>Draft Work Item</em>'.
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem
     * @generated
     */
    @Override
    public EClass getDraftWorkItem() {
        return draftWorkItemEClass;
    }

    /**
     * Returns the meta object for the reference '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem
     * <em>Work Item</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the meta object for the reference '<em>Work Item</em>'.
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getWorkItem()
     * @see #getDraftWorkItem()
     * @generated
     */
    @Override
    public EReference getDraftWorkItem_WorkItem() {
        return (EReference)draftWorkItemEClass.getEStructuralFeatures().get(0);
    }

    /**
     * Returns the meta object for the reference list '{@link com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getAuditableLinks
     * <em>Auditable Links</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the meta object for the reference list '<em>Auditable Links</em>'.
     * @see com.ibm.team.workitem.service.internal.draft.DraftWorkItem#getAuditableLinks()
     * @see #getDraftWorkItem()
     * @generated
     */
    @Override
    public EReference getDraftWorkItem_AuditableLinks() {
        return (EReference)draftWorkItemEClass.getEStructuralFeatures().get(1);
    }

    /**
     * Returns the factory that creates the instances of the model. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the factory that creates the instances of the model.
     * @generated
     */
    @Override
    public DraftFactory getDraftFactory() {
        return (DraftFactory) getEFactoryInstance();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private boolean isCreated = false;

    /**
     * Creates the meta-model objects for the package. This method is
     * guarded to have no affect on any invocation but its first.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * 
     * @generated
     */
    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;

        // Create classes and their features
        draftWorkItemEClass = createEClass(DRAFT_WORK_ITEM);
        createEReference(draftWorkItemEClass, DRAFT_WORK_ITEM__WORK_ITEM);
        createEReference(draftWorkItemEClass, DRAFT_WORK_ITEM__AUDITABLE_LINKS);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private boolean isInitialized = false;

    /**
     * Complete the initialization of the package and its meta-model.
     * This method is guarded to have no affect on any invocation but
     * its first.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * 
     * @generated
     */
    public void initializePackageContents() {
        if (isInitialized) return;
        isInitialized = true;

        // Initialize package
        setName(eNAME);
        setNsPrefix(eNS_PREFIX);
        setNsURI(eNS_URI);

        // Obtain other dependent packages
        ModelPackage theModelPackage = (ModelPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.workitem");
        LinksPackage theLinksPackage = (LinksPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.links");

        // Initialize classes and features; add operations and parameters
        initEClass(draftWorkItemEClass, DraftWorkItem.class, "DraftWorkItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEReference(getDraftWorkItem_WorkItem(), theModelPackage.getWorkItemFacade(), null, "workItem", null, 1, 1, DraftWorkItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEReference(getDraftWorkItem_AuditableLinks(), theLinksPackage.getAuditableLinkFacade(), null, "auditableLinks", null, 0, -1, DraftWorkItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        // Create resource
        createResource(eNS_URI);

        // Create annotations
        // teamPackage
        createTeamPackageAnnotations();
        // teamClass
        createTeamClassAnnotations();
        // teamReference
        createTeamReferenceAnnotations();
    }

    /**
     * Initializes the annotations for <b>teamPackage</b>. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    protected void createTeamPackageAnnotations() {
        String source = "teamPackage";                   
        addAnnotation
          (this, 
           source, 
           new String[] {
             "clientBasePackage", "com.ibm.team.workitem.service.internal",
             "version", "0.1"
           });
    }

    /**
     * Initializes the annotations for <b>teamClass</b>. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    protected void createTeamClassAnnotations() {
        String source = "teamClass";                     
        addAnnotation
          (draftWorkItemEClass, 
           source, 
           new String[] {
             "dbPersistable", "false"
           });
    }

    /**
     * Initializes the annotations for <b>teamReference</b>. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    protected void createTeamReferenceAnnotations() {
        String source = "teamReference";                  
        addAnnotation
          (getDraftWorkItem_WorkItem(), 
           source, 
           new String[] {
             "belongsToHandle", "false",
             "forceNonHandleType", "true",
             "minRetrievalProfile", "LARGE"
           });
        addAnnotation
          (getDraftWorkItem_AuditableLinks(), 
           source, 
           new String[] {
             "forceNonHandleType", "true"
           });
    }

} // DraftPackageImpl
