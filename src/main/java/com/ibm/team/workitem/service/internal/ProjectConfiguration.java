package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IProjectConfiguration;
import com.ibm.team.workitem.common.internal.util.CacheHelper;
import com.ibm.team.workitem.common.internal.util.CategoriesHelper;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.internal.query.PredefinedQueryRegistry;

/**
 * Provides the ability to initialize, synchronize, and clear the various active configuration caches
 * for a project area.
 */
public class ProjectConfiguration implements IProjectConfiguration {

    private final Object fLock = new Object(); // lock around synchronize

    // Used to determine if we are creating the root category. The root category needs to be set prior to save
    // however our APIs do not allow us to set the root category. This thread local helps us determine when we are
    // setting the root category.
    private static ThreadLocal<ICategoryHandle> fgIsInitializingCategory = new ThreadLocal<ICategoryHandle>();

    private final IProjectAreaHandle fProjectArea;
    private final WorkItemServer fWorkItemServer;


    /**
     * Constructs a new project area configuration.
     *
     * @param projectArea The project area to synchronize.
     */
    public ProjectConfiguration(IProjectAreaHandle projectArea, WorkItemServer workItemServer) {
        fProjectArea = projectArea;
        fWorkItemServer = workItemServer;
    }


    /**
     * @see IProjectConfiguration#initialize()
     */
    public void initialize() throws TeamRepositoryException {
        // Order matters: the root category is saved first, then attributes are created, and
        // predefined queries are synchronized last, after the attributes they may refer to.
        initializeRootCategory(fProjectArea);
        initializeAttributes(fProjectArea);
        synchronizePredefinedQueries(fProjectArea);
    }

    /**
     * @see IProjectConfiguration#synchronize()
     */
    public void synchronize() throws TeamRepositoryException {
        // Does nothing for a project area that is not initialized or no longer exists. Only the
        // synchronize steps run under fLock, so the initialized check is made outside the lock.
        if (isInitialized()) {
            synchronized (fLock) {
                synchronizeAttributes(fProjectArea);
                synchronizePredefinedQueries(fProjectArea);
                fWorkItemServer.notifyProjectConfigurationChanged(fProjectArea);
            }
        }
    }

    /**
     * @see IProjectConfiguration#clearCaches()
     */
    public void clearCaches() throws TeamRepositoryException {
        if (isInitialized()) {
            fWorkItemServer.clearConfigurationCaches(fProjectArea);
        }
    }

    /**
     * Initializes the root category for the calm project area.
     */
    private void initializeRootCategory(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        try {
            // The root category is created without being set on the project area. The thread-local
            // lets the save path detect it through isInitializingCategory.
            ICategory rootCategory = CategoriesHelper.createRootCategory(fWorkItemServer.getAuditableServer(), projectArea, null);
            // The root category will be set when the category is saved
            fgIsInitializingCategory.set(rootCategory);
            fWorkItemServer.saveCategory(rootCategory, null);
        } finally {
            // Cleared in finally so that a failed save does not leave later saves on this thread
            // treated as the root category.
            fgIsInitializingCategory.remove();
        }
    }

    /**
     * Initializes the built-in attributes and custom attributes for the calm project area.
     */
    private void initializeAttributes(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        fWorkItemServer.createBuiltInAttributes(projectArea, null);
        // Custom attributes are synchronized only after the built-in ones exist.
        synchronizeAttributes(projectArea);
    }

    /**
     * Updates the attributes for the calm project area.
     */
    private void synchronizeAttributes(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        fWorkItemServer.getWorkItemTypeManager().updateAttributes(projectArea, null);
    }

    private void synchronizePredefinedQueries(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        PredefinedQueryRegistry.synchronizeQueries2(fWorkItemServer.getAuditableServer(), projectArea, null);
    }

    /**
     * Returns <code>true</code> if the project area has had its configuration initialized.
     *
     * @return <code>true</code> if the project area has had its configuration initialized
     * @throws TeamRepositoryException
     */
    private boolean isInitialized() throws TeamRepositoryException {
        try {
            // Only the properties in PROJECT_CHECK_PROFILE are fetched, which is enough to read
            // the initialized flag.
            IProjectArea projectArea = (IProjectArea)fWorkItemServer.getRepoItemService()
                    .fetchItem(fProjectArea, CacheHelper.PROJECT_CHECK_PROFILE.getPropertiesArray());
            return projectArea.isInitialized();
        } catch (ItemNotFoundException e) {
            // A project area that has been deleted or was never saved counts as uninitialized, so
            // synchronize and clearCaches skip it.
            return false;
        }
    }

    /**
     * Used to determine if we are creating the root category. The root category needs to be set prior to save
     * however our APIs do not allow us to set the root category. This help us determine when we are
     * setting the root category.
     *
     * @param category
     *            The category being saved
     * @return <code>true</code> if we are saving the root category for a project area that is initializing
     */
    static boolean isInitializingCategory(ICategoryHandle category) {
        // The value is per thread, so a root category being saved on one thread is never matched
        // on another thread.
        ICategoryHandle handle = fgIsInitializingCategory.get();
        if (handle != null && handle.sameItemId(category))
            return true;
        return false;
    }
}
