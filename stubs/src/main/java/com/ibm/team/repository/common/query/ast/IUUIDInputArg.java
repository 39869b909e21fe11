// Stand-in for the host platform's IUUIDInputArg: a query's numbered input argument that takes a UUID.
package com.ibm.team.repository.common.query.ast;

public interface IUUIDInputArg {
}
