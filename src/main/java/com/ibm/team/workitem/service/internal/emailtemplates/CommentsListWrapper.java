/*
 * Shows a list of comment wrappers to templates as a read-only list that can be viewed in stored
 * or reversed order without copying. A reversal flag, carried into every derived instance, remaps
 * indexes and iteration. dropFirst and takeFirst build new instances over subList views of the
 * same backing list.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IComment;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.osgi.util.NLS;

public class CommentsListWrapper extends AbstractList<CommentWrapper> implements IListWrapper<CommentWrapper> {

	private ITemplateEncodingContext fContext;
	private final List<CommentWrapper> fCommentWrappers;
	private final boolean fIsReverse;

	/**
	 * Identifiers count from 1 in input order and stay with each comment in every later view.
	 */
	public static CommentsListWrapper newInstance(IRepositoryItemService repositoryItemService, ITemplateEncodingContext context, List<IComment> comments) {
		List<CommentWrapper> commentWrappers = new ArrayList<CommentWrapper>();
		int i = 1;
		for(IComment comment : comments) {
			commentWrappers.add(new CommentWrapper(repositoryItemService, context, comment, i++));
		}
		return new CommentsListWrapper(context, commentWrappers, false);
	}
	
	private CommentsListWrapper(ITemplateEncodingContext context, List<CommentWrapper> comments, boolean isReverse) {
		fContext = context;
		fCommentWrappers = comments;
		fIsReverse = isReverse;
	}

	@Override
	public CommentsListWrapper dropFirst(int i) {
		if (i < 0)
			throw new IllegalArgumentException("Cannot drop a negative amount of elements!");
		
		// Dropping more than the size yields an empty list; dropping exactly the size falls
		// through to an empty sublist.
		if (i > fCommentWrappers.size()) {
			return new CommentsListWrapper(fContext, Collections.<CommentWrapper>emptyList(), fIsReverse);
		}
		// Reversed, the first elements sit at the end of the backing list, so the tail is cut:
		// with 5 comments, dropFirst(2) keeps backing indexes 0 to 2.
		if (this.fIsReverse) {
			return new CommentsListWrapper (fContext, fCommentWrappers.subList(0, fCommentWrappers.size()-i), true);
		} else {
			return new CommentsListWrapper (fContext, fCommentWrappers.subList(i, fCommentWrappers.size()), false);
		}
	}

	@Override
	public CommentsListWrapper takeFirst(int i) {
		if (i < 0)
			throw new IllegalArgumentException("Cannot take a negative amount of elements!");
		
		// Taking the whole size or more returns this instance unchanged.
		if (i >= fCommentWrappers.size()) {
			return this;
		}
		// Reversed, the first i elements are the last i stored ones: with 5 comments, takeFirst(2)
		// keeps backing indexes 3 and 4.
		if (this.fIsReverse) {
			return new CommentsListWrapper (fContext, fCommentWrappers.subList(fCommentWrappers.size()-i, fCommentWrappers.size()), true);
		} else {
			return new CommentsListWrapper (fContext, fCommentWrappers.subList(0, i), false);
		}

	}
	
	@Override
	public CommentsListWrapper reverse() {
		return new CommentsListWrapper(fContext, fCommentWrappers, !fIsReverse);
	}

	/**
	 * Unlike reverse, this never flips back; an already reversed instance is returned as is.
	 */
	public CommentsListWrapper mostRecentFirst() {
		if (!fIsReverse) {
			return new CommentsListWrapper(fContext, fCommentWrappers, true);
		} else {
			return this;
		}

	}
	
	public CommentsListWrapper getMostRecentFirst() {
		return mostRecentFirst();
	}
	
	@Override
	public CommentWrapper get(int index) {
		if (!fIsReverse) {
			return fCommentWrappers.get(index);
		} else {
			// Mirrors the index: with 5 comments, index 0 reads backing index 4.
			return fCommentWrappers.get(fCommentWrappers.size()-1-index);
		}
	}

	@Override
	public Iterator<CommentWrapper> iterator() {
		if (fIsReverse) {
			// Walks the backing list backwards from its end.
			return new Iterator<CommentWrapper>() {

				ListIterator<CommentWrapper> it = fCommentWrappers.listIterator(fCommentWrappers.size());
				
				public boolean hasNext() {
					return it.hasPrevious();
				}

				public CommentWrapper next() {
					return it.previous();
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
				
			};
		} else {
			// The unmodifiable wrapper makes remove through this iterator throw.
			return (Collections.unmodifiableList(fCommentWrappers)).iterator();
		}
	}
	
	@Override
	public int size() {
		return fCommentWrappers.size();
	}

	public String getFormatted() {
		return fContext.getCurrentEscapingContext().getFormatted(this);
	}

	public String getRaw() {
		// Plain output is a localized message with the comment count filled in.
		return NLS.bind(Messages.getString(fContext.getCurrentLocalizationContext(),
											"CommentsListWrapper.COMMENTS"), Integer.valueOf(size()));
	}

}
