package com.ibm.team.workitem.service.internal.emailtemplates;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract implementation of {@link IListWrapper}
 */
public abstract class AbstractAttributeListWrapper<T extends IAttributeWrapper, S extends IListWrapper<T>>
        extends AbstractList<T> implements IListWrapper<T> {

    /**
     * current encoding context (e.g. plain text, HTML, ...)
     */
    protected final ITemplateEncodingContext fContext;

    /**
     * Held as given, not copied; slices made by dropFirst and takeFirst are views on this same
     * list.
     */
    private final List<T> fWrappers;

    /**
     * True when the elements are in the opposite order to the list first given; reverse flips it
     * and mostRecentFirst reads it.
     */
    private final boolean fIsReversed;



    public AbstractAttributeListWrapper(ITemplateEncodingContext context, List<T> wrappers,
            boolean isReversed) {

        this.fContext = context;
        this.fWrappers = wrappers;
        this.fIsReversed = isReversed;

    }

    /**
     * creates a new list instance
     * @param context the current encoding context
     * @param wrappers the wrapped elements
     * @param isReversed whether the elements are in reversed order
     * @return the new list wrapper instance
     */
    protected abstract S newInstance(ITemplateEncodingContext context, List<T> wrappers,
            boolean isReversed);



    public String getFormatted() {
        return fContext.getCurrentEscapingContext().getFormatted(this);
    }

    @Override
    public String toString() {
        return getFormatted();
    }

    @Override
    public int size() {

        return fWrappers.size();
    }

    /**
     * Returns a list without the first number elements; a count past the end gives an empty list
     * instead of failing.
     */
    public S dropFirst(int number) {
        if (number < 0)
            throw new IndexOutOfBoundsException();

        // Guards subList, which throws when the start index exceeds the size; number equal to size
        // already yields an empty view.
        if (number > fWrappers.size()) {
            return newInstance(fContext, Collections.<T> emptyList(), fIsReversed);
        }
        return newInstance(fContext, fWrappers.subList(number, fWrappers.size()), fIsReversed);

    }

    /**
     * Returns at most the first number elements; a count at or past the size returns the whole
     * list.
     */
    public S takeFirst(int number) {
        if (number < 0)
            throw new IndexOutOfBoundsException();

        if (number >= fWrappers.size()) {
            return newInstance(fContext, fWrappers, fIsReversed);
        }

        return newInstance(fContext, fWrappers.subList(0, number), fIsReversed);

    }

    /**
     * Flips the order flag too, so calling reverse twice restores both the order and the flag.
     */
    public S reverse() {
        /* reverse a copy, the wrapped list is left untouched */
        ArrayList<T> copy = new ArrayList<T>(fWrappers);
        Collections.reverse(copy);

        return newInstance(fContext, copy, !fIsReversed);
    }

    /**
     * Assumes the unreversed order is oldest first; an already reversed list is rewrapped
     * unchanged.
     */
    public S mostRecentFirst() {
        if (!fIsReversed) {
            return reverse();
        } else
            return newInstance(fContext, fWrappers, fIsReversed);
    }

    @Override
    public T get(int i) {
        return fWrappers.get(i);
    }

    @Override
    public Iterator<T> iterator() {
        // Wrapped read only so callers cannot remove elements from the shared backing list through
        // the iterator.
        return Collections.unmodifiableList(fWrappers).iterator();
    }

}
