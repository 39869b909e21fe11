package com.ibm.team.workitem.service.internal.template;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.ModelParsingException;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Assert;

/**
 * An instance of this class allows for the manipulation of attachments in the process specification
 * document in a way that is (mostly) independent of the specifics of the underlying XML structure.<br>
 * <br>
 * The major requirement is that both the attachment and their elements inside the process specification
 * document has to have a <code>String</code> identifier (e.g. 'id'). This identifier has to be unique.
 * The classes takes the actual attribute name for the identifier (e.g. if the <code>&lt;process-attachment&gt;</code>
 * elements use the attribute "id" its actual name has to be passed into the constructor).<br>
 * <br>
 * <b>Note:</b>May throw exceptions if the underlying document model has additional requirements. 
 * 
 */
public class ProcessSpecificationStore {
	
	private static final String DEFAULT_INDENT = "\t"; //$NON-NLS-1$
	
	/*
	 * Manages the essential attributes of a change to make in the process specification document.
	 */
	private static class ConfigurationEntry implements Comparable<ConfigurationEntry> {
		
		private final int fStart, fEnd;
		private final String fContent;
		
		public ConfigurationEntry(int start, int end, String content) {
				// Offsets index into the specification string. Zero is allowed, and start equal to
				// end means a pure insertion at that position.
				Assert.isTrue(start >= 0 && end >= 0);
				// A null content turns the entry into a deletion of the range start..end.
				fContent = content != null ? content : ""; //$NON-NLS-1$
				fStart = start;
				fEnd = end;
		}
		
		public ConfigurationEntry(int start, int end) {
			this(start, end, null);
		}
		
		/**
		 * Orders by start offset, then by end offset. An entry with the same start and an equal or
		 * larger end compares as 0, so a TreeSet keeps only the first of two such entries.
		 */
		public int compareTo(ConfigurationEntry other) {
			int otherStart = other.fStart;
			if (fStart < otherStart) {
				return -1;
			}
			if (otherStart < fStart) {
				return 1;
			}
			// fStart == otherStart
			if (fEnd < other.fEnd) {
				return -1;
			}
			return 0;
		}
		
	}
	
	
	private final IProcessServerService fProcService;
	private final IContentService fContService;
	
	private IProjectArea fCurrentState;
	
	private String fDirtyProcessSpecification;
	private Map<String, IProcessAttachment> fDirtyProcessAttachments;
	
	private String fNewLine;
	private LineDelimiter fLineDelimiter;
	
	private final String fSpecificationDataIdentifier;
	private final String fSpecificationDataNamespace;
	private final String fAttributeName;
	
	
	/**
	 * The constructor of this class.
	 * 
	 * @param projectArea - the project area that holds the process specification.
	 * 		<b>Note:</b> must not be null.
	 * @param confElementXMLName - the name of the xml configuration data element to hold all the attachment data. This must be a tag of the form &lt;<i>confElementXMLName</i> ...&gt;
	 * 		<b>Note:</b> must not be null.
	 * @param confElementXMLNamespace - the namespace that holds the configuration data element and all of its children (e.g. &lt;configuration-data&gt; &lt;<i>confElementXMLName</i> ...&gt; ...&lt;/<i>confElementXMLName</i>&gt;&lt;/configuration-data&gt;)
	 * 		<b>Note:</b> must not be null.
	 * @param attributeName - describes the identifier name used for each of the &lt;<i>confElementXMLName</i> ...&gt; elements
	 * 		<b>Note:</b> must not be null.
	 * @param procService - the <code>IProcessServerService</code> that allows manipulation of project areas.
	 * 		<b>Note:</b> must not be null.
	 * @param contService - the <code>IContentService</code> that allows manipulation of content storage.
	 * 		<b>Note:</b> must not be null.
	 * @throws TeamRepositoryException for all project area related problems.
	 */
	public ProcessSpecificationStore(IProjectArea projectArea, String confElementXMLName, String confElementXMLNamespace, String attributeName,
			IProcessServerService procService, IContentService contService)
			throws TeamRepositoryException {
		
		Assert.isNotNull(projectArea);
		Assert.isNotNull(procService);
		Assert.isNotNull(contService);
		Assert.isNotNull(confElementXMLName);
		Assert.isNotNull(confElementXMLNamespace);
		Assert.isNotNull(attributeName);
		
		fProcService = procService;
		fContService = contService;
		
		fSpecificationDataIdentifier = confElementXMLName;
		fSpecificationDataNamespace = confElementXMLNamespace;
		fAttributeName = attributeName;
		
		fCurrentState = (IProjectArea) projectArea.getWorkingCopy();
		fDirtyProcessSpecification = readProcessSpecification(fCurrentState);
		fDirtyProcessAttachments = new HashMap<String, IProcessAttachment>();
		
	}
	
