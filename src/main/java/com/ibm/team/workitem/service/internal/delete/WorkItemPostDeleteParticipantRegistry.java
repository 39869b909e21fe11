/*
 * Reads the workItemPostDeleteParticipants extension point of com.ibm.team.workitem.service and
 * keeps one descriptor for each contributed participant, all reached through a shared instance
 * created at class load. Adding an extension builds a descriptor from its configuration element
 * and starts its extension service. Removing an extension stops that service before the base class
 * handles the removal. Each descriptor takes its id from the id attribute and its implementation
 * from an extensionService child element.
 */
package com.ibm.team.workitem.service.internal.delete;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.service.IWorkItemPostDeleteParticipant;

import org.eclipse.core.runtime.IConfigurationElement;

public class WorkItemPostDeleteParticipantRegistry extends ExtensionRegistryReader<IPostDeleteParticipantDescriptor>
{
	private static WorkItemPostDeleteParticipantRegistry fgRegistry = new WorkItemPostDeleteParticipantRegistry();

	private static final String EXTENSION_POINT_ID = "workItemPostDeleteParticipants"; //$NON-NLS-1$

	public static WorkItemPostDeleteParticipantRegistry getInstance()
	{
		return fgRegistry;
	}

	protected WorkItemPostDeleteParticipantRegistry()
	{
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
	}

	@Override
	protected IPostDeleteParticipantDescriptor handleExtensionAdded(IConfigurationElement configurationElement)
			throws Exception
	{
		// The descriptor is started before it is returned; if start throws, the exception
		// propagates and no descriptor is returned.
		PostDeleteParticipantDescriptor descriptor = new PostDeleteParticipantDescriptor(configurationElement);
		descriptor.start();
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement configurationElement,
			IPostDeleteParticipantDescriptor descriptor)
			throws Exception
	{
		((PostDeleteParticipantDescriptor) descriptor).stop();
		// The cast holds because handleExtensionAdded only ever creates
		// PostDeleteParticipantDescriptor instances.
		super.handleExtensionRemoved(configurationElement, descriptor);
	}

	public class PostDeleteParticipantDescriptor extends AbstractElementDescriptor implements IPostDeleteParticipantDescriptor
	{
		private static final String ELEMENT = "workItemPostDeleteParticipant"; //$NON-NLS-1$

		private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$

		private String fId;
		private IExtensionServiceElementDescriptor<IWorkItemPostDeleteParticipant> fServiceDescriptor;
		
		protected PostDeleteParticipantDescriptor(IConfigurationElement config)
		{
			super(config, ELEMENT);
		}
		
		@Override
		public IWorkItemPostDeleteParticipant getParticipant() throws TeamServiceRegistryException
		{
			// Needs an extensionService child to have been processed, since fServiceDescriptor
			// stays null otherwise.
			return fServiceDescriptor.getImplementation();
		}
		
		public void start() throws TeamServiceRegistryException
		{
			fServiceDescriptor.start();
		}
		
		public void stop() throws TeamServiceRegistryException
		{
			fServiceDescriptor.stop();
		}		

		@Override
		protected void initialize()
		{
			super.initialize();
			fId = getAttribute(ATTRIBUTE_ID);
		}
		
		@Override
		protected void processChild(IConfigurationElement child)
		{
			// The element name is matched without regard to case. If there are several such
			// children, each one replaces the previous, so the last one processed wins. Any other
			// child goes to the base class.
			if ("extensionService".equalsIgnoreCase(child.getName())) //$NON-NLS-1$
			{
				fServiceDescriptor = new ExtensionServiceElementDescriptor<IWorkItemPostDeleteParticipant>(child,
						IWorkItemPostDeleteParticipant.class);
			}
			else
			{
				super.processChild(child);
			}
		}

		protected void checkElement()
		{
			// An empty id is rejected just like a missing one, and the message text is taken from
			// the server bundle.
			if (fId == null || fId.length() == 0)
			{
				throw new IllegalArgumentException(Messages.getServerString("PostDeleteParticipantDescriptor.ID_NOT_SET")); //$NON-NLS-1$
			}
			if (fServiceDescriptor == null)
			{
				throw new IllegalArgumentException(Messages.getServerString("PostDeleteParticipantDescriptor.NO_EXT_SERVICE")); //$NON-NLS-1$
			}
		}

		@Override
		public String getPluginId()
		{
			// The plug-in id is the symbolic name of the bundle that contributed the element.
			return getBundleSymbolicName();
		}

		@Override
		public String getIdentifier()
		{
			return fId;
		}
	}

}
