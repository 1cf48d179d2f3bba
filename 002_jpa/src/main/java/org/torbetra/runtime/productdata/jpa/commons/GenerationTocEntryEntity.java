/*
 * JPA entity for one dated generation of a product component entry. It holds a validFrom
 * timestamp, its own XML content and a required link back to the owning ProductCmptTocEntryEntity,
 * which addGenerationEntry on that entity fills in.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "IPS_GENERATION_TOC_ENTRY")
public class GenerationTocEntryEntity implements ContentContainer {

    /**
     * The key is assigned by IdGenerator when the object is created, so it exists before
     * persisting; the column holds at most 22 characters.
     */
    @Id
    @Column(length = 22)
    private String id = IdGenerator.newId();

    @Column(nullable = false)
    private LocalDateTime validFrom;

    /**
     * Content loads lazily, and every persist, merge or remove of this entry cascades to it.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false, cascade = CascadeType.ALL)
    private ContentEntity xmlResource;

    /**
     * This owning side writes PRODUCT_CMPT_ID. The two-argument constructor leaves it null, so it
     * must be set before the entry is saved.
     */
    @JoinColumn(name = "PRODUCT_CMPT_ID")
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private ProductCmptTocEntryEntity productCmptEntry;

    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "JPA")
    public GenerationTocEntryEntity() {
        // JPA default constructor
    }

    public GenerationTocEntryEntity(LocalDateTime validFrom, ContentEntity xmlResource) {
        this();
        this.validFrom = validFrom;
        this.xmlResource = xmlResource;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
    }

    @Override
    public ContentEntity getXmlResource() {
        return xmlResource;
    }

    @Override
    public void setXmlResource(ContentEntity xmlResource) {
        this.xmlResource = xmlResource;
    }

    public ProductCmptTocEntryEntity getProductCmptEntry() {
        return productCmptEntry;
    }

    public void setProductCmptEntry(ProductCmptTocEntryEntity productCmptEntry) {
        this.productCmptEntry = productCmptEntry;
    }

}
