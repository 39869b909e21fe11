// Stand-in for the host platform's process component, behind IProcessServerService: the project and
// team areas, development lines and iterations that are held in the item store (from the seed), and
// each project area's process specification, held in the content store under the process data key
// and read with ProcessSpecificationModel. Note for other developers: the service reaches this class
// through PlatformProxy by method name and parameters; add a public method here (add only) when a
// caller needs one, and do not make this class implement the interface.
package com.ibm.team.repository.service.host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public class ProcessStore {

	/** The process data key under which a project area keeps its process specification. */
	public static final String SPECIFICATION_KEY = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$

	private final ItemStore fItems;
	private final ContentStore fContents;
	private final Supplier<String> fBaseUri;
	private final List<UUID> fProcessAreaIds = new ArrayList<UUID>();
	/** The permissions of the signed-in contributor, which process advice checks the operation's actions against (set by HostMain). */
	PlatformServices.Permissions fPermissions = new PlatformServices.Permissions();

	public ProcessStore(ItemStore items, ContentStore contents, Supplier<String> baseUri) {
		fItems = items;
		fContents = contents;
		fBaseUri = baseUri;
	}

	/** Registers a saved project or team area. */
	void addProcessArea(UUID itemId) {
		fProcessAreaIds.add(itemId);
	}

	/** The process of the area: the process of its project area. */
	public ServerProcess getServerProcess(IItemHandle area) throws TeamRepositoryException {
		return new ServerProcess(this, projectArea(area));
	}

	public String getURIForProcessArea(IItemHandle area) {
		return fBaseUri.get() + "/process/process-areas/" + area.getItemId().getUuidValue(); //$NON-NLS-1$
	}

	/** The URI of the access context of the project area of that id: its process area URI. */
	public String getAccUriForProject(String projectAreaId) {
		return fBaseUri.get() + "/process/process-areas/" + projectAreaId; //$NON-NLS-1$
	}

	/** The area whose URI (as getURIForProcessArea gives it) is this, or null. */
	public Object findProcessArea(String uri, String[] properties) throws TeamRepositoryException {
		for (UUID id : fProcessAreaIds)
			if (uri.endsWith("/" + id.getUuidValue())) //$NON-NLS-1$
				return fItems.fetchItem(handle(id), properties);
		return null;
	}

	/** The project area and its team areas. */
	public Object[] findProcessAreas(Object user, IItemHandle projectArea, String[] properties) throws TeamRepositoryException {
		List<Object> result = new ArrayList<Object>();
		for (UUID id : fProcessAreaIds) {
			if (projectArea == null || projectArea.getItemId().equals(projectArea(handle(id)).getItemId()))
				result.add(fItems.fetchItem(handle(id), properties));
		}
		return result.toArray();
	}

	/** The first development line of the area's project area, or null. */
	public Object getDevelopmentLine(IItemHandle area) throws TeamRepositoryException {
		UUID projectAreaId = projectArea(area).getItemId();
		for (Object item : fItems.select(item -> "DevelopmentLine".equals(typeName(item)))) //$NON-NLS-1$
			if (projectAreaId.equals(((IItemHandle) host(item).get("projectArea")).getItemId())) //$NON-NLS-1$
				return item;
		return null;
	}

	/** The iterations of the development line that are marked current. */
	public Object[] getCurrentIterations(IItemHandle developmentLine) {
		List<Object> result = fItems.select(item -> "Iteration".equals(typeName(item)) //$NON-NLS-1$
				&& Boolean.TRUE.equals(host(item).get("current")) //$NON-NLS-1$
				&& developmentLine.getItemId().equals(((IItemHandle) host(item).get("developmentLine")).getItemId())); //$NON-NLS-1$
		return result.toArray();
	}

	/**
	 * The configuration-data element with this id in the process specification that the state of the
	 * project area which the handle names (the current one where it names none) holds, or null.
	 */
	public ConfigurationDataElement getConfigurationDataOfState(IItemHandle projectAreaState, String id) throws TeamRepositoryException {
		return getConfigurationData(host(fItems.fetchState(projectAreaState, null)), id);
	}

	/** The configuration-data element with this id in the project area's process specification, or null. */
	ConfigurationDataElement getConfigurationData(HostItem projectArea, String id) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		Map<String, IContent> processData = (Map<String, IContent>) projectArea.get("processData"); //$NON-NLS-1$
		IContent content = processData == null ? null : processData.get(SPECIFICATION_KEY);
		if (content == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fContents.retrieveContent((ContentStore.Content) PlatformProxy.unwrap(content), out);
		ProcessSpecificationModel model = new ProcessSpecificationModel();
		Exception failure = model.initialize(new String(out.toByteArray(), StandardCharsets.UTF_8));
		if (failure != null)
			throw new TeamRepositoryException(failure);
		ProjectConfigurationElement configuration = model.getProjectConfiguration();
		DataElement data = configuration == null ? null : configuration.getData();
		if (data != null)
			for (ConfigurationDataElement element : data.getConfigurationData())
				if (id.equals(element.getAttribute("id"))) //$NON-NLS-1$
					return element;
		return null;
	}

	/** The project area of a project or team area, as stored. */
	HostItem projectArea(IItemHandle area) throws TeamRepositoryException {
		HostItem item = host(fItems.fetchItem(area, null));
		Object projectArea = item.get("projectArea"); //$NON-NLS-1$
		return projectArea == null ? item : host(fItems.fetchItem((IItemHandle) projectArea, null));
	}

	private IItemHandle handle(UUID id) {
		return (IItemHandle) new HostItem(null, id, IItemHandle.class).asItem();
	}

	private static HostItem host(Object item) {
		return (HostItem) PlatformProxy.unwrap(item);
	}

	private static String typeName(Object item) {
		Object backing = PlatformProxy.unwrap(item);
		return backing instanceof HostItem && ((HostItem) backing).getItemType() != null ? ((HostItem) backing).getItemType().getName() : null;
	}

	/** The extension point of the process data validators: element processDataValidator class=. */
	public static final String VALIDATORS_POINT = "com.ibm.team.process.service.processDataValidators"; //$NON-NLS-1$

	/**
	 * A process change: saves the project area with this process specification, after each process
	 * data validator that a plug-in declares has judged the change from the stored area to the changed
	 * one, and, where the area shares another's process, each declared configuration data delta
	 * validator the changes to its configuration data; a validator that throws refuses the change, and
	 * nothing is saved. Answers the saved area.
	 */
	public Object saveProcessSpecification(IItemHandle projectArea, String xml) throws TeamRepositoryException {
		Object previous = fItems.fetchItem(projectArea, null);
		Object changed = host(previous).getWorkingCopy();
		host(changed).set("processData", java.util.Collections.singletonMap(SPECIFICATION_KEY, fContents.store("application/xml", "UTF-8", xml.getBytes(StandardCharsets.UTF_8)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		com.ibm.team.process.service.IProcessDataValidatorContext context = (com.ibm.team.process.service.IProcessDataValidatorContext) PlatformProxy.create(new ValidatorContext(), com.ibm.team.process.service.IProcessDataValidatorContext.class);
		for (org.eclipse.core.runtime.IConfigurationElement element : org.eclipse.core.runtime.RegistryFactory.getRegistry().getConfigurationElementsFor(VALIDATORS_POINT)) {
			com.ibm.team.process.service.AbstractProcessDataValidator validator;
			try {
				validator = (com.ibm.team.process.service.AbstractProcessDataValidator) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				throw new TeamRepositoryException("Validator " + element.getAttribute("class") + " not created", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			validator.setContext(context);
			validator.validateProcessData((com.ibm.team.process.common.IProjectArea) previous, (com.ibm.team.process.common.IProjectArea) changed, new com.ibm.team.process.common.IRole[0]);
		}
		IItemHandle shared = fSharedProcesses.get(projectArea.getItemId());
		for (org.eclipse.core.runtime.IConfigurationElement element : shared == null ? new org.eclipse.core.runtime.IConfigurationElement[0] : org.eclipse.core.runtime.RegistryFactory.getRegistry().getConfigurationElementsFor(DELTA_VALIDATORS_POINT)) {
			String id = element.getAttribute("configurationDataId"); //$NON-NLS-1$
			try {
				((com.ibm.team.process.service.IConfigurationDataDeltaValidator) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance()) //$NON-NLS-1$
						.validateDelta(new ConfigurationDelta(getConfigurationData(host(fItems.fetchState(shared, null)), id), getConfigurationData(host(changed), id)));
			} catch (ReflectiveOperationException e) {
				throw new TeamRepositoryException("Validator " + element.getAttribute("class") + " not created", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		Object saved = fItems.saveItem(changed);
		notifyProjectAreaChanged(projectArea);
		return saved;
	}

	/** The extension point of the configuration data delta validators: element configurationDataDeltaValidator configurationDataId= class=. */
	public static final String DELTA_VALIDATORS_POINT = "com.ibm.team.process.service.configurationDataDeltaValidators"; //$NON-NLS-1$
	/** The project areas that share the process of another one (made with its process), with that one's state that they were made with. */
	private final Map<UUID, IItemHandle> fSharedProcesses = new java.util.HashMap<UUID, IItemHandle>();

	/** Called by the host: the project area shares the process of the other; a process change of the area is then a customization of that process, whose changes to a configuration data element (from the element as the area was made with it, so that the other's later changes to its own process are none of them) the delta validators declared for it judge. */
	void shareProcess(UUID projectAreaId, IItemHandle sharedFrom) throws TeamRepositoryException {
		fSharedProcesses.put(projectAreaId, (IItemHandle) fItems.fetchItem(sharedFrom, null));
	}

	private final List<com.ibm.team.process.service.IProjectAreaInitializer> fInitializers = new ArrayList<com.ibm.team.process.service.IProjectAreaInitializer>();
	private final List<com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener> fChangeListeners = new ArrayList<com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener>();
	private PlatformServices.Transactions fTransactions;

	/** Called by the host with each declared service: keeps the project area initializers and change listeners. */
	void addProjectAreaParticipant(Object service) {
		if (service instanceof com.ibm.team.process.service.IProjectAreaInitializer)
			fInitializers.add((com.ibm.team.process.service.IProjectAreaInitializer) service);
		if (service instanceof com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener)
			fChangeListeners.add((com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener) service);
	}

	/** Called by the host: the transactions in which an initialization runs. */
	void setTransactions(PlatformServices.Transactions transactions) {
		fTransactions = transactions;
	}

	/**
	 * Initializes the project area in one transaction: runs each declared initializer, then marks the
	 * area initialized and saves it. Where an initializer fails, the transaction fails: what it stored
	 * is undone, the tasks queued in it are told so and the area stays uninitialized. Then tells the change listeners. Answers the
	 * saved area. An area that is initialized already is refused.
	 */
	public Object initializeProjectArea(IItemHandle projectArea) throws TeamRepositoryException {
		if (Boolean.TRUE.equals(host(fItems.fetchItem(projectArea, null)).get("initialized"))) //$NON-NLS-1$
			throw new TeamRepositoryException("The project area is initialized already: " + projectArea.getItemId().getUuidValue()); //$NON-NLS-1$
		boolean failed = true;
		Object saved;
		fTransactions.begin();
		try {
			for (com.ibm.team.process.service.IProjectAreaInitializer initializer : fInitializers)
				initializer.run((com.ibm.team.process.common.IProjectAreaHandle) projectArea);
			Object changed = host(fItems.fetchItem(projectArea, null)).getWorkingCopy();
			host(changed).set("initialized", Boolean.TRUE); //$NON-NLS-1$
			saved = fItems.saveItem(changed);
			failed = false;
		} finally {
			fTransactions.end(failed);
		}
		notifyProjectAreaChanged(projectArea);
		return saved;
	}

	/** Tells each declared change listener that the project area changed, handing it the area's current state. */
	private void notifyProjectAreaChanged(IItemHandle projectArea) throws TeamRepositoryException {
		Object current = fItems.fetchItem(projectArea, null);
		for (com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener listener : fChangeListeners)
			listener.projectAreasChanged(new com.ibm.team.process.common.IProjectAreaHandle[] { (com.ibm.team.process.common.IProjectAreaHandle) current });
	}

	/** The services that the process hands to a process data validator (IProcessDataValidatorContext). */
	public class ValidatorContext {
		public Object getContentService() {
			return PlatformProxy.create(fContents, com.ibm.team.repository.service.IContentService.class);
		}

		public Object getLicenseService() {
			return PlatformProxy.create(new PlatformServices.Licences(), com.ibm.team.repository.common.ILicenseService.class);
		}
	}
	/**
	 * The advisor entries that the project area's process specification lists for the operation: each
	 * precondition element under an operation element with this id (within project-configuration, e.g.
	 * behavior/role/operation/preconditions/precondition), in document order; empty when none.
	 */
	List<ModelElement> getAdvisorConfigurations(HostItem projectArea, String operationId) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		Map<String, IContent> processData = (Map<String, IContent>) projectArea.get("processData"); //$NON-NLS-1$
		IContent content = processData == null ? null : processData.get(SPECIFICATION_KEY);
		List<ModelElement> result = new ArrayList<ModelElement>();
		if (content == null)
			return result;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fContents.retrieveContent((ContentStore.Content) PlatformProxy.unwrap(content), out);
		ProcessSpecificationModel model = new ProcessSpecificationModel();
		Exception failure = model.initialize(new String(out.toByteArray(), StandardCharsets.UTF_8));
		if (failure != null)
			throw new TeamRepositoryException(failure);
		collectAdvisors(model.getProjectConfiguration(), operationId, false, result);
		return result;
	}

	private static void collectAdvisors(ModelElement element, String operationId, boolean inOperation, List<ModelElement> result) {
		if (element == null)
			return;
		for (ModelElement child : element.getChildElements()) {
			if (inOperation && "precondition".equals(child.getName())) //$NON-NLS-1$
				result.add(child);
			else
				collectAdvisors(child, operationId, inOperation || "operation".equals(child.getName()) && operationId.equals(child.getAttribute("id")), result); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Saves process items (a project area, its attachments) in the order given; then tells the change listeners of each project area saved. */
	public Object saveProcessItems(Object[] items) throws TeamRepositoryException {
		final com.ibm.team.repository.common.IItem[] saved = new com.ibm.team.repository.common.IItem[items.length];
		for (int i = 0; i < items.length; i++)
			saved[i] = (com.ibm.team.repository.common.IItem) PlatformProxy.adapt(fItems.saveItem(items[i]), com.ibm.team.repository.common.IItem.class);
		for (com.ibm.team.repository.common.IItem item : saved)
			if (item instanceof com.ibm.team.process.common.IProjectArea)
				notifyProjectAreaChanged(item);
		// the saved states, as the host's response hands them back to the client
		return new com.ibm.team.process.common.advice.IItemsResponse() {
			private com.ibm.team.repository.common.IItem[] fClientItems = saved;
			private com.ibm.team.process.common.advice.IOperationReport fReport;
			public com.ibm.team.repository.common.IItem[] getClientItems() { return fClientItems; }
			public com.ibm.team.process.common.advice.IOperationReport getOperationReport() { return fReport; }
			public void setClientItems(com.ibm.team.repository.common.IItem[] clientItems) { fClientItems = clientItems; }
			public void setOperationReport(com.ibm.team.process.common.advice.IOperationReport report) { fReport = report; }
		};
	}

	public Object saveProcessItem(Object item) throws TeamRepositoryException {
		return saveProcessItems(new Object[] { item });
	}

	/** The process attachments of the container (as it is, saved or not). */
	public List<Object> getProcessAttachments(HostItem container) throws TeamRepositoryException {
		List<Object> attachments = new java.util.ArrayList<Object>();
		for (UUID id : container.getAttachmentIds())
			attachments.add(fItems.fetchItem(com.ibm.team.process.common.IProcessAttachment.ITEM_TYPE.createItemHandle(id, null), null));
		return attachments;
	}

	/** The process attachment of the container (as it is, saved or not) at this path, or null. */
	public Object getProcessAttachment(HostItem container, String path) throws TeamRepositoryException {
		for (UUID id : container.getAttachmentIds()) {
			Object attachment = fItems.fetchItem(com.ibm.team.process.common.IProcessAttachment.ITEM_TYPE.createItemHandle(id, null), null);
			if (path.equals(((com.ibm.team.process.common.IProcessAttachment) attachment).getPath()))
				return attachment;
		}
		return null;
	}
}
