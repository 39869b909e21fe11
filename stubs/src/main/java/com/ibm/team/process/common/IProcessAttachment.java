// Stand-in for the host platform's IProcessAttachment: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IProcessAttachment extends IProcessItem, IProcessAttachmentHandle {

	/** The attachment's path in the process configuration. */
	String getPath();

	/** The attachment's name. */
	String getName();

	/** The stored bytes. */
	com.ibm.team.repository.common.IContent getContent();

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.ItemProxy.type(IProcessAttachment.class, "ProcessAttachment", "com.ibm.team.process"); //$NON-NLS-1$ //$NON-NLS-2$

	void setProcessContainer(IProcessContainer container);

	void setPath(String path);

	void setContent(com.ibm.team.repository.common.IContent content);
}
