// Stand-in for the host platform's IPostSaveHook: told by a builder after it saved its artifact.
package com.ibm.team.rtc.common.internal.setup.builders;

public interface IPostSaveHook<T> {

	void itemSaved(AbstractArtifactBuilder.ArtifactSavedEvent<T> saveEvent);
}
