// Stand-in for the host platform's small services, each the backing of one host service interface
// through PlatformProxy: permissions (all allowed to the signed-in contributor but those HostMain.denyPermissions takes), the licence service
// (always refuses), time, item validation (string sizes), transactions (a failing one undoes what it wrote to the stores) and change events
// (saved in the item store), compact renderings (read over HTTP). Note for other developers: add a public method to the class of the
// service (add only) when a caller needs one, and do not make these classes implement the interfaces.
package com.ibm.team.repository.service.host;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

public final class PlatformServices {

	private PlatformServices() {
	}

	/** IPermissionService: every check passes for the signed-in contributor, but for the permissions taken from it (deny). */
	public static class Permissions {
		private final java.util.Set<String> fDenied = new java.util.HashSet<String>();

		/**
		 * Only permissions passed to deny fail here. The platform's service checks the operation
		 * against the contributor's roles in the process.
		 */
		public void assertPermission(Object permission) throws com.ibm.team.repository.common.PermissionDeniedException {
			// the signed-in contributor may do everything it was not denied
			if (isDenied(String.valueOf(permission)))
				throw new com.ibm.team.repository.common.PermissionDeniedException("Permission denied: " + permission); //$NON-NLS-1$
		}

		/** Takes the permissions (e.g. JazzAdmins, or an operation's action such as action/<workflow action id>) from the signed-in contributor. */
		void deny(String... permissions) {
			fDenied.addAll(java.util.Arrays.asList(permissions));
		}

		boolean isDenied(String permission) {
			return fDenied.contains(permission);
		}

		boolean hasDenied() {
			return !fDenied.isEmpty();
		}
	}

	/** ILicenseService: no licence is ever granted. */
	public static class Licences {
		/**
		 * This stub refuses every operation, even one the contributor is licensed for, while the
		 * platform's licence service grants a licence the contributor holds.
		 */
		public void assertLicense(Object operation) throws LicenseNotGrantedException {
			throw new LicenseNotGrantedException("No licence for " + operation); //$NON-NLS-1$
		}
	}

	/** ITimeService: the machine's clock. */
	public static class Clock {
		public Timestamp getCurrentTimestamp() {
			return new Timestamp(System.currentTimeMillis());
		}

		public long getCurrentTimeMillis() {
			return System.currentTimeMillis();
		}
	}

	/**
	 * ITransactionService: runs the runnable in a transaction of the current thread and answers its
	 * result. Where the runnable throws out of the outermost transaction, what the stores wrote in it
	 * (item states, links, contents) is undone and the exception goes on; a nested transaction joins
	 * the outermost one. A task to run after the current outermost transaction (an
	 * AbstractPostOutermostTransactionTask declared as a service, found by its task id) runs when it
	 * ends, told whether it failed; outside a transaction it runs at once.
	 */
	public static class Transactions {
		private final java.util.Map<String, com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask> fTasks = new java.util.HashMap<String, com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask>();

		void addTask(com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask task) {
			fTasks.put(task.getTaskId(), task);
		}

