// Stand-in for the host platform's IItemTypeInputArg: a query's input argument that takes an item type.
package com.ibm.team.repository.common.query.ast;

public interface IItemTypeInputArg {
}
