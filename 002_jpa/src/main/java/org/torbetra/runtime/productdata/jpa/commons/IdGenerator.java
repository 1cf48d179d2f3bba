package org.torbetra.runtime.productdata.jpa.commons;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

import org.torbetra.annotation.UtilityClass;

/**
 * Creates the ids of the entities.
 */
@UtilityClass
public class IdGenerator {

    private IdGenerator() {
        // Only static methods
    }

    /**
     * Returns a new unique id of 22 characters: the 128 bits of a random UUID in URL-safe Base64
     * without padding.
     */
    public static String newId() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
    }

}
