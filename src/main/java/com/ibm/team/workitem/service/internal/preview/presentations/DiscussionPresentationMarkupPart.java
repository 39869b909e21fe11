/*
 * Renders a work item's comments as a two-column table, with a numbered title row holding author
 * and creation time, then a content row. Outside the web context the last three comments show, any
 * longer than 300 plain-text characters is trimmed, and a link to open the work item follows when
 * more exist. In the web context nothing is trimmed, and with focus as well every comment shows.
 * Full texts of trimmed comments are collected in order into a per-work-item JavaScript array,
 * which an expand function indexes by the same counter used in the element ids.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

public class DiscussionPresentationMarkupPart extends PresentationMarkupPart {

    private static final String CSS_KEY = "com.ibm.team.workitem.service.internal.preview.presentations.DiscussionPresentationHoverPart"; //$NON-NLS-1$
    private static final int MAX_COMMENT_LENGTH = 300;
    /**
     * Number of most recent comments shown unless web and focus context both hold.
     */
    private static final int MAX_COMMENTS_IN_FOCUS_TOOLTIP = 3;
    

    public DiscussionPresentationMarkupPart() {
    }


    @Override
    public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) {
        String label = getLabel();
        if (label == null) {
            label = Messages.getClientString("DiscussionPresentationMarkupPart_DISCUSSION"); //$NON-NLS-1$
        }
        builder.plain(label);
    }
    
    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        IAuditableCommon auditableCommon = getAuditableCommon();
        IComment[] comments = getItem().getComments().getContents();
        // With 5 comments outside the web context, the limit is 3, the loop runs i = 2 to 4, and
        // titles read 3, 4, 5. With 2 comments the limit drops to 2, so the start index never goes
        // negative.
        int commentsLimit = MAX_COMMENTS_IN_FOCUS_TOOLTIP;
        if (commentsLimit > comments.length)
            commentsLimit = comments.length;
        int workItemId = getItem().getId();
        boolean showFullContent = isWebContext();
        // Web plus focus lifts the limit to cover every comment.
        boolean showAllComments = isWebContext() && isFocusContext();
        if (showAllComments) {
            commentsLimit = comments.length;
        }
        // No table is opened for zero comments, and the matching close below uses the same test.
        if (comments.length > 0) {
            builder.xml("<table cellspacing=\"0\" style=\"margin: 0; padding: 0;\">");
        }
        // The first client locale drives the date and time formats; Enumeration.nextElement throws
        // NoSuchElementException if there is none.
        Locale locale = ((Locale) ClientMessages.getLocales().nextElement());
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        // Counts trimmed comments only, so it always equals the index of the next entry in
        // contentOfClippedItems.
        int expandId = 0;
        // full contents of trimmed comments, emitted as a javascript array
        ArrayList<String> contentOfClippedItems = new ArrayList<String>();
        // Walks the last commentsLimit comments in their original order.
        for (int i = comments.length - commentsLimit; i < comments.length; i++) {
            IComment comment = comments[i];
            XMLString xmlContent = detectLinks(Utils.sanitize(comment.getHTMLContent()));
            String content = format(xmlContent.getXMLText());
            content = convertTextWithMarksToDivs(content);
              
            int maxCommentLength = MAX_COMMENT_LENGTH;
            // Trimming is decided on plain-text length, and in the web context nothing is trimmed.
            boolean trimmed = !showFullContent && xmlContent.getPlainText().length() > maxCommentLength;
            // Produces an id such as workItem42.comment0. It is written into the cell only for
            // trimmed comments, where expandWorkItemComment42('0') rebuilds the same id.
            String id = new StringBuilder("workItem").append(workItemId).append(".comment").append(expandId).toString(); //$NON-NLS-1$ //$NON-NLS-2$
            String strId = trimmed ? new StringBuilder("id='").append(id).append("'").toString() : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$            
            // A null creator yields null, which appendUserName shows as the unassigned literal.
            IContributor commenter = ensureResolved(auditableCommon, comment.getCreator(), monitor);
            builder.xml("<tr><td class='commentTitle'>");
            // Numbers are 1-based positions in the full comment list, not in the displayed subset.
            builder.plain(NLS.bind(Messages.getClientString("DiscussionPresentationMarkupPart.COMMENT_NR"), Integer.valueOf(i + 1)));
            builder.xml("</td><td class='commentTitle'>");
            appendUserName(builder, commenter);
            builder.xml(new StringBuilder(", <span style=\"color: rgb(128,128,128);\">").append(formatDate(comment.getCreationDate(), dateFormatter, timeFormatter, false)).append("</span>").toString()) //$NON-NLS-1$ //$NON-NLS-2$
            .xml("</td></tr>");                        
            builder.xml(new StringBuilder("<tr><td>&nbsp;</td><td ").append(strId).append(" class='commentContent'>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            builder.xml("<div class=\"commentContent\">");
            // The expand link passes expandId as text; the script uses it both as the id suffix
            // and as the array index.
            if (trimmed) {
                builder.xml(MarkupUtil.trim(content, maxCommentLength));
                // --- adding link that expands the full comment
                builder.xml(new StringBuilder("<br /><a class=\"yellow\" href=\"\" onClick=\"expandWorkItemComment").append(workItemId).append("('").append(expandId).append(NLS.bind("'); return false;\"><img border=\"0\" src=\"{0}\" /> {1}</a>", fChevronImageUri, new Object[] { Messages.getClientString("DiscussionPresentationMarkupPart_MORE_COMMENTS") })).toString());  //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                // Stores the full untrimmed content at index expandId before incrementing, keeping
                // ids and array positions aligned.
                contentOfClippedItems.add(content);
                expandId++;
            } else {
                builder.xml(content);                
            }
            builder.xml("</div>");
            builder.xml("</td></tr>"); //$NON-NLS-1$
        }
        // we expand comments in webclient
        if (!isWebContext() && comments.length > MAX_COMMENTS_IN_FOCUS_TOOLTIP) {
            // This link appears only outside the web context when older comments were skipped, and
            // it states the total comment count.
            builder.xml("<tr><td colspan=\"2\">");
            builder.image(fOpenImageUri, ""); //$NON-NLS-1$
            builder.xml("<a class=\"yellow\" style=\"padding-left:3px;vertical-align:top;\" href=\"").plain(toURI(getItem()).toString()).xml("\">").plain(NLS.bind(Messages.getClientString("DiscussionPresentationMarkupPart.OPEN_WORKITEM_COMMENTS"), Integer.valueOf(comments.length))).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$
            builder.xml("</td></tr>"); //$NON-NLS-1$
        }
        if (comments.length > 0) {
            builder.xml("</table>");
        }
        // The script is emitted only when at least one comment was trimmed. Its array and function
        // names carry the work item id, so names differ between work items.
        if (contentOfClippedItems.size() > 0) {
            MarkupBuilder javascript = new MarkupBuilder();
            javascript.xml("<script type=\"text/javascript\">"); //$NON-NLS-1$
            appendJavascriptStringArray(javascript, new StringBuilder("workItemComments").append(workItemId).toString(), contentOfClippedItems); //$NON-NLS-1$
             javascript.xml(new StringBuilder("function expandWorkItemComment").append(workItemId).append("(commentIndex) {").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             javascript.xml(new StringBuilder("  document.getElementById('workItem").append(workItemId).append(".comment' + commentIndex).innerHTML = workItemComments").append(workItemId).append("[commentIndex];").toString()); //$NON-NLS-1$ //$NON-NLS-2$
             javascript.xml("}"); //$NON-NLS-1$
             javascript.xml("</script>"); //$NON-NLS-1$
             // Stored under workItemComments plus the id, and also written inline right after the
             // table.
             getHeadDefinitions().put(new StringBuilder("workItemComments").append(workItemId).toString(), javascript.toString());  //$NON-NLS-1$
             builder.xml(javascript.toString());
        }             
        // Comment styles are registered even when there are no comments.
        StringBuilder css = new StringBuilder();
        css.append("<style type=\"text/css\">");
        css.append("td.commentTitle {padding-left:1px; padding-top:2px; vertical-align:top;}");
        css.append("td.commentContent {line-height: 120%; padding-left:1px; padding-bottom:3px; padding-top:0px; vertical-align:top;}");
        css.append("div.commentContent {width: 500px;}");
        css.append("</style>"); //$NON-NLS-1$
        getHeadDefinitions().put(CSS_KEY, css.toString());
    }

    /**
     * Resolves the given contributor handle.
     * @return the resolved contributor, or null if the handle is null
     * @throws TeamRepositoryException
     */
    private IContributor ensureResolved(IAuditableCommon auditableCommon, IContributorHandle creator, IProgressMonitor monitor) throws TeamRepositoryException {
        if (creator == null)
            return null;
        return (IContributor) auditableCommon.resolveAuditable(creator, ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
    }

    /**
     * With onlyDate false, as in the only call here, date and time are joined through a localized
     * pattern. A null date gives the unassigned literal.
     */
    private String formatDate(Date date, DateFormat dateFormatter, DateFormat timeFormatter, boolean onlyDate) {
        if (date != null) {
            return onlyDate ? dateFormatter.format(date) : NLS.bind(Messages.getClientString("DiscussionPresentationMarkupPart_DATE_TIME_PRESENTATION"), dateFormatter.format(date), new Object[] { timeFormatter.format(date) }); //$NON-NLS-1$ //$NON-NLS-2$ 
        } 
        return Literals.getUnassignedLiteral(null);
    }
    
    /**
     * Null shows the unassigned literal, and an archived contributor's name is wrapped in a
     * localized pattern. The chosen name is then passed with the contributor's URI to
     * linkConditional.
     */
    private void appendUserName(MarkupBuilder xml, IContributor c) {
        String name;
        if (c == null) {
            name = Literals.getUnassignedLiteral(null);
        } else if (c.isArchived()) {
            name = NLS.bind(Messages.getClientString("DiscussionPresentationMarkupPart_ARCHIVED_COUNT"), c.getName()); //$NON-NLS-1$
        } else {
            name = c.getName();
        }
		URI uri = toURI(c);
		xml.linkConditional(uri, name, true);
    }

    
    /**
     * Returns its input unchanged, so comment XML reaches the trim and conversion steps as is.
     */
    private String format(String text) {
        return text;
    }
    
    /**
     * For the strings a and b, this writes var name =new Array("a","b"); with a comma before every
     * entry after the first and each entry escaped for double quotes.
     */
    private void appendJavascriptStringArray(MarkupBuilder buffer, String varName, ArrayList strings) {
        buffer.xml(new StringBuilder("var ").append(varName).append(" =new Array(").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < strings.size(); i++) {
            String content = (String) strings.get(i);
            if (i > 0) {
                buffer.xml(","); //$NON-NLS-1$
            }
            buffer.xml("\"");
            escapeJavascriptString(buffer, content);
            buffer.xml("\"");
        }
        buffer.xml(");"); //$NON-NLS-1$
    }
    
    /**
     * Escapes the same characters as the description part's escaping, so a string is safe inside
     * either single or double JavaScript quotes. Carriage returns are escaped as well.
     */
    private void escapeJavascriptString(MarkupBuilder buffer, String string) {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case '\\':
            case '\'':
            case '"':
                buffer.xml("\\");
                buffer.xml(String.valueOf(c));
                break;
            case '\n':
                buffer.xml("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                buffer.xml("\\r"); //$NON-NLS-1$
                break;
            default:
                buffer.xml(String.valueOf(c));
                break;
            }
        }
    }    
    
    /**
     * Uses the same bidi mark conversion as the description part: U+202A and U+202B open ltr and
     * rtl divs, U+202C closes one, and null passes through.
     */
    private String convertTextWithMarksToDivs(String value) {
        String txt = value;
        if (txt != null) {
            txt = txt.replaceAll("\u202a", "<div dir=\"ltr\" align=\"left\">"); //$NON-NLS-1$ //$NON-NLS-2$
            txt = txt.replaceAll("\u202b", "<div dir=\"rtl\" align=\"right\">"); //$NON-NLS-1$ //$NON-NLS-2$
            txt = txt.replaceAll("\u202c", "</div>"); //$NON-NLS-1$
        }
        return txt;
    }
}
