/*
 * Scheduled task that generates mail from change events by running a new ChangeEventMailNotifier
 * on each run. The notifier gets services from the task and the mail service provider created at
 * activation. The only state carried from one run to the next is the warned flag, which a run
 * returns and the next run's context receives. Optional service acquire and release callbacks are
 * passed on to the mail service provider by service name.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Generates mailings based on change events
 * 
 */
public class ChangeEventMailNotifierTask extends AbstractAutoScheduledTask {
	private static final String TASK_ID = "notification.mail"; //$NON-NLS-1$

	/**
	 * Read as a boolean on every run into the context's aggregateMails, so a changed setting takes
	 * effect at the next run.
	 */
	public static final String AGGREGATE_EMAILS_CONFIGURATION = "notification.mail.aggregateEmails"; //$NON-NLS-1$
	
	private MailServiceProvider fMailServiceProvider;
	private boolean fAlreadyWarned;

	@Override
	protected void activate() {
		super.activate();
		// The provider exists from activate until deactivate sets it to null; the optional service
		// callbacks and runTask use it.
		fMailServiceProvider = new MailServiceProvider(this);
	}

	@Override
	protected void deactivate() {
		fMailServiceProvider = null;
		super.deactivate();
	}

	public String getTaskId() {
		return TASK_ID;
	}

	protected void runTask() {
		// The start time is recorded only with debug logging on; the closing debug message is
		// built either way but is only written when debug is enabled.
		long taskStartTime = 0L;
		Log log = LogFactory.getLog(ChangeEventMailNotifierTask.class);
		if (log.isDebugEnabled()) {
			log.debug("Begin ChangeEventMailNotifier.runTask()"); //$NON-NLS-1$
			taskStartTime = System.currentTimeMillis();
		}

		ChangeEventMailNotifier changeEventMailNotifier = new ChangeEventMailNotifier(fMailServiceProvider, createContext(), log);
		ChangeEventMailNotifier.ChangeEventMailNotifierReturnValue returnValue = changeEventMailNotifier.runTask();
		// Stored so that createContext passes it into the next run.
		fAlreadyWarned = returnValue.warned;

		log.debug(new StringBuilder("End ChangeEventMailNotifier.runTask() in: (") //$NON-NLS-1$
				.append(System.currentTimeMillis() - taskStartTime).append(") ms.") //$NON-NLS-1$
				.toString()
		);
	}

	private ChangeEventMailNotifier.ChangeEventMailNotifierContext createContext() {
		ChangeEventMailNotifier.ChangeEventMailNotifierContext context = new ChangeEventMailNotifier.ChangeEventMailNotifierContext();
		context.aggregateMails = getBooleanConfigProperty(AGGREGATE_EMAILS_CONFIGURATION);
		context.alreadyWarned = fAlreadyWarned;

		context.auditableServer = (IAuditableServer) getService(IAuditableServer.class);
		context.repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		context.changeEventService = (IChangeEventService) getService(IChangeEventService.class);
		context.workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);

		context.contextManagerService = (IContextManagerService) getService(IContextManagerService.class);
		context.processServerService = (IProcessServerService) getService(IProcessServerService.class);
		return context;
	}

	@Override
	protected void optionalServiceReleased(String serviceName, Object service) {
		super.optionalServiceReleased(serviceName, service);
		// The provider is told which service changed after the superclass has handled the release.
		fMailServiceProvider.handleServiceChanged(serviceName);
	}

	@Override
	protected void optionalServiceAcquired(String serviceName, Object service) {
		super.optionalServiceAcquired(serviceName, service);
		fMailServiceProvider.handleServiceChanged(serviceName);
	}
}
