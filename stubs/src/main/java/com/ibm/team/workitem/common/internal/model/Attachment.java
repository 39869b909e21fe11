// Stand-in for the host platform's Attachment: the item form of an attachment, whose fields the service sets (new items come from IAttachment.ITEM_TYPE.createItem()).
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;
import com.ibm.team.repository.common.IContributorHandle;

public interface Attachment extends com.ibm.team.workitem.common.model.IAttachment {

	Object setCreationDate(Timestamp arg0);

	Object setId(int arg0);

	Object setCreator(IContributorHandle arg0);

	void setWorkingCopy(boolean workingCopy);

	void setContent(com.ibm.team.repository.common.IContent content);

	void setName(String name);

	void setDescription(String description);

	void setProjectArea(com.ibm.team.process.common.IProjectAreaHandle projectArea);

	void setItemId(com.ibm.team.repository.common.UUID itemId);
}
