package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Converts {@link LocalDateTime} entity attributes to {@link Timestamp} database columns and back.
 * Applied automatically to all {@link LocalDateTime} attributes.
 */
@Converter(autoApply = true)
public class LocalDateTimeConverter implements AttributeConverter<LocalDateTime, Timestamp> {

    /**
     * Null passes through in both directions so nullable columns such as validTo stay null.
     */
    @Override
    @CheckForNull
    public Timestamp convertToDatabaseColumn(@CheckForNull LocalDateTime t) {
        if (t == null) {
            return null;
        }
        return Timestamp.valueOf(t);
    }

    @Override
    @CheckForNull
    public LocalDateTime convertToEntityAttribute(@CheckForNull Timestamp t) {
        if (t == null) {
            return null;
        }
        return t.toLocalDateTime();
    }

}
