/*
 * Streams a work item query result to an HTTP response as an HTML page holding one table.
 * createSerializer builds an HTMLSerializer, and callers drive it in order: startDocument sets
 * headers and the writer and emits the doctype, head and styles; setQueryParameters opens the
 * body, details and result table and writes the column header; the row and cell hooks and the
 * serialize methods write each work item; endDocument closes what is still open and closes the
 * writer. Every tag goes through push and pop, which keep the open elements on a shared stack so
 * end tags are always written in reverse order of their start tags.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.web.rest.dto.AttachmentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CommentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.IterationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ListDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;

/**
 * Exports a query result as HTML table.
 */
public class HTMLSerializerService extends AbstractService implements IExportSerializerService<IWorkItem> {

	/**
	 * Start and end markup for each element; the %s placeholders are filled by String.format in
	 * push, and DOCTYPE and META have an empty end, so popping them writes only line breaks.
	 */
	private enum HTMLElement {
		DOCTYPE("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">", ""),
		HTML("<html xmlns=\"http://www.w3.org/1999/xhtml\">", "</html>"),
		HEAD("<head>", "</head>"),
		META("<meta http-equiv=\"content-type\" content=\"text/html; charset=%s\" />", ""),
		STYLE("<style type=\"text/css\">", "</style>"),
		BODY("<body class=\"com-ibm-team-workitem-export\">", "</body>"),
		DETAILS("<div class=\"overview\"><div>%s</div><div class=\"details\">%s</div>", "</div>"),
		RESULT_TABLE("<table class=\"results\">", "</table>"),
		THEAD("<thead>", "</thead>"),
		COLUMN_HEADERS("<tr class=\"headers\">", "</tr>"),
		COLUMN_HEADER("<th>", "</th>"),
		TBODY("<tbody>", "</tbody>"),
		WORKITEM("<tr class=\"workitem\">", "</tr>"),
		ATTRIBUTE("<td class=\"attribute\">", "</td>"),
		LINK("<a href=\"%s\" title=\"%s\" target=\"_blank\">", "</a>"),
		LIST_ENTRY("<div class=\"list-entry\">", "</div>"),
		COMMENT_HEADER("<div class=\"comment-header\"><span class=\"comment-author\">%s</span><span class=\"comment-date\">%s</span>", "</div>"),
		COMMENT_BODY("<div class=\"comment-body\">", "</div>"),
		;

		public String start;
		public String end;

		HTMLElement(String start, String end) {
			this.start = start;
			this.end = end;
		}
	}

	@Override
	public IExportSerializer<IWorkItem> createSerializer() {
		final IDTOConversionService service = getService(IDTOConversionService.class);
		// The converter is built for the first client locale, the same one getDateFormat uses.
		return new HTMLSerializer(service.createConverterWithLocaleWithUpdateURIReferenceLabel(false, (Locale) getClientLocales().nextElement(), true));
	}

	/**
	 * Holds the per-export state: the writer, the stack of open elements, the query, the current
	 * row's work item and the link style.
	 */
	private class HTMLSerializer extends AbstractWorkItemSerializer {
		private BufferedWriter fWriter;
		private DateFormat fDateFormat;
		private final Stack<HTMLElement> fStack;
		private IQueryDescriptor fQuery;
		/**
		 * Set only between startElement and endElement so that startAttribute can build the ID
		 * link for the row.
		 */
		private IWorkItem fCurrentWorkItem;
		private boolean fRenderAbsoluteLinks;

		public HTMLSerializer(DTOConverter dtoConverter) {
			super(dtoConverter);
			fStack = new Stack<HTMLElement>();
		}

