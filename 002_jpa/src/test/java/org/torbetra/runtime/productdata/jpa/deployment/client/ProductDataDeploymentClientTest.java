/*
 * Tests that the deployment client refuses incomplete or wildcard arguments itself. The builder
 * targets a port where nothing listens, so a request that did go out would fail with a
 * ProcessingException and not with the MissingArgumentException these tests expect.
 */
package org.torbetra.runtime.productdata.jpa.deployment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.Test;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient.Builder;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient.Builder.MissingArgumentException;

class ProductDataDeploymentClientTest {

    // nothing listens here: a request that is sent fails with a ProcessingException
    private final Builder builder = Builder.forApi(ClientBuilder.newClient().target("http://localhost:1/restapi"))
            .withTocName("cars");

    @Test
    void testBuild_WithoutModelVersionAndTocPath() {
        // Only the ToC name is set, so build throws before any client exists.
        MissingArgumentException e = assertThrows(MissingArgumentException.class, builder::build);

        assertEquals("At least one of the arguments [modelVersion, tocPath] must be supplied.", e.getMessage());
    }

    @Test
    void testDeploy_WildcardVersionsRefusedBeforeAnyRequest() {
        // The model version is the wildcard, and the version is given explicitly.
        ProductDataDeploymentClient anyModelVersion = builder.withModelVersion(ProductDataDeploymentClient.ANY_WILDCARD)
                .withVersion("1").build();
        // without a version and a ToC, the version becomes the wildcard
        ProductDataDeploymentClient anyVersion = builder.withModelVersion("base1.0").build();

        // Each of deployAll, createTocVersion and deployProducts is refused on the client. The
        // exception type shows that no connection was tried.
        assertThrows(MissingArgumentException.class, () -> anyModelVersion.deployAll("me", null));
        assertThrows(MissingArgumentException.class, () -> anyVersion.createTocVersion("me", null));
        assertThrows(MissingArgumentException.class, anyVersion::deployProducts);
    }

}