	//API (for addition, don't use arguments as nulls!)
	
	
	/**
	 * Adds a specification element carrying an identifier by providing its XML string and
	 * possibly a new attachment to the document.
	 * 
	 * @param elementIdentifier - the non-null identifier as expected by the specification element. The actual attribute name has been configured in
	 * 		the constructor of this object.
	 * @param elementContent - the XML content non-null for the corresponding configuration data element (i.e. a well structured and complete
	 * 		XML element describing the element to add).
	 * @param elementAttachmentPath - a path within the process attachment element this element refers to.
	 * @param attachmentContent - if the <i>elementAttachmentPath</i> refers to non-null attachment, the actual attachment data must be provided as well.
	 *	    This is expected to be a string representing a self consistent piece of XML describing the actual attachment (e.g. the 
	 *      'specification code' in form.xml).
	 * @throws TeamRepositoryException for all project area related problems
	 */
	public void addSpecificationElement(String elementIdentifier, String elementContent, String elementAttachmentPath, String attachmentContent) throws TeamRepositoryException {
		
		// We don't accept null as element identifiers.
		assertValidString(elementIdentifier);
		
		//use the newline set up in the process spec
		String validElementContent = adjustNewLineCharacters(elementContent);
		fDirtyProcessSpecification = updateConfigurationData(elementIdentifier, validElementContent, fDirtyProcessSpecification);
				
		IProcessAttachment attachment = null;
		// The attachment is written only when both path and content are given. With only one of
		// them, only the specification element is changed.
		if (elementAttachmentPath != null && attachmentContent != null) {
			String validAttachmentContent = adjustNewLineCharacters(attachmentContent);
			attachment = addSpecificationAttachment(elementAttachmentPath, validAttachmentContent, fCurrentState);
			fDirtyProcessAttachments.put(elementAttachmentPath, attachment);
		}
		
	}
	
	/**
	 * Adds a specification element (to the configuration data element with the specified identifier) by providing the XML string describing the 
	 * element.<br>
	 * <br>
	 * All constraints and directions from the four argument <code>addSpecificationElement</code> method apply.
	 * 
	 * @param elementIdentifier - the non-null identifier as expected by the specification element. The actual attribute name has been configured in
	 * 		the constructor of this object.
	 * @param elementContent - the XML content non-null for the corresponding configuration data element (i.e. a well structured and complete
	 * 		XML element describing the element to add).
	 * @throws TeamRepositoryException for all project area related problems.
	 */
	public void addSpecificationElement(String elementIdentifier, String elementContent) throws TeamRepositoryException {
		
		addSpecificationElement(elementIdentifier, elementContent, null, null);
		
	}
	
