// Stand-in for the host platform's AbstractQueryPathModel: turns a typed query model into its dynamic model.
package com.ibm.team.repository.common.internal.querypath;

public abstract class AbstractQueryPathModel {

	/** The dynamic model behind a typed query model: in the stand-in, every query model is one. */
	public static com.ibm.team.repository.common.query.ast.IDynamicQueryModel getImplementation(com.ibm.team.repository.common.query.ast.IItemQueryModel model) {
		return model;
	}
}
