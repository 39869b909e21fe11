// Stand-in for the host platform's CALMFilterOperation: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

import com.ibm.team.calm.foundation.common.IHttpClient;
import java.util.Collection;
import java.util.List;
import org.eclipse.core.runtime.MultiStatus;

public abstract class CALMFilterOperation {

	public static CALMFilterOperation create(IHttpClient arg0, IProjectLinkingContext arg1) {
		return null;
	}

	public boolean hasServiceProvider(CALMLinkTypeInformation arg0) {
		return false;
	}

	public List<FilterDescription> getFilterDescriptions(CALMLinkTypeInformation arg0, String arg1, Collection<String> arg2, MultiStatus arg3) {
		return null;
	}

	public StringBuilder getFilterParams(Collection<String> arg0, String arg1) {
		return null;
	}

	public Collection<String> performCalmFilter2(String arg0, StringBuilder arg1, FilterDescription arg2, MultiStatus arg3) {
		return null;
	}

	public Collection<String> performCalmFilter(CALMLinkTypeInformation arg0, String arg1, Collection<String> arg2, MultiStatus arg3) {
		return null;
	}
}
