/*
 * Streams work item query results to an HTTP response as delimited text, one row per work item and
 * one cell per column. The outer service builds a converter and wraps it in a new inner
 * serializer, which the base serializer then drives. setUrlParameters must run before
 * startDocument, which reads the encoding and opens the writer, and before setQueryParameters,
 * which writes the optional header row. Per-item callbacks then write cells until endDocument
 * flushes and closes the stream. Every value goes through writeContent, whose quoting depends on
 * the shared flag that serializeList sets while a list is being written.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.util.ExportLocations;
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
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Assert;

public class CSVSerializerService extends AbstractService implements IExportSerializerService<IWorkItem> {

    /**
     * Writes each work item as one line of cells, separated by fCSVDelimiter and, when quoting is
     * on, each wrapped in double quotes.
     */
    private class CSVSerializer extends AbstractWorkItemSerializer {
        
        /**
         * Assigned only in startDocument, so every write method depends on startDocument having
         * run first.
         */
        private BufferedWriter fWriter;
        /**
         * The parameters we support for now are:
         * 
         * encoding: UTF-16LE, UTF-16BE, UTF-8, etc
         * fieldDelimiter: //, \t (tab), etc, make sure you encode them correctly!
         * quoteStrings: true to quote every value, anything else for false
         */
        private String fFirstColumnId;
        private DateFormat fDateFormat;
        /**
         * When true, startCell and endCell wrap every cell in quotes; when false, writeContent
         * quotes only values that contain the delimiter or a newline.
         */
        private boolean fIsQuoteStringsEnabled = true;
		private Boolean fAreColumnHeadersIncluded = true; // The default is on.
        /**
         * True only while serializeList runs, so writeContent does no per-value quoting and the
         * list as a whole forms one cell.
         */
        private boolean fCurrentlySerializingList = false;
        /**
         * Tab by default; replaced by the first value of the fieldDelimiter URL parameter, which
         * may be more than one character.
         */
        private String fCSVDelimiter = "\t";
        private final String LINK_DELIMITER = "\n";
        private final String LIST_ITEM_DELIMITER = "\n";
        private final String COMMENT_DELIMITER = "\n\n";
        private static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        private static final String COMMENTS_START = "<comments xmlns=\"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/\">";
        private static final String COMMENTS_END = "</comments>";
        private static final String COMMENT_START = "<comment>";
        private static final String COMMENT_END = "</comment>";
        private static final String AUTHOR_START = "<author>";
        private static final String AUTHOR_END = "</author>";
        private static final String DATE_START = "<date>";
        private static final String DATE_END = "</date>";
        private static final String BODY_START = "<body>";
        private static final String BODY_END = "</body>";
        /**
         * Replaced by the encoding URL parameter, and read only when startDocument opens the
         * writer.
         */
        private String fEncoding = ExportLocations.FileEncoding.UTF16LE.getCharsetName();

        public CSVSerializer(DTOConverter converter) {
            super(converter);
        }
        
        @Override
        protected boolean qualifyValues() {
            return true;
        }
        
        @Override
        public void startDocument(HttpServletRequest request, HttpServletResponse response, ExportSerializerDescriptor<Object> descriptor, IQueryDescriptor query) throws IOException {
            // An unknown or malformed encoding name makes Charset.forName throw an unchecked
            // exception before any header is set.
            Charset charset = Charset.forName(fEncoding);
            ExportLocations.FileEncoding CSVEncoding = null;
            // The name comparison is exact and case-sensitive, so an encoding that is valid for
            // Charset but differs in spelling from every enum entry leaves CSVEncoding null.
            for (ExportLocations.FileEncoding e : ExportLocations.FileEncoding.values()) {
                if (e.getCharsetName().equals(fEncoding)) {
                    CSVEncoding = e;
                    break;
                }
            }
            String contentTypeHeader = HttpUtil.contentTypeHeader(descriptor.getContentType(), charset.name());
            response.setContentType(contentTypeHeader);
            String extension = descriptor.getExtension();
            // Example: query "Open: A/B" with extension ".csv" becomes "Open: A/B.csv", which
            // cleanUpFilePath turns into "Open_ A_B.csv".
            String fileName = cleanUpFilePath(query.getName() + extension);
            String contentDisposition = HttpUtils.createContentDispositionForAttachment(fileName);
            response.setHeader("Content-Disposition", contentDisposition);
            String cacheControlHeader = ServerHttpUtil.cacheControlHeaderValue(3);
            if (cacheControlHeader != null) {
                response.setHeader("Cache-Control", cacheControlHeader);
            }
            // The BOM goes straight to the byte stream before the character writer wraps it, so it
            // comes ahead of all encoded text.
            OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
            // Charsets without a known file encoding are written without a BOM
            if (CSVEncoding != null && CSVEncoding.isBOMEnabled()) {
                outputStream.write(CSVEncoding.getBOM());
            }
            Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
            // fWriter sits at the top of the chain, so closing it in endDocument also closes the
            // response output stream.
            fWriter = new BufferedWriter(writer);
        }

        private String cleanUpFilePath(String originalFileName) {
            // replaces the characters < > : / \ | ? * and the comma with an
            // underscore, as they are not wanted in a file name
            // \\ forces "\" to be read as a literal character instead of an escape
            // character
            return originalFileName.replaceAll("[><|?*:/\\\\,]", "_");

        }

        @Override
        public void endDocument() throws IOException {
            // Must be the last call; after close, any further write raises IOException.
            fWriter.flush();
            fWriter.close();
        }
        
        @Override
        public void setQueryParameters(String queryDescription, int totalCount, List<IQueryableAttribute> columns)
                throws IOException {
            // An empty column list throws IllegalArgumentException here, because the first
            // column's identifier is needed for delimiter placement.
            Assert.isLegal(columns.size() > 0);
            super.setQueryParameters(queryDescription, totalCount, columns);
            fFirstColumnId = columns.get(0).getIdentifier();
            // Headers are written at this point, so headersIncluded must already have been read by
            // setUrlParameters.
            if (fAreColumnHeadersIncluded) {
            	createHeader();
            }
        }

        private void createHeader() throws IOException {
        	
        	// Header cells go through the same startCell, writeContent and endCell path as data
        	// cells, so their delimiters and quoting match the data rows.
        	for (IQueryableAttribute column : getAttributes()) {
                startCell(column);
                writeContent(column.getDisplayName());
                endCell();
            }
            fWriter.newLine();
		}

		@Override
        protected void startElement(IWorkItem workItem) throws IOException {}

        @Override
        protected void endElement(IWorkItem workItem) throws IOException {
            // BufferedWriter.newLine writes the platform line separator, so rows end with "\r\n"
            // or "\n" depending on the server.
            fWriter.newLine();
        }

        @Override
        protected void startAttribute(IQueryableAttribute attribute, String[] parameters) throws IOException {
            startCell(attribute);
        }

        @Override
        protected void endAttribute(IQueryableAttribute attribute, String[] parameters) throws IOException {
            endCell();
        }

        @Override
        protected void serializeCategory(CategoryDTO dto, String[] parameters) throws IOException {
            // renderId decides between the category id and its full path.
            if (renderId(parameters)) {
                writeContent(dto.getId());
            } else {
                writeContent(dto.getPath());
            }
        }

        @Override
        protected void serializeComment(CommentDTO dto, String[] parameters) throws IOException {
            String commentHeader = null;
            // serializeList passes the comment's 1-based position as the only parameter, which
            // selects the counted header pattern. For example, the second comment gets {"2"}. A
            // missing or non-numeric parameter falls back to the plain header pattern.
            if (parameters != null && parameters.length == 1){
                try {
                    int commentCount = Integer.parseInt(parameters[0]);
                    commentHeader = NLS.bind(Messages.getClientString("CSVSerializerService.PATTERN_COMMENT_HEADER_COUNT"),
                                                commentCount,  
                                                new Object[] { dto.getCreator().getName(), 
                                                        getDateFormat().format(dto.getCreationDate())
                                                        });
                } catch (NumberFormatException e){
                    // do nothing, not counting comments
                }
            }
            if (commentHeader == null){
                commentHeader = NLS.bind(Messages.getClientString("CSVSerializerService.PATTERN_COMMENT_HEADER"), 
                                    dto.getCreator().getName(), 
                                    new Object[] { getDateFormat().format(dto.getCreationDate()) });
            }

            // Comment content is parsed as XML text and reduced to plain text for the cell.
            String commentBody = XMLString.createFromXMLText(dto.getContent()).getPlainText();

            StringBuilder comment = new StringBuilder();
            comment.append(commentHeader);
            comment.append(LINK_DELIMITER);
            comment.append(commentBody);
            
            writeContent(comment.toString());
        }
        
        
        /**
         * Writes the list as an XML document with one comment element per CommentDTO and skips any
         * other items. Each comment holds the escaped user id, the creation time and the escaped
         * content. This runs while fCurrentlySerializingList is true, so writeContent doubles
         * every quote, including those in the XML declaration: version="1.0" is output as
         * version=""1.0"".
         */
        private void serializeComments(ListDTO dto) throws IOException {
            
            // XML Start:
            writeContent(XML_START)
                .writeContent(LINK_DELIMITER);
            writeContent(COMMENTS_START)
                .writeContent(LINK_DELIMITER);
            
            List comments = dto.getItems();
            for (Object comment : comments) {
                if(comment instanceof CommentDTO){
                    CommentDTO commentObj = (CommentDTO) comment;
                    String user = XMLString.createFromPlainText(commentObj.getCreator().getUserId()).getXMLText();
                    Timestamp date = commentObj.getCreationDate();
                    String commentBody = XMLString.createFromPlainText(commentObj.getContent()).getXMLText();
                    writeContent("\t")
                        .writeContent(COMMENT_START)
                        .writeContent(LINK_DELIMITER);
                        writeContent("\t\t")
                            .writeContent(AUTHOR_START);
                            writeContent(user);
                            writeContent(AUTHOR_END)
                            .writeContent(LINK_DELIMITER);
                        writeContent("\t\t")
                            .writeContent(DATE_START);
                            // The date is written as milliseconds since the epoch from
                            // Timestamp.getTime, not through getDateFormat.
                            writeContent(String.valueOf(date.getTime()));
                            writeContent(DATE_END)
                            .writeContent(LINK_DELIMITER);
                        writeContent("\t\t")
                            .writeContent(BODY_START);
                            writeContent(commentBody);
                            writeContent(BODY_END)
                            .writeContent(LINK_DELIMITER);
                    writeContent("\t")
                        .writeContent(COMMENT_END)
                        .writeContent(LINK_DELIMITER);
                }
            }
            // XML End:
            writeContent(COMMENTS_END)
                .writeContent(LINK_DELIMITER);
            
        }
        
        @Override
        protected void serializeContent(ContentDTO dto, String[] parameters) throws IOException {
            // HTML content is parsed as XML markup and plain content is wrapped as text, so both
            // end up as plain text in the cell.
            final XMLString xmlString = dto.isIsHTML() ? XMLString.createFromXMLText(dto.getContent()) : XMLString
                    .createFromPlainText(dto.getContent());
            writeContent(xmlString.getPlainText());
        }

        @Override
        protected void serializeContributor(ContributorDTO dto, String[] parameters) throws IOException {
            if (renderId(parameters)) {
                writeContent(dto.getUserId());
            } else {
                writeContent(dto.getName());
            }
        }
        
        @Override
        protected void serializeList(ListDTO dto, String[] parameters) throws IOException, TeamRepositoryException {
            // With quoting enabled, startCell and endCell already supply the surrounding quotes,
            // so the extra container quotes are added only when per-value quoting is off.
            fCurrentlySerializingList = true;
            if(!fIsQuoteStringsEnabled){
                // If quoteStrings is disabled, we only have _container quotes_ for the list itself.
                fWriter.append('"');
            }
            
            // Special case for serializing a list that contains comments when ids are rendered.
            if (!isComments(dto) || !renderId(parameters)) {
            	// Comments are numbered from 1 in list order and separated by a blank line, with
            	// no separator after the last item. For example, three comments get "1", "2" and
            	// "3".
            	int commentsCounter = 0;
	            for (Iterator iterator = dto.getItems().iterator(); iterator.hasNext();) {
	                Object item = iterator.next();
		                if (item instanceof CommentDTO) {
		                    dispatch(item, new String[] { String.valueOf(++commentsCounter)});
	                        if (iterator.hasNext()) {
	                            // Separators are written directly to fWriter, bypassing
	                            // writeContent, so they are never escaped.
	                            fWriter.write(COMMENT_DELIMITER);
	                        }
	                    } else if (item instanceof WorkItemDTO) {
	                        // Work items in a list are dispatched with the "workItemList"
	                        // parameter in place of the caller's parameters.
	                        dispatch(item, new String[] { "workItemList" });
	                        if (iterator.hasNext()) {
	                            fWriter.write(LIST_ITEM_DELIMITER);
	                        }
	                    } else {
	                        dispatch(item, parameters);
	                        if (iterator.hasNext()) {
	                            fWriter.write(LIST_ITEM_DELIMITER);
	    	                }
	    	    		}
	            }
            } else {
            	// Serialize comments as XML
            	serializeComments(dto);
            }
            if(!fIsQuoteStringsEnabled){
                fWriter.append('"');
            }
            // Restores normal per-value quoting for the cells that follow.
            fCurrentlySerializingList = false;
        }
        
        /**
         * True as soon as any item is a CommentDTO; an empty list gives false.
         */
        private boolean isComments(ListDTO dto) {
            List items = dto.getItems();
            for (Object item : items){
                if(item instanceof CommentDTO) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void serializeUIItem(UIItemDTO dto, String[] parameters) throws IOException {
            if (renderId(parameters)) {
                writeContent(dto.getId());
            } else {
                // A UI item with a null id writes nothing, even when it has a label.
                if (dto.getId() != null) {
                    writeContent(dto.getLabel());
                }
            }
        }
        
        @Override
        protected void serializeIteration(IterationDTO dto, String[] parameters) throws IOException {
            if (renderId(parameters)) {
                writeContent(dto.getId());
            } else {
                writeContent(dto.getLabel());
            }
        }

        @Override
        protected void handleNull(String parameters[]) throws IOException, TeamRepositoryException {
            // A null value writes nothing, which leaves an empty cell (or a pair of quotes when
            // quoting is on).
            return;
        }

        @Override
        protected void serializeLinks(LinkTypeDTO linkTypeDTO, String[] parameters) throws IOException, TeamRepositoryException {
            
            // The whole cell is built first and written with a single writeContent call, so the
            // quoting decision covers the joined text. For example, two work item links give
            // "#12\n#34"; that contains a newline, so with quoting off it is wrapped in quotes.
            StringBuilder linkContent = new StringBuilder();
            if(isWorkItemLink(linkTypeDTO)){
                for (Iterator<LinkDTO> iterator = linkTypeDTO.getLinkDTOs().iterator(); iterator.hasNext();) {
                    LinkDTO linkDTO = iterator.next();
                    // Work item link targets are expected to be WorkItemDTOs; a target without an
                    // id attribute adds neither text nor a separator.
                    WorkItemDTO workItemDTO = (WorkItemDTO) linkDTO.getTarget();
                    UIItemDTO idDTO = (UIItemDTO) workItemDTO.getAttributes().get(IWorkItem.ID_PROPERTY);
                    if (idDTO != null) {
                        linkContent.append("#" + idDTO.getLabel());
                        writeLinkSeparator(linkContent, iterator);
                    }
                }
            }else if(isAttachment(linkTypeDTO)){
                for (Iterator<LinkDTO> iterator = linkTypeDTO.getLinkDTOs().iterator(); iterator.hasNext();) {
                    LinkDTO linkDTO = iterator.next();
                    // Attachments show their URL when ids are rendered and their name otherwise.
                    if (renderId(parameters)) {
                        linkContent.append(linkDTO.getUrl());
                    }
                    else {
                        AttachmentDTO attachmentDTO = (AttachmentDTO)linkDTO.getTarget();
                        linkContent.append(attachmentDTO.getName());
                    }
                    writeLinkSeparator(linkContent, iterator);
                }
            }else{
                Iterator<LinkDTO> iterator = linkTypeDTO.getLinkDTOs().iterator();
                while (iterator.hasNext()) {
                    LinkDTO linkDTO = iterator.next();
                    linkContent.append(getText(linkDTO, parameters));
                    writeLinkSeparator(linkContent, iterator);
                }
            }
            writeContent(linkContent.toString());
        }

		private String getText(LinkDTO linkDTO, String[] parameters) {
			// Falls back to the URL when ids are rendered or when the link comment is null or
			// empty; otherwise uses the comment.
			if (renderId(parameters) || linkDTO.getComment() == null || linkDTO.getComment().length() <= 0) {
				return linkDTO.getUrl();
			}
			return linkDTO.getComment();
		}

        @Override
        protected void serializeWorkItem(WorkItemDTO dto, String[] parameters) throws IOException, TeamRepositoryException {
            // Writes the title unless ids are rendered, in which case it writes the item id.
            if (!renderId(parameters)) {
                writeContent(getTitle(dto));
            } else {
                writeContent(dto.getItemId());
            }
        }
        
        @Override
        protected void serializeWorkItemReference(WorkItemDTO dto, String[] parameters) throws IOException, TeamRepositoryException {
        	UIItemDTO idDTO = (UIItemDTO) dto.getAttributes().get(IWorkItem.ID_PROPERTY);
            if (idDTO  != null) {
                writeContent("#" + idDTO.getLabel());
            }
        }

        private void writeLinkSeparator(StringBuilder linkContent, Iterator<LinkDTO> iterator) throws IOException {
            // A separator is added only while more links remain, so the cell has no trailing
            // newline.
            if(iterator.hasNext()){
                linkContent.append(LINK_DELIMITER);
            }
        }

        private boolean isWorkItemLink(LinkTypeDTO linkTypeDTO) {
            // Link types are classified by comparing their item type name with the work item and
            // attachment item type names.
            return IWorkItem.ITEM_TYPE.getName().equals(linkTypeDTO.getItemType());
        }
        
        private boolean isAttachment(LinkTypeDTO linkTypeDTO) {
            return IAttachment.ITEM_TYPE.getName().equals(linkTypeDTO.getItemType());
        }

        private void startCell(IQueryableAttribute column) throws IOException {
            if (!fFirstColumnId.equals(column.getIdentifier())) {
                fWriter.append(fCSVDelimiter);
            }
            if (fIsQuoteStringsEnabled){
                // 34 is the character code of the double quote.
                fWriter.write(34);
            }
        }
        
        private void endCell() throws IOException {
            if (fIsQuoteStringsEnabled){
                fWriter.write(34);
            }
        }

        /**
         * Returns this so that calls can be chained, and writes nothing for null. Outside a list
         * with quoting on, it only doubles embedded quotes: a"b becomes a""b. With quoting off and
         * a tab delimiter, x<tab>y is wrapped as "x<tab>y", while a value with neither a delimiter
         * nor a newline is written as is, quotes included.
         */
        private CSVSerializer writeContent(String content) throws IOException {
            if (content == null) {
                return this;
            }
            if (!fCurrentlySerializingList) {
                // Quote the value if needed
                boolean forceQuotes = false;

                // Check if we're using the delimiter or the line delimeter in our CSV (and therefor would break the data file if it was not escaped)
                boolean contentContainsDelimiter = content.contains(fCSVDelimiter)|| content.contains(LIST_ITEM_DELIMITER);
                if (!fIsQuoteStringsEnabled && contentContainsDelimiter) {
                    forceQuotes = true;
                }

                // Add quote so the extra characters don't break the format
                if (forceQuotes) {
                    fWriter.write("\"");
                }

                // We escape internal quotes only if the value is enclosed in quotes
                if (fIsQuoteStringsEnabled || forceQuotes) {
                    fWriter.append(content.replace("\"", "\"\""));
                } else {
                    fWriter.append(content);
                }
                
                // Add close quote
                if (forceQuotes) {
                    fWriter.write("\"");
                }
            }else{
                // If we're currently handling a list and a string, all we have to worry about is the " character,
                // we reformat and output it now
                fWriter.append(content.replace("\"", "\"\""));
            }
            return this;
        }

        private DateFormat getDateFormat() {
            if(fDateFormat == null){
                // Built once from the first client locale and cached for the serializer's
                // lifetime, with a medium date style and a short time style. An empty locale
                // enumeration makes nextElement throw NoSuchElementException.
                Locale locale = (Locale) CSVSerializerService.this.getClientLocales().nextElement();
                fDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
            }
            return fDateFormat;
        }
        
        @Override
        public void setUrlParameters(Map<String, String[]> parameters) {
            super.setUrlParameters(parameters);
            // Only the first value of each parameter is used. quoteStrings and headersIncluded
            // become true only for "true" (in any case) and false for any other value.
            if (hasParameter(parameters, "fieldDelimiter")) {
                fCSVDelimiter = parameters.get("fieldDelimiter")[0];
            }
            if (hasParameter(parameters, "encoding")) { // Get the encoding if specified
                fEncoding = parameters.get("encoding")[0];
            }
            if (hasParameter(parameters, "quoteStrings")) { // Get the quoteStrings parameter if specified
                fIsQuoteStringsEnabled = Boolean.valueOf((parameters.get("quoteStrings")[0]));
            }
            if (hasParameter(parameters, "headersIncluded")) { // Get the headersIncluded parameter if specified
            	fAreColumnHeadersIncluded = Boolean.valueOf((parameters.get("headersIncluded")[0]));
            }
        }

        /**
         * True only when the key is present with at least one value, so an empty array leaves the
         * default unchanged.
         */
        private boolean hasParameter(Map<String, String[]> parameters, String key) {
            String[] value = parameters.get(key);
            if (value != null && value.length > 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public IExportSerializer<IWorkItem> createSerializer() {
        // Each call returns a new serializer with its own settings, writer and date format.
        IDTOConversionService service = (IDTOConversionService) getService(IDTOConversionService.class);
        DTOConverter converter = service.createConverterWithLocaleWithUpdateURIReferenceLabel(false, Locale.US, true);
        return new CSVSerializer(converter);
    }
}
