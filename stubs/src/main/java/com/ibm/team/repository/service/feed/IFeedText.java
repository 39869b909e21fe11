// Stand-in for the host platform's IFeedText: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public interface IFeedText {

	/** The kind of a text construct. */
	enum Type {
		TEXT, HTML, XHTML
	}
}
