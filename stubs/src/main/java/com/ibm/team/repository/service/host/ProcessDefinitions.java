// Stand-in for the host platform's process definition service, behind IProcessService: the process
// definitions held in the item store, found by their process id, saved as process items through
// ProcessStore, and imported from an archive. Note for other developers: the service reaches this
// class through PlatformProxy by method name and parameters; add a public method here (add only)
// when a caller needs one, and do not make this class implement the interface.
package com.ibm.team.repository.service.host;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ProcessDefinitions {

	/** The process data key under which an imported definition keeps the archive it was imported from. */
	public static final String ARCHIVE_KEY = "com.ibm.team.internal.process.archive"; //$NON-NLS-1$

	private final ItemStore fItems;
	private final ProcessStore fProcess;

	public ProcessDefinitions(ItemStore items, ProcessStore process) {
		fItems = items;
		fProcess = process;
	}

	/** The stored process definition with this process id (the one made last, where there are several), or null. */
	public Object findProcessDefinition(String processId, String[] properties, Object monitor) {
		// The properties and monitor are ignored in this stub, which answers the whole stored
		// item; the platform service fetches only the named properties.
		java.util.List<Object> found = fItems.select(item -> item instanceof ProcessDefinition && processId.equals(((ProcessDefinition) item).getProcessId()));
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** Deploys the process definitions that the platform ships: the stand-in platform ships none. */
	public void deployPredefinedProcessDefinitions(String[] processIds, Object monitor) {
	}

	/**
	 * Imports the archive as the process definition of this process id and name, the archive being its
	 * process data (under ARCHIVE_KEY); an existing definition of that id is replaced only where
	 * overwrite is set. The sentinel id names no repository here and is not needed.
	 */
	public Object saveProcessDefinitionImportWithParticipants(IContent archive, String processId, String name, boolean overwrite, String sentinelId) throws TeamRepositoryException {
		Object existing = findProcessDefinition(processId, null, null);
		if (existing != null && !overwrite)
			throw new TeamRepositoryException("A process definition with id " + processId + " exists"); //$NON-NLS-1$ //$NON-NLS-2$
		IProcessDefinition definition = existing != null ? (IProcessDefinition) existing : (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
		definition.setProcessId(processId);
		definition.setName(name);
		definition.getProcessData().clear();
		definition.getProcessData().put(ARCHIVE_KEY, archive);
		return fProcess.saveProcessItems(new Object[] { definition });
	}

	/** Saves the process item (a definition, an area) and answers its saved state. */
	public Object saveProcessItem(Object item) throws TeamRepositoryException {
		return ((IItemsResponse) fProcess.saveProcessItems(new Object[] { item })).getClientItems()[0];
	}
}