	/**
	 * Deletes the specification configuration element (as identified by the provided identifier). If a non-null value for the <i>elementAttachmentPath</i> 
	 * is provided the corresponding process attachment (e.g. referenced by the former configuration element) is deleted as well.<br>
	 * <br>
	 * If no element with <i>elementIdentifier</i> is found no document change will be done but the potentially existing attachment (and only this one)
	 * is removed.
	 * 
     * @param elementIdentifier - the non-null identifier as expected by the specification element. The actual attribute name has been configured in
	 * 		the constructor of this object.
     * @param elementAttachmentPath - a path to the process attachment to remove, or null
     * 
	 * @throws TeamRepositoryException for all project area related problems
	 */
	public void deleteSpecificationElement(String elementIdentifier, String elementAttachmentPath) throws TeamRepositoryException {
		
		// We don't accept null as element identifiers.
		assertValidString(elementIdentifier);
		
		// The attachment goes before the element. If the element identifier is not found, the
		// attachment is still removed.
		if (elementAttachmentPath != null) {
			removeSpecificationAttachment(elementAttachmentPath, fCurrentState);
		}
		
		fDirtyProcessSpecification = removeSpecificationData(elementIdentifier, fDirtyProcessSpecification);
		
	}
	
	/**
	 * Commits all non-persistent changes to the process specification. After a call to this method instances of this class must
	 * not be used any more.
	 * 
	 * @throws TeamRepositoryException for all project area problems
	 * @throws StaleDataException for outdated project area related operations.
	 */
	public void commitChanges() throws TeamRepositoryException, StaleDataException {
		
		IContent newContent = writeProcessSpecification(fDirtyProcessSpecification);
		
		// The key is the same one readProcessSpecification uses. Putting the new content under it
		// replaces the specification held by the working copy.
		fCurrentState.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml", newContent); //$NON-NLS-1$
		
		IProcessItem[] dirtyItems;
		
		if (fDirtyProcessAttachments.isEmpty()) {
			dirtyItems = new IProcessItem[] { fCurrentState };
		} else {
			// toArray gets an array one slot larger than the map, so the array is used as given
			// and the final slot stays free for the project area. The project area is therefore
			// always saved last, after all attachments.
			int length = fDirtyProcessAttachments.size() + 1;
			dirtyItems = fDirtyProcessAttachments.values().toArray(new IProcessItem[length]);
			dirtyItems[length - 1] = fCurrentState;
		}
		
		// Nulling the fields afterwards makes any further call on this instance fail. The instance
		// must not be used after a commit.
		fProcService.saveProcessItems(dirtyItems);
		
		// Invalidate all internal state since instances of this class must not be used any more.
		fCurrentState = null;
		fDirtyProcessSpecification = null;
		fDirtyProcessAttachments = null;
		
	}
	
	//implementation details
	
	private String getSpecificationDataIdentifier() {
		return fSpecificationDataIdentifier;
	}
	
	private String getSpecificationDataNamespace() {
		return fSpecificationDataNamespace;
	}
	
	private String getAttributeName() {
		return fAttributeName;
	}

    /*
     * Caches the newline character(s) used by the current process specification.
     */
    private String newLine(){
    	if (fNewLine == null){
    		// The newline is detected once per specification. An empty result means the text has
    		// no line breaks, and then inserted blocks are joined without newlines.
    		fNewLine = computeNewLine(fDirtyProcessSpecification);
    	}
        return fNewLine;
    }
	

	public static String indent(int indent) {
	    // Any value below 2 still returns one indent unit. For example, indent(3) returns three
	    // tab characters.
	    String result = DEFAULT_INDENT;
	    for (int idx = 1; idx < indent; idx ++) {
	        result += DEFAULT_INDENT;
	    }
	    return result;
	}
	
	private void assertValidString(String s) {
		// Rejects both null and the empty string.
		Assert.isTrue(s != null && s.length() > 0);
	}
	
	//Internal methods that delegate to processAttachment related methods
	
