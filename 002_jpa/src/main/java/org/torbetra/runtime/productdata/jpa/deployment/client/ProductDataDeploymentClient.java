package org.torbetra.runtime.productdata.jpa.deployment.client;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torbetra.runtime.internal.IpsStringUtils;
import org.torbetra.runtime.internal.toc.ProductCmptTocEntry;
import org.torbetra.runtime.internal.toc.ReadonlyTableOfContents;
import org.torbetra.runtime.internal.toc.TocEntry;
import org.torbetra.runtime.internal.toc.TocEntryObject;
import org.torbetra.runtime.productdata.jpa.commons.TocUtil;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;

/**
 * Generic Java client to create a new version of a ToC on the server.
 * The version is not immediately visible for deployment. To deploy it, multiple calls
 * for ToC products, tables and enums need to be made.
 * <p>
 * The client must be configured, using a {@linkplain Builder}. Please see the documentation there.
 * 
 */
public class ProductDataDeploymentClient {

    /**
     * Wildcard marker which can be used as a placeholder for the <em>model version</em> and
     * <em>version</em> parameters in a ToC path.
     */
    public static final String ANY_WILDCARD = "*";

    /**
     * The <code>null</code> or {@linkplain ReadonlyTableOfContents ToC}. If <code>null</code>, only
     * an empty ToC version will be created on the server.
     */
    @CheckForNull
    private final ReadonlyTableOfContents tableOfContents;

    /**
     * Name of the ToC, for identifying it on the server.
     */
    private final String tocName;

    /**
     * Model version of the ToC, for identifying it on the server.
     */
    private final String modelVersion;

    /**
     * (Minor) version of the ToC, for identifying it on the server.
     */
    private final String version;

    /**
     * The base path for the URL to the REST API.
     */
    private final WebTarget restApi;

    /**
     * The precomputed base path for uploading ToC version data and passing parameters for finding
     * or creating the right ToC and ToC version.
     */
    private final WebTarget versionApi;

    /**
     * Optional deployment user for authentication, may be <code>null</code>.
     */
    @CheckForNull
    private final String deployUser;

    /**
     * Optional deployment password for authentication, may be <code>null</code>.
     */
    @CheckForNull
    private final String deployPassword;

    /**
     * Handler for successful messages, default writes to standard output.
     */
    private Consumer<String> successHandler = System.out::println;
    /**
     * Handler for error messages, default writes to standard error.
     */
    private Consumer<String> failureHandler = System.err::println;

    /**
     * Constructs a REST client to create ToCs and deploy them. Use {@link Builder} to create it.
     * 
     * @param restApi the base REST API endpoint
     * @param tableOfContents the valid {@link ReadonlyTableOfContents} or <code>null</code>. If
     *            <code>null</code>, the server will only create a ToC version on the server.
     * @param tocName the name of the ToC on the server
     * @param modelVersion the model version of the deployed ToC
     * @param version the product data version of the deployed ToC
     * @param deployUser the user name of the deployment user, or <code>null</code> if
     *            authentication is not enabled
     * @param deployPassword the password of the deployment user for HTTP Basic Auth, or
     *            <code>null</code> if authentication is not enabled
     * 
     * @throws NullPointerException if one of the required parameters is <code>null</code>
     */
    public ProductDataDeploymentClient(WebTarget restApi, @CheckForNull ReadonlyTableOfContents tableOfContents,
            String tocName,
            String modelVersion, String version, @CheckForNull String deployUser, @CheckForNull String deployPassword) {
        super();
        this.restApi = Objects.requireNonNull(restApi, "restApi must not be null");
        this.tableOfContents = tableOfContents;
        this.tocName = Objects.requireNonNull(tocName, "tocName must not be null");
        this.modelVersion = Objects.requireNonNull(modelVersion, "modelVersion must not be null");
        this.version = Objects.requireNonNull(version, "version must not be null");
        this.deployUser = deployUser;
        this.deployPassword = deployPassword;
        // If either version part is a wildcard, both segments are left out and versionApi ends at
        // the ToC name. For example, name "m", model version "1" and version "*" give
        // productdata/versions/m. The deploy methods reject this state through
        // checkVersionParameters.
        WebTarget productData = this.restApi.path(ProductDataDeploymentAPI.PRODUCTDATA);
        WebTarget api = productData.path(ProductDataDeploymentAPI.VERSIONS).path(tocName);
        if (!isWildcard(modelVersion) && !isWildcard(version)) {
            api = api.path(modelVersion);
            api = api.path(version);
        }
        versionApi = api;
    }

