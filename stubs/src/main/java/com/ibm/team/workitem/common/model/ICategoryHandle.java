// Stand-in for the host platform's ICategoryHandle: a reference to an item of this kind.
package com.ibm.team.workitem.common.model;

public interface ICategoryHandle extends com.ibm.team.repository.common.IAuditableHandle {


}
