package org.torbetra.runtime.productdata.jpa.deployment.service;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

/**
 * All resources of this application are served under the /restapi path.
 */
@ApplicationPath("/restapi")
public class ProductDataApplication extends Application {

    public ProductDataApplication() {
        // required
    }

}
