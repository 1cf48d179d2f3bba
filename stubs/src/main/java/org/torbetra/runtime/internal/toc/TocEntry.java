/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.runtime.internal.toc;

import org.w3c.dom.Element;

/**
 * An entry of a table of contents that points to an XML resource on the class path.
 */
public class TocEntry {

    private final String xmlResourceName;

    /**
     * Reads the attribute {@code xmlResourceName} of the given ToC element.
     */
    public TocEntry(Element element) {
        xmlResourceName = element.getAttribute("xmlResourceName"); //$NON-NLS-1$
    }

    /**
     * Returns the class path resource that holds this entry's XML.
     */
    public String getXmlResourceName() {
        return xmlResourceName;
    }

}