    /**
     * An empty value is treated the same as "*".
     */
    private static boolean isWildcard(String param) {
        return ANY_WILDCARD.equals(param) || IpsStringUtils.isEmpty(param);
    }

    /**
     * Sets a handler for successful messages (like the Id's of created resources). By default this
     * is <code>System.out::println</code>.
     * 
     * @param successHandler the consumer for each successful message string
     */
    protected void setSuccessHandler(Consumer<String> successHandler) {
        this.successHandler = successHandler;
    }

    /**
     * Sets a handler for failures (like bad HTTP return codes). By default this is
     * <code>System.err::println</code>.
     * 
     * @param failureHandler consumer for all failure message strings
     */
    protected void setFailureHandler(Consumer<String> failureHandler) {
        this.failureHandler = failureHandler;
    }

    /**
     * A blank user gives an empty string, which callers still send as the Authorization header
     * value. Otherwise the value is "Basic " followed by the Base64 of "user:password".
     */
    protected String getAuthHeader() {
        if (IpsStringUtils.isBlank(deployUser)) {
            return "";
        }
        return "Basic " + Base64.getEncoder().encodeToString((deployUser + ":" + deployPassword).getBytes());
    }

    /**
     * Deploys the complete ToC to the configured ToC location. This method performs multiple rest
     * calls and returns as soon as the first call fails.
     * 
     * @param user the user which deploys the product data
     * @param comment a description for the deployed product data, for example a commit message
     * @return <code>true</code> if all ToC entries could be deployed, else <code>false</code>
     * @throws MissingArgumentException if the version or model version are wildcards
     */
    public boolean deployAll(@CheckForNull String user, @CheckForNull String comment) {
        // COMPLETE moves PENDING to DEPLOYED, so it must run last, after all entries are uploaded.
        // The && short-circuits, so the first failing step ends the run and the version is never
        // completed.
        return createTocVersion(user, comment)
                && deployProducts()
                && deployTables()
                && deployEnums()
                && updateStatus(ProductDataDeploymentAPI.StatusTransition.COMPLETE).isPresent();
    }

    /**
     * Creates a new empty ToC version, the user can later add specific versions of products, tables
     * and enums.
     * 
     * @param user the user which deploys the product data
     * @param comment a description for the deployed product data, for example a commit message
     * @return <code>true</code> if the ToC version was successfully created, else
     *             <code>false</code>
     */
    public boolean createTocVersion(@CheckForNull String user, @CheckForNull String comment) {
        // Throws MissingArgumentException before any request is sent if either version part is a
        // wildcard.
        checkVersionParameters();
        Response response = versionApi
                .queryParam(ProductDataDeploymentAPI.USER, user)
                .queryParam(ProductDataDeploymentAPI.COMMENT, comment)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .header(HttpHeaders.AUTHORIZATION, getAuthHeader())
                .post(Entity.entity("", MediaType.TEXT_PLAIN));
        // Any status from 300 upward counts as a failure, including 3xx.
        if (response.getStatus() >= 300) {
            failureHandler.accept(String.format("Creating new ToC version %s/%s/%s failed with response %s: %s",
                    tocName, modelVersion, version, response.getStatus(), getResponseBody(response)));
            return false;
        }
        successHandler.accept(String.format("New ToC version %s/%s/%s created (%s %s)",
                tocName, modelVersion, version, response.getStatus(), response.getStatusInfo()));
        response.close();
        return true;
    }

