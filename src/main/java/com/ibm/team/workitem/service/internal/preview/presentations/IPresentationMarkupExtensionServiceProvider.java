package com.ibm.team.workitem.service.internal.preview.presentations;

/**
 * Gives markup parts access to extension services looked up by their class.
 */
public interface IPresentationMarkupExtensionServiceProvider {

    /**
     * Returns an instance of the markup part extension service of the given class.
     */
    public abstract <T> T getExtensionService(Class<T> c);

}
