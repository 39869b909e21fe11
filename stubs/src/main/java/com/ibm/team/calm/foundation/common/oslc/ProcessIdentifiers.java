// Stand-in for the host platform's ProcessIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

public abstract class ProcessIdentifiers {

	public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/process/1.0/"; //$NON-NLS-1$

	public static final com.ibm.team.calm.foundation.common.Property PROPERTY_PROJECT_AREA = new com.ibm.team.calm.foundation.common.Property(NAMESPACE_URI, "projectArea"); //$NON-NLS-1$

	public static final com.ibm.team.calm.foundation.common.Property PROPERTY_TEAM_AREA = new com.ibm.team.calm.foundation.common.Property(NAMESPACE_URI, "teamArea"); //$NON-NLS-1$

	public static final com.ibm.team.calm.foundation.common.Property PROPERTY_ITERATION = new com.ibm.team.calm.foundation.common.Property(NAMESPACE_URI, "iteration"); //$NON-NLS-1$
}
