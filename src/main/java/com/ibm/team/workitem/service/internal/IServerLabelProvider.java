package com.ibm.team.workitem.service.internal;

import java.net.URL;

/**
 * This class is used to provide a means for the server to resolve a label and
 * image for a given element.
 */

public interface IServerLabelProvider {
	
	/**
	 * Gives the display label for the element.
	 */
	public String getText(Object element);

	/**
	 * Gives the image location for the element; it may be null.
	 */
	public URL getImageUrl(Object element);

}