	private IProcessAttachment addSpecificationAttachment(String actualAttmntPath, String actualAttmntXML, IProjectArea container) throws TeamRepositoryException {
		
		IProcessAttachment attmnt = getProcessAttachment(actualAttmntPath, container);
		
		if (attmnt == null) {
			attmnt = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
			attmnt.setProcessContainer(container);
			attmnt.setPath(actualAttmntPath);
		} else {
			// Must remove the attachment as we need to set new content in it and
			// the change will not be detected automatically.
			container.removeAttachment(attmnt);
			attmnt = (IProcessAttachment) attmnt.getWorkingCopy();
		}
		
		byte[] bytes = null;
		
		try {
			bytes = actualAttmntXML.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException ex) {
			throw new TeamRepositoryException(ex, ex.getLocalizedMessage());
		}
		
		InputStream inStream = new ByteArrayInputStream(bytes);
		// The hash consumes the stream, and getHashCode resets it afterwards. A
		// ByteArrayInputStream reset goes back to the start, so storeContent3 then reads all
		// bytes.length bytes again.
		HashCode hashCode = getHashCode(inStream);
		// getLineDelimiter caches its first result for the whole instance. Every later attachment,
		// and any attachment added after a commit, reuses the delimiter detected in the first
		// attachment.
		IContent attmntContent = fContService.storeContent3("application/xml", "UTF-8", getLineDelimiter(actualAttmntXML),  //$NON-NLS-1$ //$NON-NLS-2$
				inStream, bytes.length, null, hashCode);
		
		attmnt.setContent(attmntContent);
		
		container.addAttachment(attmnt);
		
		return attmnt;
		
	}
	
	private IProcessAttachment getProcessAttachment(String attmntPath, IProjectArea container) throws TeamRepositoryException {
		
		// Attachments created or replaced earlier in this session are looked up before the server,
		// so a second add to the same path reuses the pending working copy. The null check covers
		// calls made after commitChanges has cleared the map.
		if (fDirtyProcessAttachments != null && fDirtyProcessAttachments.containsKey(attmntPath)) {
			return fDirtyProcessAttachments.get(attmntPath);
		} else {
			return fProcService.getProcessAttachment(container, attmntPath);
		}
		
	}
	
	private String updateConfigurationData(String identifier, String dataXML, String processSpecification) throws TeamRepositoryException {
		
	    // The data element must exist before any lookup, because every offset below is read from
	    // the model parsed from this updated string.
	    String updatedSpecification = ensureDataElement(processSpecification);
		// An element with the same identifier is removed first, so identifiers stay unique. Adding
		// an existing id replaces it instead of duplicating it.
		if (getProcessConfigurationElement(identifier, updatedSpecification) != null) {
			updatedSpecification = removeSpecificationData(identifier, updatedSpecification);
		}
		
		// The model is parsed again here because the removal above may have shifted offsets or
		// dropped the whole configuration data element.
		ConfigurationDataElement configData = getProcessConfigurationData(updatedSpecification);
		
		//if there is already some data in the configuration
		ConfigurationEntry newEntry = null;
		if (configData != null) {
			
			IProcessConfigurationElement[] configElems = configData.getElements();
			
			if (configElems.length > 0) {
				ModelElement lastElem = (ModelElement) configElems[configElems.length - 1];
				// Start equals end, so nothing is removed and the new element is inserted right
				// after the last existing child.
				newEntry = new ConfigurationEntry(lastElem.getEndOffset(), lastElem.getEndOffset(), dataXML);
			} else {
				// Inserts just past the start tag, which is taken to end at
				// getStartTagEndOffset(). With no children the element goes directly inside the
				// configuration data element.
				int insertIdx = configData.getStartTagEndOffset() + 1;
				newEntry = new ConfigurationEntry(insertIdx, insertIdx, dataXML);
			}
			
		} else {

			// We have to insert an additional 'faked' configuration element and 
			// decorate the element's content with proper indentation
			
			DataElement data = readDataElement(updatedSpecification);
			
			ConfigurationDataElement[] dataElems = data.getConfigurationData();
			ConfigurationDataElement lastElem = dataElems.length > 0 ? dataElems[dataElems.length - 1] : null;
			
			// The new configuration data element is given the element as its content. Indentation
			// levels 3 and 4 follow the levels used by ensureDataElement, which puts data at level
			// 2.
			String content = 
				newLine() +
				indent(3) + "<configuration-data" + newLine() + //$NON-NLS-1$
				indent(4) + "id= \"" + getSpecificationDataIdentifier() + "\"" + newLine() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				indent(4) + "xmlns= \"" + getSpecificationDataNamespace() + "\">" + dataXML + newLine() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				indent(3) + "</configuration-data>"; //$NON-NLS-1$
		
			// The new block goes after the last existing configuration data element, or directly
			// inside the data start tag when there is none. With no configuration data the data
			// element always exists, because ensureDataElement ran first.
			int endOffset = lastElem != null ? lastElem.getEndOffset() : data.getStartTagEndOffset() + 1;
			newEntry = new ConfigurationEntry(endOffset, endOffset, content);
		}
		
		return writeConfigurationEntry(newEntry, updatedSpecification);
		
	}
	
