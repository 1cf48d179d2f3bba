/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.runtime.internal.toc;

import org.w3c.dom.Element;

/**
 * A ToC entry for one IPS object: a table content, an enum content or a product component.
 */
public class TocEntryObject extends TocEntry {

    private final String ipsObjectId;

    private final String ipsObjectQualifiedName;

    private final String implementationClassName;

    /**
     * Reads the attributes {@code ipsObjectId}, {@code ipsObjectQName} and
     * {@code implementationClassName} of the given ToC element.
     */
    public TocEntryObject(Element element) {
        super(element);
        ipsObjectId = element.getAttribute("ipsObjectId"); //$NON-NLS-1$
        ipsObjectQualifiedName = element.getAttribute("ipsObjectQName"); //$NON-NLS-1$
        implementationClassName = element.getAttribute("implementationClassName"); //$NON-NLS-1$
    }

    public String getIpsObjectId() {
        return ipsObjectId;
    }

    public String getIpsObjectQualifiedName() {
        return ipsObjectQualifiedName;
    }

    public String getImplementationClassName() {
        return implementationClassName;
    }

}
