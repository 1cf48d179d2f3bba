/*
 * Runs the shared flow of the product data deployment goals. `execute` first fills in a missing
 * toc path from the project's `.ipsproject` file when `requiresToc` asks for one, and builds the
 * REST endpoint URL from `serviceURL`. It then opens a JAX-RS client, adds the project's runtime
 * classpath to the plugin's class realm, and builds a `ProductDataDeploymentClient` from the
 * configured parameters. The service must answer 200 before the subclass's `execute(client)` is
 * called. Failures reported through the client's failure handler travel as the unchecked
 * `MojoFailureRuntimeException` and are turned back into `MojoFailureException`, and the JAX-RS
 * client is closed in every case.
 */
package org.torbetra.runtime.productdata.deployment.maven;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.torbetra.runtime.productdata.jpa.commons.TocUtil;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient;
import org.xml.sax.SAXException;

/**
 * Parent class for the {@link DeployMojo}, the {@link StatusMojo} and the {@link DeleteMojo}.
 * 
 */
@SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "injected by maven")
public abstract class AbstractDeploymentMojo extends AbstractMojo {

  /**
   * Prefix of the failure message; `readTocPathFromIpsProject` appends the `.ipsproject` path it
   * tried.
   */
  private static final String MISSING_TOC_PATH = "The parameter tocPath is not set and it could not be read from ";
  private static final String REST_API_NOT_ACCESSIBLE = "Could not access the REST API on ";

  /**
   * Base URL of the service; `getApiUrl` appends `ProductDataDeploymentAPI.REST_API` unless the
   * URL already ends with it.
   */
  @Parameter(property = "serviceURL", required = true)
  private URL serviceURL;
  /**
   * Optional; when null and `requiresToc()` is true, it is overwritten in `execute` with the value
   * read from `.ipsproject`.
   */
  @Parameter(property = "tocPath")
  private String tocPath;
  @Parameter(property = "tocName", required = true)
  private String tocName;
  /**
   * When set, the base `requiresToc` returns false, so no `.ipsproject` lookup happens for delete
   * and status.
   */
  @Parameter(property = "modelVersion")
  private String modelVersion;
  @Parameter(property = "version")
  private String version;
  /**
   * Empty by default; passed together with `deployPassword` to `withAuthentication`.
   */
  @Parameter(defaultValue = "", required = true, property = "pd-deployuser")
  private String deployUser = "";
  @Parameter(defaultValue = "", required = true, property = "pd-deploypassword")
  private String deployPassword = "";

  /**
   * Supplies the runtime classpath and base directory; `descriptor` supplies the class realm that
   * receives it.
   */
  @Parameter(defaultValue = "${project}", readonly = true)
  private MavenProject project;
  @Parameter(defaultValue = "${plugin}", readonly = true)
  private PluginDescriptor descriptor;

  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {
    // Must run before the builder below so that `withTocPath` receives the resolved value rather
    // than null.
    if (tocPath == null && requiresToc()) {
      readTocPathFromIpsProject();
    }
    String apiURL = getApiUrl();
    // Created after `getApiUrl`, so a malformed URL fails before any client exists, and before
    // `try`, so `finally` can close it.
    Client client = ClientBuilder.newClient();
    WebTarget restApi = client.target(apiURL);
    try {
      addProjectFilesToClassPath();

      ProductDataDeploymentClient productDataDeploymentClient = ProductDataDeploymentClient.Builder
          .forApi(restApi)
          .withTocName(tocName)
          .withTocPath(tocPath)
          .withModelVersion(modelVersion)
          .withVersion(version)
          .withAuthentication(deployUser, deployPassword)
          .withSuccessHandler(getLog()::info)
          .withFailureHandler(t -> {
            throw new MojoFailureRuntimeException(t);
          })
          .build();
      // Runs before the subclass goal, so an unreachable or non-200 service fails the build before
      // any deploy, delete or status call.
      checkProductService(productDataDeploymentClient);
      execute(productDataDeploymentClient);
    } catch (ProductDataDeploymentClient.Builder.MissingArgumentException | IllegalArgumentException e) {
      throw new MojoFailureException("Could not create product data deployment client: ", e);
    } catch (MojoFailureRuntimeException e) {
      // Rethrows the original `MojoFailureException` that the failure handler wrapped.
      throw e.getCause();
    } finally {
      client.close();
    }
  }

