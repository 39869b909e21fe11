/*
 * Presents changes to simple-valued work item attributes in notifications. Change detection
 * compares plain-text forms of the old and new values: HTML-typed values are reduced to their
 * text, so a markup-only edit counts as unchanged. getValue returns that plain text. getHTMLValue
 * sanitizes HTML-typed values, adds detected links for the description, and passes everything else
 * to the superclass. A missing value, or one whose text is empty, is shown with the getUnassigned
 * text.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

public class PrimitiveTypeChangePresentation extends DefaultChangePresentation {

  protected boolean changed(IAuditableServer accessService,
      IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
      boolean isCreation) throws TeamRepositoryException {
    // The new value is read only when the new work item has the attribute. Otherwise it stays
    // null.
    Object newObject = null;
    if (Utils.hasAttribute(accessService, newWorkItem, attribute, null))
      newObject = getObject(accessService, newWorkItem, attribute);
              
    Object oldObject = null;
    // On creation there is no earlier state, so the old value is left null even if an old work
    // item is passed.
    if ( !isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null))
      oldObject = getObject(accessService, oldWorkItem, attribute);
    
    // compare plain text representation of old & new
    String oldPlain = convertToPlainText(null, oldObject, attribute);
    String newPlain = convertToPlainText(null, newObject, attribute);
    // Both sides pass through convertToString, so a null or empty value arrives as the
    // getUnassigned text. On creation with a new value of "abc", "abc" differs from the unassigned
    // text, so the result is true. On creation with an empty value, both sides are the unassigned
    // text, so the result is false.
    return isChanged(oldPlain, newPlain, isCreation, attribute);
  }

  protected String getValue(LocalizationContext lc, IAuditableServer accessService, 
      IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
    Object object = getObject(accessService, workItem, attribute);
    return convertToPlainText(lc, object, attribute);
  }
  
  protected String getHTMLValue(LinkDetector detector, LocalizationContext lc, IAuditableServer accessService, 
      IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
    if (IWorkItem.DESCRIPTION_PROPERTY.equals(attribute.getIdentifier())) {
      // The description gets its own path, which adds links, before the general HTML case below
      // can handle it.
      return getDescriptionHTMLValue(detector, lc, accessService, workItem, attribute);
    }
    if (AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType())) {
      Object object = getObject(accessService, workItem, attribute);
      // Sanitizing happens before fixXHTML. Extended rich-text types pass true, which selects the
      // sanitizer's broader handling of those types.
      String html = Utils.sanitize(XMLString.createFromXMLText(convertToString(lc, object)), AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(attribute.getAttributeType())).getXMLText();
      return fixXHTML(html);
    }
    return super.getHTMLValue(detector, lc, accessService, workItem, attribute);
  }

  private String getDescriptionHTMLValue(LinkDetector detector,
      LocalizationContext lc, IAuditableServer accessService,
      IWorkItem workItem, IAttribute attribute)
      throws TeamRepositoryException {
    Object object = getObject(accessService, workItem, attribute);
    String html = convertToString(lc, object);
    // Links are inserted into already sanitized HTML, using the link detector and the repository's
    // public URI.
    html = com.ibm.team.workitem.service.internal.util.Utils.insertLinks(Utils.sanitize(XMLString.createFromXMLText(html), AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(attribute.getAttributeType())), detector, workItem, accessService.getPublicRepositoryURI());
    return fixXHTML(html);
  }

  /**
   * Returns null when the work item is null or lacks the attribute, so callers can pass a missing
   * old state without checking.
   */
  protected Object getObject(IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException{
    if (workItem != null) {
      if(Utils.hasAttribute(accessService, workItem, attribute, null))
        return Utils.getValue(accessService, workItem, attribute, null);
    }
    return null;
  }
  
  /**
   * Both null and an empty toString fall back to the getUnassigned text. Callers therefore do not
   * see an empty string unless getUnassigned returns one.
   */
  protected String convertToString(LocalizationContext lc, Object value){
    if (value != null){
      String s = value.toString();
      if (s.length() > 0){
        return s;
      }
    }
    return getUnassigned(lc);
  }
  
  private final String convertToPlainText(LocalizationContext lc, Object html, IAttribute attribute) {
    String value = convertToString(lc, html);
    // For HTML types, comparison works on text content only: "<b>x</b>" and "x" give the same
    // plain text.
    if (AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType())) {
      return XMLString.createFromXMLText(value).getPlainText();
    }
    return value;
  }
  
  /**
   * A null new value counts as a change only on an update whose old value is non-null. On
   * creation, a new value that equals the old one or is empty is not a change. On an update, the
   * result is plain inequality.
   */
  private final boolean isChanged(Object oldValue, Object newValue, boolean isCreation, IAttribute attribute) {
    if (newValue == null) {
      if (isCreation || oldValue == null) {
        // Unchanged
        return false;
      }
    } else if (isCreation) {
      if (newValue.equals(oldValue)) {
        return false;
      }
      if (newValue.toString().equals("")) {
        return false;
      }
    } else {
      return !newValue.equals(oldValue);
    }
    return true;
  }
}