	private void removeSpecificationAttachment(String attmntPath, IProjectArea container) throws TeamRepositoryException {
		
		IProcessAttachment attmnt = getProcessAttachment(attmntPath, container);
		
		if (attmnt != null) {
			container.removeAttachment(attmnt);
			fDirtyProcessAttachments.remove(attmntPath);
		}
		
	}
	
	private String removeSpecificationData(String identifier, String processSpecification) throws TeamRepositoryException {
		
		// Get the corresponding configuration data element
		String updatedSpecification = processSpecification;
		
		ConfigurationDataElement confData = getProcessConfigurationData(updatedSpecification);
		
		if (confData != null) {
			
			IProcessConfigurationElement[] confElems = confData.getElements();
			
			if (confElems != null) {
				
				for (IProcessConfigurationElement curElem : confElems) {
					
					// Only ModelElement carries offsets. A matching element of any other type is
					// not removed here, but getProcessConfigurationElement would still report it.
					if (identifier.equals(curElem.getAttribute(getAttributeName())) && curElem instanceof ModelElement) {
						
						ModelElement modElm = (ModelElement) curElem;
						ConfigurationEntry emptyEntry = new ConfigurationEntry(modElm.getStartOffset(), modElm.getEndOffset());
						updatedSpecification = writeConfigurationEntry(emptyEntry, updatedSpecification);
						// Only the first match is removed. The offsets of later elements are no
						// longer valid once the buffer has been edited.
						break;
						
					}
					
				}
				
				// The element count is taken before the removal above. When it was 1, the
				// container has just become empty and another entry is written at its start
				// offset. That entry has start equal to end and null content, so it inserts an
				// empty string and the specification text does not change.
				if (confElems.length == 1) {
					ConfigurationEntry emptyEntry = new ConfigurationEntry(confData.getStartOffset(), confData.getStartOffset());
					updatedSpecification = writeConfigurationEntry(emptyEntry, updatedSpecification);
				}
				
				return updatedSpecification;
				
				
			}
			
		}
		
		return updatedSpecification;
		
	}
	
	private IProcessConfigurationElement getProcessConfigurationElement(String identifier, String processSpecification) throws TeamRepositoryException {
		
		assertValidString(identifier);
		
		IProcessConfigurationData confData = getProcessConfigurationData(processSpecification);
		
		if (confData != null) {
			
			IProcessConfigurationElement[] confElems = confData.getElements();
			
			if (confElems != null) {
				
				for (IProcessConfigurationElement curElem : confElems) {
					
					if (identifier.equals(curElem.getAttribute(getAttributeName()))) {
						return curElem;
					}
					
				}
				
			}
			
		}
		
		return null;
		
	}


	
	private ConfigurationDataElement getProcessConfigurationData(String processSpecification) throws TeamRepositoryException {
		
		DataElement data = readDataElement(processSpecification);
		
		if (data != null) {
			ConfigurationDataElement[] configData = data.getConfigurationData();
			if (configData != null) {
				for (ConfigurationDataElement curConf : configData) {
					// getId() is expected to be non-null for every configuration data element. The
					// first one whose id equals the configured identifier is used.
					if (curConf.getId().equals(getSpecificationDataIdentifier())) {
						return curConf;
					}
				}
			}
		}
		
		return null;
		
	}
	