  /**
   * A toc is needed only when no `modelVersion` is given; `DeployMojo` overrides this to always
   * require it.
   */
  protected boolean requiresToc() {
    return modelVersion == null;
  }

  /**
   * Converts each element File to URI to URL, so a directory such as `target/classes` becomes a
   * `file:` URL in the plugin realm.
   */
  private void addProjectFilesToClassPath() throws MojoFailureException {
    try {
      List<String> runtimeClasspathElements = project.getRuntimeClasspathElements();
      ClassRealm realm = descriptor.getClassRealm();
      for (String element : runtimeClasspathElements) {
        File elementFile = new File(element);
        realm.addURL(elementFile.toURI().toURL());
      }
    } catch (DependencyResolutionRequiredException | MalformedURLException e) {
      throw new MojoFailureException("Could not access project class path:", e);
    }
  }

  /**
   * Subclass hook, called only after the service check passes; the JAX-RS client is closed once it
   * returns or throws.
   */
  protected abstract void execute(ProductDataDeploymentClient client);

  /**
   * Plain string concatenation: if `serviceURL` does not end with `REST_API`, the two are joined
   * as they stand. If it already ends with it, the URL is returned unchanged, so repeated runs
   * never append it twice.
   */
  private String getApiUrl() throws MojoFailureException {
    try {
      if (serviceURL.toString().endsWith(ProductDataDeploymentAPI.REST_API)) {
        return serviceURL.toString();
      } else {
        return new URL(serviceURL + ProductDataDeploymentAPI.REST_API).toString();
      }
    } catch (MalformedURLException e) {
      throw new MojoFailureException(REST_API_NOT_ACCESSIBLE + serviceURL + ": ", e);
    }
  }

  private void checkProductService(ProductDataDeploymentClient productDataDeploymentClient)
      throws MojoFailureException {
    // A non-200 answer closes the response and fails; a 200 answer's body is read as text and
    // logged with the service URL.
    Response response = productDataDeploymentClient.checkService();
    if (response.getStatus() != Response.Status.OK.getStatusCode()) {
      response.close();
      throw new MojoFailureException(
          REST_API_NOT_ACCESSIBLE + serviceURL + ": returned status " + response.getStatus());
    } else {
      getLog().info(response.readEntity(String.class) + " found at " + serviceURL);
    }
  }

  /**
   * Looks only in the project base directory; a missing file and a parse error both fail the
   * build, the latter with its cause attached.
   */
  private void readTocPathFromIpsProject() throws MojoFailureException {
    File projectDir = project.getBasedir();
    File ipsProjectFile = projectDir.toPath().resolve(".ipsproject").toFile();
    if (ipsProjectFile.exists()) {
      try {
        tocPath = TocUtil.getTocPath(ipsProjectFile);
      } catch (SAXException | IOException | IllegalArgumentException e) {
        throw new MojoFailureException(MISSING_TOC_PATH + ipsProjectFile + ": ", e);
      }
    } else {
      throw new MojoFailureException(MISSING_TOC_PATH + ipsProjectFile);
    }
  }

  /**
   * Unchecked carrier that lets a `MojoFailureException` leave client callbacks and be unwrapped
   * in `execute`.
   */
  public static class MojoFailureRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MojoFailureRuntimeException(MojoFailureException cause) {
      super(cause);
    }

    public MojoFailureRuntimeException(String message) {
      this(new MojoFailureException(message));
    }

    /**
     * The cast holds because both constructors pass a `MojoFailureException` to `super`.
     */
    @Override
    public synchronized MojoFailureException getCause() {
      return (MojoFailureException)super.getCause();
    }

  }

}
