// Stand-in for the host platform itself (the start): reads the plug-in's plugin.xml into the Eclipse
// extension registry, starts the plug-in, creates each service that plugin.xml declares with the
// services it requires, and serves their HTTP on 127.0.0.1 under /service/<service interface name>/.
package com.ibm.team.repository.service.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

public class HostMain {

	/** The extension point under which plug-ins declare their services. */
	public static final String SERVICE_PROVIDER_POINT = "com.ibm.team.repository.service.serviceProvider"; //$NON-NLS-1$
	static final String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$
	private static final String HOST_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
	private static final String PROCESS_ID = "com.ibm.team.process.service"; //$NON-NLS-1$
	/** The process component's extension points: the operation advisors that Advice runs, the process data validators and configuration data delta validators that ProcessStore runs. */
	private static final String PROCESS_PLUGIN_XML = "<plugin><extension-point id=\"operationAdvisors\" name=\"Operation advisors\"/><extension-point id=\"processDataValidators\" name=\"Process data validators\"/><extension-point id=\"configurationDataDeltaValidators\" name=\"Configuration data delta validators\"/></plugin>"; //$NON-NLS-1$
	private static final String FULLTEXT_ID = "com.ibm.team.fulltext.service"; //$NON-NLS-1$
	/** The full-text component's extension points: the tokenizers and query providers that FullText uses. */
	private static final String FULLTEXT_PLUGIN_XML = "<plugin><extension-point id=\"tokenizers\" name=\"Tokenizers\"/><extension-point id=\"queryProviders\" name=\"Query providers\"/></plugin>"; //$NON-NLS-1$
	/** The host work item library's advisors that the project does not declare itself. */
	private static final String WORKITEM_LIBRARY_PLUGIN_XML = "<plugin><extension point=\"com.ibm.team.process.service.operationAdvisors\"><operationAdvisor id=\"" + AttributesAdvisor.REQUIRED + "\" class=\"" + AttributesAdvisor.class.getName() + "\" operationId=\"com.ibm.team.workitem.operation.workItemSave\"/><operationAdvisor id=\"" + AttributesAdvisor.READ_ONLY + "\" class=\"" + AttributesAdvisor.class.getName() + "\" operationId=\"com.ibm.team.workitem.operation.workItemSave\"/></extension></plugin>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	private static final String HOST_PLUGIN_XML = "<plugin><extension-point id=\"serviceProvider\" name=\"Service providers\"/><extension-point id=\"migrationHandlers\" name=\"Migration handlers\"/><extension-point id=\"repositoryToolCommands\" name=\"Repository tool commands\"/></plugin>"; //$NON-NLS-1$

	private final Map<String, Object> fServices = new LinkedHashMap<String, Object>();
	/** Every declared provider of each interface, in the order of plugin.xml (fServices keeps the last). */
	private final Map<String, List<Object>> fProviders = new LinkedHashMap<String, List<Object>>();
	/** The CRUD services by the item types that their serviceProvider names (itemType nsUri= name=), served under /resource/. */
	private final CrudDispatcher fCrud = new CrudDispatcher();
	/** The platform's own services by interface name, each a PlatformProxy over its backing object. */
	private final Map<String, Object> fPlatformServices = new LinkedHashMap<String, Object>();
	private final ItemStore fItems = new ItemStore();
	private Contributors fContributors;
	private final ContentStore fContents = new ContentStore();
	private ProcessStore fProcess;
	private MailHost fMail;
	private IExtensionRegistry fRegistry;
	private Plugin fPlugin;
	private Server fServer;
	private final Map<AbstractService, Map<String, String>> fConfigs = new LinkedHashMap<AbstractService, Map<String, String>>();
	private final Map<String, AbstractAutoScheduledTask> fTasks = new LinkedHashMap<String, AbstractAutoScheduledTask>();
	private final ScheduledExecutorService fScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "host tasks"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("host.port", 8080); //$NON-NLS-1$
		String pluginXml = System.getProperty("host.pluginXml", "src/main/resources/plugin.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		HostMain host = new HostMain();
		host.start(new File(pluginXml), port);
		if (args.length > 0 && args[0].trim().length() > 0) { // a repository tool command line: -<command name> <name>=<value>...
			String[] command = String.join(" ", args).trim().split("\\s+"); //$NON-NLS-1$ //$NON-NLS-2$
			int rc = 1;
			try {
				rc = host.runCommand(command[0].replaceFirst("^-", ""), Arrays.copyOfRange(command, 1, command.length)); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) { // a name that no command is declared under, or a command that throws: fails as well
				e.printStackTrace();
			}
			System.out.println("Command " + command[0] + " returned " + rc); //$NON-NLS-1$ //$NON-NLS-2$
			host.stop();
			System.exit(rc);
		}
		System.out.println("Host stand-in serving http://127.0.0.1:" + host.getPort() + "/service/"); //$NON-NLS-1$ //$NON-NLS-2$
		host.fServer.join();
	}

