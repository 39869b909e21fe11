/*
 * Holds seven public boolean flags that describe the output context of a rendered preview: tooltip
 * kind, text direction, embedding, and web, print or mobile target.
 */
package com.ibm.team.workitem.service.internal.preview;

public class Info {
	public boolean isFocusTooltip;
	public boolean isHoverTooltip;
	public boolean rightToLeft;
	public boolean isEmbeddable;
	public boolean isWebContext;
	public boolean isPrintContext;
	public boolean isMobileContext;

	/**
	 * Equal only when all seven flags match; null or any other type yields false.
	 */
	public boolean equals(Object object) {
		if (object instanceof Info) {
			Info info = (Info) object;
			return isFocusTooltip == info.isFocusTooltip && isHoverTooltip == info.isHoverTooltip && rightToLeft == info.rightToLeft && isEmbeddable == info.isEmbeddable
				&& isWebContext == info.isWebContext && isPrintContext == info.isPrintContext
				&& isMobileContext == info.isMobileContext;
		}
		return false;
	}
}
