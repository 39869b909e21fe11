// Stand-in for the host platform's IFeedEntry: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public interface IFeedEntry {
	IFeedPerson getAuthor();
	IFeedLink getLink();

	void addNamespace(String prefix, String uri);

	void addTextElement(String name, IFeedText text);

	void setAuthor(IFeedPerson author);

	void setLink(IFeedLink link);

	void setActivityType(IFeedText type);

	void setActivityStreamTitle(IFeedText title);
}
