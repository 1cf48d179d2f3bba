/*
 * Reads command-line arguments with picocli and runs a deploy, status or delete subcommand against
 * the product data REST service through a ProductDataDeploymentClient. The root command only
 * prints usage. Each subcommand inherits AbstractCommand.run, which completes the service URL,
 * builds the client from the shared options, checks that the service answers, and only then calls
 * the subcommand's runCommand. On failure the JVM exits with code 1 if the service cannot be
 * reached and code 2 for any other error.
 */
package org.torbetra.runtime.productdata.jpa.deployment.client;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Simple command line interface to upload product data to the product data REST service.
 */
@Command(subcommands = { ProductDataDeploymentClientCLI.Deploy.class, ProductDataDeploymentClientCLI.Status.class,
        ProductDataDeploymentClientCLI.Delete.class }, sortOptions = false,
        customSynopsis = "Usage: <command> <serviceURL> -n=<tocName> [Parameter...]")
public class ProductDataDeploymentClientCLI implements Runnable {

    // Only main and run create instances, each wrapped in a new CommandLine.
    private ProductDataDeploymentClientCLI() {
        // Intentionally left blank, prevents instantiation from outside this class
    }

    @SuppressFBWarnings(value = "DM_EXIT", justification = "the exit code tells scripts how the command ended")
    public static void main(final String[] args) {
        // execute parses the arguments, runs the chosen command and returns picocli's exit code. A
        // failing subcommand never gets here, because it has already ended the JVM with its own
        // code.
        System.exit(new CommandLine(new ProductDataDeploymentClientCLI()).execute(args));
    }

    /**
     * Just print usage when no command was invoked.
     */
    @Override
    public void run() {
        // A fresh CommandLine built from the annotated root class lists the registered subcommands
        // in the usage text.
        new CommandLine(new ProductDataDeploymentClientCLI()).usage(System.err);
    }

