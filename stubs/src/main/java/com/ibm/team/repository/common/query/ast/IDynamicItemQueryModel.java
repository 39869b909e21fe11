// Stand-in for the host platform's query model: the names of the fields and references an item type can be queried by.
package com.ibm.team.repository.common.query.ast;

import java.util.List;

public interface IDynamicItemQueryModel extends IItemQueryModel {

	List<String> getAllFields();

	List<String> getAllReferences();
}
