package com.ibm.team.workitem.service.internal.importer;

/**
 * Implementations log receive errors instead of throwing them. A failed connection is not
 * guaranteed to be retried on later calls.
 */
public interface IMailReceiverService {

    /**
     * (Re-)Receive mails from a remote mail server. If some exception occurs during the
     * receiving of mails, I will internally log the exception.
     * <p>
     * My operation is not supposed to fail immediately if a remote mail server cannot be
     * contacted. But better don't think that I try to reconnect to successfully receive
     * mails on later calls of this operation.
     */
    void receiveMail();
    
}
