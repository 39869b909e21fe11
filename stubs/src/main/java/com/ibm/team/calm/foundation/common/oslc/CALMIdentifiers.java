// Stand-in for the host platform's CALMIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class CALMIdentifiers {
	public static final Property ID = new Property("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id"); //$NON-NLS-1$
	public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"; //$NON-NLS-1$
	public static final Property FILTER = new Property(NAMESPACE_URI, "filter"); //$NON-NLS-1$
	public static final Property FILTER_BASE = new Property(NAMESPACE_URI, "filterBase"); //$NON-NLS-1$
	public static final Property FILTER_RESOURCE = new Property(NAMESPACE_URI, "Filter"); //$NON-NLS-1$
	public static final Property HOME = new Property(NAMESPACE_URI, "home"); //$NON-NLS-1$
	public static final Property HOME_RESOURCE = new Property(NAMESPACE_URI, "Home"); //$NON-NLS-1$
	public static final Property HOME_WEB = new Property(NAMESPACE_URI, "homeWeb"); //$NON-NLS-1$
	public static final Property MODULE = new Property(NAMESPACE_URI, "module"); //$NON-NLS-1$
	public static final Property MODULE_DEFINITION = new Property(NAMESPACE_URI, "moduleDefinition"); //$NON-NLS-1$
	public static final Property MODULE_RESOURCE = new Property(NAMESPACE_URI, "Module"); //$NON-NLS-1$
	public static final Property RPC = new Property(NAMESPACE_URI, "rpc"); //$NON-NLS-1$
	public static final Property RPC_ARG = new Property(NAMESPACE_URI, "rpcArg"); //$NON-NLS-1$
	public static final Property RPC_RESOURCE = new Property(NAMESPACE_URI, "Rpc"); //$NON-NLS-1$
	public static final Property RPC_SERVICE = new Property(NAMESPACE_URI, "rpcService"); //$NON-NLS-1$
	public static final Property URL = new Property(NAMESPACE_URI, "url"); //$NON-NLS-1$
}