		@Override
		public void startDocument(HttpServletRequest request, HttpServletResponse response, ExportSerializerDescriptor<Object> descriptor, IQueryDescriptor query) throws IOException {
			// One charset drives the Content-Type header, the writer's encoding and the meta tag,
			// so the declared and the actual encoding match.
			HttpUtil.CharsetEncoding charset = ServerHttpUtil.getCharset(request);
			String contentType = HttpUtil.contentTypeHeader(descriptor.getContentType(), charset.toString());
			response.setContentType(contentType);
			String extension = descriptor.getExtension();
			// The query name is followed directly by the descriptor's extension, with no separator
			// added; a null name becomes "null".
			String fileName = new StringBuilder(String.valueOf(query.getName())).append(extension).toString();
			String contentDisposition = HttpUtils.createContentDisposition(HttpUtils.ContentDisposition.INLINE, fileName);
			response.setHeader("Content-Disposition", contentDisposition);  //$NON-NLS-1$
			ServerHttpUtil.noCache(response);
			OutputStream output = new BufferedOutputStream(response.getOutputStream());
			Writer writer = HttpUtil.createWriter(output, charset);
			fWriter = new BufferedWriter(writer);
			fQuery = query;

			push(HTMLElement.DOCTYPE);
			push(HTMLElement.HTML);
			push(HTMLElement.HEAD);
			push(HTMLElement.META, charset.toString());
			addStyles();
			// Closes META and any STYLE opened by addStyles as well as HEAD, leaving DOCTYPE and
			// HTML open for the body.
			pop(HTMLElement.HEAD);
		}

		@Override
		public void endDocument() throws IOException {
			// Unwinds the whole stack down to DOCTYPE, writing the end tags of the body, table and
			// html, so startDocument must have run first.
			pop(HTMLElement.DOCTYPE);
			fWriter.flush();
			fWriter.close();
		}

		private void addStyles() throws IOException {
			if (hideStyles()) {
				return;
			}
			// STYLE stays open here; pop(HEAD) in startDocument closes it.
			push(HTMLElement.STYLE);
			URL url = FileLocator.find("com.ibm.team.workitem.service", Path.fromOSString("resources/export/workitem-export.css")); //$NON-NLS-1$ //$NON-NLS-2$
			InputStream in = url.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// The stylesheet resource is copied verbatim into the style element.
			StreamUtils.copyStream(reader, fWriter);
			reader.close();
			in.close();
		}

		@Override
		public void setQueryParameters(String viewName, int numOfWorkItems, List<IQueryableAttribute> elements) throws IOException {
			// At least one attribute is required, otherwise Assert throws.
			Assert.isLegal(elements.size() > 0);
			super.setQueryParameters(viewName, numOfWorkItems, elements);
			// Recomputed here as well as in setUrlParameters, so whichever call comes later
			// decides the link style.
			fRenderAbsoluteLinks = isParameterSet("_linkStyle", "absolute");
			// BODY and RESULT_TABLE stay open until endDocument pops down to DOCTYPE.
			push(HTMLElement.BODY);
			createDetails(viewName, numOfWorkItems);
			push(HTMLElement.RESULT_TABLE);
			createHeader(fQuery, numOfWorkItems);
		}

		private void createDetails(String viewName, int numOfWorkItems) throws IOException {
			if (hideDetails()) {
				return;
			}
			String now = getDateFormat().format(new Date());
			// The message takes the work item count and the current time in the client's medium
			// date and short time format; the view name is escaped, but the formatted message is
			// inserted as is.
			String details = NLS.bind(Messages.getClientString("HTMLSerializerService.PATTERN_RESULT_DETAILS"), Integer.valueOf(numOfWorkItems), now); //$NON-NLS-1$
			push(HTMLElement.DETAILS, escape(String.valueOf(viewName)), details);
			pop(HTMLElement.DETAILS);
		}

		/**
		 * Serializes the header information of the table. The complete header is only generated
		 * if header information are not explicitly hidden in the query parameter.
		 */
		private void createHeader(IQueryDescriptor query, int num) throws IOException {
			if (hideHeader()) {
				return;
			}
			// One th per attribute, in the order getAttributes returns them.
			push(HTMLElement.THEAD);
			push(HTMLElement.COLUMN_HEADERS);
			for (IQueryableAttribute e : getAttributes()) {
				push(HTMLElement.COLUMN_HEADER);
				writePlainText(e.getDisplayName());
				pop(HTMLElement.COLUMN_HEADER);
			}
			pop(HTMLElement.COLUMN_HEADERS);
			pop(HTMLElement.THEAD);
		}

		@Override
		protected void startElement(IWorkItem element) throws IOException {
			push(HTMLElement.WORKITEM);
			fCurrentWorkItem = element;
		}

