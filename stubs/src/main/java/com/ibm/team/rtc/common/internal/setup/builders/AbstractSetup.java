// Stand-in for the host platform's AbstractSetup: hands out test-data builders bound to one build context and keeps them by id.
package com.ibm.team.rtc.common.internal.setup.builders;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.rtc.common.internal.setup.ISetupStore;

public abstract class AbstractSetup {

	protected final IArtifactBuilderContext fBuildContext;
	protected final ISetupStore fStore;
	private final Map<String, AbstractArtifactBuilder<?>> fBuilders = new HashMap<String, AbstractArtifactBuilder<?>>();

	public AbstractSetup(IArtifactBuilderContext buildContext, ISetupStore store) {
		fBuildContext = buildContext;
		fStore = store;
	}

	/** Keeps the builder under the id and hands it back. */
	protected AbstractArtifactBuilder<?> register(String id, AbstractArtifactBuilder<?> builder) {
		fBuilders.put(id, builder);
		return builder;
	}
}
