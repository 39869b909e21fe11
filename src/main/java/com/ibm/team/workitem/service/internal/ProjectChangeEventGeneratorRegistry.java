/*
 * Lazily creates one shared reader for the "projectItemChangeEventGenerators" extension point of
 * the work item service and turns each contributed extension into a descriptor. Each descriptor
 * looks at its child elements: an "extensionService" child becomes a started service descriptor
 * typed to IProjectItemChangeEventGenerator, and any other child goes to the base class. Callers
 * reach the generator through getImplementation, which reports registry failures as
 * TeamRepositoryException.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectChangeEventGeneratorRegistry extends ExtensionRegistryReader<ProjectChangeEventGeneratorRegistry.ProjectChangeEventGeneratorDescriptor> {

    private static final String EXTENSION_POINT_ID = "projectItemChangeEventGenerators";

    private static ProjectChangeEventGeneratorRegistry registry = null;

    public static ProjectChangeEventGeneratorRegistry getInstance() {
        // The first call builds and starts the reader; later calls return the same stored instance
        // without starting it again.
        if (registry == null) {
            registry = new ProjectChangeEventGeneratorRegistry();
            registry.start();
        }
        return registry;
    }

    protected ProjectChangeEventGeneratorRegistry() {
        super("com.ibm.team.workitem.service", EXTENSION_POINT_ID);
    }

    /**
     * Called by the base reader for each added extension element; the returned descriptor is what
     * the registry holds for that extension.
     */
    protected ProjectChangeEventGeneratorDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        ProjectChangeEventGeneratorDescriptor desc = new ProjectChangeEventGeneratorDescriptor(element);
        return desc;
    }

    public class ProjectChangeEventGeneratorDescriptor extends AbstractElementDescriptor {

        private static final String ELEMENT = "projectItemChangeEventGenerator";
        private static final String SERVICE_ELEMENT = "extensionService";

        /**
         * Set only when an extensionService child is processed; if several such children appear,
         * the last one replaces the earlier ones.
         */
        private ExtensionServiceElementDescriptor<IProjectItemChangeEventGenerator> fProjectItemChangeEventGenerator;

        private ProjectChangeEventGeneratorDescriptor(IConfigurationElement element) {
            super(element, ELEMENT);
        }

        protected void processChild(IConfigurationElement child) {
            String elementName = child.getName();
            if (elementName.equals(SERVICE_ELEMENT)) {
                fProjectItemChangeEventGenerator = new ExtensionServiceElementDescriptor<IProjectItemChangeEventGenerator>(child,
                        IProjectItemChangeEventGenerator.class);
                // A start failure is only logged under the ExtensionRegistryReader log, so
                // processing of the remaining children continues.
                try {
                    fProjectItemChangeEventGenerator.start();
                } catch (TeamServiceRegistryException e) {
                    FoundationLog logger = FoundationLog.getLog(ExtensionRegistryReader.class);
                    logger.error(e.getLocalizedMessage(), e);
                }
            } else {
                super.processChild(child);
            }
        }

        /**
         * Registry errors while resolving the implementation are wrapped so callers handle a
         * single exception type.
         */
        public IProjectItemChangeEventGenerator getImplementation() throws TeamRepositoryException {
            try {
                return (IProjectItemChangeEventGenerator) fProjectItemChangeEventGenerator.getImplementation();
            } catch (TeamServiceRegistryException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }
}
