package com.ibm.team.workitem.service.internal.model.database;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;
import com.ibm.team.repository.service.IRepositoryInitializerContext;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.service.internal.save.AttachmentIdSetter;
import com.ibm.team.workitem.service.internal.save.WorkItemIdSetter;

/**
 * The work item model repository initializer is called when the repository is initially
 * created.
 */
public class WorkItemRepositoryInitializer extends AbstractRepositoryComponentInitializer {

	/**
	 * Runs once, when the repository is first created, so the seeded contributor and counters
	 * exist before any work item is saved.
	 */
	public void initializeNewRepository(IRepositoryInitializerContext initializerContext) throws TeamRepositoryException {
		
		// The null contributor is created first, before the id counters are reset.
		createNullContributor(initializerContext);
		
        // init the persistent counter for workItem ids
        WorkItemIdSetter.reset();

        // init counter for attachments
        AttachmentIdSetter.reset();
	}
	
	
	/**
	 * Builds the placeholder contributor and stores it under the fixed item id
	 * DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, so it can be found without a lookup by name.
	 */
	private void createNullContributor(IRepositoryInitializerContext initializerContext) throws TeamRepositoryException {
		IContributor nullContributor = (IContributor) IContributor.ITEM_TYPE.createItem(); 
		nullContributor.setName(DefaultModel.NULL_CONTRIBUTOR_NAME);
		// User id and email are the lowercased display name.
		nullContributor.setUserId(DefaultModel.NULL_CONTRIBUTOR_NAME.toLowerCase());
		nullContributor.setEmailAddress(DefaultModel.NULL_CONTRIBUTOR_NAME.toLowerCase());
		
		// prime the null contributor to use itself as an owner before it is added to the repo
		PermissionContext.setDefault(nullContributor);
		// Must come after PermissionContext.setDefault, because the contributor has to already be
		// primed as its own owner when it is added.
		initializerContext.addNewAuditable((Auditable) nullContributor, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID);
	}

}
