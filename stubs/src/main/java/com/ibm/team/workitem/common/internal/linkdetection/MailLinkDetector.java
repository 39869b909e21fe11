// Stand-in for the host platform's MailLinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;

public abstract class MailLinkDetector extends com.ibm.team.foundation.common.TextLinkDetector {
}