	//Infrastructural reading/writing methods
	
	private String readProcessSpecification(IProcessContainer container) throws TeamRepositoryException {
		
		Map<String, IContent> procData = container.getProcessData();
		
		IContent procContent = procData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		fContService.retrieveContent(procContent, outStream);
		
		try {
			return outStream.toString("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException ex) {
			throw new TeamRepositoryException(ex, ex.getLocalizedMessage());
		}
		
	}
	
	private IContent writeProcessSpecification(String processSpecification) throws TeamRepositoryException {
		
		//Release the local content as the inspected newline character is only valid for the current spec
		fDirtyProcessSpecification = null;
		fNewLine = null;
		fLineDelimiter = null;
		
		byte[] bytes = null;
		try {
			bytes = processSpecification.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException ex) {
			throw new TeamRepositoryException(ex, ex.getLocalizedMessage());
		}
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		
		// The specification is stored with no line delimiter conversion, so the newlines used in
		// the text are kept as they are.
		return fContService.storeContent3("application/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE,  //$NON-NLS-1$ //$NON-NLS-2$
				inStream, bytes.length, null, getHashCode(inStream));
		
	}

	
	/*
	 * Inserts an empty <data> element into the project configuration if none exists yet.
	 */
	private String ensureDataElement(String processSpecification) throws TeamRepositoryException {
	    ProcessSpecificationModel model = readProcessSpecificationModel(processSpecification);
	    ProjectConfigurationElement projectConfiguration = model.getProjectConfiguration();
	    DataElement data = projectConfiguration.getData();
	    if (data == null) {
	        //create a data element
	        String content = 
                newLine() +
                indent(2) + "<data>" + newLine() + //$NON-NLS-1$
                indent(2) + "</data>"; //$NON-NLS-1$
	        
	        data = new DataElement(projectConfiguration, null, "data", null); //$NON-NLS-1$
	        data.setCharacterData(content);
	        StringBuffer buffer = new StringBuffer(processSpecification);
	        // The new data element is inserted just past the project configuration start tag. Only
	        // its text is used; the DataElement object is built only to carry that text.
	        buffer.replace(projectConfiguration.getStartTagEndOffset() + 1, projectConfiguration.getStartTagEndOffset() + 1, data.getCharacterData());
	        return buffer.toString();
	    }
	    return processSpecification;
    }
	
	private DataElement readDataElement(String processSpecification) throws TeamRepositoryException {
		ProcessSpecificationModel model = readProcessSpecificationModel(processSpecification);
		DataElement data = null;
		ProjectConfigurationElement projectConfiguration = model.getProjectConfiguration();
		if (projectConfiguration != null) {
			data = projectConfiguration.getData();
		}
		return data;
	}
	
	private ProcessSpecificationModel readProcessSpecificationModel(String processSpecification) throws TeamRepositoryException {
	    ProcessSpecificationModel model = new ProcessSpecificationModel() {
	        @Override
	        protected ModelGenerator createModelGenerator() {
	            ModelGenerator generator = new ModelGenerator(this);
	            // Offsets must be computed, because every edit in this class splices the raw
	            // string at element offsets.
	            generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
	            return generator;
	        }
	    };
		// initialize returns its failure rather than throwing it. Parse errors are rethrown with
		// their line and column, and any other failure is wrapped.
		Exception ex = model.initialize(processSpecification);
		if (ex != null) {
			if (ex instanceof ModelParsingException) {
				ModelParsingException mpe = (ModelParsingException) ex;
				throw new TeamRepositoryException(NLS.bind(com.ibm.team.process.internal.service.migration.Messages.getString("ProcessSpecificationStore.ERROR_ON_MODEL_PARSING"), new Object[] { Integer.valueOf(mpe.getLineNumber()), Integer.valueOf(mpe.getColumnNumber()), mpe.getMessage() })); //$NON-NLS-1$
			}
			throw new TeamRepositoryException(ex);
		}
		return model;
	}
	
	private HashCode getHashCode(InputStream inStream) throws TeamRepositoryException {
		
		try {
			HashCode result = HashCode.createHashCode(inStream);
			inStream.reset();
			return result;
		} catch (IOException ex) {
			throw new TeamRepositoryException(ex);
		}
		
	}
	
	private LineDelimiter getLineDelimiter(String s) {
		if (fLineDelimiter == null) {
			fLineDelimiter = LineDelimiter.LINE_DELIMITER_NONE;
			if (s.indexOf("\r\n") > -1) { //$NON-NLS-1$
				fLineDelimiter = LineDelimiter.LINE_DELIMITER_CRLF;
			} else if (s.indexOf("\n") > -1) { //$NON-NLS-1$
				fLineDelimiter = LineDelimiter.LINE_DELIMITER_LF;
			} else if (s.indexOf("\r") > -1) { //$NON-NLS-1$
				fLineDelimiter = LineDelimiter.LINE_DELIMITER_CR;
			}
		}
		return fLineDelimiter;
	}
	
	
    private String computeNewLine(String content) {
    	String result = ""; //$NON-NLS-1$
    	// CRLF has to be checked before LF and CR, since both of those also occur inside a CRLF
    	// pair. No line break at all yields the empty string.
    	if (content.indexOf("\r\n") > -1){ //$NON-NLS-1$
    		result = "\r\n"; //$NON-NLS-1$
    	} else if (content.indexOf("\n") > -1){ //$NON-NLS-1$
    		result = "\n"; //$NON-NLS-1$
    	} else if (content.indexOf("\r") > -1){ //$NON-NLS-1$
    		result = "\r"; //$NON-NLS-1$
    	}
    	return  result;
    }

	/*
	 * Individual writing
	 */
	
	private String writeConfigurationEntry(ConfigurationEntry entry, String processSpecification) throws TeamRepositoryException {
		SortedSet<ConfigurationEntry> entrySet = new TreeSet<ConfigurationEntry>();
		entrySet.add(entry);
		return writeConfigurationEntries(entrySet, processSpecification);
	}
	
	private String writeConfigurationEntries(SortedSet<ConfigurationEntry> configEntries, String processSpecification) throws TeamRepositoryException {
		
		StringBuffer buffer = new StringBuffer(processSpecification);
		ConfigurationEntry[] entries = configEntries.toArray(new ConfigurationEntry[configEntries.size()]);
		
		// Entries are applied from the highest start offset down, so each replacement changes only
		// text after the offsets still to be applied. Going forward would shift every later offset
		// by the length difference of the earlier edit.
		for (int idx = entries.length - 1; idx >= 0; idx -= 1) {
			ConfigurationEntry cur = entries[idx];
			buffer.replace(cur.fStart, cur.fEnd, cur.fContent);
		}
		
		return buffer.toString();
	}
	
    /*
     * xmlElement is expected to be an XML fragment as a string
     */
    private String adjustNewLineCharacters(String xmlElement) {
    	String actual = computeNewLine(xmlElement);
    	// A fragment with no line breaks, or one that already uses the specification's newline, is
    	// returned as it is. Only the first kind of delimiter found is replaced, so a fragment
    	// mixing kinds keeps the others.
    	if (actual.length() == 0 || newLine().equals(actual)){
    		//nothing to do, no delimiter chars or the same as the surrounding file
    		return xmlElement;
    	}
    	return xmlElement.replace(actual, newLine());
    }
	
}
