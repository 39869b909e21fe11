// Stand-in for the host platform's IStateExtensions: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IStateExtensions {

	IPredicate _eqKeyValue(String arg0, String arg1);

	/** Whether an entry with that key exists. */
	IPredicate _keyExists(String key);

	/** Whether the entry with the argument's key has the argument's value. */
	IPredicate _eqKeyValue(IStringInputArg key, IStringInputArg value);
}
