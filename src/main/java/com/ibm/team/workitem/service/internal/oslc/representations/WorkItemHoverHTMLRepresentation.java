/*
 * Renders a work item as HTML for hover, tooltip, print, mobile or web preview requests. The
 * nested Handler gathers server services for each request and builds the representation, and
 * render then picks one of three outputs: an error page, a full layout made from the item's editor
 * tabs, or a compact tooltip. The full path moves the internal header tab to the front of the tab
 * list and renders each tab through its registered markup layout. The compact path writes an icon,
 * id, summary, assignment line and trimmed description. Unless bodyOnly is requested, the body is
 * wrapped in a page with a charset meta tag, cached CSS and scripts.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentation;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.DefaultUriConverter;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.IWorkItemWebUIRedirector;
import com.ibm.team.workitem.service.internal.WebUriConverter;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.resources.SimpleResponseContent;
import com.ibm.team.workitem.service.internal.oslc.resources.WorkItemResource;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.preview.MarkupPresentationsManager;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupBuilder;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupUtil;

import java.net.URL;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemHoverHTMLRepresentation extends AbstractHoverHTMLRepresentation {

	/**
	 * The handler for the work item preview in HTML.
	 */
	public static final class Handler extends AbstractService implements IRepresentationHandler {

		/**
		 * Looks up the foundation, redirect and auditable services and the work item server
		 * library on every call, then hands them to a new representation; the content type is kept
		 * so render can later tell focus hovers from small hovers.
		 */
		@Override
		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			IFoundationServerService foundationService = getService(IFoundationServerService.class);
			IServerLabelProvider serverLabelProvider = foundationService.getServerLabelProvider();
			final IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
			IWorkItemWebUIRedirector redirector = getService(IWorkItemWebUIRedirector.class);
			IAuditableServer auditableServer = getService(IAuditableServer.class);
			return new WorkItemHoverHTMLRepresentation(resource, request, workItemServer, serverLabelProvider, redirector, auditableServer, contentType);
		}

	}
	
	/**
	 * Request parameter read as a boolean into Info.rightToLeft; when it is absent the value is
	 * false.
	 */
	private static final Property URL_PARAMETER_RTL = new Property("rtl"); //$NON-NLS-1$

	/**
	 * When this parameter is true, render returns only the body markup, without the html, head and
	 * body wrapper that createHtml adds.
	 */
	private static final Property URL_PARAMETER_BODY_ONLY = new Property("bodyOnly"); //$NON-NLS-1$

	/**
	 * Key under which getHeadDefinitions stores its single style block in the head definitions
	 * map.
	 */
	private static final String GENERAL_CSS = "GENERAL_WORKITEM_CSS";
	
	/**
	 * Limit on the plain text length of the compact tooltip description; longer descriptions are
	 * trimmed to it.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 400;

	/**
	 * Built lazily on the first call to getHeadDefinitions and reused afterwards by this instance;
	 * it stays null until then.
	 */
	private Map<String, String> fHeadDefinitions;

	private final IWorkItemServer fWorkItemServer;
	
	private final IAuditableServer fAuditableServer;

	private final IServerLabelProvider fServerLabelProvider;

	private final IWorkItemWebUIRedirector fRedirectService;

	public WorkItemHoverHTMLRepresentation(IResource resource, IResourceRequest request, IWorkItemServer workItemServer, IServerLabelProvider serverLabelProvider, 
			IWorkItemWebUIRedirector redirectService, IAuditableServer auditableServer, ContentType contentType) {
		// The base repository URI passed to the superclass comes from the auditable server's
		// current request.
		super(resource, request, contentType, auditableServer.getRequestRepositoryURI());
		fWorkItemServer= workItemServer;
		fServerLabelProvider= serverLabelProvider;
		fRedirectService= redirectService;
		fAuditableServer = auditableServer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation#render()
	 */
	@Override
	public IResponseContent render() throws Exception {
		// Error resources become an error page holding the exception message with CSS left out;
		// any other resource that is not a work item is rejected with the content type's value.
		if (getResource() instanceof IErrorResource) {
			StringBuilder errorContent= createErrorHtml((IErrorResource) getResource());
			return new SimpleResponseContent(getContentType(), getCharset(), errorContent.toString());
		} else if (! (getResource() instanceof WorkItemResource)) {
			throw new UnacceptableMediaTypeException(getContentType().getValue());
		}
		WorkItemResource resource= (WorkItemResource) getResource();
		IWorkItem item= resource.findItem();

		// Assumes the work item server library is also a WorkItemCommon; if it is not, the cast
		// throws ClassCastException.
		WorkItemCommon wiCommon = (WorkItemCommon) fWorkItemServer;

		StringBuilder body= new StringBuilder();
		// Every resolve and layout call in render gets this null monitor.
		IProgressMonitor monitor= null;
		
		// Only the presence of the hover override parameter is checked, not its value, and it
		// alone selects the compact tooltip.
		boolean isCompactTooltip = getParameters().hasParameter(RTCIdentifiers.PARAM_ECLIPSE_HOVER_OVERRIDE);
		
		Info info= new Info();
		info.isEmbeddable= false;
		// Both hover flags come from the content type, and both are false for any other type.
		info.isFocusTooltip = ContentType.HOVER_HTML.equals(getContentType()); 
		info.isHoverTooltip = ContentType.HOVER_HTML_SMALL.equals(getContentType());
		info.rightToLeft= (getBooleanParameter(URL_PARAMETER_RTL, false));

		IRequestParameter context = getParameters().getParameter(RTCIdentifiers.PARAM_CONTEXT);
		// The context parameter sets several flags: "print" and "mobile" each also count as web
		// context, so context=print gives print and web true and mobile false, while a missing
		// context leaves all three false.
		boolean isPrintContext = ((context != null) && "print".equals(context.getValue())); //$NON-NLS-1$
		info.isPrintContext = isPrintContext;

		boolean isMobileContext = ((context != null) && "mobile".equals(context.getValue())); //$NON-NLS-1$
		info.isMobileContext = isMobileContext;
		
		boolean isWebContext = ((context != null) && "web".equals(context.getValue())) || isPrintContext || isMobileContext; //$NON-NLS-1$
		info.isWebContext = isWebContext;

		if (!isCompactTooltip) {
			IUriConverter uriProvider = createUriProvider(isWebContext);

			// The project area is resolved with the full profile so that its project links can be
			// resolved and handed to every tab layout.
			IProjectArea projectArea = (IProjectArea)fAuditableServer.resolveAuditable(item.getProjectArea(), ItemProfile.PROJECT_AREA_FULL, monitor);
			List<IProjectLink> projectLinks = fAuditableServer.resolveAuditables(Arrays.asList(projectArea.getProjectLinks()), ItemProfile.PROJECT_LINK_DEFAULT, monitor);
			EditorPresentation editorPresentation= wiCommon.getEditorPresentation(item, monitor);
			Map<String,List<AbstractPresentationDescriptor>> map= editorPresentation.getPresentationsMap();

			// hack to move internal header to the front of the list
			List<AbstractPresentationDescriptor> tabs= map.get(editorPresentation.getEditorLayout());
			// Looks for the first tab descriptor whose layout id in the editor's tab layouts is
			// "internalHeader".
			TabDescriptor headerTab= null;
			for (AbstractPresentationDescriptor tab : tabs) {
				if (tab instanceof TabDescriptor && "internalHeader".equals(editorPresentation.getTabLayouts().get(tab.getElementId()))) { //$NON-NLS-1$
					headerTab= (TabDescriptor) tab;
					break;
				}
			}
			if (headerTab != null) {
				// The header tab is moved to index 0 of the list taken from the presentation map;
				// since the same map is passed to each layout's init, the layouts also see the new
				// order.
				int index= tabs.indexOf(headerTab);
				if (index != 0) {
					tabs.remove(index);
					tabs.add(0, headerTab);
				}
			}
			for (AbstractPresentationDescriptor presentationDescriptor : tabs) {
				// Entries that are not tab descriptors produce no output.
				if (! (presentationDescriptor instanceof TabDescriptor)) continue;
				
				StringBuilder tabBuffer = new StringBuilder();
				TabDescriptor tab= (TabDescriptor) presentationDescriptor;
				String layoutId= editorPresentation.getTabLayouts().get(tab.getElementId());
				// When no layout is registered for the tab's layout id, the tab adds an empty
				// buffer to the body.
				MarkupLayout tabLayout= MarkupPresentationsManager.getInstance().getLayout(layoutId);
				if (tabLayout != null) {
					// Each layout is initialised with the item and context before it lays out, and
					// it gets the head definitions built for the print flag.
					tabLayout.init(item, info, map, wiCommon, fServerLabelProvider, uriProvider, projectLinks);
					tabLayout.layout(tab, getHeadDefinitions(isPrintContext), info, tabBuffer, monitor);
				}
				body.append(tabBuffer);
			}
		} else {
			renderCompactTooltip(body, item, wiCommon);
		}
		// The bodyOnly check runs after the body is complete, so both the full and the compact
		// paths honour it.
		if (getBooleanParameter(URL_PARAMETER_BODY_ONLY, false)) {
			return new SimpleResponseContent(getContentType(), getCharset(), body.toString());
		}
		// Click and resize handlers are added only for web contexts that are not print; print
		// pages get a print call on load instead.
		StringBuilder content= createHtml(body, false, isWebContext && !isPrintContext, isPrintContext);
		return new SimpleResponseContent(getContentType(), getCharset(), content.toString());
	}

	/**
	 * Writes the compact tooltip into body. Project area, owner, iteration, priority enumeration
	 * and work item type are all resolved with a null monitor, and any failure propagates as
	 * TeamRepositoryException.
	 */
	private void renderCompactTooltip(StringBuilder body, IWorkItem item, WorkItemCommon wiCommon) throws TeamRepositoryException {
		IProjectArea projectArea = (IProjectArea)wiCommon.getAuditableCommon().resolveAuditable(item.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT, null);
		
		MarkupBuilder builder = new MarkupBuilder();
		
		// Items without workflow info count as open.
		boolean isClosed = false;
		IWorkflowInfo wfi = wiCommon.findWorkflowInfo(item, null);
		if (wfi != null) {
			int stateGroup = wfi.getStateGroup(item.getState2());
			// state group 2 is the closed state group
			isClosed = (stateGroup == 2);
		}
		
		MarkupBuilder assignmentBuilder = new MarkupBuilder();
		// The assignment line is built only for open items, so a closed item's tooltip has no
		// assignment table.
		if (!isClosed) {
			// get the owner if any
			String owner = null;
			IContributorHandle ownerHandle = item.getOwner();
			// An owner handle that carries the null contributor id counts as no owner.
			if (ownerHandle != null && !DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(ownerHandle.getItemId())) {
				IContributor resolvedOwner = (IContributor)wiCommon.getAuditableCommon().resolveAuditable(ownerHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
				owner = resolvedOwner.getName();
			}
			
			// get the target iteration if any
			String plannedFor = null;
			IIterationHandle iterationHandle = item.getTarget();
			if (iterationHandle != null) {
				IIteration iteration = (IIteration)wiCommon.getAuditableCommon().resolveAuditable(iterationHandle, ItemProfile.ITERATION_DEFAULT, null);
				plannedFor = iteration.getLabel();
			}
			
			// get the priority if any
			String priority = null;
			Identifier<IPriority> priorityId = item.getPriority();
			// The priority shows the literal's name, or the raw identifier when no literal
			// matches; if the priority enumeration cannot be resolved, the priority stays null.
			if (priorityId != null) {
				IEnumeration enumeration = wiCommon.resolveEnumeration(wiCommon.findAttribute(projectArea, IWorkItem.PRIORITY_PROPERTY, null), null);
				if (enumeration != null) {
					ILiteral priorityLiteral = enumeration.findEnumerationLiteral(priorityId);
					if (priorityLiteral != null)
						priority = priorityLiteral.getName();
					else
						priority = priorityId.getStringIdentifier();
				}
			}
			
			assignmentBuilder.xml("<b>").plain(Messages.getClientString("WorkItemHoverHTMLRepresentation.ASSIGNMENT")).xml("</b> ");
			// Every combination of owner, iteration and priority is covered, and the first match
			// wins: with no owner and no iteration the result is "unassigned" whatever the
			// priority; an owner with an iteration but no priority reaches OPP_4; an owner with
			// priority "High" and no iteration reaches OPP_6.
			if (owner == null && plannedFor == null) {
				assignmentBuilder.plain(Messages.getClientString("WorkItemHoverHTMLRepresentation.UNASSIGNED"));
			} else if (owner != null && plannedFor != null && priority != null) {
				assignmentBuilder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.OPP_1"), owner, new Object[] {plannedFor, priority}));
			} else if (owner != null && plannedFor == null && priority == null) {
				assignmentBuilder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.OPP_2"), owner, new Object[0]));
			} else if (owner == null && plannedFor != null && priority == null) {
				assignmentBuilder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.OPP_3"), plannedFor, new Object[0]));
			} else if (owner != null && plannedFor != null) {
				assignmentBuilder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.OPP_4"), owner, new Object[] {plannedFor}));
			} else if (plannedFor != null && priority != null) {
				assignmentBuilder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.OPP_5"), plannedFor, new Object[] {priority}));
			} else if (owner != null && priority != null) {
				assignmentBuilder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.OPP_6"), owner, new Object[] {priority}));				
			}
		}

		builder.xml("<table style=\"margin-bottom: 0;\">");
		builder.xml("<tr><td>");
		
		// The label provider's image is preferred; otherwise the work item type's icon is used,
		// drawn at 30% opacity for closed items, and no image is written when the type cannot be
		// found.
		URL imageUrl = fServerLabelProvider.getImageUrl(item);
		if (imageUrl != null) {
			builder.xml("<img src=\"").plain(imageUrl.toString()).xml("\" />");
		} else {
			String workItemType = item.getWorkItemType();
			IWorkItemType type = wiCommon.findWorkItemType(projectArea, workItemType, null);
			if (type != null) {
				URL typeIcon = type.getIconURL();
				if (isClosed) {
					builder.xml("<img style=\"filter: alpha(opacity=30); -moz-opacity: 0.3; opacity: 0.3;\" src=\"").plain(typeIcon.toString()).xml("\" />");
				} else
					builder.xml("<img src=\"").plain(typeIcon.toString()).xml("\" />");
			}
		}

		String id = String.valueOf(item.getId());
		
		builder.xml("<span style=\"padding-left:3px;vertical-align:top;\">");
		// A closed item's id is shown struck through, while an open item's id is formatted through
		// the WI_ID message.
		if (isClosed) {
			builder.xml("<span style=\"vertical-align:top;text-decoration: line-through;\">").plain(id).xml("</span>: ");
		} else {
			builder.plain(NLS.bind(Messages.getClientString("WorkItemHoverHTMLRepresentation.WI_ID"), id));
		}
		// The HTML summary is sanitized and then appended as markup rather than as escaped text.
		builder.append(Utils.sanitize(item.getHTMLSummary()));
		builder.xml("</span>");
		builder.xml("</td></tr>");
		
		builder.xml("</table>");
		
		// Because the label is always written for open items, this table appears exactly when the
		// item is open.
		if (assignmentBuilder.length() > 0) {
			builder.xml("<table style=\"margin-bottom: 0;\">");
			builder.xml("<tr><td>");
			builder.append(assignmentBuilder.getXMLString());
			builder.xml("</td></tr>");
			builder.xml("</table>");
		}

		String description;
		// The length check uses the plain text, but the markup is what gets trimmed: a description
		// with 450 plain characters goes to MarkupUtil.trim with limit 400, while one with 300
		// characters is kept whole.
		XMLString htmlDescription = Utils.sanitize(item.getHTMLDescription(), AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains("html"));
		if(htmlDescription.getPlainText().length() > MAX_DESCRIPTION_LENGTH) {
			description = MarkupUtil.trim(htmlDescription.getXMLText(), MAX_DESCRIPTION_LENGTH);
		}else {
			description = htmlDescription.getXMLText();
		}
		
		// An empty description leaves out the whole description table.
		if (description.length() > 0) {
			builder.xml("<table>");
			builder.xml("<tr><td><b>").plain(Messages.getClientString("WorkItemHoverHTMLRepresentation.DESCRIPTION")).xml("</b>").xml(description).xml("</td></tr>");
			builder.xml("</table>");
		}
		
		body.append(builder);				
	}

	/**
	 * Web contexts, including print and mobile, get a converter built with the redirect service;
	 * all other contexts get the default converter.
	 */
	private IUriConverter createUriProvider(boolean isWebContext) {
		return isWebContext ? new WebUriConverter(fRedirectService, fAuditableServer, null) : new DefaultUriConverter(fAuditableServer);
	}

	/**
	 * The body is the exception's localized message, wrapped without CSS and without the web or
	 * print handlers.
	 */
	private StringBuilder createErrorHtml(IErrorResource errorResource) {
		StringBuilder body= new StringBuilder(errorResource.getException().getLocalizedMessage());
		return createHtml(body, true, false, false);
	}

	/**
	 * Returns defaultValue when the parameter is absent; otherwise Boolean.parseBoolean applies,
	 * so any value other than a case-insensitive "true" gives false.
	 */
	private boolean getBooleanParameter(Property property, boolean defaultValue) throws BadRequestException {
		IRequestParameter parameter= getParameters().getParameter(property);
		if (parameter == null) return defaultValue;
		return Boolean.parseBoolean(parameter.getValue());
	}

	/**
	 * The head section gets the charset meta tag, CSS unless omitCss is set, the web handlers when
	 * includeWebHandler is set, and always the bidi script. The body tag's onload behaviour
	 * depends on the context, with the web handlers taking precedence over printing.
	 */
	private StringBuilder createHtml(StringBuilder body, boolean omitCss, boolean includeWebHandler, boolean forPrinting) {
		StringBuilder html= new StringBuilder();
		html.append("<html>"); //$NON-NLS-1$
		html.append("<head>"); //$NON-NLS-1$
		createHeader(html, omitCss, forPrinting);
		if (includeWebHandler) {
			createClickHandler(html);
			createResizeHandler(html);
		}
		appendBidiScript(html);
		html.append("</head>"); //$NON-NLS-1$
		if (includeWebHandler) {
			// In web context the body's click events go to handleClick, and on load it updates the
			// bidi styles and calls handleSize.
			html.append("<body onclick=\"handleClick(event)\" onload=\"jazz.app.iframeI18n.updateBidiStyles();handleSize()\">"); //$NON-NLS-1$
		} else if (forPrinting) {
			// Print pages open the browser's print dialog as soon as they load.
			html.append("<body onload=\"javascript:print()\">"); //$NON-NLS-1$			
		} else {
			html.append("<body>"); //$NON-NLS-1$
		}
		html.append(body);
		html.append("</body>"); //$NON-NLS-1$
		html.append("</html>"); //$NON-NLS-1$
		return html;
	}
	
	/**
	 * The charset in the meta tag matches the charset used for the response content.
	 */
	private void createHeader(StringBuilder buffer, boolean omitCss, boolean forPrinting) {
		buffer.append(String.format("<meta http-equiv=\"content-type\" content=\"text/html; charset=%s\">", getCharset().name())); //$NON-NLS-1$
		if (! omitCss) {
			for (String header : getHeadDefinitions(forPrinting).values()) {
				buffer.append(header);
			}
		}
	}

	/**
	 * Emits handleClick. For a clicked anchor whose href does not start with the page's base URI
	 * and is neither a fragment nor a mailto link, it sets the target: links to the attachment
	 * service open in a new window, and all others replace the top window.
	 */
	private void createClickHandler(StringBuilder buffer) {
		buffer.append("\n<script type=\"text/javascript\">\n"); //$NON-NLS-1$
		buffer.append("function handleClick(e) {\n"); //$NON-NLS-1$
		buffer.append("  e= e || window.event;\n"); //$NON-NLS-1$
		buffer.append("  var clicked= e.target || e.srcElement;\n"); //$NON-NLS-1$
		buffer.append("  if (\"A\" == clicked.nodeName && clicked.href && clicked.href.indexOf(clicked.baseURI) != 0 && clicked.href.charAt(0) != '#' && clicked.href.indexOf(\"mailto\") != 0) {\n"); //$NON-NLS-1$
		buffer.append("    if (clicked.href.indexOf('IAttachmentRestService') != -1) clicked.target= \"_blank\";\n"); //$NON-NLS-1$
		buffer.append("    else clicked.target= \"_top\";\n"); //$NON-NLS-1$
		buffer.append("  }\n"); //$NON-NLS-1$
		buffer.append("}\n"); //$NON-NLS-1$
		buffer.append("</script>\n"); //$NON-NLS-1$
	}

	private void appendBidiScript(StringBuilder buffer) {
		// A relative path, so it resolves against the URL this page is served from.
		String jsPath = "../../../web/jazz.app/iframeI18n.js"; //$NON-NLS-1$
		buffer.append(new StringBuilder("\n<script src=\"").append(jsPath).append("\"></script>\n").toString());
	}
	
	/**
	 * Only the first call on an instance decides the CSS, since the print flag chooses the body
	 * rule and the result is then cached; later calls return the same map whatever flag they pass.
	 */
	private Map<String, String> getHeadDefinitions(boolean forPrinting) {
		if (fHeadDefinitions == null) {
			StringBuilder css= new StringBuilder();
			css.append("<style type=\"text/css\">"); //$NON-NLS-1$

			if (forPrinting) {
				css.append("body { margin: 0px; padding: 0px; }\n"); //$NON-NLS-1$
			} else {
				css.append("body { background-color: transparent; margin: 0px; padding: 0px; }\n"); //$NON-NLS-1$
			}
			css.append("table { ").append(MarkupUtil.getFont()).append(" }\n"); //$NON-NLS-1$ //$NON-NLS-2$
			css.append("table.section { margin: 4px; }\n"); //$NON-NLS-1$
			css.append("th { text-align: left; }\n"); //$NON-NLS-1$
			css.append("a:link { color: #3087B3 !important; text-decoration: none !important; }"); //$NON-NLS-1$
			css.append("a:hover { color: #F58B0F !important; text-decoration: underline !important; }"); //$NON-NLS-1$
			css.append("a:visited { color: #3087B3 !important; text-decoration: none !important; }\n"); //$NON-NLS-1$
			css.append("a.yellow:link { color: rgb(128,128,0); text-decoration: none; }"); //$NON-NLS-1$
			css.append("a.yellow:hover { color: rgb(128,128,0); text-decoration: underline; }"); //$NON-NLS-1$
			css.append("a.yellow:visited { color: rgb(128,128,0); text-decoration: none; }"); //$NON-NLS-1$
			css.append("th.sectionName { color: #333333; }"); //$NON-NLS-1$
			css.append("td.presentationName { color: #666666; padding-left:1px; padding-right:10px; vertical-align:top; }"); //$NON-NLS-1$
			css.append("td.presentationContent { padding-left:1px; padding-right:10px; vertical-align:top; }"); //$NON-NLS-1$
			css.append("td.noWrap { white-space:nowrap; }"); //$NON-NLS-1$
			css.append("span.imageLabel { padding-left:3px;vertical-align:top; }"); //$NON-NLS-1$

			css.append("</style>"); //$NON-NLS-1$

			fHeadDefinitions= new HashMap<String, String>();
			fHeadDefinitions.put(GENERAL_CSS, css.toString());
		}
		return fHeadDefinitions;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation#getETag()
	 */
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation#getMaxAge()
	 */
	@Override
	public int getMaxAge() throws TeamRepositoryException, BadRequestException {
		// Every response reports a fixed max age of 300, while getETag and getLastModified both
		// return null.
		return 300;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation#getLastModified()
	 */
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}
	
}
