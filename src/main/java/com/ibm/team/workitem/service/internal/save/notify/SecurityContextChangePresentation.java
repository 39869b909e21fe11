/*
 * Renders a work item's security context attribute as display text. The stored UUID is resolved to
 * an access context. An item context is shown through the inherited item formatting, the public
 * context by its literal, and anything else as an unknown literal carrying the UUID. A null work
 * item, or one without the attribute, yields null.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.util.Literals;

public class SecurityContextChangePresentation extends GenericChangePresentation {

  protected String getValue(LocalizationContext lc, IAuditableServer accessService, 
      IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
    if (workItem == null || !Utils.hasAttribute(accessService, workItem, attribute, null)) {
      return null;
    }
    // The cast assumes the attribute holds a UUID. Any other value type would throw
    // ClassCastException here.
    UUID contextId = (UUID) Utils.getValue(accessService, workItem, attribute, null);
    Object accessContext = accessService.resolveAccessContext(contextId, null);
    if (accessContext instanceof IItem) {
      return getValue(lc, accessService, accessContext);
    }
    // This is checked only after resolution did not produce an item.
    if (IContext.PUBLIC.equals(contextId)) {
      return Literals.getPublicContextLiteral(lc);
    }
    // The raw UUID value is kept in the text, so an unresolvable context can still be identified.
    return Literals.getUnknownLiteral(null, contextId.getUuidValue());
  }

}
