/*
 * Runs the work item data integrity check for the repository verifier and turns the result into a
 * single status.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.verifiers.AbstractRepositoryVerifier;
import com.ibm.team.workitem.common.internal.util.WorkItemDataIntegrity;
import com.ibm.team.workitem.service.IAuditableServer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WorkItemRepositoryVerifier extends AbstractRepositoryVerifier {

	/**
	 * The level argument is not used. A passing check gives a success message. Otherwise the
	 * status keeps the top-level severity, and its message holds every message in the status tree,
	 * one per line. A TeamRepositoryException becomes an error status that carries the exception.
	 */
	public IStatus verify(int level) {
		try {
			IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
			WorkItemDataIntegrity dataIntegrity = new WorkItemDataIntegrity(auditableServer);
			IStatus status = dataIntegrity.verify(null);
			if (status.isOK()) {
				return new Status(IStatus.OK, "com.ibm.team.workitem.service", 
						Messages.getClientString("WorkItemRepositoryVerifier.SUCCESSFUL")); //$NON-NLS-1$
			}
			StringBuilder builder = new StringBuilder();
			collectMessages(builder, status);
			return new Status(status.getSeverity(), "com.ibm.team.workitem.service", builder.toString().trim());
		} catch (TeamRepositoryException x) {
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 
					Messages.getClientString("WorkItemRepositoryVerifier.EXCEPTION"), x); //$NON-NLS-1$
		}
	}

	/**
	 * Walks depth first, so a parent's message comes before its children's. Example: parent P with
	 * children A and B gives P, A, B, each followed by a newline, and the caller trims the final
	 * newline.
	 */
	private void collectMessages(StringBuilder builder, IStatus status) {
		builder.append(status.getMessage());
		builder.append("\n"); //$NON-NLS-1$
		for (IStatus child : status.getChildren()) {
			collectMessages(builder, child);
		}
	}

}
