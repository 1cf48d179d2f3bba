/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.runtime.internal.toc;

import org.w3c.dom.Element;

/**
 * A ToC entry for a product component.
 */
public class ProductCmptTocEntry extends TocEntryObject {

    private final String kindId;

    private final String versionId;

    private final String generationImplClassName;

    /**
     * Reads the attributes {@code kindId}, {@code versionId} and {@code generationImplClassName}
     * besides those of every {@link TocEntryObject}.
     */
    public ProductCmptTocEntry(Element element) {
        super(element);
        kindId = element.getAttribute("kindId"); //$NON-NLS-1$
        versionId = element.getAttribute("versionId"); //$NON-NLS-1$
        generationImplClassName = element.getAttribute("generationImplClassName"); //$NON-NLS-1$
    }

    public String getKindId() {
        return kindId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getGenerationImplClassName() {
        return generationImplClassName;
    }

}
