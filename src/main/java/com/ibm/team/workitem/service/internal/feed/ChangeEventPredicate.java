package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A predicate and parameters for a {@link ChangeEventQuery}.
 */
public class ChangeEventPredicate {
	private IPredicate fPredicate;
	private Object[] fParams;

	/**
	 * A perdicate instance that acts as a neutral element of {@link #and(IPredicate, Object...)}
	 * and {@link #or(IPredicate, Object...)} operations. It is also treaded  as null by
	 * {@link ChangeEventQuery#setPredicate(ChangeEventPredicate)}.
	 */
	public static ChangeEventPredicate NULL = new ChangeEventPredicate();

	private ChangeEventPredicate() {
		this.fPredicate = null;
		this.fParams = new Object[] {};
	}

	/**
	 * Constructs a predicate and its parameters.
	 * @param predicate
	 * @param params
	 */
	public ChangeEventPredicate(IPredicate predicate, Object... params) {
		this.fPredicate = predicate;
		this.fParams = params;
	}

	/**
	 * AND in an extra predicate.
	 * 
	 * @param predicate
	 * @param params
	 * @return a new builder with the predicate and params added
	 */
	public ChangeEventPredicate and(IPredicate predicate, Object... params) {
		return and(new ChangeEventPredicate(predicate, params));
	}

	/**
	 * AND in an extra predicate.
	 * 
	 * @param predicate
	 * @return a new builder with the predicate and params added
	 */
	public ChangeEventPredicate and(ChangeEventPredicate predicate) {
		// Compared by identity, so NULL simply yields the other operand and its params are not
		// merged.
		if (this == NULL) {
			return predicate;
		}
		if (predicate == NULL) {
			return this;
		}
		// Params are kept in the order their input args were created, left operand first: a
		// predicate with 2 params ANDed with one with 1 gives 3.
		Object[] newParams = new Object[this.fParams.length
				+ predicate.fParams.length];
		System.arraycopy(this.fParams, 0, newParams, 0, this.fParams.length);
		System.arraycopy(predicate.fParams, 0, newParams, this.fParams.length,
				predicate.fParams.length);
		// Returns a new instance; neither operand is modified, but both param arrays are copied
		// into a fresh one.
		return new ChangeEventPredicate(this.fPredicate
				._and(predicate.fPredicate), newParams);
	}

	/**
	 * OR in an extra predicate.
	 * 
	 * @param predicate
	 * @param params
	 * @return a new predicate with the predicate and params OR-ed in
	 */
	public ChangeEventPredicate or(IPredicate predicate, Object... params) {
		return or(new ChangeEventPredicate(predicate, params));
	}

	/**
	 * OR in an extra predicate.
	 * 
	 * @param predicate
	 * @return a new predicate with the predicate and params OR-ed in
	 */
	public ChangeEventPredicate or(ChangeEventPredicate predicate) {
		if (this == NULL) {
			return predicate;
		}
		if (predicate == NULL) {
			return this;
		}
		// Same param concatenation as and, so the order of input args and values stays aligned.
		Object[] newParams = new Object[this.fParams.length
				+ predicate.fParams.length];
		System.arraycopy(this.fParams, 0, newParams, 0, this.fParams.length);
		System.arraycopy(predicate.fParams, 0, newParams, this.fParams.length,
				predicate.fParams.length);
		return new ChangeEventPredicate(this.fPredicate
				._or(predicate.fPredicate), newParams);
	}

	public IPredicate getPredicate() {
		return fPredicate;
	}

	public Object[] getParams() {
		return fParams;
	}

}
