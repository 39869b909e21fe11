package com.ibm.team.workitem.service.internal.roa.resources;

/**
 * A specification of URL Parameters.
 */
public interface IURLParameterIdentifiers{

    /** Indicate to include the required attributes only. */
    public static final String REQUIRED = "_required"; //$NON-NLS-1$
    
    /** Indicate to include the work item dependencies only. */
    public static final String DEPENDENCIES = "_dependencies"; //$NON-NLS-1$
    
}
