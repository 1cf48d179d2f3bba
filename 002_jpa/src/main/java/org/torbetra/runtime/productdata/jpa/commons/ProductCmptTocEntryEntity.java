/*
 * JPA entity for a product component entry in the table of contents. Besides the inherited fields,
 * it stores kind and version ids, an optional validTo bound and an optional generation class name.
 * It owns a list of GenerationTocEntryEntity rows. The generation side holds the foreign key, so
 * both sides must be linked, which addGenerationEntry does.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

@Entity
@DiscriminatorValue("Product")
@Table(name = "IPS_PRODUCT_CMPT_TOC_ENTRY")
public class ProductCmptTocEntryEntity extends TocEntryEntity {

    /**
     * Required, like versionId below. The no-argument constructor leaves both null until the
     * setters or JPA fill them in.
     */
    @Column(nullable = false)
    private String kindId;

    @Column(nullable = false)
    private String versionId;

    /**
     * Null is allowed and is stored as an empty column.
     */
    @Column(nullable = true)
    @CheckForNull
    private LocalDateTime validTo;

    @Column(nullable = true)
    @CheckForNull
    private String generationImplClassName;

    /**
     * The mapping is inverse to GenerationTocEntryEntity.productCmptEntry, so only that field
     * decides the stored link. The list loads eagerly, and all operations cascade to the
     * generations.
     */
    @OneToMany(mappedBy = "productCmptEntry", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<GenerationTocEntryEntity> generationEntries = new LinkedList<>();

    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "JPA")
    public ProductCmptTocEntryEntity() {
        super();
    }

    public ProductCmptTocEntryEntity(String ipsObjectId,
            String kindId,
            String versionId,
            String ipsObjectQName,
            String implementationClassName,
            @CheckForNull String generationImplClassName,
            @CheckForNull LocalDateTime validTo,
            ContentEntity xmlResource) {
        super(ipsObjectId, ipsObjectQName, implementationClassName, xmlResource);
        this.kindId = kindId;
        this.versionId = versionId;
        this.validTo = validTo;
        this.generationImplClassName = generationImplClassName;
    }

    public String getKindId() {
        return kindId;
    }

    public void setKindId(String kindId) {
        this.kindId = kindId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    @CheckForNull
    public String getGenerationImplClassName() {
        return generationImplClassName;
    }

    public void setGenerationImplClassName(String generationImplClassName) {
        this.generationImplClassName = generationImplClassName;
    }

    @CheckForNull
    public LocalDateTime getValidTo() {
        return validTo;
    }

    public void setValidTo(LocalDateTime validTo) {
        this.validTo = validTo;
    }

    public List<GenerationTocEntryEntity> getGenerationEntries() {
        return generationEntries;
    }

    /**
     * The list is replaced as given. Its elements do not get their back reference set here, so
     * unlinked generations would not be saved with a link.
     */
    public void setGenerationEntries(List<GenerationTocEntryEntity> generationEntries) {
        this.generationEntries = generationEntries;
    }

    /**
     * The entry is appended and then pointed at this component, keeping both sides consistent.
     * Returning this allows chained calls.
     */
    public ProductCmptTocEntryEntity addGenerationEntry(GenerationTocEntryEntity generationEntry) {
        generationEntries.add(generationEntry);
        generationEntry.setProductCmptEntry(this);
        return this;
    }

}
