package com.ibm.team.workitem.service.internal.oslc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One media range of an HTTP Accept header, such as <code>application/json;q=0.8</code>.
 */
public class MediaRange {

	private final String fType;
	private final float fQuality;

	private MediaRange(String type, float quality) {
		fType = type;
		fQuality = quality;
	}

	/**
	 * Parses an Accept header into its media ranges, most preferred (highest q value) first;
	 * ranges of equal preference keep the order of the header.
	 */
	public static MediaRange[] parse(String acceptHeader) {
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		// Parameters other than q are dropped from the type. Empty parts, such as the one after a
		// trailing comma, are skipped.
		for (String part : acceptHeader.split(",")) { //$NON-NLS-1$
			String[] elements = part.split(";"); //$NON-NLS-1$
			String type = elements[0].trim();
			if (type.length() == 0)
				continue;
			float quality = 1f;
			for (int i = 1; i < elements.length; i++) {
				String parameter = elements[i].trim();
				if (parameter.startsWith("q=")) { //$NON-NLS-1$
					try {
						quality = Float.parseFloat(parameter.substring(2).trim());
					} catch (NumberFormatException e) {
						// An unparsable q value ranks the range last. q is not clamped, so q=2
						// ranks first.
						quality = 0f;
					}
				}
			}
			ranges.add(new MediaRange(type, quality));
		}
		// Collections.sort is stable, so equal q values keep header order; e.g. "a/b;q=0.5, c/d,
		// e/f" gives c/d, e/f, a/b.
		Collections.sort(ranges, new Comparator<MediaRange>() {
			public int compare(MediaRange r1, MediaRange r2) {
				return Float.compare(r2.fQuality, r1.fQuality);
			}
		});
		return ranges.toArray(new MediaRange[ranges.size()]);
	}

	/** The media type of the range without its parameters, e.g. <code>application/json</code>. */
	public String getType() {
		return fType;
	}

	public float getQuality() {
		return fQuality;
	}
}
