/*
 * Sequence of path segments that can be read by index, trimmed at the end, extended and
 * prefix-tested.
 */
package com.ibm.team.workitem.service.internal.oslc;

public interface IPath {

	public String[] segments();

	public int segmentCount();

	public IPath removeLastSegments(int count);
	
	public String segment(int index);
	
	public String lastSegment();

	public IPath append(String... additionalSegments);

	public boolean isPrefixOf(IPath path);

}
