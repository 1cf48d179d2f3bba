/*
 * Registers the JAX-RS application under the base path ProductDataDeploymentAPI.REST_API, with a
 * public no-argument constructor the container can call.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;

@ApplicationPath(ProductDataDeploymentAPI.REST_API)
public class ProductDataApplication extends Application {

    public ProductDataApplication() {
        // required
    }

}
