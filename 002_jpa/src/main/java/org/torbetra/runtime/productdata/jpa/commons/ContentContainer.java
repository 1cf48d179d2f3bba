package org.torbetra.runtime.productdata.jpa.commons;

/**
 * Classes that implement this interface hold a reference to an {@link ContentEntity}.
 */
public interface ContentContainer {

    /**
     * Returns the {@link ContentEntity} that contains the XML resource data to be delivered by the
     * table of contents implementation.
     */
    public ContentEntity getXmlResource();

    /**
     * Sets the {@link ContentEntity} that contains the XML resource containing the actual product
     * data.
     */
    public void setXmlResource(ContentEntity xmlResource);

}
