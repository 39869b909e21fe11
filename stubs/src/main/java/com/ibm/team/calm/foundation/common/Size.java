// Stand-in for the host platform's Size: the width and height of a dialog or preview, each a number in a unit (px, em or %), as given or parsed from text such as "550px".
package com.ibm.team.calm.foundation.common;

public class Size {

	public enum SizeUnit {
		px("px"), em("em"), percent("%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		private final String fSuffix;

		SizeUnit(String suffix) {
			fSuffix = suffix;
		}

		public String getSuffix() {
			return fSuffix;
		}
	}

	private final int fWidth;
	private final int fHeight;
	private final SizeUnit fWidthUnit;
	private final SizeUnit fHeightUnit;

	public Size(int width, int height, SizeUnit unit) {
		this(width, unit, height, unit);
	}

	private Size(int width, SizeUnit widthUnit, int height, SizeUnit heightUnit) {
		fWidth = width;
		fHeight = height;
		fWidthUnit = widthUnit;
		fHeightUnit = heightUnit;
	}

	/** The size given by two texts such as "550px" or "40em"; a bare number is in the default unit (px where none). Null where either text is no size. */
	public static Size parse(String width, String height, SizeUnit defaultUnit) {
		SizeUnit unit = defaultUnit != null ? defaultUnit : SizeUnit.px;
		SizeUnit widthUnit = unitOf(width, unit);
		SizeUnit heightUnit = unitOf(height, unit);
		if (widthUnit == null || heightUnit == null)
			return null;
		try {
			return new Size(number(width, widthUnit), widthUnit, number(height, heightUnit), heightUnit);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static SizeUnit unitOf(String text, SizeUnit defaultUnit) {
		if (text == null)
			return null;
		String t = text.trim();
		for (SizeUnit unit : SizeUnit.values()) {
			if (t.endsWith(unit.getSuffix()))
				return unit;
		}
		return t.length() > 0 && Character.isDigit(t.charAt(t.length() - 1)) ? defaultUnit : null;
	}

	private static int number(String text, SizeUnit unit) {
		String t = text.trim();
		if (t.endsWith(unit.getSuffix()))
			t = t.substring(0, t.length() - unit.getSuffix().length()).trim();
		return Integer.parseInt(t);
	}

	/** The width as text in the given unit, e.g. "550px"; null where the width is in another unit. */
	public String getWidthString(SizeUnit unit) {
		return unit == fWidthUnit ? fWidth + unit.getSuffix() : null;
	}

	/** The height as text in the given unit, e.g. "460px"; null where the height is in another unit. */
	public String getHeightString(SizeUnit unit) {
		return unit == fHeightUnit ? fHeight + unit.getSuffix() : null;
	}

	/** The width as text in its own unit. */
	public String getOriginalWidthString() {
		return fWidth + fWidthUnit.getSuffix();
	}

	/** The height as text in its own unit. */
	public String getOriginalHeightString() {
		return fHeight + fHeightUnit.getSuffix();
	}
}
