// Stand-in for the host platform's small services, each the backing of one host service interface
// through PlatformProxy: permissions (all allowed to the signed-in contributor), the licence service
// (always refuses), time, transactions (run at once: the store has no rollback) and change events
// (saved in the item store). Note for other developers: add a public method to the class of the
// service (add only) when a caller needs one, and do not make these classes implement the interfaces.
package com.ibm.team.repository.service.host;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

final class PlatformServices {

	private PlatformServices() {
	}

	/** IPermissionService: every check passes for the signed-in contributor. */
	public static class Permissions {
		public void assertPermission(Object permission) {
			// the signed-in contributor may do everything
		}
	}

	/** ILicenseService: no licence is ever granted. */
	public static class Licences {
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

	/** ITransactionService: runs the runnable at once and answers its result. */
	public static class Transactions {
		public Object runInTransaction(boolean readOnly, Object runnable) throws Throwable {
			return runInTransaction(runnable);
		}

		public Object runInTransaction(Object runnable) throws Throwable {
			try {
				java.lang.reflect.Method run = runnable.getClass().getMethod("run"); //$NON-NLS-1$
				run.setAccessible(true);
				return run.invoke(runnable);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/** IChangeEventService: change events are items of the store. */
	public static class ChangeEvents {
		private final ItemStore fItems;

		ChangeEvents(ItemStore items) {
			fItems = items;
		}

		public Object save(Object changeEvent) throws TeamRepositoryException {
			return fItems.saveItem(changeEvent);
		}

		public void delete(IItemHandle changeEvent) throws TeamRepositoryException {
			fItems.deleteItem(changeEvent);
		}
	}
}
