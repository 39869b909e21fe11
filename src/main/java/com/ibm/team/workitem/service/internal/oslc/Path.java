package com.ibm.team.workitem.service.internal.oslc;

import java.util.regex.Pattern;

/**
 * The OSLC package provides a fast IPath replacement. This is based partly on the code and ideas of IPath, i.e.,
 * this is not a copy of IPath it only provides limited support and will not work with windows style paths.
 *
 */
public class Path implements IPath {
	
	private static final String SEPARATOR = "/"; //$NON-NLS-1$
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile(SEPARATOR);
	
    private final String[] fPath;
    private final boolean fAbsolute;

    public Path(String path) {
    	// A single leading "/" marks the path absolute. The rest is split on "/", so "/a/b" gives
    	// ["a","b"] and "" gives no segments.
    	fAbsolute = (path.length() > 0 && path.charAt(0) == SEPARATOR.charAt(0));
		if (fAbsolute) {
			path = path.substring(1);
		}
    	// String.split drops trailing empty strings but keeps inner ones, so "a//b" gives
    	// ["a","","b"].
    	fPath = (path.length() == 0) ? new String[0] : SEPARATOR_PATTERN.split(path);
    }

	private Path(String[] path, boolean absolute) {
		fPath = path;
		fAbsolute = absolute;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#lastSegment()
	 */
	@Override
	public String lastSegment() {
		// With zero segments this throws ArrayIndexOutOfBoundsException.
		return fPath[fPath.length -1];
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#append(java.lang.String)
	 */
	@Override
	public IPath append(String... segment) {
		String[] newPath = new String[fPath.length + segment.length];
		System.arraycopy(fPath, 0, newPath, 0, fPath.length);
		System.arraycopy(segment, 0, newPath, fPath.length, segment.length);
		return new Path(newPath, fAbsolute);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#isPrefixOf(com.ibm.team.workitem.service.internal.oslc.IPath)
	 */
	@Override
	public boolean isPrefixOf(IPath path) {
		// Absoluteness is ignored; only the segments are compared.
		if (fPath.length > path.segmentCount()) {
			return false;
		}
		
		for (int i = 0; i < fPath.length; i++) {
			if (!fPath[i].equals(path.segment(i))) {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#removeLastSegments(int)
	 */
	@Override
	public IPath removeLastSegments(int i) {
		// Requires 0 <= i <= segmentCount(); otherwise array creation or copying throws.
		String[] newPath = new String[fPath.length - i];
		System.arraycopy(fPath, 0, newPath, 0, fPath.length - i);
		return new Path(newPath, fAbsolute);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#segment(int)
	 */
	@Override
	public String segment(int i) {
		// Out-of-range indexes return null instead of throwing, which isPrefixOf relies on.
		return (i > -1 && i < fPath.length) ? fPath[i] : null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#segmentCount()
	 */
	@Override
	public int segmentCount() {
		return fPath.length;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IPath#segments()
	 */
	@Override
	public String[] segments() {
		// The internal array is returned directly, so changes made by callers affect this path.
		return fPath;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (fAbsolute) {
			builder.append(SEPARATOR);
		}
		if (fPath.length > 0) {
			builder.append(fPath[0]);
		}
		for (int i = 1; i < fPath.length; i++) {
			builder.append(SEPARATOR).append(fPath[i]);
		}
		return builder.toString();
	}
}