		public Object executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, org.eclipse.emf.ecore.EObject[] data) {
			com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask task = fTasks.get(taskId);
			if (task == null)
				return null; // no service declares the task
			if (fgOpen.get() != null) { // within a transaction: the task runs when it ends
				fgOpen.get().fQueued.add(new Object[] { task, data });
				return null;
			}
			try {
				task.transactionSucceeded(data, false);
			} catch (RuntimeException e) {
				// the transaction has committed: a failing task is logged, the caller goes on
				org.apache.commons.logging.LogFactory.getLog(Transactions.class).error("Task " + taskId + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}

		/** The transaction that a thread runs: how deep it is nested, the tasks queued in it with their data, and the undoing of each write to the stores, oldest first. */
		private static final class Open {
			int fDepth;
			final java.util.List<Object[]> fQueued = new java.util.ArrayList<Object[]>();
			final java.util.List<Runnable> fUndo = new java.util.ArrayList<Runnable>();
		}

		/** The current thread's transaction; null outside one. */
		private static final ThreadLocal<Open> fgOpen = new ThreadLocal<Open>();

		/** Called by the stores (and caches of stored items) with each write: within a transaction, how to undo it should the transaction fail. */
		public static void written(Runnable undo) {
			if (fgOpen.get() != null)
				fgOpen.get().fUndo.add(undo);
		}

		/** The host opens a transaction (e.g. a project area initialization); within one, it is nested. */
		void begin() {
			if (fgOpen.get() == null)
				fgOpen.set(new Open());
			fgOpen.get().fDepth++;
		}

		/**
		 * The host's transaction ends. A nested one leaves all to the outermost one. The outermost one,
		 * where it failed, undoes what the stores wrote in it, newest first; then each task queued in
		 * it is told whether it failed or succeeded.
		 */
		void end(boolean failed) {
			Open open = fgOpen.get();
			if (--open.fDepth > 0)
				return;
			fgOpen.remove();
			for (int i = open.fUndo.size() - 1; failed && i >= 0; i--)
				open.fUndo.get(i).run();
			for (Object[] entry : open.fQueued) {
				com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask task = (com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask) entry[0];
				try {
					if (failed)
						task.transactionFailed((org.eclipse.emf.ecore.EObject[]) entry[1]);
					else
						task.transactionSucceeded((org.eclipse.emf.ecore.EObject[]) entry[1], false);
				} catch (RuntimeException e) {
					org.apache.commons.logging.LogFactory.getLog(Transactions.class).error("Task " + task.getTaskId() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		/**
		 * readOnly is ignored here, so writes in such a run are kept, and undone on failure like
		 * any other. The platform opens a read-only transaction instead.
		 */
		public Object runInTransaction(boolean readOnly, Object runnable) throws Throwable {
			return runInTransaction(runnable);
		}

		public Object runInTransaction(Object runnable) throws Throwable {
			boolean failed = true;
			begin();
			try {
				java.lang.reflect.Method run = runnable.getClass().getMethod("run"); //$NON-NLS-1$
				run.setAccessible(true);
				Object result = run.invoke(runnable);
				failed = false;
				return result;
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			} finally {
				end(failed);
			}
		}
	}

	/** IChangeEventService: change events are items of the store. */
	public static class ChangeEvents {
		private final ItemStore fItems;

		ChangeEvents(ItemStore items) {
			fItems = items;
		}

		/** Stores the event, stamped as modified by the signed-in contributor. */
		public Object save(Object changeEvent) throws TeamRepositoryException {
			if (com.ibm.team.repository.common.ItemProxy.isItemProxy(changeEvent))
				com.ibm.team.repository.common.ItemProxy.properties(changeEvent).put("modifiedBy", new com.ibm.team.repository.service.AbstractService() { //$NON-NLS-1$
				}.getAuthenticatedContributor());
			return fItems.saveItem(changeEvent);
		}

		public void delete(IItemHandle changeEvent) throws TeamRepositoryException {
			fItems.deleteItem(changeEvent);
		}
	}

	/**
	 * IFoundationServerService: its label provider hands an element to the plug-in's label provider joined
	 * for the element's type (addLabelProvider); else it names an item by its name (an item of the store by its
	 * current state's getName()), an identifier by its string, anything else by String.valueOf.
	 */
	public static class Foundation {
		private final ItemStore fItems;
		private final java.util.Map<Class<?>, com.ibm.team.foundation.service.IServerLabelProvider> fProviders = new java.util.LinkedHashMap<Class<?>, com.ibm.team.foundation.service.IServerLabelProvider>();

		/** Joins a plug-in's label provider for the elements of the given type. */
		void addLabelProvider(Class<?> elementType, com.ibm.team.foundation.service.IServerLabelProvider provider) {
			fProviders.put(elementType, provider);
		}

		private com.ibm.team.foundation.service.IServerLabelProvider providerFor(Object element) {
			for (java.util.Map.Entry<Class<?>, com.ibm.team.foundation.service.IServerLabelProvider> entry : fProviders.entrySet())
				if (entry.getKey().isInstance(element))
					return entry.getValue();
			return null;
		}

		Foundation(ItemStore items) {
			fItems = items;
		}

		public com.ibm.team.foundation.service.IServerLabelProvider getServerLabelProvider() {
			return new com.ibm.team.foundation.service.IServerLabelProvider() {
				public String getText(com.ibm.team.foundation.service.ServerLabelProviderContext context, Object element) throws TeamRepositoryException {
					if (providerFor(element) != null)
						return providerFor(element).getText(context == null ? new com.ibm.team.foundation.service.ServerLabelProviderContext(1) : context, element);
					if (element instanceof IItemHandle) {
						Object item = fItems.itemExists((IItemHandle) element) ? fItems.fetchItem((IItemHandle) element, null) : element;
						try {
							return String.valueOf(item.getClass().getMethod("getName").invoke(item)); //$NON-NLS-1$
						} catch (ReflectiveOperationException e) {
							return ((IItemHandle) element).getItemId().getUuidValue();
						}
					}
					if (element instanceof com.ibm.team.workitem.common.model.Identifier)
						return ((com.ibm.team.workitem.common.model.Identifier<?>) element).getStringIdentifier();
					return element == null ? "" : String.valueOf(element); //$NON-NLS-1$
				}

				public String getText(Object element) {
					try {
						return getText(null, element);
					} catch (TeamRepositoryException e) {
						return String.valueOf(element);
					}
				}

				public java.net.URL getImageUrl(Object element) throws TeamRepositoryException {
					return providerFor(element) == null ? null : providerFor(element).getImageUrl(element);
				}
			};
		}
	}

	/**
	 * IItemValidatorService: the item's string properties named (read by their getters; a dotted
	 * one such as comments.content read on each comment) must fit the limit that IItemValidator
	 * gives the property; each that does not gives a string size error, whose property path is
	 * the dotted one's parts, in the answered multi-status.
	 */
	public static class Validation {
		public org.eclipse.core.runtime.IStatus validateItem(Object item, Object properties) {
			org.eclipse.core.runtime.MultiStatus result = new org.eclipse.core.runtime.MultiStatus("com.ibm.team.repository", 0, "validation", null); //$NON-NLS-1$ //$NON-NLS-2$
			if (!(properties instanceof String[]))
				return result;
			for (String property : (String[]) properties) {
				String[] path = property.split("\\."); //$NON-NLS-1$
				java.util.List<Object> values = java.util.Collections.singletonList(PlatformProxy.unwrap(item));
				for (String segment : path) {
					java.util.List<Object> next = new java.util.ArrayList<Object>();
					for (Object each : values) {
						try {
							Object value = each.getClass().getMethod("get" + Character.toUpperCase(segment.charAt(0)) + segment.substring(1)).invoke(each); //$NON-NLS-1$
							if (value instanceof com.ibm.team.workitem.common.model.IComments)
								value = ((com.ibm.team.workitem.common.model.IComments) value).getContents();
							if (value instanceof Object[])
								next.addAll(java.util.Arrays.asList((Object[]) value));
							else if (value != null)
								next.add(value);
						} catch (ReflectiveOperationException e) {
							// not a property of this object
						}
					}
					values = next;
				}
				for (Object value : values) {
					org.eclipse.core.runtime.IStatus status = com.ibm.team.repository.common.validation.IItemValidator.INSTANCE.validateAttribute(((com.ibm.team.repository.common.IItem) item).getItemType(), path[path.length - 1], value);
					if (status instanceof com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus)
						result.add(new SizeError(path, (com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus) status));
				}
			}
			return result;
		}

		static class SizeError extends org.eclipse.core.runtime.Status implements com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus {
			private final String[] fPath;
			private final int fSize;
			private final int fMaxSize;

			SizeError(String[] path, com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus status) {
				super(ERROR, "com.ibm.team.repository", String.join(".", path) + " is " + status.getCurrentSizeInBytes() + " bytes long; at most " + status.getMaxSize() + " fit"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				fPath = path;
				fSize = status.getCurrentSizeInBytes();
				fMaxSize = status.getMaxSize();
			}

			public String[] getPropertyPath() {
				return fPath;
			}

			public int getCurrentSizeInBytes() {
				return fSize;
			}

			public int getMaxSize() {
				return fMaxSize;
			}
		}
	}

	/** IInternalTransactionService: runs the runnable at once with a mediator that answers data queries from the query engine. */
	public static class InternalTransactions {
		private final QueryEngine fQuery;

		public InternalTransactions(QueryEngine query) {
			fQuery = query;
		}

		/**
		 * readOnly is ignored, and no transaction is begun, so a failing runnable's writes are not
		 * undone here as they would be by the platform's transaction.
		 */
		public Object runInTransaction(boolean readOnly, Object runnable) throws com.ibm.team.repository.common.TeamRepositoryException {
			return ((com.ibm.team.repository.service.internal.IRepositoryRunnable<?>) runnable).run(
					(com.ibm.team.repository.service.internal.IRepositoryDataMediator) PlatformProxy.create(fQuery, com.ibm.team.repository.service.internal.IRepositoryDataMediator.class));
		}
	}

	/** JNDI: the server's naming context, with no naming provider behind it (so each look-up fails with a NamingException). */
	public static class Naming {
		public javax.naming.Context getInitialContext() throws javax.naming.NamingException {
			return new javax.naming.InitialContext();
		}
	}

	/** IComponentConfigurationService: a component's setting is the system property of its name; an unset one has no value. */
	public static class ComponentConfigurations {
		public com.ibm.team.rtc.common.configuration.IComponentConfiguration getConfiguration(String componentId) {
			return name -> () -> System.getProperty(name);
		}
	}

	/** IProjectConfigurationETagService: a project area's configuration tag is the id of its current state, new with each save of it. */
	public static class ProjectConfigurationETags {
		private final ItemStore fItems;

		ProjectConfigurationETags(ItemStore items) {
			fItems = items;
		}

		public com.ibm.team.repository.common.UUID getETag(com.ibm.team.process.common.IProjectAreaHandle projectArea) throws com.ibm.team.repository.common.ItemNotFoundException {
			return ((com.ibm.team.repository.common.IItemHandle) fItems.fetchItem(projectArea, null)).getStateId();
		}
	}

	/** IContextManagerService: the access contexts are the process areas of the store, and the signed-in contributor is in each of them (all is allowed to it). */
	public static class ContextManager {
		private final ItemStore fItems;

		ContextManager(ItemStore items) {
			fItems = items;
		}

		public boolean isUserInContext(com.ibm.team.repository.common.UUID contextId) {
			return !fItems.select(item -> item instanceof com.ibm.team.process.common.IProcessArea && ((com.ibm.team.process.common.IProcessArea) item).getItemId().equals(contextId)).isEmpty();
		}
	}

	/**
	 * ICompactRenderingService: the compact rendering (rich preview) of each URI, read with a GET of
	 * the URI that asks for application/x-jazz-compact-rendering; its title is the document's title
	 * element. A URI that answers no such document has no rendering among the answers.
	 */
	public static class CompactRenderings {
		public com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingRepresentation[] loadCompactRenderingRepresentations(String[] uris) {
			java.util.List<com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingRepresentation> loaded = new java.util.ArrayList<com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingRepresentation>();
			for (String uri : uris) {
				try {
					if (!(new java.net.URL(uri).openConnection() instanceof java.net.HttpURLConnection connection))
						continue; // not served over HTTP (mailto:, ...): no rendering
					connection.setRequestProperty("Accept", "application/x-jazz-compact-rendering"); //$NON-NLS-1$ //$NON-NLS-2$
					if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK)
						continue;
					javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					try (java.io.InputStream in = connection.getInputStream()) {
						org.w3c.dom.NodeList titles = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "title"); //$NON-NLS-1$ //$NON-NLS-2$
						if (titles.getLength() > 0) {
							String title = titles.item(0).getTextContent();
							loaded.add(() -> title);
						}
					}
				} catch (java.io.IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | IllegalArgumentException e) {
					// no rendering of this URI
				}
			}
			return loaded.toArray(new com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingRepresentation[loaded.size()]);
		}
	}
}