	/** Starts the host on the plug-in's plugin.xml; port 0 takes a free port. */
	public void start(File pluginXml, int port) throws Exception {
		createPlatform();
		createRegistry(pluginXml);
		startPlugin();
		serve(port);
		AbstractService.setPublicRepositoryURL(getPublicUri());
		createServices();
		initializeSeededProjectAreas();
	}

	/**
	 * Initializes the seeded project areas through the declared initializers, as the host does for a
	 * new project area; where one refuses, the area stays uninitialized and the start goes on.
	 */
	private void initializeSeededProjectAreas() {
		for (Object area : fItems.select(item -> item instanceof com.ibm.team.process.common.IProjectArea))
			try {
				fProcess.initializeProjectArea((com.ibm.team.repository.common.IItemHandle) area);
			} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
				System.err.println("Project area not initialized: " + e.getMessage()); //$NON-NLS-1$
			}
	}

	public void stop() throws Exception {
		fScheduler.shutdownNow();
		if (fServer != null)
			fServer.stop();
		if (fPlugin != null)
			fPlugin.stop(bundleContext());
		if (fMail != null)
			fMail.stop();
	}

	public int getPort() {
		return ((org.eclipse.jetty.server.ServerConnector) fServer.getConnectors()[0]).getLocalPort();
	}

	/** The service that provides the given interface, or null. */
	public Object getService(String interfaceName) {
		return fServices.get(interfaceName);
	}

	/** Every declared service that provides the given interface, in the order of plugin.xml. */
	public List<Object> getServices(String interfaceName) {
		return fProviders.getOrDefault(interfaceName, new ArrayList<Object>());
	}

	/** The created service of that implementation class (also one that provides no interface, such as a project move handler), or null. */
	public Object getServiceOf(String implementationClass) {
		for (AbstractService service : fConfigs.keySet())
			if (service.getClass().getName().equals(implementationClass))
				return service;
		return null;
	}

	/** The public URI of the repository: http://127.0.0.1:<port>/. */
	public String getPublicUri() {
		return "http://127.0.0.1:" + getPort() + '/'; //$NON-NLS-1$
	}

	/**
	 * Runs the scheduled task (an AbstractAutoScheduledTask declared as a service) with this task id
	 * once, now, as its schedule would; not while a run of the same task goes on.
	 */
	public void runTask(String taskId) throws Exception {
		AbstractAutoScheduledTask task = fTasks.get(taskId);
		if (task == null)
			throw new IllegalArgumentException("No task " + taskId); //$NON-NLS-1$
		Method run = AbstractAutoScheduledTask.class.getDeclaredMethod("runTask"); //$NON-NLS-1$
		run.setAccessible(true);
		synchronized (task) {
			try {
				run.invoke(task);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
	}

	/**
	 * Runs the declared migration handlers (all, or those of the given classes) on the store's items
	 * as an import of data exported at versionOfExportedData into this repository at currentVersion
	 * (see Migrations); unknownProperties holds, by item id, exported properties that the current
	 * model does not know (may be null). Answers the statuses of the handlers' post-import steps. The
	 * migration runs in one transaction: where a handler throws, what the migration stored is undone.
	 */
	public org.eclipse.core.runtime.IStatus runMigration(String versionOfExportedData, String currentVersion, Map<com.ibm.team.repository.common.UUID, Map<String, String>> unknownProperties, String... handlerClasses) throws Exception {
		PlatformServices.Transactions transactions = (PlatformServices.Transactions) PlatformProxy.unwrap(fServices.get("com.ibm.team.repository.service.ITransactionService")); //$NON-NLS-1$
		boolean failed = true;
		transactions.begin();
		try {
			org.eclipse.core.runtime.IStatus result = new Migrations(fRegistry, fItems, fServices).run(versionOfExportedData, currentVersion, unknownProperties, handlerClasses);
			failed = false;
			return result;
		} finally {
			transactions.end(failed);
		}
	}

	/** The extension point of the repository tool commands: element command name= class= (a LocalRepositoryCommand). */
	public static final String COMMANDS_POINT = "com.ibm.team.repository.service.repositoryToolCommands"; //$NON-NLS-1$

	/**
	 * Runs the declared repository tool command of that name on the store, as the host's command line
	 * does on the database of a stopped server: the HTTP server stops meanwhile (and serves again on
	 * the same port after); each argument name=value is a parameter of the command; the command gets
	 * the host's services. Answers the command's return code.
	 */
	public int runCommand(String name, String... arguments) throws Exception {
		for (IConfigurationElement element : fRegistry.getConfigurationElementsFor(COMMANDS_POINT)) {
			if (!name.equals(element.getAttribute("name"))) //$NON-NLS-1$
				continue;
			// As with the services, the command is made by its no-argument constructor through
			// this class's loader, not by createExecutableExtension, so an IExecutableExtension
			// gets no setInitializationData call.
			com.ibm.team.repotools.commands.local.LocalRepositoryCommand command = (com.ibm.team.repotools.commands.local.LocalRepositoryCommand) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
			for (String argument : arguments)
				command.setParameter(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
			for (Map.Entry<String, Object> service : fServices.entrySet())
				command.setService(Class.forName(service.getKey()), service.getValue());
			org.eclipse.jetty.server.ServerConnector connector = (org.eclipse.jetty.server.ServerConnector) fServer.getConnectors()[0];
			connector.setPort(connector.getLocalPort());
			fServer.stop();
			try {
				command.setDatabase(true, fServer.isRunning());
				return command.run();
			} finally {
				fServer.start();
			}
		}
		throw new IllegalArgumentException("No command " + name); //$NON-NLS-1$
	}

	/** Initializes the project area as the process does (see ProcessStore.initializeProjectArea); answers the saved area. */
	public Object initializeProjectArea(com.ibm.team.repository.common.IItemHandle projectArea) throws Exception {
		return fProcess.initializeProjectArea(projectArea);
	}

	/**
	 * Adds a project area of that name with the same process (process data) as the given one, as an
	 * administrator would create one; answers the saved area. E.g. the target of a work item copy.
	 */
	public Object addProjectArea(String name, com.ibm.team.repository.common.IItemHandle sameProcessAs) throws Exception {
		HostItem model = (HostItem) PlatformProxy.unwrap(fItems.fetchItem(sameProcessAs, null));
		HostItem area = new HostItem(model.getItemType(), com.ibm.team.repository.common.UUID.generate(), com.ibm.team.process.common.IProjectArea.class,
				com.ibm.team.process.internal.common.ProjectArea.class, com.ibm.team.repository.common.IItem.class, org.eclipse.emf.ecore.EObject.class);
		area.set("name", name).set("archived", Boolean.FALSE).set("processData", model.get("processData")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Object saved = fItems.saveItem(area.asItem());
		fProcess.addProcessArea(area.getItemId());
		fProcess.shareProcess(area.getItemId(), sameProcessAs);
		return saved;
	}

	/**
	 * Takes these permissions from the signed-in contributor, as an administrator would: a repository
	 * permission such as JazzAdmins, or an action of an operation as process advice names it (e.g.
	 * action/<workflow action id>). The permission service then refuses them, and process advice
	 * reports such an action of an operation as a problem.
	 */
	public void denyPermissions(String... permissions) {
		fProcess.fPermissions.deny(permissions);
	}

	/** The mail server and mailer of the platform. */
	public MailHost getMailHost() {
		return fMail;
	}

	/**
	 * Creates the stand-in platform: the stores and services, each registered under its interface
	 * before the plug-in's services are created, and loads the seed.
	 */
	private void createPlatform() throws Exception {
		Supplier<String> baseUri = () -> "http://127.0.0.1:" + getPort(); //$NON-NLS-1$
		fProcess = new ProcessStore(fItems, fContents, baseUri);
		fMail = new MailHost();
		fMail.start();
		Contributors contributors = new Contributors(fItems, baseUri);
		fContributors = contributors;
		QueryEngine query = new QueryEngine(fItems);
		register(fItems, "com.ibm.team.repository.service.IRepositoryItemService", "com.ibm.team.repository.service.ILocationService"); //$NON-NLS-1$ //$NON-NLS-2$
		register(new WebItems(), "com.ibm.team.rtc.common.internal.service.web.items.IItemService"); //$NON-NLS-1$
		register(fContents, "com.ibm.team.repository.service.IContentService"); //$NON-NLS-1$
		register(fContents, "com.ibm.team.repository.common.transport.ITeamContentService"); //$NON-NLS-1$
		register(query, "com.ibm.team.repository.common.service.IQueryService", "com.ibm.team.repository.service.IServerQueryService"); //$NON-NLS-1$ //$NON-NLS-2$
		register(fProcess, "com.ibm.team.process.service.IProcessServerService"); //$NON-NLS-1$
		register(new ProcessDefinitions(fItems, fProcess), "com.ibm.team.process.internal.common.service.IProcessService"); //$NON-NLS-1$
		register(new Links(fItems), "com.ibm.team.links.common.service.ILinkService"); //$NON-NLS-1$
		register(fProcess.fPermissions, "com.ibm.team.repository.common.service.IPermissionService"); //$NON-NLS-1$
		register(contributors, "com.ibm.team.repository.common.service.IContributorService"); //$NON-NLS-1$
		register(new PlatformServices.Licences(), "com.ibm.team.repository.common.ILicenseService"); //$NON-NLS-1$
		register(new PlatformServices.ChangeEvents(fItems), "com.ibm.team.repository.common.service.IChangeEventService"); //$NON-NLS-1$
		register(new PlatformServices.Transactions(), "com.ibm.team.repository.service.ITransactionService"); //$NON-NLS-1$
		register(new PlatformServices.InternalTransactions(query), "com.ibm.team.repository.service.internal.IInternalTransactionService"); //$NON-NLS-1$
		register(new PlatformServices.Clock(), "com.ibm.team.repository.service.ITimeService"); //$NON-NLS-1$
		register(new PlatformServices.Validation(), "com.ibm.team.repository.service.IItemValidatorService"); //$NON-NLS-1$
		register(new FullText(), "com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
		query.setFullText((FullText) PlatformProxy.unwrap(fServices.get("com.ibm.team.fulltext.common.service.IFullTextService"))); //$NON-NLS-1$
		register(new PlatformServices.Foundation(fItems), "com.ibm.team.foundation.service.IFoundationServerService"); //$NON-NLS-1$
		register(fMail, "com.ibm.team.repository.service.IMailerService"); //$NON-NLS-1$
		register(new DistributedStore(), "com.ibm.team.repository.service.IDistributedOperationService"); //$NON-NLS-1$
		register(new HttpAccess(), "com.ibm.team.calm.foundation.server.IHttpService"); //$NON-NLS-1$
		register(new PlatformServices.ComponentConfigurations(), "com.ibm.team.rtc.common.configuration.IComponentConfigurationService"); //$NON-NLS-1$
		register(new PlatformServices.Naming(), "com.ibm.team.repository.jndi.IJNDIService"); //$NON-NLS-1$
		register(new PlatformServices.ProjectConfigurationETags(fItems), "com.ibm.team.rtc.common.service.projectarea.IProjectConfigurationETagService"); //$NON-NLS-1$
		register(new PlatformServices.ContextManager(fItems), "com.ibm.team.repository.common.service.IContextManagerService"); //$NON-NLS-1$
		register(new PlatformServices.CompactRenderings(), "com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingService"); //$NON-NLS-1$
		AbstractService.setSignedInContributor(() -> (IContributorHandle) contributors.getSignedIn());
		AbstractService.setTransactionService((com.ibm.team.repository.service.ITransactionService) fServices.get("com.ibm.team.repository.service.ITransactionService")); //$NON-NLS-1$
		InputStream seed = HostMain.class.getResourceAsStream("seed.xml"); //$NON-NLS-1$
		try {
			Seed.load(seed, fItems, fContents, fProcess);
		} finally {
			seed.close();
		}
	}

	private void register(Object backing, String... interfaceNames) throws ClassNotFoundException {
		for (String name : interfaceNames) {
			Object service = PlatformProxy.create(backing, Class.forName(name));
			fPlatformServices.put(name, service);
			fServices.put(name, service);
		}
	}

	private void createRegistry(File pluginXml) throws IOException {
		Object token = new Object();
		fRegistry = RegistryFactory.createRegistry(null, token, null);
		fRegistry.addContribution(new ByteArrayInputStream(HOST_PLUGIN_XML.getBytes(StandardCharsets.UTF_8)), new RegistryContributor("1", HOST_ID, null, null), false, HOST_ID, null, token); //$NON-NLS-1$
		fRegistry.addContribution(new ByteArrayInputStream(PROCESS_PLUGIN_XML.getBytes(StandardCharsets.UTF_8)), new RegistryContributor("3", PROCESS_ID, null, null), false, PROCESS_ID, null, token); //$NON-NLS-1$
		fRegistry.addContribution(new ByteArrayInputStream(WORKITEM_LIBRARY_PLUGIN_XML.getBytes(StandardCharsets.UTF_8)), new RegistryContributor("workitem.library", "com.ibm.team.workitem.common", null, null), false, "com.ibm.team.workitem.common", null, token); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fRegistry.addContribution(new ByteArrayInputStream(FULLTEXT_PLUGIN_XML.getBytes(StandardCharsets.UTF_8)), new RegistryContributor(FULLTEXT_ID, FULLTEXT_ID, null, null), false, FULLTEXT_ID, null, token);
		InputStream in = new FileInputStream(pluginXml);
		try {
			if (!fRegistry.addContribution(in, new RegistryContributor("2", PLUGIN_ID, null, null), false, PLUGIN_ID, null, token)) //$NON-NLS-1$
				throw new IOException("plugin.xml not read: " + pluginXml); //$NON-NLS-1$
		} finally {
			in.close();
		}
		try {
			RegistryFactory.setDefaultRegistryProvider(() -> fRegistry);
		} catch (org.eclipse.core.runtime.CoreException e) {
			// a default registry is already set by an earlier start in this process; it stays
		}
	}

	private void startPlugin() throws Exception {
		fPlugin = (Plugin) Class.forName("com.ibm.team.workitem.service.internal.WorkItemServicePlugin").getDeclaredConstructor().newInstance(); //$NON-NLS-1$
		fPlugin.start(bundleContext());
	}

	private static BundleContext bundleContext() {
		// Every Bundle method but getSymbolicName and getState answers null here. A method with a
		// primitive result, such as getBundleId or getLastModified, therefore throws
		// NullPointerException through the proxy, where OSGi always answers a value. getState
		// answers ACTIVE at every point, also during fPlugin.stop, where OSGi answers STOPPING.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(HostMain.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
			if (method.getName().equals("getSymbolicName")) //$NON-NLS-1$
				return PLUGIN_ID;
			if (method.getName().equals("getState")) //$NON-NLS-1$
				return Bundle.ACTIVE;
			return null;
		});
		// Every BundleContext method named getBundle answers this plug-in's bundle, so
		// getBundle(long) does so whatever the id, where OSGi answers the bundle of that id or
		// null. Every other method answers null: getProperty finds no property,
		// getServiceReference finds no service, and a method with a primitive result, such as
		// ungetService, throws NullPointerException.
		return (BundleContext) Proxy.newProxyInstance(HostMain.class.getClassLoader(), new Class<?>[] { BundleContext.class }, (proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null); //$NON-NLS-1$
	}

	/**
	 * Creates each declared service, then hands each the services it requires, then activates them.
	 */
	private void createServices() throws Exception {
		Map<AbstractService, IConfigurationElement> created = new LinkedHashMap<AbstractService, IConfigurationElement>();
		for (IConfigurationElement provider : fRegistry.getConfigurationElementsFor(SERVICE_PROVIDER_POINT)) {
			// Unlike createExecutableExtension, this loads the class with this class's loader and
			// calls only the no-argument constructor, so an IExecutableExtension gets no
			// setInitializationData call. An extension factory is handled just below instead.
			Object service = Class.forName(provider.getAttribute("implementationClass")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
			// An extension factory (a service adapter) is served as the object it creates.
			Object provided = service instanceof org.eclipse.core.runtime.IExecutableExtensionFactory ? ((org.eclipse.core.runtime.IExecutableExtensionFactory) service).create() : service;
			for (IConfigurationElement provides : provider.getChildren("provides")) //$NON-NLS-1$
				for (IConfigurationElement providedService : provides.getChildren("providedService")) { //$NON-NLS-1$
					fServices.put(providedService.getAttribute("interface"), provided); //$NON-NLS-1$
					fProviders.computeIfAbsent(providedService.getAttribute("interface"), name -> new ArrayList<Object>()).add(provided); //$NON-NLS-1$
				}
			if (service instanceof AbstractService)
				created.put((AbstractService) service, provider);
			for (IConfigurationElement itemType : provider.getChildren("itemType")) // a CRUD service's item types //$NON-NLS-1$
				fCrud.register(itemType.getAttribute("nsUri"), itemType.getAttribute("name"), (com.ibm.team.repository.service.ICrudService) service); //$NON-NLS-1$ //$NON-NLS-2$
			for (IConfigurationElement labelProvider : provider.getChildren("labelProvider")) // a label provider's element types //$NON-NLS-1$
				((PlatformServices.Foundation) PlatformProxy.unwrap(fPlatformServices.get("com.ibm.team.foundation.service.IFoundationServerService"))).addLabelProvider(Class.forName(labelProvider.getAttribute("elementType")), (com.ibm.team.foundation.service.IServerLabelProvider) service); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (Map.Entry<AbstractService, IConfigurationElement> entry : created.entrySet()) {
			fConfigs.put(entry.getKey(), configure(entry.getKey(), entry.getValue()));
			for (Map.Entry<String, Object> platformService : fPlatformServices.entrySet())
				entry.getKey().setRequiredService(Class.forName(platformService.getKey()), platformService.getValue());
			for (IConfigurationElement prerequisites : entry.getValue().getChildren("prerequisites")) { //$NON-NLS-1$
				for (IConfigurationElement required : prerequisites.getChildren("requiredService")) { //$NON-NLS-1$
					String name = required.getAttribute("interface"); //$NON-NLS-1$
					Object service = fServices.get(name);
					if (service == null && !name.startsWith(PLUGIN_ID))
						register(new Object(), name); // a host service with no backing yet: plain answers
					service = fServices.get(name);
					if (service == null)
						throw new IllegalStateException("No service provides " + name); //$NON-NLS-1$
					entry.getKey().setRequiredService(Class.forName(name), service);
				}
			}
		}
		ExtensionServiceElementDescriptor.setServiceLocator(type -> fServices.get(type.getName()));
		Method activate = AbstractService.class.getDeclaredMethod("activate"); //$NON-NLS-1$
		activate.setAccessible(true);
		for (AbstractService service : created.keySet())
			activate.invoke(service);
		for (AbstractService service : created.keySet())
			if (service instanceof AbstractAutoScheduledTask)
				schedule((AbstractAutoScheduledTask) service);
		fProcess.setTransactions((PlatformServices.Transactions) PlatformProxy.unwrap(fServices.get("com.ibm.team.repository.service.ITransactionService"))); //$NON-NLS-1$
		for (AbstractService service : created.keySet())
			fProcess.addProjectAreaParticipant(service);
		for (AbstractService service : created.keySet()) // the web UI redirectors, for a browser's request of an item not found under /resource/
			if (service instanceof com.ibm.team.repository.service.IWebUIRedirectService)
				fCrud.addRedirector((com.ibm.team.repository.service.IWebUIRedirectService) service);
		for (AbstractService service : created.keySet()) // the web item service's item type and attribute providers
			((WebItems) PlatformProxy.unwrap(fPlatformServices.get("com.ibm.team.rtc.common.internal.service.web.items.IItemService"))).addProvider(service); //$NON-NLS-1$
		for (AbstractService service : created.keySet())
			if (service instanceof com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask)
				((PlatformServices.Transactions) PlatformProxy.unwrap(fServices.get("com.ibm.team.repository.service.ITransactionService"))).addTask((com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask) service); //$NON-NLS-1$
	}

	/**
	 * Hands the service its configuration properties as its serviceProvider declares them
	 * (configurationProperties/configurationProperty name= default=, under prerequisites or the
	 * provider itself): a system property of the same name overrides the default, and ${host.address},
	 * ${host.publicUri}, ${host.smtp.port}, ${host.imap.port} and ${host.pop3.port} in a value are
	 * this host's.
	 */
	private Map<String, String> configure(AbstractService service, IConfigurationElement provider) {
		Map<String, String> config = new LinkedHashMap<String, String>();
		List<IConfigurationElement> holders = new ArrayList<IConfigurationElement>(Arrays.asList(provider.getChildren("prerequisites"))); //$NON-NLS-1$
		holders.add(provider);
		for (IConfigurationElement holder : holders)
			for (IConfigurationElement properties : holder.getChildren("configurationProperties")) //$NON-NLS-1$
				for (IConfigurationElement property : properties.getChildren("configurationProperty")) { //$NON-NLS-1$
					String name = property.getAttribute("name"); //$NON-NLS-1$
					String value = System.getProperty(name, property.getAttribute("default")); //$NON-NLS-1$
					if (value != null)
						value = value.replace("${host.address}", "127.0.0.1").replace("${host.publicUri}", getPublicUri()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								.replace("${host.smtp.port}", String.valueOf(fMail.getServer().getSmtp().getPort())) //$NON-NLS-1$
								.replace("${host.imap.port}", String.valueOf(fMail.getServer().getImap().getPort())) //$NON-NLS-1$
								.replace("${host.pop3.port}", String.valueOf(fMail.getServer().getPop3().getPort())); //$NON-NLS-1$
					service.setConfigProperty(name, value);
					config.put(name, value);
				}
		return config;
	}

	/**
	 * Registers the task under its id; where its configuration property "fixedDelay" (seconds) is
	 * above 0, runs it that often, its failures logged.
	 */
	private void schedule(AbstractAutoScheduledTask task) {
		fTasks.put(task.getTaskId(), task);
		String fixedDelay = fConfigs.get(task).get("fixedDelay"); //$NON-NLS-1$
		long delay = fixedDelay == null || fixedDelay.trim().isEmpty() ? 0 : Long.parseLong(fixedDelay.trim());
		if (delay <= 0)
			return;
		fScheduler.scheduleWithFixedDelay(() -> {
			try {
				runTask(task.getTaskId());
			} catch (Exception e) {
				task.getLog().error("Task " + task.getTaskId() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}, delay, delay, TimeUnit.SECONDS);
	}

	private void serve(int port) throws Exception {
		fServer = new Server(new InetSocketAddress("127.0.0.1", port)); //$NON-NLS-1$
		ServletContextHandler context = new ServletContextHandler();
		context.setMaxFormContentSize(-1); // forms as long as the texts they carry (a description may hold 1 MiB), not Jetty's 200000 bytes
		ServiceDispatcher dispatcher = new ServiceDispatcher(fServices);
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				dispatcher.dispatch(req, resp);
			}
		}), "/service/*"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new HttpServlet() { // the repository's OSLC user list
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType("application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
				resp.getOutputStream().write(fContributors.getUsersRdf().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
		}), "/oslc/users.xml"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String path = req.getPathInfo() == null ? "" : req.getPathInfo(); //$NON-NLS-1$
				if (path.startsWith("/content/") && "GET".equals(req.getMethod())) { // stored content by its id (Location.contentLocation) //$NON-NLS-1$ //$NON-NLS-2$
					try {
						com.ibm.team.repository.common.transport.TeamContent content = fContents.get(path.substring(9));
						resp.setContentType(content.getMediaType() + (content.getCharacterEncoding() != null ? ";charset=" + content.getCharacterEncoding() : "")); //$NON-NLS-1$ //$NON-NLS-2$
						content.getInputStream().transferTo(resp.getOutputStream());
					} catch (com.ibm.team.repository.common.TeamRepositoryException | IllegalArgumentException e) {
						resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
					}
				} else if (path.matches("/item(Oid|Name)/com\\.ibm\\.team\\.workitem\\.Attachment/.*")) { // an attachment's location: its content, from the host's attachment content service //$NON-NLS-1$
					dispatcher.dispatch(asService(req, "/com.ibm.team.workitem.common.internal.rest.IAttachmentRestService/resource" + path), resp); //$NON-NLS-1$
				} else
					fCrud.dispatch(req, resp);
			}
		}), "/resource/*"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new HttpServlet() { // the feed service: a feed request to the declared provider it names (Feeds)
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				new Feeds(fItems, fContributors).serve(getServices("com.ibm.team.repository.service.feed.IFeedItemQuery"), getServices("com.ibm.team.repository.service.feed.IChangeEventRenderer"), req, resp); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}), "/service/com.ibm.team.repository.common.service.IFeedService/*"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new HttpServlet() { // the web UI's modules: a plain page naming the module and parameters asked for
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String asked = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo()) + (req.getQueryString() == null ? "" : "?" + req.getQueryString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				resp.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
				resp.getWriter().write("Web UI module " + asked); //$NON-NLS-1$
			}
		}), "/_ajax-modules/*"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new HttpServlet() { // the OSLC service also under its alias, where resource links point
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				dispatcher.dispatch(asService(req, "/com.ibm.team.workitem.service.internal.oslc.IOSLCService" + (req.getPathInfo() == null ? "" : req.getPathInfo())), resp); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}), "/oslc/*"); //$NON-NLS-1$
		ServletHolder contributors = new ServletHolder(new HttpServlet() { // a contributor's URI (Contributors.getURIForContributor), or its location by user id (an @mention's link): its OSLC contributor resource
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				dispatcher.dispatch(asService(req, "/com.ibm.team.workitem.service.internal.oslc.IOSLCService/contributors" + (req.getPathInfo() == null ? "" : req.getPathInfo())), resp); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		context.addServlet(contributors, "/users/*"); //$NON-NLS-1$
		context.addServlet(contributors, "/resource/itemName/com.ibm.team.repository.Contributor/*"); //$NON-NLS-1$
		context.addServlet(contributors, "/resource/itemOid/com.ibm.team.repository.Contributor/*"); //$NON-NLS-1$
		ServletHolder process = new ServletHolder(new HttpServlet() { // the process service's URIs of iterations and process areas, and an iteration's location: their OSLC resources
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String collection = req.getServletPath().endsWith("/team-areas") ? "teamAreas" : "iterations"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				try {
					if (req.getServletPath().endsWith("/process-areas")) //$NON-NLS-1$
						collection = fProcess.findProcessArea(req.getRequestURI(), null) instanceof com.ibm.team.process.common.ITeamArea ? "teamAreas" : "projectAreas"; //$NON-NLS-1$ //$NON-NLS-2$
				} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
					return;
				}
				dispatcher.dispatch(asService(req, "/com.ibm.team.workitem.service.internal.oslc.IOSLCService/" + collection + (req.getPathInfo() == null ? "" : req.getPathInfo())), resp); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		for (String path : new String[] { "/process/iterations/*", "/process/team-areas/*", "/process/process-areas/*", "/resource/itemOid/com.ibm.team.process.Iteration/*" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			context.addServlet(process, path);
		fServer.setHandler(context);
		fServer.start();
	}

	/** The request as one to the service servlet (/service) with the path info given. */
	private static HttpServletRequest asService(HttpServletRequest req, String pathInfo) {
		return new javax.servlet.http.HttpServletRequestWrapper(req) {
			@Override
			public String getServletPath() {
				return "/service"; //$NON-NLS-1$
			}

			@Override
			public String getPathInfo() {
				return pathInfo;
			}
		};
	}
}
