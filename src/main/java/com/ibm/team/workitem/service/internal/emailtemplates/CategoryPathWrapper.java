package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IServerLabelProvider;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds the chain of category names from the topmost shown ancestor down to the given category,
 * built once in the constructor.
 */
public class CategoryPathWrapper extends AbstractAttributeWrapper {

	ICategoryHandle fCategoryHandle;
	IWorkItemServer fWorkItemServer;
	IServerLabelProvider fLabelProvider;
	/**
	 * Ordered root side first, because computeCategoryPath inserts each parent at index 0.
	 */
	ArrayList<CategoryWrapper> fCategoryPath = new ArrayList<CategoryWrapper>();
	public static final String DEFAULT_SEPARATOR = " / "; //$NON-NLS-1$
	String fSeparator = DEFAULT_SEPARATOR;
	
	public CategoryPathWrapper(ITemplateEncodingContext context, IWorkItemServer workItemServer, IServerLabelProvider labelProvider, ICategoryHandle categoryHandle) throws TeamRepositoryException{
		super(context);
		this.fWorkItemServer = workItemServer;
		this.fCategoryHandle = categoryHandle;
		this.fLabelProvider = labelProvider;
		computeCategoryPath(null);
	}

	@Override
	public String getRaw() {
		// Joins names with the separator only between entries, so a path of one gives just that
		// name and no category gives an empty string.
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < fCategoryPath.size(); i++) {
			if (i > 0) 
				path.append(fSeparator);
			path.append(fCategoryPath.get(i).getRaw());
		}
		return path.toString();
	}
	
	/**
	 * Null restores the default separator; returns this so a template can chain the call.
	 */
	public CategoryPathWrapper setSeparator(String separator) {
		if (separator == null) {
			fSeparator = DEFAULT_SEPARATOR;
		} else {
			fSeparator = separator;
		}
		return this;
	}
	
	/**
	 * indexed access extension for Velocity
	 * 
	 * @param indexId  index of the category
	 * @return  the corresponding <code>CategoryWrapper</code>
	 */
	public CategoryWrapper get(int indexId) {
		return fCategoryPath.get(indexId);
	}

	/**
	 * A null handle leaves the path empty.
	 */
	private void computeCategoryPath(IProgressMonitor monitor) throws TeamRepositoryException
	{
		if (fCategoryHandle != null) {
			IAuditableCommon auditableCommon = fWorkItemServer.getAuditableCommon();
			ICategory category = (ICategory) auditableCommon.resolveAuditable(fCategoryHandle, ICategory.SMALL_PROFILE, monitor);

			// Ends when findParentCategory returns null, at the root category or when no parent id
			// is stored; the root itself is never added.
			while (category != null) {
				fCategoryPath.add(0, new CategoryWrapper(fContext, fLabelProvider.getText(category).trim()));
				// update category to the parent category of itself
				category = findParentCategory(auditableCommon, category, monitor);
			}
		}
	}

	/**
	 * Find the parent of the given category. The parent category has to be saved in the category in the form of the parent Id.
	 * Returns <code>null</code> if the parent is the root category or the given category has no parent Id.
	 * 
	 * @param auditableCommon used to query and resolve categories
	 * @param category the category whose parent is looked up
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @return the parent category of the given category
	 * @throws TeamRepositoryException
	 */
	private ICategory findParentCategory(IAuditableCommon auditableCommon, ICategory category, IProgressMonitor monitor) throws TeamRepositoryException {
		ICategory parent = null;
		CategoryId parentId = category.getParentId2();
		if (parentId != null) {
			// Only the first match is used; the break below stops after one element whatever it
			// resolves to.
			QueryIterator<ICategoryHandle> iter = WorkItemQueries.categoryByIdentifier(auditableCommon, category.getProjectArea(), parentId);
			try {
				while (iter.hasNext(monitor)) {
					ICategoryHandle h = iter.next(monitor);
					ICategory cat = (ICategory) auditableCommon.resolveAuditable(h, ICategory.SMALL_PROFILE, monitor);
					if (cat != null) {
						// A category without a parent id is the root, so it is left out and the
						// walk stops there.
						if (cat.getParentId2() != null){
							// this is not the root category
							parent = cat ;
						}
					}
					break;
				}
			} finally {
				// Closed in finally so the query is released even when resolving throws.
				iter.close();
			}
		}
		return parent;
	}
	
	
}
