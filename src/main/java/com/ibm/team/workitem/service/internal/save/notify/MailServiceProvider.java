/*
 * Caches the mailer service lookup and drops the cached value when told that service changed, so
 * the next getMailerService call fetches it again. Both the getter and the reset lock on this
 * instance, so a reset cannot interleave with a lookup.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IMailerService;

public class MailServiceProvider {
	
	private AbstractService fServiceProvider;
	private IMailerService fMailerService;

	public MailServiceProvider(AbstractService serviceProvider) {
		fServiceProvider= serviceProvider;		
	}

	public IMailerService getMailerService() {
		synchronized(this) {
			if (fMailerService == null)
				fMailerService= fServiceProvider.getService(IMailerService.class);
			return fMailerService;
		}
	}
	
	public void handleServiceChanged(String serviceName) {
		// Changes to any other service leave the cached mailer in place.
		if (IMailerService.class.getName().equals(serviceName)) {
			synchronized(this) {
				fMailerService= null;
			}
		}
	}
}
