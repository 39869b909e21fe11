/*
 * Signals a failure while rendering a mail template. It can carry the evaluation result, the
 * template ID and extra info, or just a cause. No message is stored. getMessage builds one from
 * whichever fields are set. For example, a result with 3 errors and template ID "t" gives "3
 * errors occurred while rendering template. Template ID: t".
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;

public class TemplateException extends Exception {

  private static final long serialVersionUID = 1L;
  
  /**
   * The three fields stay null when the no-argument or cause-only constructor is used.
   */
  private TemplateEvaluationResult fEvaluationResult;
  private String fTemplateID;
  private String fInfo;
  
  public TemplateException() {
    super();
  }

  public TemplateException(Throwable e) {
    // getMessage ignores the cause, so an instance built this way reports only the generic
    // sentence.
    super(e);
  }

  public TemplateException(TemplateEvaluationResult evaluationResult) {
    this(evaluationResult, null, null);
  }
  
  public TemplateException(TemplateEvaluationResult evaluationResult, String templateID) {
    this(evaluationResult, templateID, null);
  }
  
  public TemplateException(TemplateEvaluationResult evaluationResult, String templateID, String info){
    super();
    fTemplateID = templateID;
    fInfo = info;
    fEvaluationResult = evaluationResult;
  }
  
  public TemplateEvaluationResult getEvaluationResult() {
    return fEvaluationResult;
  }
  
  public String getTemplateID() {
    return fTemplateID;
  }

  public String getInfo() {
    return fInfo;
  }

  /**
   * An error count is given only when the result has a non-empty error list. A null result, a null
   * list or an empty list gives the generic singular sentence. The ID and info parts are added
   * only when they are non-null.
   */
  public String getMessage() {
    StringBuilder message = new StringBuilder();
    if (fEvaluationResult != null && fEvaluationResult.getErrors() != null && fEvaluationResult.getErrors().size() > 0) {
      message.append(fEvaluationResult.getErrors().size());
      message.append(" errors occurred while rendering template."); //$NON-NLS-1$
    }
    else {
      message.append("An error occurred while rendering template."); //$NON-NLS-1$
    }
    if (fTemplateID != null) {
      message.append(" Template ID: ");
      message.append(fTemplateID);
    }
    if (fInfo != null) {
      message.append(" Additional Info: ");
      message.append(fInfo);
    }
    return message.toString();
  }

}
