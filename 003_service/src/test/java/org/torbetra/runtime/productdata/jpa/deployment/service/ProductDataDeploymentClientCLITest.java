/*
 * Drives ProductDataDeploymentClientCLI through picocli, against the service that TestService
 * serves on localhost. The CLI runs inside this JVM for the success cases, and in a child JVM
 * where the real exit code and printed text matter. Results are read back through
 * TestService.DATABASE. DeploymentMojoTest reuses find and deploy, so both test classes write into
 * the same in-memory database under distinct ToC names.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.torbetra.runtime.productdata.jpa.commons.ProductCmptTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity.Status;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClientCLI;

import picocli.CommandLine;

/**
 * The command line client against the service served on localhost.
 */
class ProductDataDeploymentClientCLITest {

    /**
     * Class-path location of the sample ToC. Deployed without explicit versions, it lands as model
     * version base1.0 and version 2.1, which is where find looks.
     */
    static final String TOC = "org/sample/internal/toc.xml";

    /**
     * Runs the command line as its main method does, without ending the JVM.
     */
    private static int cli(String command, String tocName, String... options) {
        // Arguments are the command, the service URL, -n with the ToC name, then the given
        // options. execute returns picocli's exit code instead of ending the JVM.
        List<String> args = new ArrayList<>(List.of(command, TestService.url(), "-n", tocName));
        args.addAll(Arrays.asList(options));
        return new CommandLine(ProductDataDeploymentClientCLI.class).execute(args.toArray(String[]::new));
    }

    /**
     * Returns null when no such version exists; the delete tests rely on this.
     */
    static TocVersionEntity find(String tocName) {
        return TestService.DATABASE.findTocVersion(tocName, "base1.0", "2.1");
    }

    static void deploy(String tocName) {
        // Deploys through the client with a null user and comment. It fails the calling test
        // unless deployAll reports success.
        assertTrue(ProductDataDeploymentClient.Builder
                .forApi(ClientBuilder.newClient().target(TestService.url() + "/restapi"))
                .withTocName(tocName).withTocPath(TOC).build().deployAll(null, null));
    }

    @Test
    void testCheckService() {
        // A GET on /restapi/productdata answers with the service's name, which is compared with a
        // fresh instance's getName.
        Response response = ClientBuilder.newClient().target(TestService.url() + "/restapi/productdata").request()
                .get();

        assertEquals(200, response.getStatus());
        assertEquals(new ProductDataDeploymentService().getName(), response.readEntity(String.class));
    }

    @Test
    void testDeploy() {
        // -t sets the ToC path, -u the user and -c the comment, as the checks below confirm.
        assertEquals(0, cli("deploy", "cli-deploy", "-t", TOC, "-u", "tester", "-c", "first"));

        TocVersionEntity tocVersion = find("cli-deploy");
        assertEquals(Status.DEPLOYED, tocVersion.getStatus());
        assertEquals("tester", tocVersion.getUser());
        assertEquals("first", tocVersion.getComment());
        Map<String, TocEntryEntity> entries = tocVersion.getEntries().stream()
                .collect(Collectors.toMap(TocEntryEntity::getIpsObjectId, Function.identity()));
        // The three ids show the product component, table and enum entries from the sample ToC.
        assertEquals(Set.of("org.sample.Car 2024-01", "org.sample/Rates", "org.sample.Colors"), entries.keySet());
        ProductCmptTocEntryEntity product = (ProductCmptTocEntryEntity)entries.get("org.sample.Car 2024-01");
        assertEquals("2024-01", product.getVersionId());
        assertEquals("org.sample.CarProductGen", product.getGenerationImplClassName());
        // The product entry carries its generations as two separate generation entries.
        assertEquals(2, product.getGenerationEntries().size());
    }

    @Test
    void testDeploy_GivenVersions() {
        // -m and -v replace the versions that would otherwise come from the ToC, so the lookup
        // uses base2.0 and 7 rather than find.
        assertEquals(0, cli("deploy", "cli-versions", "-t", TOC, "-m", "base2.0", "-v", "7"));

        assertEquals(Status.DEPLOYED, TestService.DATABASE.findTocVersion("cli-versions", "base2.0", "7").getStatus());
    }

    @Test
    void testStatus() {
        deploy("cli-status");

        assertEquals(0, cli("status", "cli-status", "-t", TOC, "-x", "ACTIVATE"));
        assertEquals(Status.ACTIVE, find("cli-status").getStatus());
        // "*" for both versions picks the version by name alone. DEACTIVATE turns the ACTIVE
        // version into HISTORIC.
        assertEquals(0, cli("status", "cli-status", "-m", "*", "-v", "*", "-x", "DEACTIVATE"));
        assertEquals(Status.HISTORIC, find("cli-status").getStatus());
    }

    @Test
    void testDelete() {
        deploy("cli-delete");

        // -s limits the deletion to versions with that status.
        assertEquals(0, cli("delete", "cli-delete", "-m", "base1.0", "-v", "2.1", "-s", "DEPLOYED"));

        assertNull(find("cli-delete"));
    }

    /**
     * Starts the main method in its own JVM and returns its exit code and output.
     */
    private static String main(String... args) throws IOException, InterruptedException {
        // Starts java from the running JDK with this JVM's class path, so the child sees the same
        // classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProductDataDeploymentClientCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout captures the error messages. The output is read fully before
        // waitFor, so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The result is "<exit code> <output>", so one startsWith checks both.
        return process.waitFor() + " " + output;
    }

    @Test
    void testMain_ExitCodes() throws Exception {
        // Binding port 0 gets a free port, and the socket is closed again, so nothing listens
        // there when the status command connects.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        deploy("cli-exists");

        // Without arguments the CLI prints its usage and exits with 0.
        assertTrue(main().startsWith("0 Usage:"));
        // Argument errors from picocli and from the builder both give exit code 2.
        assertTrue(main("deploy", TestService.url()).startsWith("2 Missing required option: '--name=<tocName>'"));
        assertTrue(main("deploy", TestService.url(), "-n", "cli-exists")
                .startsWith("2 At least one of the arguments [modelVersion, tocPath] must be supplied."));
        // An unreachable service gives exit code 1.
        assertTrue(main("status", "http://localhost:" + freePort, "-n", "cli-exists", "-t", TOC, "-x", "ACTIVATE")
                .startsWith("1 "));
        // Deploying the same ToC under the same name again gets 409 from the service, and the CLI
        // prints that message.
        assertTrue(main("deploy", TestService.url(), "-n", "cli-exists", "-t", TOC)
                .contains("failed with response 409: Version already exists."));
    }

}
