// Stand-in for the host platform's AbstractArtifactBuilder: builds and saves one test-data artifact
// from the values set on it (by key), then tells its post-save hooks.
package com.ibm.team.rtc.common.internal.setup.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractArtifactBuilder<T> {

	/** The artifact that a builder saved. */
	public static class ArtifactSavedEvent<T> {
		public final T fArtifact;

		public ArtifactSavedEvent(T artifact) {
			fArtifact = artifact;
		}
	}

	private final IArtifactBuilderContext fContext;
	private final Map<String, Object> fValues = new HashMap<String, Object>();
	private final List<IPostSaveHook<T>> fPostSaveHooks = new ArrayList<IPostSaveHook<T>>();

	public AbstractArtifactBuilder(IArtifactBuilderContext context) {
		fContext = context;
	}

	public IArtifactBuilderContext getContext() {
		return fContext;
	}

	public AbstractArtifactBuilder<T> addPostSaveHook(IPostSaveHook<T> hook) {
		fPostSaveHooks.add(hook);
		return this;
	}

	public boolean isBuilderValueSet(String key) {
		return fValues.containsKey(key);
	}

	public Object getBuilderValue(String key) {
		return fValues.get(key);
	}

	/** The value set under the key, else the given default. */
	public Object getBuilderValue(String key, Object defaultValue) {
		return isBuilderValueSet(key) ? fValues.get(key) : defaultValue;
	}

	public void setBuilderValue(String key, Object value) {
		fValues.put(key, value);
	}

	/** Tells the post-save hooks that the artifact was saved. */
	protected void saved(T artifact) {
		for (IPostSaveHook<T> hook : fPostSaveHooks)
			hook.itemSaved(new ArtifactSavedEvent<T>(artifact));
	}
}
