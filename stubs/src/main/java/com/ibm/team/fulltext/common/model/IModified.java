// Stand-in for the host platform's IModified: a document that knows when it last changed.
package com.ibm.team.fulltext.common.model;

public interface IModified {
	/** When the document last changed, in milliseconds. */
	long modified();
}