		@Override
		protected void endElement(IWorkItem element) throws IOException {
			pop(HTMLElement.WORKITEM);
			fCurrentWorkItem = null;
		}

		@Override
		protected void startAttribute(IQueryableAttribute attribute, String[] params) throws IOException {
			// For the ID attribute, unless the raw ID is requested, the cell content is wrapped in
			// a link to the work item, either the full URI or only its path, with an empty title.
			push(HTMLElement.ATTRIBUTE);
			// render work item ID as link to work item
			if (IWorkItem.ID_PROPERTY.equals(attribute.getIdentifier()) && !renderId(params)) {
				Location loc = Location.namedLocation(fCurrentWorkItem, getRequestRepositoryURL());
				URI uri = loc.toAbsoluteUri();
				push(HTMLElement.LINK, fRenderAbsoluteLinks ? uri.toString() : uri.getPath(), ""); //$NON-NLS-1$
			}
		}

		@Override
		protected void endAttribute(IQueryableAttribute attribute, String[] params) throws IOException {
			// also closes a link opened in startAttribute
			pop(HTMLElement.ATTRIBUTE);
		}

		@Override
		protected void serializeCategory(CategoryDTO dto, String[] params) throws IOException {
			// renderId chooses between the raw ID and the readable path; the contributor and UI
			// item serializers below follow the same rule.
			if (renderId(params)) {
				writePlainText(dto.getId());
			} else {
				writePlainText(dto.getPath());
			}
		}

		@Override
		protected void serializeComment(CommentDTO dto, String[] params) throws IOException {
			// The author name is escaped, while the comment body goes through writeHTML, which
			// sanitizes it instead of escaping it.
			push(HTMLElement.COMMENT_HEADER
					, escape(dto.getCreator().getName())
					, getDateFormat().format(dto.getCreationDate())
					);
			pop(HTMLElement.COMMENT_HEADER);
			push(HTMLElement.COMMENT_BODY);
			writeHTML(dto.getContent());
			pop(HTMLElement.COMMENT_BODY);
		}

		@Override
		protected void serializeContent(ContentDTO dto, String[] params) throws IOException {
			// HTML content is sanitized and kept as markup; plain content is escaped.
			if (dto.isIsHTML()) {
				writeHTML(dto.getContent());
			} else {
				writePlainText(dto.getContent());
			}
		}

		@Override
		protected void serializeContributor(ContributorDTO dto, String[] params) throws IOException {
			if (renderId(params)) {
				writePlainText(dto.getUserId());
			} else {
				writePlainText(dto.getName());
			}
		}

		@Override
		protected void serializeUIItem(UIItemDTO dto, String[] params) throws IOException {
			// Without renderId, an item whose ID is null writes nothing, whereas with renderId it
			// writes the text "null".
			if (renderId(params)) {
				writePlainText(dto.getId());
			} else if (dto.getId() != null) {
				writePlainText(dto.getLabel());
			}
		}

		@Override
		protected void serializeIteration(IterationDTO dto, String[] params) throws IOException {
			serializeUIItem(dto, params);
		}

		@Override
		protected void serializeList(ListDTO dto, String[] params) throws IOException, TeamRepositoryException {
			// Each list item gets its own list-entry div and is rendered by dispatch.
			for (Object item : dto.getItems()) {
				push(HTMLElement.LIST_ENTRY);
				dispatch(item, params);
				pop(HTMLElement.LIST_ENTRY);
			}
		}

