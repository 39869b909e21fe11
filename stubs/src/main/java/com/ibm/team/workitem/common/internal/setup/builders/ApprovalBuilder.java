// Stand-in for the host platform's ApprovalBuilder: a test-data builder whose values are set by key; the work item service only creates it.
package com.ibm.team.workitem.common.internal.setup.builders;

import com.ibm.team.rtc.common.internal.setup.builders.AbstractArtifactBuilder;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;

public class ApprovalBuilder extends AbstractArtifactBuilder<Object> {

	public ApprovalBuilder(IArtifactBuilderContext context) {
		super(context);
	}
}
