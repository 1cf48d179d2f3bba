/*
 * JPA entity for a table-of-contents entry holding table content. It adds no fields to
 * TocEntryEntity and is marked by the value Table in the inherited type discriminator column.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@DiscriminatorValue("Table")
@Table(name = "IPS_TOC_ENTRY")
public class TableContentTocEntryEntity extends TocEntryEntity {

    public TableContentTocEntryEntity() {
        super();
    }

    public TableContentTocEntryEntity(String ipsObjectId,
            String ipsObjectQName,
            String implementationClassName,
            ContentEntity xmlResource) {
        super(ipsObjectId, ipsObjectQName, implementationClassName, xmlResource);
    }

}
