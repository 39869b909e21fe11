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

	/** A new root category ("/") of the project area, not yet saved: the unassigned category, named by the text of unassigned values. */
	public static ICategory createRootCategory(IAuditableCommon arg0, IProjectAreaHandle arg1, Object arg2) {
		com.ibm.team.workitem.common.internal.model.impl.CategoryImpl category = new com.ibm.team.workitem.common.internal.model.impl.CategoryImpl();
		category.setProjectArea(arg1);
		category.setContextId(arg1.getItemId());
		category.setName(com.ibm.team.workitem.common.model.Messages.UnassignedValues.getTarget(null));
		category.setCategoryId(com.ibm.team.workitem.common.model.CategoryId.createCategoryId("/")); //$NON-NLS-1$
		return category;
	}

	public static boolean isVisible(IAuditableCommon arg0, ICategory arg1, IContributorHandle arg2, Map<IProcessAreaHandle,IProcessArea> arg3, Object arg4) {
		return false;
	}

	/** A category id is a path that begins and ends with '/'. */
	public static boolean isValidCategoryId(com.ibm.team.workitem.common.model.CategoryId arg0) {
		String path = arg0 == null ? null : arg0.getInternalRepresentation();
		return path != null && path.startsWith("/") && path.endsWith("/"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
