// Stand-in for the host platform's PickerDescription: a picker dialog that an OSLC service document describes.
package com.ibm.team.calm.foundation.common.linking;

public abstract class PickerDescription {

	public abstract String getTitle();

	public abstract String getPickerURL();

	public abstract String getHeightHintString();

	public abstract String getWidthHintString();

	public abstract String getResultNamespace();

	public abstract OSLCResourceDescription.PickerType getPickerType();
}
