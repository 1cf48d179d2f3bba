package org.torbetra.runtime.productdata.jpa.deployment.api;

import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;

/**
 * Constants for the REST API of the server for deploying ToCs.
 */
public enum ProductDataDeploymentAPI {
    /**
     * An enum without constants cannot be instantiated, so this type only holds the names shared
     * by client and server.
     */
    ;

    /**
     * URL parameter name for the user.
     */
    public static final String USER = "user";

    /**
     * URL parameter name for the comment.
     */
    public static final String COMMENT = "comment";

    /**
     * URL parameter name for the status transition.
     */
    public static final String STATUS_TRANSITION = "statusTransition";

    /**
     * URL parameter name for the status.
     */
    public static final String STATUS = "status";

    /**
     * URL parameter name for the version ID.
     */
    public static final String VERSION_ID = "versionId";

    /**
     * URL parameter name for the IPS object Q name.
     */
    public static final String IPS_OBJECT_Q_NAME = "ipsObjectQName";

    /**
     * URL parameter name for the implementation class name.
     */
    public static final String IMPLEMENTATION_CLASS_NAME = "implementationClassName";

    /**
     * URL parameter name for the generation impl class name.
     */
    public static final String GENERATION_IMPL_CLASS_NAME = "generationImplClassName";

    /**
     * URL parameter name for the kind ID.
     */
    public static final String KIND_ID = "kindId";

    /**
     * URL path segment for the products.
     */
    public static final String PRODUCTS = "products";

    /**
     * URL path segment for the name.
     */
    public static final String NAME = "name";

    /**
     * URL path segment for the model version.
     */
    public static final String MODEL_VERSION = "modelVersion";

    /**
     * URL path segment for the version.
     */
    public static final String VERSION = "version";

    /**
     * URL path segment for the IPS object ID.
     */
    public static final String IPS_OBJECT_ID = "ipsObjectId";

    /**
     * URL path segment for the enums.
     */
    public static final String ENUMS = "enums";

    /**
     * URL path segment for the tables.
     */
    public static final String TABLES = "tables";

    /**
     * URL path segment for the product data.
     */
    public static final String PRODUCTDATA = "productdata";

    /**
     * URL path segment for the versions.
     */
    public static final String VERSIONS = "versions";

    /**
     * The REST API base URL.
     */
    public static final String REST_API = "/restapi";

    /**
     * A status transition that can be performed on a ToC version.
     */
    public static enum StatusTransition {

        /**
         * Transition from pending to deployed.
         */
        COMPLETE(TocVersionEntity.Status.PENDING, TocVersionEntity.Status.DEPLOYED),

        /**
         * Transition from deployed to active.
         */
        ACTIVATE(TocVersionEntity.Status.DEPLOYED, TocVersionEntity.Status.ACTIVE),

        /**
         * Transition from active to historic.
         */
        DEACTIVATE(TocVersionEntity.Status.ACTIVE, TocVersionEntity.Status.HISTORIC),

        /**
         * Transition from historic to active.
         */
        REACTIVATE(TocVersionEntity.Status.HISTORIC, TocVersionEntity.Status.ACTIVE);

        /**
         * PENDING leads through DEPLOYED to ACTIVE, and ACTIVE and HISTORIC can switch back and
         * forth. No transition leads back to PENDING or DEPLOYED.
         */
        private final TocVersionEntity.Status from;
        private final TocVersionEntity.Status to;

        /**
         * updateStatus passes the constant itself as a query parameter, so its name, e.g.
         * COMPLETE, is what is sent. Renaming a constant changes the request.
         */
        private StatusTransition(TocVersionEntity.Status from, TocVersionEntity.Status to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Returns the from status.
         * 
         * @return the from status
         */
        public TocVersionEntity.Status getFrom() {
            return from;
        }

        /**
         * Returns the to status.
         * 
         * @return the to status
         */
        public TocVersionEntity.Status getTo() {
            return to;
        }

    }

}