    /**
     * Contains the common options and logic.
     */
    @Command(sortOptions = false)
    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR",
            justification = "set by maven")
    public static abstract class AbstractCommand implements Runnable {
        /**
         * Used when the service check does not answer with HTTP 200.
         */
        private final static int EXIT_WITH_SERVER_NOT_ACCESSIBLE = 1;
        /**
         * Used for a false or empty command result and for argument errors from the client
         * builder.
         */
        private final static int EXIT_WITH_ANY_ERROR = 2;

        /**
         * The only positional argument; arity 1 makes picocli reject a call without it.
         */
        @Parameters(index = "0", paramLabel = "<serviceURL>", description = "The URL to the REST API",
                arity = "1")
        private String serviceURL;

        /**
         * May stay null. It is passed unchecked to the builder, and the builder's argument
         * exceptions are reported by run.
         */
        @Option(names = { "-t", "--tocPath" }, paramLabel = "<tocPath>",
                description = { "The path (on the classpath) to the table of contents xml file.",
                        "[REQUIRED] for @|italic deploy|@ and when either @|italic -m/--modelVersion|@ or @|italic -v/--version|@ are missing." })
        @CheckForNull
        private String tocPath;

        @Option(names = { "-n", "--name" }, paramLabel = "<tocName>",
                description = { "The name of the product project to be used in the database." },
                required = true)
        private String tocName;

        @Option(names = { "-m", "--modelVersion" }, paramLabel = "<modelVersion>",
                description = { "The version of the model(s) the product data is based on.",
                        "If this parameter is omitted, the model version is read from the table of contents files of the model(s), which must be on the classpath and referenced in the @|italic <tocPath-without-xml>.model.properties|@ file.",
                        "May be wildcard '*' for status update or delete" })
        @CheckForNull
        private String modelVersion;

        @Option(names = { "-v", "--version" }, paramLabel = "<version>",
                description = { "The version of the product data.",
                        "If this parameter is omitted, the version is read from the table of contents file referenced with the @|italic <tocPath>|@.",
                        "May be wildcard '*' for status update or delete" })
        @CheckForNull
        private String version;

        @Option(names = { "-U", "--deployUser" }, paramLabel = "<deployUser>",
                description = "The user used to authenticate against the deployment service. Do not set this parameter if there is no authentication configured.")
        private String deployUser;

        @Option(names = { "-P", "--deployPassword" }, paramLabel = "<deployPassword>",
                description = "The password used to authenticate against the deployment service.")
        private String deployPassword;

        /**
         * Both fields are assigned only in run, so getProductDataDeploymentClient returns null
         * until run has built the client.
         */
        private WebTarget restApi;
        private ProductDataDeploymentClient productDataDeploymentClient;

        @Override
        @SuppressFBWarnings(value = "DM_EXIT", justification = "FindBugs does not want that we call System.exit")
        public void run() {
            // A URL that already ends with the REST_API suffix is used unchanged. Otherwise the
            // suffix is appended once, so passing either form reaches the same endpoint.
            String apiURL = serviceURL.endsWith(ProductDataDeploymentAPI.REST_API) ? serviceURL
                    : serviceURL + ProductDataDeploymentAPI.REST_API;
            restApi = ClientBuilder.newClient().target(apiURL);
            try {
                // Null options are handed to the builder as they are.
                productDataDeploymentClient = ProductDataDeploymentClient.Builder
                        .forApi(restApi)
                        .withTocName(tocName)
                        .withTocPath(tocPath)
                        .withModelVersion(modelVersion)
                        .withVersion(version)
                        .withAuthentication(deployUser, deployPassword)
                        .build();
                // The service check comes first, so a subcommand never runs against an unreachable
                // service and that case gets its own exit code.
                if (checkProductService()) {
                    if (!runCommand()) {
                        System.exit(EXIT_WITH_ANY_ERROR);
                    }
                } else {
                    System.exit(EXIT_WITH_SERVER_NOT_ACCESSIBLE);
                }
            } catch (ProductDataDeploymentClient.Builder.MissingArgumentException | IllegalArgumentException e) {
                System.err.println(e.getMessage());
                new CommandLine(this).usage(System.err);
                System.exit(EXIT_WITH_ANY_ERROR);
            }
        }

        private boolean checkProductService() {
            Response response = productDataDeploymentClient.checkService();
            // Any status other than 200, redirects included, counts as inaccessible.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                System.err.println(response.getStatus() + ": Cannot access product data service at " + serviceURL);
                // The regex turns each run of adjacent HTML tags, including whitespace between
                // them, into one space. For example, "<html><body>Not found</body></html>" prints
                // as " Not found ".
                System.err.println(response.readEntity(String.class).replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " "));
                return false;
            }
            // On success the response body is echoed together with the URL the user passed, not
            // the completed one.
            System.out.println(response.readEntity(String.class) + " found at " + serviceURL);
            return true;
        }

        /**
         * Meant for runCommand implementations, which run after the client has been built.
         */
        public ProductDataDeploymentClient getProductDataDeploymentClient() {
            return productDataDeploymentClient;
        }

        /**
         * To be implemented by the subcommand like {@link Deploy} or {@link Status}.
         */
        protected abstract boolean runCommand();

    }

    /**
     * The {@code deploy} subcommand CLI.
     */
    @Command(name = "deploy", description = "Deploys all product data referenced in a table of contents.", sortOptions = false,
            showDefaultValues = true)
    public static class Deploy extends AbstractCommand {

        /**
         * If the option is omitted, picocli keeps the field initializer, the JVM's user.name, and
         * showDefaultValues shows it in the help.
         */
        @Option(names = { "-u", "--user" }, paramLabel = "<userName>",
                description = "[OPTIONAL] The name of the user deploying the product data. Uses the current user as default.")
        @CheckForNull
        private String user = System.getProperty("user.name"); // default is current user

        /**
         * Stays null when omitted and is passed to deployAll as it is.
         */
        @Option(names = { "-c", "--comment" }, paramLabel = "<comment>",
                description = "[OPTIONAL] A comment to distinguish the deployed product data.")
        @CheckForNull
        private String comment;

        @Override
        protected boolean runCommand() {
            ProductDataDeploymentClient client = getProductDataDeploymentClient();
            // A false result makes run exit with code 2.
            return client.deployAll(user, comment);
        }
    }

    /**
     * The {@code status} subcommand CLI.
     */
    @Command(name = "status", description = "Updates the status of a product data version.", sortOptions = false)
    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR",
            justification = "set by maven")
    public static class Status extends AbstractCommand {

        /**
         * picocli converts the argument into a constant of the StatusTransition enum.
         */
        @Option(names = { "-x", "--transition" }, paramLabel = "<statusTransition>",
                description = "The change for a product version's status.",
                required = true)
        private ProductDataDeploymentAPI.StatusTransition transition;

        @Override
        protected boolean runCommand() {
            // An empty Optional from updateStatus counts as failure, so run exits with code 2.
            return getProductDataDeploymentClient().updateStatus(transition).isPresent();
        }
    }

    /**
     * The {@code delete} subcommand CLI.
     */
    @Command(name = "delete", description = "Deletes a product data version.", sortOptions = false)
    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR",
            justification = "set by maven")
    public static class Delete extends AbstractCommand {

        /**
         * Null when omitted; that null goes straight to the client's delete call.
         */
        @Option(names = { "-s", "--status" }, paramLabel = "<status>", description = "[OPTIONAL] The status of the version(s) that should be deleted.")
        private TocVersionEntity.Status status;

        @Override
        protected boolean runCommand() {
            // A false result makes run exit with code 2.
            return getProductDataDeploymentClient().delete(status);
        }
    }
}
