/*
 * Base JPA entity for one table-of-contents entry. It stores the object id, its qualified name, an
 * implementation class name and its XML content, and it belongs to exactly one TocVersionEntity.
 * Subclasses use joined inheritance and are told apart by the type column.
 * TocVersionEntity.addEntry links an entry to its version.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.eclipse.persistence.annotations.Index;
import org.eclipse.persistence.annotations.Indexes;

/**
 * Each subclass sets its own discriminator value; plain instances of this class are stored with
 * the value basic.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "type")
@DiscriminatorValue("basic")
@Table(name = "IPS_TOC_ENTRY")
@Indexes({
        // VERSION_ID is the default join column of the version field. The index therefore allows
        // each object id at most once per TOC version, and adding a duplicate to one version fails
        // on insert.
        @Index(columnNames = { "IPSOBJECTID", "VERSION_ID" },
                unique = true,
                name = "AK_TOCENTRY_OBJECT_VERSION")
})
public class TocEntryEntity implements ContentContainer {

    @Id
    @Column(length = 22)
    private String id = IdGenerator.newId();

    @Column(nullable = false)
    private String ipsObjectId;

    @Column(nullable = false)
    private String ipsObjectQName;

    // Required owning side of TocVersionEntity.entries. The constructors leave it null, so it must
    // be set, normally through addEntry, before saving.
    @ManyToOne(optional = false)
    private TocVersionEntity version;

    // Content loads lazily and must be present; persist, merge and remove cascade to it.
    @OneToOne(fetch = FetchType.LAZY, optional = false, cascade = CascadeType.ALL)
    private ContentEntity xmlResource;

    @Column(nullable = false)
    private String implementationClassName;

    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "JPA")
    public TocEntryEntity() {
        // JPA default constructor
    }

    // The version is not a parameter and stays unset here.
    public TocEntryEntity(String ipsObjectId, String ipsObjectQName,
            String implementationClassName,
            ContentEntity xmlResource) {
        this();
        this.ipsObjectId = ipsObjectId;
        this.ipsObjectQName = ipsObjectQName;
        this.implementationClassName = implementationClassName;
        this.xmlResource = xmlResource;
    }

    public String getIpsObjectId() {
        return ipsObjectId;
    }

    public void setIpsObjectId(String ipsObjectId) {
        this.ipsObjectId = ipsObjectId;
    }

    public String getIpsObjectQName() {
        return ipsObjectQName;
    }

    public void setIpsObjectQName(String ipsObjectQName) {
        this.ipsObjectQName = ipsObjectQName;
    }

    public TocVersionEntity getVersion() {
        return version;
    }

    public void setVersion(TocVersionEntity version) {
        this.version = version;
    }

    @Override
    public ContentEntity getXmlResource() {
        return xmlResource;
    }

    @Override
    public void setXmlResource(ContentEntity xmlResource) {
        this.xmlResource = xmlResource;
    }

    public String getImplementationClassName() {
        return implementationClassName;
    }

    public void setImplementationClassName(String implementationClassName) {
        this.implementationClassName = implementationClassName;
    }

}
