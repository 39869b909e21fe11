package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IInListValueSource;

import org.eclipse.core.runtime.Assert;

/**
 * Class that allows you to stream values from an array for use in
 * a query in list expression
 * @param <T>
 */
public class InListArrayAdapter<T> implements IInListValueSource<T> {
    
    private final T[] fArray;
    private int fIndex;
    
    /**
     * The array is held, not copied, so later changes to its elements show through; a null array
     * fails on the first hasNext call.
     */
    public InListArrayAdapter(T[] array) {
        fArray = array;
        fIndex = 0;
    }

    /**
     * @see com.ibm.team.repository.common.query.ast.IInListValueSource#hasNext()
     */
    public boolean hasNext() throws TeamRepositoryException {
        if (fIndex < fArray.length) {
            return true;
        }
        
        return false;
    }

    /**
     * @see com.ibm.team.repository.common.query.ast.IInListValueSource#next()
     */
    public T next() throws TeamRepositoryException {
        // Calling next past the end fails this assertion instead of reading out of bounds.
        Assert.isTrue(hasNext());
        return fArray[fIndex++];
    }
}
