/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.runtime.internal;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.torbetra.annotation.UtilityClass;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for reading DOM elements.
 */
@UtilityClass
public class XmlUtil {

    private XmlUtil() {
        // Only static methods
    }

    /**
     * Returns the first direct child element of {@code parent} with the given tag name, or
     * {@code null} if there is none.
     */
    @CheckForNull
    public static Element getFirstElement(Element parent, String tagName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                return (Element)node;
            }
        }
        return null;
    }

}
