/*
 * Runs the deploy, status and delete goals against the HTTP endpoint from TestService. mojo()
 * injects each goal's parameters by reflection. Results are checked in the shared database through
 * the find and deploy helpers of the CLI test. Each test uses its own ToC name because all tests
 * share one in-memory database. The product-project folder lets the deploy goal find the ToC path,
 * and the standalone folder does not.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.torbetra.runtime.productdata.jpa.deployment.service.ProductDataDeploymentClientCLITest.deploy;
import static org.torbetra.runtime.productdata.jpa.deployment.service.ProductDataDeploymentClientCLITest.find;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.junit.jupiter.api.Test;
import org.torbetra.runtime.productdata.deployment.maven.AbstractDeploymentMojo;
import org.torbetra.runtime.productdata.deployment.maven.DeleteMojo;
import org.torbetra.runtime.productdata.deployment.maven.DeployMojo;
import org.torbetra.runtime.productdata.deployment.maven.StatusMojo;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity.Status;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI.StatusTransition;

/**
 * The plugin's goals against the service served on localhost, their parameters set as Maven sets
 * them.
 */
class DeploymentMojoTest {

    /** Holds the product project's compiled resources, the plugin's class path in these tests. */
    private static final File OUTPUT_DIRECTORY = new File("target/test-classes");

    /**
     * JUnit creates a new test instance per method, so each test gets its own descriptor. mojo()
     * gives it a class realm, which testDeploy then inspects.
     */
    private final PluginDescriptor descriptor = new PluginDescriptor();

    /**
     * Walks from the goal's class up through its superclasses, because a parameter may be declared
     * in AbstractDeploymentMojo and not in the goal itself. setAccessible lets it write private
     * fields the way Maven's injection does. If no class in the chain declares the name, it throws
     * NoSuchFieldException.
     */
    private static void set(Object mojo, String name, Object value) throws ReflectiveOperationException {
        for (Class<?> type = mojo.getClass(); type != null; type = type.getSuperclass()) {
            // Checks the declared names first, because getDeclaredField throws when a field is
            // absent rather than returning null.
            if (Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(mojo, value);
                return;
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Sets the parameters that Maven sets for a goal run in the given project folder, then the
     * given name-value pairs.
     */
    private <T extends AbstractDeploymentMojo> T mojo(T mojo, String projectDir, String tocName, Object... parameters)
            throws Exception {
        MavenProject project = new MavenProject();
        // The pom lies in a folder under target/test-classes, so that folder becomes the project's
        // base directory.
        project.setFile(new File(OUTPUT_DIRECTORY, projectDir + "/pom.xml"));
        project.getBuild().setOutputDirectory(OUTPUT_DIRECTORY.getAbsolutePath());
        // Gives the descriptor a fresh realm over the test's class loader. The deploy goal adds
        // URLs to this realm.
        descriptor.setClassRealm(new ClassWorld("plugin", getClass().getClassLoader()).getRealm("plugin"));
        set(mojo, "project", project);
        set(mojo, "descriptor", descriptor);
        set(mojo, "serviceURL", new URL(TestService.url()));
        set(mojo, "tocName", tocName);
        // The extra parameters come as name-value pairs at even and odd indexes. They are set
        // after the defaults above, so a pair can override one of them, as testStatus does with
        // serviceURL.
        for (int i = 0; i < parameters.length; i += 2) {
            set(mojo, (String)parameters[i], parameters[i + 1]);
        }
        return mojo;
    }

    @Test
    void testDeploy_TocPathFromIpsProject() throws Exception {
        // No tocPath is given, so the goal has to read it from the project's .ipsproject.
        mojo(new DeployMojo(), "product-project", "mojo-deploy", "user", "tester").execute();

        assertEquals(Status.DEPLOYED, find("mojo-deploy").getStatus());
        assertEquals("tester", find("mojo-deploy").getUser());
        // After running, the build output directory must be among the realm's URLs.
        assertTrue(Arrays.asList(descriptor.getClassRealm().getURLs()).contains(OUTPUT_DIRECTORY.toURI().toURL()));
    }

    @Test
    void testStatus_WithoutProject() throws Exception {
        deploy("mojo-status");

        // This goal gets a service URL that already ends in /restapi, unlike the one mojo() sets,
        // and it still succeeds.
        mojo(new StatusMojo(), "standalone", "mojo-status", "modelVersion", "base1.0", "version", "2.1",
                "transition", StatusTransition.ACTIVATE,
                "serviceURL", new URL(TestService.url() + "/restapi")).execute();

        assertEquals(Status.ACTIVE, find("mojo-status").getStatus());
    }

    @Test
    void testDelete() throws Exception {
        deploy("mojo-delete");

        // The status DEPLOYED matches the version that deploy created, so only that version is
        // removed.
        mojo(new DeleteMojo(), "product-project", "mojo-delete", "status", Status.DEPLOYED).execute();

        assertNull(find("mojo-delete"));
    }

    @Test
    void testFailures() throws Exception {
        // The standalone folder gives the goal nowhere to read tocPath from, and no tocPath is
        // passed.
        DeployMojo withoutIpsProject = mojo(new DeployMojo(), "standalone", "mojo-failures");
        assertTrue(assertThrows(MojoFailureException.class, withoutIpsProject::execute).getMessage()
                .startsWith("The parameter tocPath is not set and it could not be read from "));

        // Version 1 was never created under this name, so the service answers 404, and the goal's
        // failure message ends with the response.
        StatusMojo absentVersion = mojo(new StatusMojo(), "standalone", "mojo-failures", "modelVersion", "base1.0",
                "version", "1", "transition", StatusTransition.COMPLETE);
        assertTrue(assertThrows(MojoFailureException.class, absentVersion::execute).getMessage()
                .endsWith("failed with response 404: No Version matches these criteria."));
    }

}
