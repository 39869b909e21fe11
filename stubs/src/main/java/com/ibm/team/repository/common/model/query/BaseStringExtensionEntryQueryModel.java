// Stand-in for the host platform's BaseStringExtensionEntryQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model.query;

public abstract class BaseStringExtensionEntryQueryModel {
	public interface ManyStringExtensionEntryQueryModel extends com.ibm.team.repository.common.query.ast.IStateExtensions {
		com.ibm.team.repository.common.query.ast.IPredicate _like(String key, com.ibm.team.repository.common.query.ast.IStringInputArg value);

		com.ibm.team.repository.common.query.ast.IPredicate _like(String key, com.ibm.team.repository.common.query.ast.IStringInputArg value, char escape);

		com.ibm.team.repository.common.query.ast.IPredicate _ignoreCaseLike(String key, com.ibm.team.repository.common.query.ast.IStringInputArg value);

		com.ibm.team.repository.common.query.ast.IPredicate _ignoreCaseLike(String key, com.ibm.team.repository.common.query.ast.IStringInputArg value, char escape);
	}
}
