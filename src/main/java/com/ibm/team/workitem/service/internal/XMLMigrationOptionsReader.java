/*
 * Reads a list of PatternCustomizer objects from an XML document at a URL, one per pattern
 * element, in the order those elements close. A SAX handler holds the customizer being built in
 * fCurrent: the start of a pattern creates it and sets its pattern mode, the lookfor, replacewith,
 * attributes, attribute and match elements inside set its fields and modes, and the end of the
 * pattern compiles it, adds it to the list and clears fCurrent. Those inner elements are ignored
 * while no pattern is open. Every parser, configuration and I/O failure is wrapped in a
 * CoreException with the same message key that XMLMapReader uses.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.workitem.service.internal.overlaybuffer.PatternCustomizer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMigrationOptionsReader {

    private static final String PATTERN = "pattern"; //$NON-NLS-1$
    private static final String LOOKFOR = "lookfor"; //$NON-NLS-1$
    private static final String REPLACEWITH = "replacewith"; //$NON-NLS-1$
    private static final String MATCH = "match"; //$NON-NLS-1$
    private static final String ATTRIBUTES = "attributes"; //$NON-NLS-1$
    private static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$
    private static final String MODE = "mode"; //$NON-NLS-1$
    private static final String VALUE = "value"; //$NON-NLS-1$
    private static final String CASE = "case"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    
    
    public static List<PatternCustomizer> read(String url) throws CoreException {
        try {

            // Filled only at the end of each pattern element, so the order follows where patterns
            // close in the document.
            final List<PatternCustomizer> customizers = new LinkedList<PatternCustomizer>();
            DefaultHandler handler = new DefaultHandler() {
                
                private PatternCustomizer fCurrent;
                
                
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {

                    if (PATTERN.equals(qName)) {
                        fCurrent = new PatternCustomizer();
                        // The mode attribute may be absent, in which case null is passed to
                        // setPatternMode.
                        String mode = attributes.getValue(MODE);
                        fCurrent.setPatternMode(mode);
                        // Each branch returns once it has handled its element, so an element
                        // updates at most one part of the customizer, and elements with other
                        // names fall through and are ignored.
                        return;
                    }
  
                    if (fCurrent != null && LOOKFOR.equals(qName)) {                               
                        String value = attributes.getValue(VALUE);
                        // Without a value attribute lookFor keeps whatever the customizer already
                        // holds, but the mode and case values are still passed on, as null when
                        // absent.
                        if (value != null) {
                            fCurrent.lookFor = value;                            
                        }
                        String mode = attributes.getValue(MODE);
                        fCurrent.setLookForMode(mode);
                        String charCase = attributes.getValue(CASE);
                        fCurrent.setCaseMode(charCase);
                        return;
                    }
                    
                    if (fCurrent != null && REPLACEWITH.equals(qName)) {                        
                        String value = attributes.getValue(VALUE);
                        // As with lookfor, replacement is set only when the value attribute is
                        // present.
                        if (value != null) {
                            fCurrent.replacement = value;
                        }
                        return;
                    }

                    if (fCurrent != null && ATTRIBUTES.equals(qName)) {                        
                        String mode = attributes.getValue(MODE);
                        // The mode is passed to setAttributesMode as is, null when the attribute
                        // is missing.
                        fCurrent.setAttributesMode(mode);
                        return;
                    }
                    if (fCurrent != null && ATTRIBUTE.equals(qName)) {                        
                        String fieldId = attributes.getValue(ID);
                        // Attribute elements without an id add nothing to the customizer's
                        // attributes collection.
                        if (fieldId != null) {
                            fCurrent.attributes.add(fieldId);
                        }
                        return;
                    }                       
                    
                    if (fCurrent != null && qName.equals(MATCH)) {
                        // The mode is passed to setMatchMode as is, null when the attribute is
                        // missing.
                        String mode = attributes.getValue(MODE);
                        fCurrent.setMatchMode(mode);
                        return;
                    }
                    
                    
                }                  
                
                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {                    
                    if (PATTERN.equals(qName)) {
                        // compile runs before the add, so every customizer in the returned list
                        // has had compile called on it.
                        fCurrent.compile();
                        customizers.add(fCurrent);
                        fCurrent = null;
                        return;
                    }
                }   
                

            };
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(handler);
            xmlReader.parse(url);
            // Empty when the document holds no pattern elements.
            return customizers;

        } catch (SAXException x) {
            // The message key reused here belongs to XMLMapReader, and all four failure types
            // share it, so only the wrapped cause tells them apart.
            throw new CoreException(new Status(IStatus.ERROR, WorkItemServicePlugin.PLUGIN_ID, Status.ERROR, Messages.getClientString("XMLMapReader.PARSE_EXCEPTION"), x)); //$NON-NLS-1$
        } catch (ParserConfigurationException x) {            
            throw new CoreException(new Status(IStatus.ERROR, WorkItemServicePlugin.PLUGIN_ID, Status.ERROR, Messages.getClientString("XMLMapReader.PARSE_EXCEPTION"), x)); //$NON-NLS-1$
        } catch (FactoryConfigurationError x) {            
            throw new CoreException(new Status(IStatus.ERROR, WorkItemServicePlugin.PLUGIN_ID, Status.ERROR, Messages.getClientString("XMLMapReader.PARSE_EXCEPTION"), x)); //$NON-NLS-1$
        } catch (IOException x) {            
            throw new CoreException(new Status(IStatus.ERROR, WorkItemServicePlugin.PLUGIN_ID, Status.ERROR, Messages.getClientString("XMLMapReader.PARSE_EXCEPTION"), x)); //$NON-NLS-1$
        }
        
    }

}
