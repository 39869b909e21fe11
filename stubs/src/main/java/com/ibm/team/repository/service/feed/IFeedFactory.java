// Stand-in for the host platform's IFeedFactory: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public interface IFeedFactory {

	IFeedLink createLink(String href);

	IFeedPerson createPerson(com.ibm.team.repository.common.IContributor contributor);

	IFeedText createText(String text, IFeedText.Type type);
}
