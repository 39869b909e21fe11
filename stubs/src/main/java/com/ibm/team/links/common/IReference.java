// Stand-in for the host platform's IReference: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

public interface IReference {
	boolean isItemReference();
	boolean isURIReference();
	String getComment();

	ILink getLink();

	Object resolve();

	boolean sameDetailsExcludingCommentAs(IReference arg0);

	java.net.URI createURI();

	String getExtraInfo();
}
