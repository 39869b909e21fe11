/*
 * Validates process data saves against the work item customization license. When that license is
 * not granted, it rejects a project area or process definition update that changes any of a fixed
 * set of work item configuration-data entries. Each container's compiled process XML is read, the
 * watched configuration-data elements are cut out by offset, and their XML is reduced to a
 * whitespace- and attribute-order-insensitive token string. The old and new maps from id to
 * normalized declaration are then compared.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.service.AbstractProcessDataValidator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkItemLicenseValidator extends AbstractProcessDataValidator {
    private static final String WORKITEM_CUSTOMIZATION = "com.ibm.team.workitem.customization"; //$NON-NLS-1$
    private static final String CONFIGURATION_DATA = "configuration-data"; //$NON-NLS-1$
    private static final String DATA = "data";//$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$

    /**
     * Only configuration-data elements whose id is in this set are collected and compared; all
     * others are ignored.
     */
    private HashSet<String> fConfigIds;
    
    public WorkItemLicenseValidator() {
    	super();
    	fConfigIds = new HashSet<String>();
    	fConfigIds.add("com.ibm.team.workitem.configuration.approvalTracking"); //$NON-NLS-1$
    	fConfigIds.add("com.ibm.team.workitem.configuration.queries"); //$NON-NLS-1$
    	fConfigIds.add("com.ibm.team.workitem.configuration.workflow"); //$NON-NLS-1$
    	fConfigIds.add("com.ibm.team.workitem.editor.configuration.quickinformationconfiguration"); //$NON-NLS-1$
    	fConfigIds.add("com.ibm.team.workitem.query.editor.configuration"); //$NON-NLS-1$
    }
    @Override
	public void validateProcessData(IProjectArea previousArea, IProjectArea newArea, IRole[] roles) throws ProcessDataValidationException, TeamRepositoryException {
    	validateProcessData(previousArea, newArea);
    }

    @Override
    public void validateProcessDefinition(IProcessDefinition previousDefinition,IProcessDefinition newDefinition) throws ProcessDataValidationException, TeamRepositoryException {
    	validateProcessData(previousDefinition, newDefinition);
    }
    /**
     * When the license is granted, nothing is compared and the save passes.
     */
    private void validateProcessData(IProcessContainer previousContainer, IProcessContainer newContainer) throws ProcessDataValidationException, TeamRepositoryException {
        ILicenseService ls = getContext().getLicenseService();
        try {
        	ls.assertLicense(WORKITEM_CUSTOMIZATION);
        } catch (LicenseNotGrantedException e) {
        	// do we have changed or removed configuration data?
        	if (previousContainer == null || newContainer == null) {
        		// A missing previous or new container (creation or deletion) always passes.
        		return; // pass
        	} else {
        		HashMap<String,String> oldMap = new HashMap<String, String>();
        		HashMap<String,String> newMap = new HashMap<String, String>();
        		gatherCustomizations(oldMap, previousContainer);
        		gatherCustomizations(newMap, newContainer);
        		// Any difference between the maps fails the save, including an id present in only
        		// one of them.
        		if (!oldMap.equals(newMap)) {
        			String list = ""; //$NON-NLS-1$
        			for (String key : newMap.keySet()) {
        				// The list names each id of the new map whose declaration is new or
        				// changed; it is folded into the message one id at a time.
        				if (!newMap.get(key).equals(oldMap.get(key))) {
        					list = NLS.bind(Messages.getClientString("WorkItemLicenseValidator.LIST_OF_CONFIG_DATAS"), list, key); //$NON-NLS-1$
        				}
        			}
                    throw new LicenseNotGrantedException(NLS.bind(Messages.getClientString("WorkItemLicenseValidator.MODIFICAITONS_NOT_SUPPORTED_BY_SERVER_LICENSE"), list)); //$NON-NLS-1$
        		}
        	}
        }
    }
    
    /**
     * Adds entries to map from the compiled process XML stored under a fixed process data key;
     * when that entry is absent, map is left unchanged. The bytes are decoded with the content's
     * own encoding, and an unsupported encoding is rethrown as TeamRepositoryException. The walk
     * covers project configuration, then its data children, then their configuration-data
     * elements.
     */
    private void gatherCustomizations(HashMap<String,String> map, IProcessContainer container) throws TeamRepositoryException 
    {
    	Map<String, IContent> processData = container.getProcessData();

    	IContent content = processData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
    	
    	if (content != null) { 

    		// read content
            IContentService service = getContext().getContentService();
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	service.retrieveContent(content, stream);
        	
        	String xml;
        	try {
				xml = new String(stream.toByteArray(), content.getCharacterEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(e);
			}
			
			// parse and take action on configuration-datas
	    	ProcessSpecificationModel model = new ProcessSpecificationModel() {
				@Override
				protected ModelGenerator createModelGenerator() {
					ModelGenerator generator = new ModelGenerator(this);
                    // Element offsets are required so each declaration can be cut out of the
                    // original XML text by substring below.
                    generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
					return generator;
				}
			};
			// Parse failures come back as a returned exception rather than a thrown one, and are
			// rethrown wrapped.
			Exception exception = model.initialize(xml);
			if (exception != null) {
				throw new TeamRepositoryException(exception);
			} else {
				ProjectConfigurationElement pce = model.getProjectConfiguration();
				if (pce != null) {
					Iterator pce_iter = pce.getChildElements().iterator();
					while (pce_iter.hasNext()) {
						Object o1 = pce_iter.next();
						if (o1 instanceof ModelElement) {
							ModelElement me = (ModelElement)o1;
							String name = me.getName();
							if (DATA.equals(name)) {
								Iterator me_iter = me.getChildElements().iterator();
								while (me_iter.hasNext()) {
									Object o2 = me_iter.next();
									if (o2 instanceof ConfigurationDataElement) {
										ConfigurationDataElement cde = (ConfigurationDataElement)o2;
										if (CONFIGURATION_DATA.equals(cde.getName())) {
											String id = cde.getAttribute(ID);
											if (fConfigIds.contains(id)) {
						            			int start = cde.getStartOffset();
						            			int end = cde.getEndOffset();
						            			// Elements without a valid offset range are skipped,
						            			// so their id never enters the map.
						            			if (start >= 0 && end > start) {
						            				String declaration = xml.substring(start, end);
						            				try {
						            					// If normalizing fails, the raw substring is stored,
						            					// so formatting differences alone can then count as
						            					// a change.
						            					declaration = normalizeWhitespace(declaration);
						            				} catch (ParserConfigurationException e) {
						            					// ignore exceptions
						            				} catch (SAXException e) {
						            					// ignore exceptions
													} catch (IOException e) {
														// ignore exceptions
													}
						    						map.put(id, declaration);
						            			}
											}
										}
									}
								}
							}
						}
					}
				}
			}
    	}
    }
    
    /**
     * Turns an XML fragment into a space-separated token string. Each start tag gives its name and
     * its attributes as sorted "name value" pairs, each end tag gives its name, and trimmed
     * non-empty text is added as is. Example: <a y="2"  x="1"> hi </a> becomes "a x 1 y 2 hi a ".
     * XML comments and whitespace-only text contribute nothing.
     */
    private static String normalizeWhitespace(String s) throws ParserConfigurationException, SAXException, IOException
    {
    	InputSource in = new InputSource(new StringReader(s));
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Reject document type declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		SAXParser saxParser = factory.newSAXParser();

		final StringBuilder builder = new StringBuilder();
		saxParser.parse(in, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, 
					Attributes attributes) {
				builder.append(qName);
				builder.append(' ');
				if (attributes != null) {
					int n = attributes.getLength();
					List<String> sortedAttributes = new ArrayList<String>();
					for (int i=0; i<n; i++) {
						sortedAttributes.add(attributes.getQName(i) + ' ' + attributes.getValue(i));
					}
					// Sorting makes the result independent of attribute order.
					Collections.sort(sortedAttributes);
					for (String attribute : sortedAttributes) {
						builder.append(attribute).append(' ');
					}
				}
			}

			@Override
			public void endElement(String uri, String localName,
					String qName) {
				builder.append(qName);
				builder.append(' ');
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// The parser may split text into several calls; each chunk is trimmed and appended
				// on its own.
				StringBuilder b = new StringBuilder();
				for (int i=0; i<length; i++)
					b.append(ch[start+i]);
				String s = b.toString().trim();
				if (s.length() > 0) {
					builder.append(s);
					builder.append(' ');
				}
			}
		});
		return builder.toString();
    }
}
