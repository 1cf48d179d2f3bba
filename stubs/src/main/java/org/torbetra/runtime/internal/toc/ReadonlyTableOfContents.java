/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.runtime.internal.toc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A table of contents read from an XML file: the root element carries the attribute
 * {@code productDataVersion}, and each child element {@code ProductCmpt}, {@code TableContent}
 * or {@code EnumContent} is one entry.
 */
public class ReadonlyTableOfContents {

    private final List<ProductCmptTocEntry> productCmptTocEntries = new ArrayList<>();

    private final List<TocEntryObject> tableTocEntries = new ArrayList<>();

    private final List<TocEntryObject> enumContentTocEntries = new ArrayList<>();

    private String productDataVersion = ""; //$NON-NLS-1$

    /**
     * @param classLoader the class loader that the entries' resources belong to
     */
    public ReadonlyTableOfContents(ClassLoader classLoader) {
        // the entries read their resources through their own class loader
    }

    /**
     * Reads the version and the entries from the ToC's root element.
     */
    public void initFromXml(Element tocElement) {
        productDataVersion = tocElement.getAttribute("productDataVersion"); //$NON-NLS-1$
        for (Node node = tocElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element element = (Element)node;
                switch (element.getNodeName()) {
                    case "ProductCmpt": //$NON-NLS-1$
                        productCmptTocEntries.add(new ProductCmptTocEntry(element));
                        break;
                    case "TableContent": //$NON-NLS-1$
                        tableTocEntries.add(new TocEntryObject(element));
                        break;
                    case "EnumContent": //$NON-NLS-1$
                        enumContentTocEntries.add(new TocEntryObject(element));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public String getProductDataVersion() {
        return productDataVersion;
    }

    public List<ProductCmptTocEntry> getProductCmptTocEntries() {
        return productCmptTocEntries;
    }

    public List<TocEntryObject> getTableTocEntries() {
        return tableTocEntries;
    }

    public List<TocEntryObject> getEnumContentTocEntries() {
        return enumContentTocEntries;
    }

}
