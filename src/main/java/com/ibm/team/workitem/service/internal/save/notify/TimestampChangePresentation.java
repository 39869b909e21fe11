/*
 * Presents changes to date and time attributes in notifications. changed compares the old and new
 * Date values by equals. getValue formats the current value with a medium date style and short
 * time style for the localization context. A missing value is shown with the getUnassigned text.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.Date;

public class TimestampChangePresentation extends DefaultChangePresentation {

  protected boolean changed(IAuditableServer accessService,
      IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
      boolean isCreation) throws TeamRepositoryException {
    Date newDate = null;
    // The new date is read only when the attribute exists on the new work item. Otherwise it stays
    // null.
    if (Utils.hasAttribute(accessService, newWorkItem, attribute, null))
      newDate = getDate(accessService, newWorkItem, attribute);
              
    Date oldDate = null;
    // On creation there is no earlier state, so the old date is left null.
    if ( !isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null))
      oldDate = getDate(accessService, oldWorkItem, attribute);
    
    // Dates are compared directly, without text conversion. On creation, any non-null new date
    // counts as a change and a null one does not. On an update, a change means the dates differ or
    // only the new one is null.
    return isChanged(oldDate, newDate, isCreation);
  }

  protected String getValue(LocalizationContext lc, IAuditableServer accessService, 
      IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
    Date date = null;
    if (workItem != null) {
      if(Utils.hasAttribute(accessService, workItem, attribute, null))
        date = getDate(accessService, workItem, attribute);
    }
    if (date == null){
      return getUnassigned(lc);
    }
    // The localization context decides the locale of the format, and MEDIUM and SHORT are passed
    // as the two styles.
    DateFormat fmt = LocalizationContext.createDateTimeFormat(lc, DateFormat.MEDIUM, DateFormat.SHORT);
    return fmt.format(date);
  }
  
  /**
   * The cast assumes a Date value. This helper does not check that the attribute exists, so both
   * callers check it before calling.
   */
  private Date getDate(IAuditableServer auditableServer, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException{
    if (workItem != null) {
      return (Date) Utils.getValue(auditableServer, workItem, attribute, null);
    }
    return null;
  }
  
  /**
   * A null new value counts as a change only on an update whose old value is non-null. Unlike the
   * text comparison used for simple values, a non-null date on creation is always reported.
   */
  private boolean isChanged(Object oldValue, Object newValue, boolean isCreation) {
      if (newValue == null) {
        if (isCreation || oldValue == null) {
          // Unchanged
          return false;
        }
      } else if (!isCreation) {
        return !newValue.equals(oldValue);
      }
      return true;
  }
}
