// Stand-in for the host platform's EnumerationBuilder: a test-data builder whose values are set by key; the work item service only creates it.
package com.ibm.team.workitem.common.internal.setup.builders;

import com.ibm.team.rtc.common.internal.setup.builders.AbstractArtifactBuilder;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;

public class EnumerationBuilder extends AbstractArtifactBuilder<Object> {

	public EnumerationBuilder(IArtifactBuilderContext context) {
		super(context);
	}
}
