// Stand-in for the host platform's IImageContentService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public interface IImageContentService {

	/** Where an overlay is drawn on an icon, named by the URL parameter that carries the overlay's path. */
	enum OverlayPosition {
		TOP_LEFT("tl"), TOP_RIGHT("tr"), BOTTOM_LEFT("bl"), BOTTOM_RIGHT("br"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		private final String fUrlParameterName;

		OverlayPosition(String urlParameterName) {
			fUrlParameterName = urlParameterName;
		}

		public String getUrlParameterName() {
			return fUrlParameterName;
		}
	}
}
