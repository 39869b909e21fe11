/*
 * Singleton reader for the workItemPostSaveParticipants extension point of the work item service.
 * Each contributed extension becomes a PostSaveParticipantDescriptor that is started when added.
 * On removal it is stopped before the base class drops it. WorkItemPostSaveTask iterates over
 * these descriptors after each save.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

public class WorkItemPostSaveParticipantRegistry
                extends ExtensionRegistryReader<IPostSaveParticipantDescriptor> {

    private static final String EXTENSION_POINT_ID = "workItemPostSaveParticipants"; //$NON-NLS-1$
    private static WorkItemPostSaveParticipantRegistry fgRegistry = new WorkItemPostSaveParticipantRegistry();

    public static WorkItemPostSaveParticipantRegistry getInstance() {
        return fgRegistry;
    }

    protected WorkItemPostSaveParticipantRegistry() {
        super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
    }

    @Override
    protected IPostSaveParticipantDescriptor handleExtensionAdded(final IConfigurationElement extension)
                        throws Exception {
        // The descriptor is started before it is returned to the base reader.
        PostSaveParticipantDescriptor descriptor = new PostSaveParticipantDescriptor(extension);
        descriptor.start();
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(final IConfigurationElement extension,
                                          final IPostSaveParticipantDescriptor descriptor) throws Exception {
        ((PostSaveParticipantDescriptor) descriptor).stop();
        super.handleExtensionRemoved(extension, descriptor);
    }
}
