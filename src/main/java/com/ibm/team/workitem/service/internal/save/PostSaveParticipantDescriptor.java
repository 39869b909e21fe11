/*
 * Describes one workItemPostSaveParticipant extension element. initialize reads the id attribute,
 * and processChild turns an extensionService child into a typed service descriptor. checkElement
 * rejects an element that lacks either of these. getParticipant, start and stop all forward to
 * that service descriptor, so they depend on processChild having seen an extensionService child.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.workitem.service.IWorkItemPostSaveParticipant;

import org.eclipse.core.runtime.IConfigurationElement;

public class PostSaveParticipantDescriptor extends AbstractElementDescriptor implements IPostSaveParticipantDescriptor
{

	private static final String ELEMENT= "workItemPostSaveParticipant"; //$NON-NLS-1$

	private static final String ATTRIBUTE_ID= "id"; //$NON-NLS-1$

	private String fId;

	private IExtensionServiceElementDescriptor<IWorkItemPostSaveParticipant> fServiceDescriptor;


	protected PostSaveParticipantDescriptor(IConfigurationElement element)
	{
		super(element, ELEMENT);
	}

	public IWorkItemPostSaveParticipant getParticipant() throws TeamServiceRegistryException
	{
		return (IWorkItemPostSaveParticipant)fServiceDescriptor.getImplementation();
	}


	public String getPluginId()
	{
		return getBundleSymbolicName();
	}


	public String getIdentifier()
	{
		return fId;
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
		fId= getAttribute(ATTRIBUTE_ID);
	}

	@Override
	protected void processChild(IConfigurationElement child)
	{
		// The child name is compared without regard to case; if there are several such children,
		// the last one replaces the earlier descriptors, and other children go to the superclass.
		if ("extensionService".equalsIgnoreCase(child.getName()) ) //$NON-NLS-1$
		{
			fServiceDescriptor = new ExtensionServiceElementDescriptor<IWorkItemPostSaveParticipant>(child, IWorkItemPostSaveParticipant.class);
		}
		else
		{
			super.processChild(child);
		}
	}


	protected void checkElement()
	{
		// An empty id is rejected just like a missing one, and the error text comes from the
		// server bundle, so a missing message key shows up as "!key!".
		if (fId == null || fId.length() == 0)
			throw new IllegalArgumentException(Messages.getServerString("PostSaveParticipantDescriptor.ID_NOT_SET")); //$NON-NLS-1$
		if(fServiceDescriptor == null)
			throw new IllegalArgumentException(Messages.getServerString("PostSaveParticipantDescriptor.NO_EXT_SERVICE")); //$NON-NLS-1$
	}
}
