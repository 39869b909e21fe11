// Stand-in for the host platform's CategoriesHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.IAuditableCommon;
import java.util.Map;

public abstract class CategoriesHelper {

	public static ICategory createRootCategory(IAuditableCommon arg0, IProjectAreaHandle arg1, Object arg2) {
		return null;
	}

	public static boolean isVisible(IAuditableCommon arg0, ICategory arg1, IContributorHandle arg2, Map<IProcessAreaHandle,IProcessArea> arg3, Object arg4) {
		return false;
	}

	public static boolean isValidCategoryId(boolean arg0) {
		return false;
	}
}
