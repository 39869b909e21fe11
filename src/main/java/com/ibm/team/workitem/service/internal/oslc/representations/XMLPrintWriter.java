/*
 * A small XML writer that prints tags, attributes and literals directly to a PrintWriter, turning
 * namespace URIs into qualified names through a Jena PrefixMapping. Every builder method returns
 * this so calls can chain: startTag opens a tag, attribute and writePrefixDeclarations add to it,
 * and closeStartTag or endTag() finishes it. Values are printed as given, so callers must pass
 * text that is already valid XML.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.hp.hpl.jena.shared.PrefixMapping;

import java.io.PrintWriter;
import java.util.Map;

public class XMLPrintWriter {

    private final PrefixMapping fPrefixMap;
    private final PrintWriter fWriter;

    public XMLPrintWriter(PrefixMapping prefixMap, PrintWriter writer) {
        this.fPrefixMap = prefixMap;
        this.fWriter = writer;
    }

    /**
     * Leaves the tag open so that attributes and prefix declarations can follow.
     */
    public XMLPrintWriter startTag(String nsUri, String localName) {
        fWriter.print('<');
        fWriter.print(qName(nsUri, localName));
        return this;
    }

    public XMLPrintWriter closeStartTag() {
        fWriter.print('>');
        return this;
    }

    public XMLPrintWriter endTag(String nsUri, String localName) {
        fWriter.print("</"); //$NON-NLS-1$
        fWriter.print(qName(nsUri, localName));
        fWriter.println('>');
        return this;
    }

    public XMLPrintWriter endTag() {
        fWriter.println("/>"); //$NON-NLS-1$
        return this;
    }

    public XMLPrintWriter attribute(String nsUri, String localName, String value) {
        attribute(qName(nsUri, localName), value);
        return this;
    }

    public XMLPrintWriter attribute(String qName, String value) {
        fWriter.print(' ');
        fWriter.print(qName);
        fWriter.print('=');
        fWriter.print(quote(value));
        return this;
    }

    public XMLPrintWriter literal(String literal) {
        fWriter.print(literal);
        return this;
    }

    /**
     * Must run while a start tag is open; it writes one declaration per mapping, with the empty
     * prefix becoming the default xmlns, each on its own line.
     */
    public XMLPrintWriter writePrefixDeclarations() {
        for (Map.Entry<String, String> entry : this.fPrefixMap.getNsPrefixMap().entrySet()) {
            String prefix = entry.getKey();
            if ("".equals(prefix)) { //$NON-NLS-1$
                fWriter.print("xmlns"); //$NON-NLS-1$
            } else {
                fWriter.print("xmlns:"); //$NON-NLS-1$
            }
            fWriter.print(entry.getKey());
            fWriter.print('=');
            fWriter.println(quote(entry.getValue()));
        }
        return this;
    }

    public XMLPrintWriter newLine() {
        fWriter.println();
        return this;
    }

    /**
     * A namespace mapped to the empty prefix yields the bare local name; for example, prefix rdf
     * and local name about give rdf:about.
     */
    private String qName(String nsUri, String localName) {
        String prefix = fPrefixMap.getNsURIPrefix(nsUri);
        if ("".equals(prefix)) {//$NON-NLS-1$ 
            return localName;
        }
        return new StringBuilder(String.valueOf(prefix)).append(":").append(localName).toString(); //$NON-NLS-1$
    }

    /**
     * Wraps the value in double quotes exactly as it is.
     */
    private String quote(String value) {
        return new StringBuilder(String.valueOf((char) 34)).append(value).append((char) 34).toString();
    }

    public void flush() {
        fWriter.flush();
    }
}
