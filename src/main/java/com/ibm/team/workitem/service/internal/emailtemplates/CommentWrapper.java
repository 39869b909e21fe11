/*
 * Presents one comment to templates as its creator, creation date, HTML content and an index-based
 * identifier, each wrapped in the shared encoding context. The date, content and identifier
 * wrappers are built on first request and reused after that. The creator is fetched from the
 * repository on every call.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.ItemProfile;

public final class CommentWrapper extends AbstractAttributeWrapper {

	private final IRepositoryItemService fRepositoryItemService;
	private final IComment fComment;
	private final int fIndex;
	private IAttributeWrapper fID;
	private IAttributeWrapper fCreationDate;
	private IAttributeWrapper fContent;

	public CommentWrapper(IRepositoryItemService repositoryItemService, ITemplateEncodingContext context, IComment comment, int index) {
		super(context);
		fRepositoryItemService = repositoryItemService;
		fComment = comment;
		fIndex = index;
	}

	public IAttributeWrapper getCreator() throws TeamRepositoryException {
		// Resolves the creator handle to a contributor with the default contributor properties;
		// repository failures propagate to the caller.
		IContributor contributor = (IContributor)fRepositoryItemService.fetchItem(fComment.getCreator(), ItemProfile.CONTRIBUTOR_DEFAULT.getPropertiesArray());
		return ContributorWrapper.getInstanceFromContributor(fContext, contributor);
	}

	public IAttributeWrapper getCreated() {
		if(fCreationDate == null) {
			fCreationDate = new DateWrapper(fContext, fComment.getCreationDate());
		}
		
		return fCreationDate;
	}

	public IAttributeWrapper getDescription() {
		if(fContent == null) {
			fContent = new HTMLAttributeWrapper(fContext, fComment.getHTMLContent());
		}
		
		return fContent;
	}

	public IAttributeWrapper getIdentifier() {
		if(fID == null) {
			// The identifier is just the index given at construction: index 3 yields "3".
			fID = new StringAttributeWrapper(fContext, String.valueOf(fIndex));
		}
		
		return fID;
	}

	/**
	 * Plain output is the comment's HTML content, unescaped by this method.
	 */
	public String getRaw() {
		// default formatting, get comment content
		return getDescription().getRaw();
	}
}
