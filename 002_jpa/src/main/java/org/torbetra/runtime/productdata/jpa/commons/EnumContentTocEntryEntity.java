/*
 * JPA entity for a table-of-contents entry holding enum content. It adds nothing to
 * TocEntryEntity, and its rows are marked by the value Enum in the inherited type discriminator
 * column.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@DiscriminatorValue("Enum")
@Table(name = "IPS_TOC_ENTRY")
public class EnumContentTocEntryEntity extends TocEntryEntity {

    public EnumContentTocEntryEntity() {
        super();
    }

    public EnumContentTocEntryEntity(String ipsObjectId,
            String ipsObjectQName,
            String implementationClassName, ContentEntity xmlResource) {
        super(ipsObjectId, ipsObjectQName, implementationClassName, xmlResource);
    }

}