		@Override
		protected void serializeLinks(LinkTypeDTO linkTypeDTO, String[] params) throws IOException, TeamRepositoryException {
			// Branches on the link type's item type: work item links, attachments, or any other
			// link.
			if (isWorkItemLink(linkTypeDTO)) {
				Collection<LinkDTO> links = linkTypeDTO.getLinkDTOs();
				for (Iterator<LinkDTO> iterator = links.iterator(); iterator.hasNext();) {
					LinkDTO el = iterator.next();
					WorkItemDTO workItemDTO = (WorkItemDTO) el.getTarget();
					UIItemDTO uiItem = (UIItemDTO) workItemDTO.getAttributes().get(IWorkItem.ID_PROPERTY);
					// Targets without an ID attribute are skipped.
					if (uiItem != null) {
						push(HTMLElement.LIST_ENTRY);
						push(HTMLElement.LINK, escape(String.valueOf(getLink(el))), escape(el.getComment()));
						// render link to work item
						String title = ((ContentDTO) workItemDTO.getAttributes().get(IWorkItem.SUMMARY_PROPERTY)).getContent();
						String textContent = (title != null)
								? NLS.bind(Messages.getClientString("HTMLSerializerService.PATTERN_LINKS"), uiItem.getLabel(), title) //$NON-NLS-1$
								: getText(el);
						writePlainText(textContent);
						// The separator is written before the link is popped, so the comma falls
						// inside the anchor text.
						writeSeparator(iterator);
						pop(HTMLElement.LINK);
						pop(HTMLElement.LIST_ENTRY);
					}
				}
			} else if (isAttachment(linkTypeDTO)) {
				Collection<LinkDTO> links = linkTypeDTO.getLinkDTOs();
				for (Iterator<LinkDTO> iterator = links.iterator(); iterator.hasNext();) {
					LinkDTO el = iterator.next();
					AttachmentDTO attachment = (AttachmentDTO) el.getTarget();
					if (attachment != null) {
						// Unlike work item links, attachment links get no list-entry wrapper, and
						// their text is the attachment name.
						push(HTMLElement.LINK, escape(String.valueOf(getLink(el))), escape(el.getComment()));
						writePlainText(attachment.getName());
						writeSeparator(iterator);
						pop(HTMLElement.LINK);
					}
				}
			} else {
				Collection<LinkDTO> links = linkTypeDTO.getLinkDTOs();
				for (Iterator<LinkDTO> iterator = links.iterator(); iterator.hasNext();) {
					LinkDTO el = iterator.next();
					// The href passes through safeUrl before escaping; the title is the escaped
					// raw URL.
					push(HTMLElement.LINK, escape(safeUrl(el.getUrl())), escape(el.getUrl()));
					writePlainText(getText(el));
					writeSeparator(iterator);
					pop(HTMLElement.LINK);
				}
			}
		}

		@Override
		protected void serializeWorkItem(WorkItemDTO dto, String[] params) throws IOException, TeamRepositoryException {
			// link to the work item, absolute or relative depending on the requested link style
			IWorkItemHandle handle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(dto.getItemId()), null);
			Location loc = Location.itemLocation(handle, getRequestRepositoryURL());
			String title = getTitle(dto);
			URI uri = loc.toAbsoluteUri();
			// The title serves as both the tooltip and the link text.
			push(HTMLElement.LINK, fRenderAbsoluteLinks ? uri.toString() : uri.getPath(), escape(title));
			writePlainText(title);
			pop(HTMLElement.LINK);
		}

		@Override
		protected void serializeWorkItemReference(WorkItemDTO dto, String[] params) throws IOException, TeamRepositoryException {
			// A referenced work item without an ID attribute writes nothing.
			final UIItemDTO itemId = (UIItemDTO) dto.getAttributes().get(IWorkItem.ID_PROPERTY);
			if (itemId != null) {
				serializeWorkItem(dto, params);
			}
		}

		private String getText(LinkDTO dto) {
			// An empty or null comment falls back to the URL: a comment of "" yields the URL.
			if (dto.getComment() != null && dto.getComment().length() > 0) {
				return dto.getComment();
			} else {
				return dto.getUrl();
			}
		}

		private void writeSeparator(Iterator<LinkDTO> iterator) throws IOException {
			// Writes ", " between entries and nothing after the last one.
			if (iterator.hasNext()) {
				writePlainText(", "); //$NON-NLS-1$
			}
		}

		private String getLink(LinkDTO dto) {
			String source = dto.getUrl();
			// return absolute link if requested
			if (fRenderAbsoluteLinks) {
				return source;
			}
			// otherwise convert absolute into relative path
			URI uri = URI.create(source);
			return uri.getPath();
		}

