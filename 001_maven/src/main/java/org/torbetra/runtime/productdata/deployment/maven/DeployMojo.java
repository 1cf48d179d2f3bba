/*
 * Implements the `deploy` goal by calling `deployAll` with the configured user and comment. It
 * overrides `requiresToc` so the toc path is resolved from `.ipsproject` whenever it is not given,
 * even if `modelVersion` is set.
 */
package org.torbetra.runtime.productdata.deployment.maven;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient;

/**
 * A {@link Mojo} for deploying product configuration data to a product data deployment REST API.
 *
 */
@SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "injected by maven")
@Mojo(name = "deploy", defaultPhase = LifecyclePhase.DEPLOY, requiresDependencyResolution = ResolutionScope.RUNTIME)
public class DeployMojo extends AbstractDeploymentMojo {

  /**
   * Defaults to the `user.name` system property of the JVM running Maven.
   */
  @Parameter(property = "user", defaultValue = "${user.name}")
  private String user;

  @Parameter(property = "comment")
  private String comment;

  @Override
  protected void execute(ProductDataDeploymentClient client) {
    boolean succeeded = client.deployAll(user, comment);
    // A false result is only logged as an error; this method itself does not fail the build for
    // it.
    if (!succeeded) {
      getLog().error("Deployment failed");
    }
  }

  @Override
  protected boolean requiresToc() {
    return true;
  }

}