    /**
     * Checks whether the service is available. An auth header is always sent.
     * 
     * @return the {@link Response} to the request. Status should be 200 if the service is
     *             available.
     */
    public Response checkService() {
        // Uses the productdata root rather than versionApi, so this works with wildcard versions.
        // The returned Response is not checked here.
        return restApi.path(ProductDataDeploymentAPI.PRODUCTDATA)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .header(HttpHeaders.AUTHORIZATION, getAuthHeader())
                .get();
    }

    /**
     * Creates the products on the server side which are in the configured ToC.
     * 
     * @return <code>true</code> if every single product could be deployed, else <code>false</code>
     * @throws MissingArgumentException if the version or the model version are wildcards
     */
    public boolean deployProducts() {
        // The version check and the ToC null check below both run before the first product
        // request.
        checkVersionParameters();
        // A client built without a ToC fails here with NullPointerException.
        for (ProductCmptTocEntry tocEntry : Objects.requireNonNull(tableOfContents,
                "tableOfContents must not be null")
                        .getProductCmptTocEntries()) {

            // The id is URL-encoded so that characters such as '/' stay inside one path segment.
            // Products also send the kind and version ids, which deployEntries does not.
            Response response = versionApi.path(ProductDataDeploymentAPI.PRODUCTS)
                    .path(urlEncode(tocEntry.getIpsObjectId()))
                    .queryParam(ProductDataDeploymentAPI.KIND_ID, tocEntry.getKindId())
                    .queryParam(ProductDataDeploymentAPI.VERSION_ID, tocEntry.getVersionId())
                    .queryParam(ProductDataDeploymentAPI.IPS_OBJECT_Q_NAME, tocEntry.getIpsObjectQualifiedName())
                    .queryParam(ProductDataDeploymentAPI.IMPLEMENTATION_CLASS_NAME,
                            tocEntry.getImplementationClassName())
                    .queryParam(ProductDataDeploymentAPI.GENERATION_IMPL_CLASS_NAME,
                            tocEntry.getGenerationImplClassName())
                    .request(MediaType.APPLICATION_XML)
                    .header(HttpHeaders.AUTHORIZATION, getAuthHeader())
                    .post(Entity.entity(getXml(tocEntry), MediaType.APPLICATION_XML));

            // Stops at the first failing entry. Entries sent before it are not rolled back here.
            if (!checkSuccess(response, tocEntry)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Creates the tables on the server side which are in the configured ToC.
     * 
     * @return <code>true</code> if every single table could be deployed, else <code>false</code>
     * @throws MissingArgumentException if the version or the model version are wildcards
     */
    public boolean deployTables() {
        // The ToC null check is evaluated as an argument, so it runs before deployEntries checks
        // the versions.
        return deployEntries(ProductDataDeploymentAPI.TABLES,
                Objects.requireNonNull(tableOfContents, "tableOfContents must not be null").getTableTocEntries());
    }

    /**
     * Creates the enums on the server side which are in the configured ToC.
     * 
     * @return <code>true</code> if every single enum could be deployed, else <code>false</code>
     * @throws MissingArgumentException if the version or the model version are wildcards
     */
    public boolean deployEnums() {
        return deployEntries(ProductDataDeploymentAPI.ENUMS,
                Objects.requireNonNull(tableOfContents, "tableOfContents must not be null")
                        .getEnumContentTocEntries());
    }

    /**
     * Shared by tables and enums. Only the qualified name and the implementation class are sent as
     * parameters.
     */
    private boolean deployEntries(String type, List<? extends TocEntryObject> tocEntries) {
        checkVersionParameters();
        for (TocEntryObject tocEntry : tocEntries) {
            Response response = createSimpleTocEntry(type,
                    tocEntry.getIpsObjectId(),
                    tocEntry.getIpsObjectQualifiedName(),
                    tocEntry.getImplementationClassName(),
                    getXml(tocEntry));

            if (!checkSuccess(response, tocEntry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The second argument only names tocPath in the message, so both cases use the varargs
     * constructor.
     */
    private void checkVersionParameters() throws Builder.MissingArgumentException {
        if (isWildcard(modelVersion)) {
            throw new Builder.MissingArgumentException("modelVersion", "tocPath");
        }
        if (isWildcard(version)) {
            throw new Builder.MissingArgumentException("version", "tocPath");
        }
    }

    /**
     * Updates the status of the ToC version to the specified ToC version status according to the
     * {@link ProductDataDeploymentAPI.StatusTransition}.
     * 
     * @param transition which should be applied from the current status to a new one
     * 
     * @return the new status as a {@code String} if successful, otherwise an empty optional
     */
    public Optional<String> updateStatus(ProductDataDeploymentAPI.StatusTransition transition) {
        // Unlike the deploy calls, there is no version check here, so with a wildcard the request
        // goes to the path that ends at the ToC name.
        Response response = versionApi.path(ProductDataDeploymentAPI.STATUS)
                .queryParam(ProductDataDeploymentAPI.STATUS_TRANSITION, transition)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .header(HttpHeaders.AUTHORIZATION, getAuthHeader())
                .put(Entity.entity("", MediaType.TEXT_PLAIN));

        // Only exactly 200 counts as success, so 201 or 204 are reported as failures. On success
        // the response body is taken as the new status text.
        if (Response.Status.OK.getStatusCode() == response.getStatus()) {
            String newStatus = getResponseBody(response);
            successHandler.accept(String.format("Updated ToC version %s/%s/%s status to %s (%s %s)",
                    tocName, modelVersion, version, newStatus, response.getStatus(), response.getStatusInfo()));
            return Optional.of(newStatus);
        }
        failureHandler.accept(String.format("Updating ToC version %s/%s/%s status(%s) failed with response %s: %s",
                tocName, modelVersion, version, transition, response.getStatus(),
                getResponseBody(response)));
        return Optional.empty();
    }

    /**
     * Any status from 300 upward is a failure. Either way exactly one handler message is written
     * per entry.
     */
    private boolean checkSuccess(Response response, TocEntryObject tocEntry) {
        if (response.getStatus() >= 300) {
            logFailure(response, tocEntry);
            return false;
        }
        logSuccess(response, tocEntry);
        response.close();
        return true;
    }

    private void logFailure(Response response, TocEntryObject tocEntry) {
        failureHandler.accept(String.format("Creating %s content %s failed with response %s: %s",
                tocEntry.getClass().getSimpleName(), tocEntry.getIpsObjectId(),
                response.getStatus(), getResponseBody(response)));
    }

    /**
     * readEntity consumes the entity, so every caller reads each response body at most once,
     * through this method.
     */
    private String getResponseBody(Response response) {
        String content = response.readEntity(String.class);
        // For an HTML page, keeps only the text between the first <body> and the last </body> and
        // strips all tags. For example, "<html><body><h1>Not Found</h1></body></html>" becomes
        // "Not Found". Any other body is returned unchanged.
        Pattern pattern = Pattern.compile("<body>([\\s\\S]*)</body>");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1).replaceAll("<.*?>", "");
        }
        return content;
    }

    private void logSuccess(Response response, TocEntryObject tocEntry) {
        successHandler.accept(String.format("Created %s content %s (%s %s)",
                tocEntry.getClass().getSimpleName(), tocEntry.getIpsObjectId(),
                response.getStatus(), response.getStatusInfo()));
    }

    private Response createSimpleTocEntry(String type,
            String ipsObjectId,
            String ipsObjectQName,
            String implementationClassName,
            String xml) {

        // The id is encoded as a single path segment, the same as for products.
        return versionApi.path(type).path(urlEncode(ipsObjectId))
                .queryParam(ProductDataDeploymentAPI.IPS_OBJECT_Q_NAME, ipsObjectQName)
                .queryParam(ProductDataDeploymentAPI.IMPLEMENTATION_CLASS_NAME, implementationClassName)
                .request(MediaType.APPLICATION_XML)
                .header(HttpHeaders.AUTHORIZATION, getAuthHeader())
                .post(Entity.entity(xml, MediaType.APPLICATION_XML));
    }

    /**
     * Deletes a ToC version on the server side for the configured ToC.
     * 
     * @param status {@link TocVersionEntity.Status}, optional
     * 
     * @return <code>true</code> if the response status indicates that the deletion was successful,
     *             else <code>false</code>
     */
    public boolean delete(@CheckForNull TocVersionEntity.Status status) {
        // No version check is made. With wildcard versions the path ends at the ToC name.
        Response response = versionApi
                .queryParam(ProductDataDeploymentAPI.STATUS, status)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .header(HttpHeaders.AUTHORIZATION, getAuthHeader())
                .delete();

        // Only exactly 200 counts as a successful deletion.
        if (Response.Status.OK.getStatusCode() == response.getStatus()) {
            successHandler.accept(String.format("Deleted ToC version %s/%s/%s (%s %s) %s",
                    tocName, modelVersion, version, response.getStatus(), response.getStatusInfo(),
                    getResponseBody(response)));
            return true;
        }
        failureHandler.accept(String.format("Deleting ToC version %s/%s/%s failed with response %s: %s",
                tocName, modelVersion, version, response.getStatus(), getResponseBody(response)));
        return false;
    }

    /**
     * Encodes the IPS object id or other name into a URL segment.
     */
    private String urlEncode(String ipsObjectId) {
        // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
        // checked exception. URLEncoder uses form encoding, so a space becomes "+".
        try {
            return URLEncoder.encode(ipsObjectId, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(StandardCharsets.UTF_8.name() + " should be supported", e);
        }
    }

    /**
     * The resource is read through the class loader of the entry's class, so the XML must be
     * visible to that loader. A missing resource raises a RuntimeException.
     */
    private static String getXml(TocEntry tocEntry) {
        String xml;
        try (InputStream inputStream = tocEntry.getClass().getClassLoader()
                .getResourceAsStream(tocEntry.getXmlResourceName())) {
            if (inputStream == null) {
                throw new RuntimeException("Can't find resource " + tocEntry.getXmlResourceName() +
                        " for toc entry " + tocEntry);
            }
            try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name())) {
                // "\\A" matches only at the start of input, so next() returns the whole stream as
                // one token. An empty resource makes next() throw NoSuchElementException.
                xml = scanner.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't read xml from resource " + tocEntry.getXmlResourceName() +
                    " for toc entry " + tocEntry);
        }
        return xml;
    }

    /**
     * A builder for a {@linkplain ProductDataDeploymentClient} instance which is immutable.
     * 
     */
    public static class Builder {

        /** The base path for the URL to the REST API. */
        private WebTarget restApi;

        /**
         * Optional path to a ToC file on the local file system, for parsing and deploying the
         * {@link TocEntry}'s to the server. This may have a format like
         * <code>my_path/to/model/{modelName}-{version}.toc.xml</code>.
         */
        @CheckForNull
        private String tocPath;

        /**
         * The name of the ToC used for uploading. This may be a specialized version of the one in
         * the ToC file like <code>{modelName}-special</code> for custom versions and or types of
         * ToCs.
         */
        @CheckForNull
        private String tocName;

        /**
         * The <em>major</em> version of the ToC like <i>1</i> for version <i>1.2.3</i> used
         * generally to denote the version of the model.
         */
        @CheckForNull
        private String modelVersion;

        /**
         * The <em>minor</em> part of a version of a ToC like <i>2</i> for version <i>1.2.3</i>
         * used generally to denote different deployments using the same <i>model version</i>.
         */
        @CheckForNull
        private String version;

        /**
         * The parsed {@linkplain ReadonlyTableOfContents ToC} from given tocPath.
         */
        @CheckForNull
        private ReadonlyTableOfContents tableOfContents;

        /** Optional user for deployment operations. */
        private String deployUser = "";

        /** Optional password for deployment operations. */
        private String deployPassword = "";

        /**
         * Handler for successful messages, default writes to standard output.
         */
        private Consumer<String> successHandler = System.out::println;

        /**
         * Handler for error messages, default writes to standard error.
         */
        private Consumer<String> failureHandler = System.err::println;

        /**
         * A private constructor, the Builder is created in a fluent way. The instance methods
         * return new instances of the Builder with modified or same contents. The only possible
         * starting point should be the 'forApi(...)' method.
         * 
         * @param restApi the base path for the URL to the REST API
         */
        private Builder(WebTarget restApi) {
            this.restApi = restApi;
        }

        /**
         * Every with-method works on a copy, so a shared Builder is never changed by with-calls. A
         * new field must also be copied here, or the next with-call drops it.
         */
        private Builder copy() {
            Builder builder = new Builder(restApi);
            builder.tocPath = tocPath;
            builder.tocName = tocName;
            builder.modelVersion = modelVersion;
            builder.version = version;
            builder.tableOfContents = tableOfContents;
            builder.deployUser = deployUser;
            builder.deployPassword = deployPassword;
            builder.successHandler = successHandler;
            builder.failureHandler = failureHandler;
            return builder;
        }

        /**
         * Creates a new Builder.
         * 
         * @param restApi The WebTarget for the specific version of the API to work with.
         * @return a new Builder instance
         */
        public static Builder forApi(WebTarget restApi) {
            return new Builder(restApi);
        }

        /**
         * Sets the optional path to a ToC file for parsing and deploying the model entries to the
         * ToC server. If no model version is given, the path is used to extract it. If no version
         * is given, it is taken from the table of contents. The implementation tries to load the
         * table of contents from the given path.
         * 
         * @param tocPath the path to the ToC file
         * @return a builder for chaining
         */
        public Builder withTocPath(@CheckForNull String tocPath) {
            Builder builder = copy();
            builder.tocPath = tocPath;
            return builder;
        }

        /**
         * Sets the name of the ToC used for uploading or search. This may be a specialized version
         * of the one in the ToC file like <code>{modelName}-special</code> for custom versions and
         * or types of ToCs.
         * 
         * @param tocName the name of the ToC, for example <code>{modelName}-special</code>
         * @return a Builder for chaining
         */
        public Builder withTocName(String tocName) {
            Builder builder = copy();
            // Rejected early because build() passes tocName straight to the client constructor,
            // which also requires it.
            builder.tocName = Objects.requireNonNull(tocName, "tocName must not be null");
            return builder;
        }

        /**
         * Sets the <em>major</em> version of the ToC like <i>1</i> for version <i>1.2.3</i> used
         * generally to denote the version of the model.
         * Use {@link ProductDataDeploymentClient#ANY_WILDCARD} if you need to indicate a wildcard.
         * 
         * @param modelVersion the major version or the wildcard
         * @return a Builder for chaining
         * @see ProductDataDeploymentClient#ANY_WILDCARD
         */
        public Builder withModelVersion(@CheckForNull String modelVersion) {
            Builder builder = copy();
            builder.modelVersion = modelVersion;
            return builder;
        }

        /**
         * Sets the <em>minor</em> part of a version of a ToC like <i>2</i> for version <i>1.2.3</i>
         * used generally to denote different deployments using the same <i>model version</i>.
         * Use {@link ProductDataDeploymentClient#ANY_WILDCARD} if you need to indicate a wildcard.
         * 
         * @param version the minor version or wildcard
         * @return a Builder for chaining
         * @see ProductDataDeploymentClient#ANY_WILDCARD
         */
        public Builder withVersion(@CheckForNull String version) {
            Builder builder = copy();
            builder.version = version;
            return builder;
        }

        /**
         * Registers a handler for successful messages (like the Id's of created resources). By
         * default this is <code>System.out::println</code>.
         * 
         * @param successHandler the consumer for each successful message string
         * @return a Builder for chaining
         */
        public Builder withSuccessHandler(Consumer<String> successHandler) {
            Builder builder = copy();
            builder.successHandler = successHandler;
            return builder;
        }

        /**
         * Registers a handler for failures (like bad HTTP return codes). By default this is
         * <code>System.err::println</code>.
         * 
         * @param failureHandler the consumer for all failure messages
         * @return a Builder for chaining
         */
        public Builder withFailureHandler(Consumer<String> failureHandler) {
            Builder builder = copy();
            builder.failureHandler = failureHandler;
            return builder;
        }

        /**
         * Sets the HTTP Basic Auth user name and password of the deployment user for the client to
         * use with all REST API calls.
         * <p>
         * If the user name is not blank, the credentials are sent with each client request as HTTP
         * Basic Authentication header value.
         * 
         * @param username the deployment user name, may be <code>null</code>
         * @param password the deployment password, may be <code>null</code>
         * @return a Builder for chaining
         */
        public Builder withAuthentication(String username, String password) {
            Builder builder = copy();
            // The defaults are empty strings. A blank user name means no credentials are sent.
            builder.deployUser = username;
            builder.deployPassword = password;
            return builder;
        }

        /**
         * Builds the {@link ProductDataDeploymentClient}. Note that the table of contents may be
         * <code>null</code>, allowing to only create a new ToC version on the server. Note that the
         * parameters may have wildcards that are only possibly resolvable at runtime. An example
         * would be "*" for the {@link #withModelVersion(String)} value if the ToC path is not set
         * or can only be known after it has been deployed on the server.
         * 
         * @throws MissingArgumentException if any or all compulsory parameters are not valid
         *             (<code>null</code> or empty).
         */
        @SuppressFBWarnings(value = "NP_NULL_PARAM_DEREF", justification = "all possible nulls are checked")
        public ProductDataDeploymentClient build() throws MissingArgumentException {
            // build() writes the resolved values into this Builder rather than a copy, so a second
            // build() reuses the loaded ToC and the resolved versions.
            if (tocPath != null) {
                // The ToC is loaded first so that the version can be read from it below.
                tableOfContents = getTableOfContents();
            }
            // Without an explicit model version it is parsed from the ToC path. Without both,
            // nothing identifies the ToC.
            if (modelVersion == null) {
                if (tocPath == null) {
                    throw new MissingArgumentException("modelVersion", "tocPath");
                }
                modelVersion = TocUtil.getModelVersionFromToC(tocPath);
            }
            // An unset version becomes the ToC's product data version, or the wildcard when no ToC
            // is given.
            if (version == null) {
                version = getVersionFromToC();
            }
            // tocName may still be null here. The constructor rejects it with
            // NullPointerException.
            ProductDataDeploymentClient client = new ProductDataDeploymentClient(restApi, tableOfContents, tocName,
                    modelVersion, version, deployUser, deployPassword);
            client.setSuccessHandler(successHandler);
            client.setFailureHandler(failureHandler);
            return client;
        }

        protected WebTarget getRestApi() {
            return restApi;
        }

        @CheckForNull
        protected String getTocPath() {
            return tocPath;
        }

        @CheckForNull
        protected String getTocName() {
            return tocName;
        }

        @CheckForNull
        protected String getModelVersion() {
            return modelVersion;
        }

        @CheckForNull
        protected String getVersion() {
            return version;
        }

        protected String getDeployUser() {
            return deployUser;
        }

        protected String getDeployPassword() {
            return deployPassword;
        }

        private String getVersionFromToC() throws MissingArgumentException {
            // This branch is only reached when the ToC is already set, so getTableOfContents
            // returns the cached instance without loading.
            if (tableOfContents != null) {
                ReadonlyTableOfContents toc = getTableOfContents();
                return toc.getProductDataVersion();
            }

            return ANY_WILDCARD;
        }

        /**
         * The ToC is loaded lazily once and then cached. A missing path raises
         * MissingArgumentException.
         */
        protected ReadonlyTableOfContents getTableOfContents() throws MissingArgumentException {
            if (tableOfContents == null) {
                if (tocPath == null) {
                    throw new MissingArgumentException("tocPath");
                }
                tableOfContents = TocUtil.loadTableOfContents(tocPath);
            }
            return tableOfContents;
        }

        public static class MissingArgumentException extends RuntimeException {

            private static final long serialVersionUID = 1L;

            /**
             * A single name selects this constructor over the varargs one, because Java prefers
             * the non-varargs overload.
             */
            public MissingArgumentException(String arg) {
                super("The argument " + arg + " is missing.");
            }

            public MissingArgumentException(String... args) {
                super("At least one of the arguments " + Arrays.toString(args) + " must be supplied.");
            }

        }
    }

}