		private String safeUrl(String url) {
			if (url != null) {
				// Removes every control character and space and lowercases before checking the
				// prefix, so "Java Script:x" becomes "javascript:x" and yields an empty href;
				// otherwise the original URL is returned unchanged, and null stays null.
				String s = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
				if (s.startsWith("javascript:") || s.startsWith("vbscript:")) { //$NON-NLS-1$ //$NON-NLS-2$
					return ""; //$NON-NLS-1$
				}
			}
			return url;
		}

		private boolean isWorkItemLink(LinkTypeDTO dto) {
			// Compares the link type's item type against the work item type's name.
			return IWorkItem.ITEM_TYPE.getName().equals(dto.getItemType());
		}

		private boolean isAttachment(LinkTypeDTO dto) {
			return IAttachment.ITEM_TYPE.getName().equals(dto.getItemType());
		}

		@Override
		protected void handleNull(String[] params) throws IOException, TeamRepositoryException {
			// nothing
		}

		/*
		 * Returns true if no styles should be generated.
		 */
		private boolean hideStyles() {
			return isParameterSet("hide", "styles");
		}

		/*
		 * Returns true if the overview should be hidden.
		 */
		private boolean hideDetails() {
			return isParameterSet("hide", "details");
		}

		/**
		 * The hide parameter with the value header suppresses the whole thead.
		 */
		private boolean hideHeader() {
			return isParameterSet("hide", "header");
		}

		/*
		 * Writes the given text escaped for HTML.
		 */
		private void writePlainText(String text) throws IOException {
			if (text == null) {
				// Null writes the literal text "null" rather than failing.
				fWriter.append("null");
				return;
			}
			fWriter.write(escape(text));
		}

		private void writeHTML(String text) throws IOException {
			if (text == null) {
				fWriter.append("null");
				return;
			}
			// The text is parsed as XML, sanitized and written back as markup, not escaped.
			fWriter.write((Utils.sanitize(XMLString.createFromXMLText(text))).getXMLText());
		}

		private String escape(String text) {
			return XMLString.createFromPlainText(text).getXMLText();
		}

		/**
		 * Writes the start tag of an element and adds it to the element stack.
		 */
		private void push(HTMLElement element) throws IOException {
			// Passing null skips String.format, so a template with %s, such as META, can be
			// written as is without a MissingFormatArgumentException.
			push(element, (Object[]) null);
		}

		/**
		 * Writes the start tag of an element and adds it to the element stack.
		 */
		private void push(HTMLElement element, Object... params) throws IOException {
			fWriter.newLine();
			if (params != null) {
				// The number of arguments must match the placeholders: DETAILS, LINK and
				// COMMENT_HEADER each take two, META one.
				String text = String.format(element.start, params);
				fWriter.write(text);
			} else {
				fWriter.write(element.start);
			}
			fWriter.newLine();
			fStack.push(element);
		}

		/**
		 * Writes the end tag of an element and implicitly closes all deeper elements in the stack.
		 */
		private void pop(HTMLElement element) throws IOException {
			HTMLElement tmp;
			// Pops and closes every deeper element until the given one is closed; for example,
			// with the stack DOCTYPE, HTML, HEAD, META, pop(HEAD) writes META's empty end and then
			// the head end tag. An element that is not on the stack empties it and then throws
			// EmptyStackException.
			do {
				tmp = fStack.pop();
				fWriter.newLine();
				fWriter.write(tmp.end);
				fWriter.newLine();
			} while (tmp != element);
		}

		private DateFormat getDateFormat() {
			// Created once for each serializer, using the first client locale with medium date and
			// short time styles.
			if (fDateFormat == null) {
				Locale currentLocale = (Locale) getClientLocales().nextElement();
				fDateFormat = com.ibm.icu.text.DateFormat.getDateTimeInstance(com.ibm.icu.text.DateFormat.MEDIUM, com.ibm.icu.text.DateFormat.SHORT, currentLocale);
			}
			return fDateFormat;
		}

		@Override
		public void setUrlParameters(Map<String, String[]> params) {
			super.setUrlParameters(params);
			// render absolute links only if requested, relative links otherwise
			fRenderAbsoluteLinks = isParameterSet("_linkStyle", "absolute");
		}

	}

}
