/*
 * Parses an XML document at a URL into a map from each map element's id to a map of its entries'
 * key and value attributes. A SAX handler keeps the inner map being filled in fCurrent: the start
 * of a map with an id opens a new inner map, entry elements add to it, and the end of any map
 * element clears it. Entries outside an open map are therefore dropped. Parser configuration,
 * parse and I/O failures are all wrapped in a CoreException carrying the plug-in id.
 */
package com.ibm.team.workitem.service.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

public class XMLMapReader {

    private static final String MAP = "map"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String ENTRY = "entry"; //$NON-NLS-1$
    private static final String KEY = "key"; //$NON-NLS-1$
    private static final String VALUE = "value"; //$NON-NLS-1$
    
    
    public static Map<String, Map<String, String>> read(String url) throws CoreException {
        try {

            // Keyed by map id; a repeated id replaces the earlier inner map, since HashMap.put
            // overwrites, so two maps with id "a" leave only the second one's entries.
            final Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
            DefaultHandler handler = new DefaultHandler() {
                private Map<String, String> fCurrent;

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    if (MAP.equals(qName)) {
                        // A map element without an id opens nothing, so its entries are skipped
                        // unless an outer map is still open.
                        String id = attributes.getValue(ID);
                        if (id != null) {
                            fCurrent = new HashMap<String, String>();
                            map.put(id, fCurrent);
                        }
                    } else if (fCurrent != null && ENTRY.equals(qName)) {
                        String key = attributes.getValue(KEY);
                        String value = attributes.getValue(VALUE);
                        // Entries missing either attribute are skipped; a repeated key keeps the
                        // last value, so key "k" with value "1" and then with value "2" leaves k
                        // mapped to "2".
                        if (key != null && value != null) {
                            fCurrent.put(key, value);
                        }                                                
                    }
                }                  
                
                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {                    
                    if (MAP.equals(qName)) {
                        // Closing any map, nested or not, clears fCurrent, so entries that follow
                        // a nested map's end inside an outer map are skipped.
                        fCurrent = null;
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
            // The string goes to parse as a system identifier, so it must be a URI the parser can
            // open, not XML text.
            xmlReader.parse(url);
            return map;

        } catch (SAXException x) {
            // All four failure types share this message key and status, so only the wrapped cause
            // tells them apart.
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
