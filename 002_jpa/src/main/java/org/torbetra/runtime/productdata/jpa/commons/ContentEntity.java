package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * Holds the XML of one ToC entry or generation; each {@link ContentContainer} refers to its own
 * content one-to-one.
 */
@Entity
@Table(name = "IPS_CONTENT")
public class ContentEntity {

    @Id
    @Column(length = 22)
    private String id = IdGenerator.newId();

    @Lob
    @Column(nullable = false)
    private String xml;

    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "JPA")
    public ContentEntity() {
        // JPA default constructor
    }

    public ContentEntity(String xml) {
        this();
        this.xml = xml;
    }

}
