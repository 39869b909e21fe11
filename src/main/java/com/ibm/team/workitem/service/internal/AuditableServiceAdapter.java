/*
 * Registers the IAuditableServer service and, when an implementation is needed, builds an
 * AuditableServer from a server context wrapping this adapter.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.workitem.service.IAuditableServer;

/**
 * Service adapter for the {@link IAuditableServer} service.
 */
public class AuditableServiceAdapter extends ServiceAdapter {

    public AuditableServiceAdapter() {
        super(IAuditableServer.class);
    }

    @Override
    protected Object createImplementation() {
        return new AuditableServer(new ServerServiceContext(this), this);
    }
}
