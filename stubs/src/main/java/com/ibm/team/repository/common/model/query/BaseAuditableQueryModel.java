// Stand-in for the host platform's BaseAuditableQueryModel: the query model of auditable items: their item id and their modification time.
package com.ibm.team.repository.common.model.query;

public interface BaseAuditableQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {

	com.ibm.team.repository.common.query.ast.IField modified();
}
