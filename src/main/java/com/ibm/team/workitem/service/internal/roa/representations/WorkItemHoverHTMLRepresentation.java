/*
 * Builds a complete HTML page for a work item tooltip, keeps it as a string, then writes it as
 * bytes when render is called. The Handler looks up the server services and passes them in.
 * resolve must run before render, since render writes nothing while the buffer is null. resolve
 * moves the tab with the "internalHeader" layout to the front, lets each tab's markup layout
 * append its markup, and wraps the result in a head with a meta charset tag and, unless the
 * request omits it, the shared style block. An error resource, or any failure during resolve,
 * produces a page holding only the escaped exception message.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentation;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.DefaultUriConverter;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.preview.MarkupPresentationsManager;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupUtil;
import com.ibm.team.workitem.service.internal.roa.ContentType;
import com.ibm.team.workitem.service.internal.roa.IErrorResource;
import com.ibm.team.workitem.service.internal.roa.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.resources.ErrorResource;
import com.ibm.team.workitem.service.internal.roa.resources.WorkItemResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemHoverHTMLRepresentation extends AbstractResourceRepresentation {

	/**
	 * Request parameter names read through getBooleanParameter: "rtl" turns on right-to-left
	 * layout and "omitCss" leaves the style block out of the head.
	 */
	private final static String URL_PARAMETER_RTL = "rtl";
	private final static String URL_PARAMETER_OMIT_CSS = "omitCss";
	
	/**
	 * Key under which the built style sheet is stored in the head-definitions map.
	 */
	private final static String GENERAL_CSS = "GENERAL_WORKITEM_CSS";
	
	/**
	 * Created lazily by getHeadDefinitions. The same map is handed to every layout, and its values
	 * are later written into the page head.
	 */
	private Map<String, String> fHeadDefinitions;
	
	/**
	 * The finished page, set by resolve for both normal and error pages. It stays null until
	 * resolve has run, and render writes nothing while it is null.
	 */
	private StringBuilder fBuffer;
	
	public static final class Handler extends AbstractService implements
			IRepresentationHandler {
		/**
		 * Looks up the label provider, work item server and auditable server for each request and
		 * passes them into a new representation.
		 */
		public IResourceRepresentation createResourceRepresentation(
				IResource resource, IResourceRequest request) {
			IServerLabelProvider serverLabelProvider = getService(IFoundationServerService.class).getServerLabelProvider();
			IWorkItemServer workItemServer = (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
			IAuditableServer auditableServer = getService(IAuditableServer.class);
			return new WorkItemHoverHTMLRepresentation(resource, request, workItemServer, serverLabelProvider, auditableServer);
		}
	}
	
    private final IWorkItemServer fWorkItemServer;
    private final IAuditableServer fAuditableServer;
    private final IServerLabelProvider fServerLabelProvider;
    
	public WorkItemHoverHTMLRepresentation(IResource resource, IResourceRequest request,  IWorkItemServer workItemServer, 
			IServerLabelProvider serverLabelProvider, IAuditableServer auditableServer) {
		// The repository URI of the current request, taken from the auditable server, becomes the
		// base class's base URL.
		super(resource, request, auditableServer.getRequestRepositoryURI());
		fWorkItemServer = workItemServer;
		fAuditableServer = auditableServer;
		fServerLabelProvider = serverLabelProvider;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.HTML;
	}
	
	@Override
	public Charset getCharset() {
		return HttpUtil.CharsetEncoding.UTF8.toCharset();
	}
	
	public boolean hasContent(){
		return true;
	}
	
	/**
	 * Encodes with the charset from getCharset, so the bytes match the charset named in the page's
	 * meta tag.
	 */
	public void render(OutputStream outputStream) throws IOException {
		if(fBuffer != null){
			byte[] bytes = fBuffer.toString().getBytes(getCharset().name());
			outputStream.write(bytes, 0, bytes.length);
		}
	}

	@Override
	public IResourceRepresentation resolve() {
		// An error resource becomes a page with just the escaped message and no style block.
		if(getResource() instanceof IErrorResource){
			fBuffer = createErrorHtml((IErrorResource)getResource());
			return this;
		}else if(!(getResource() instanceof WorkItemResource)){
			// Only work item resources can be shown as a tooltip; any other type is refused.
			return StatusResourceRepresentation.NOT_ACCEPTABLE;
		}
		try{
			WorkItemResource resource = (WorkItemResource)getResource();
			IWorkItem item = resource.findItem();
		    // The work item server must also be a WorkItemCommon. Otherwise the ClassCastException
		    // is caught below and turned into an error page.
		    WorkItemCommon wiCommon = (WorkItemCommon)fWorkItemServer;
		    StringBuilder result = new StringBuilder();
		
			// A null monitor is passed to every resolve and layout call below.
			IProgressMonitor monitor = null;
			
		    Info layoutHelper = new Info();

		    
		    // These flags put the markup layouts in focus-tooltip mode rather than embedded or
		    // hover mode. rightToLeft comes from the "rtl" parameter and is false when that
		    // parameter is absent.
		    layoutHelper.isEmbeddable = false;
		    layoutHelper.isFocusTooltip = true;
		    layoutHelper.isHoverTooltip = false;
		    layoutHelper.rightToLeft = getBooleanParameter(URL_PARAMETER_RTL, false);

		    IUriConverter uriProvider = new DefaultUriConverter(fAuditableServer);
		    // The full project area is resolved so its project links can be read. Those links are
		    // then resolved as a list and handed to every layout.
		    IProjectArea projectArea = (IProjectArea)fAuditableServer.resolveAuditable(item.getProjectArea(), ItemProfile.PROJECT_AREA_FULL, monitor); 
		    List<IProjectLink> projectLinks = fAuditableServer.resolveAuditables(Arrays.asList(projectArea.getProjectLinks()), ItemProfile.PROJECT_LINK_DEFAULT, monitor);
			
		    // Starting to build the page content
	    	EditorPresentation editorPresentation = wiCommon.getEditorPresentation(item, monitor);
	    	Map<String, List<AbstractPresentationDescriptor>> map = editorPresentation.getPresentationsMap();
	    	// Only the tab list for the presentation's current editor layout is rendered.
	    	List<AbstractPresentationDescriptor> tabs = map.get(editorPresentation.getEditorLayout());
	    	TabDescriptor t = null;
	    	// Finds the first tab whose layout type is "internalHeader" so that it is rendered
	    	// first.
	    	for(AbstractPresentationDescriptor ad : tabs) {
	    		if(ad instanceof TabDescriptor && "internalHeader".equals(editorPresentation.getTabLayouts().get(ad.getElementId()))) {
	    			t = (TabDescriptor)ad;
	    			break;
	    		}
	    	}
	    	if(t != null) {
	    		// Moves that tab to the front. For tabs [A, H, B] with H as the header, index is 1
	    		// and the list becomes [H, A, B]. The reorder is applied to the list returned from
	    		// the presentation map.
	    		int index = tabs.indexOf(t);
	    		if(index != 0) {
	    			tabs.remove(index);
	    			tabs.add(0,t);
	    		}
	    	}
	    	for(AbstractPresentationDescriptor ad : tabs) {
	    		// Descriptors that are not tabs add nothing at this level.
	    		if(!(ad instanceof TabDescriptor)) 
	    			continue;
	    		StringBuilder buffer = new StringBuilder();
	    		TabDescriptor td = (TabDescriptor) ad;
	    		// The tab's element id selects its layout type, which picks the markup layout. An
	    		// unknown type yields null, and that tab adds an empty buffer.
	    		String layoutType = (String) editorPresentation.getTabLayouts().get(td.getElementId());
	    		MarkupLayout layout = MarkupPresentationsManager.getInstance().getLayout(layoutType);
	    		if (layout != null) {
	    			// init must come before layout. It gives the layout the item, the helper
	    			// flags, the presentation map and the services; layout then appends markup to
	    			// buffer and receives the shared head-definition map.
	    			layout.init(item, layoutHelper, map, wiCommon, fServerLabelProvider, uriProvider, projectLinks);
	    			layout.layout(td, getHeadDefinitions(), layoutHelper, buffer, monitor);
	    		}
	    		result.append(buffer);
	    	}
			// The page is wrapped only after every tab has run, so the head shows the
			// head-definition map as the layouts left it.
			fBuffer = createHtml(result, getBooleanParameter(URL_PARAMETER_OMIT_CSS, false));
			return this;
		}catch(Exception e){
			// Any failure is reported by resolving a new representation built around an
			// ErrorResource. That resolve takes the error branch at once.
			WorkItemHoverHTMLRepresentation representation = new WorkItemHoverHTMLRepresentation(new ErrorResource(e), getRequest(), fWorkItemServer, fServerLabelProvider, fAuditableServer);
			return representation.resolve();
		}
	}
	
	private StringBuilder createErrorHtml(IErrorResource resource){
		// A null message gives an empty body.
		String message = resource.getException().getLocalizedMessage();
		StringBuilder builder = new StringBuilder(message != null ? escapeHtml(message) : "");
		return createHtml(builder, true);
	}

	/**
	 * Escapes the five HTML-significant characters. For example, "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". A null text throws a NullPointerException.
	 */
	private static String escapeHtml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Returns the default when the parameter is absent. Otherwise Boolean.parseBoolean decides, so
	 * "TRUE" or "true" gives true, while "1" or "yes" gives false.
	 */
	private boolean getBooleanParameter(String name, boolean defaultValue){
		IRequestParameter param = getParameters().getParameter(name);
		if(param == null)
			return defaultValue;
		return Boolean.parseBoolean(param.getValue());
	}

	/**
	 * Wraps the body markup in html, head and body tags.
	 */
	private StringBuilder createHtml(StringBuilder result, boolean omitCss){
		StringBuilder buffer = new StringBuilder();
		buffer.append("<html>");
		buffer.append("<head>");
		createHeader(buffer, omitCss);
		buffer.append("</head>");
		buffer.append("<body>");
		buffer.append(result);
		buffer.append("</body>");
		buffer.append("</html>");
		return buffer;
	}

	private void createHeader(StringBuilder buffer, boolean omitCss){
		// Declares the same charset name that render uses to encode the page.
		buffer.append(String.format("<meta http-equiv=\"content-type\" content=\"text/html; charset=%s\">", getCharset().name()));
	
		if(!omitCss)
			for(String s : getHeadDefinitions().values()){
				buffer.append(s);
			}
	}

	
	/**
	 * Builds the shared style block on first use and keeps it for this representation, so later
	 * calls return the same map.
	 */
	private Map<String,String> getHeadDefinitions(){
		if(fHeadDefinitions == null){
			StringBuilder css = new StringBuilder();
			
			css.append("<style type=\"text/css\">");
			css.append("body { overflow: auto; margin: 0; }\n");
			// Font rules come from MarkupUtil; the other rules are fixed text.
			css.append(".{ ").append(MarkupUtil.getGlobalFont()).append(" }\n");
			css.append("table { ").append(MarkupUtil.getFont()).append(" }\n");
			css.append("table.section { margin: 4px; }\n");
			css.append("th { text-align: left; }\n");
			css.append("a:link { color: #3087B3 !important; text-decoration: none !important; }");
			css.append("a:hover { color: #F58B0F !important; text-decoration: underline !important; }");
			css.append("a:visited { color: #3087B3 !important; text-decoration: none !important; }\n");
			css.append("a.yellow:link { color: rgb(128,128,0); text-decoration: none; }");
			css.append("a.yellow:hover { color: rgb(128,128,0); text-decoration: underline; }");
			css.append("a.yellow:visited { color: rgb(128,128,0); text-decoration: none; }");
			
			css.append("th.sectionName { color: #333333; }");
			
			css.append("td.presentationName { color: #666666; padding-left:1px; padding-right:10px; vertical-align:top; }");
			css.append("td.presentationContent { padding-left:1px; padding-right:10px; vertical-align:top; }");
			css.append("td.noWrap { white-space:nowrap; }");
			css.append("span.imageLabel { padding-left:3px;vertical-align:top; }");
			
			css.append("</style>");
			
			fHeadDefinitions = new HashMap<String,String>();
			fHeadDefinitions.put(GENERAL_CSS, css.toString());
		}
		return fHeadDefinitions;
	}
}
