// Stand-in for the host platform's PickerDescription: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public abstract class PickerDescription {

	public abstract String getTitle();

	public abstract String getPickerURL();

	public abstract String getHeightHintString();

	public abstract String getWidthHintString();

	public abstract String getResultNamespace();

	public abstract OSLCResourceDescription.PickerType getPickerType();
}
