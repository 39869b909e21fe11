// Stand-in for the host platform's IContributorDetails: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IContributorDetails extends IAuditable, IContributorDetailsHandle {

	IContent getPhoto();

	String getLargeStringExtension(String key);
}
