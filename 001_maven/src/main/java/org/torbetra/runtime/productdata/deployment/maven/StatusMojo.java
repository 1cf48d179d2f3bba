/*
 * Implements the `status` goal by sending the required transition through the client's
 * `updateStatus`. It may run outside a project and uses the base `requiresToc` rule.
 */
package org.torbetra.runtime.productdata.deployment.maven;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient;

/**
 * A {@code StatusMojo} sets the status to a deployed product generation.
 *
 */
@SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "injected by maven")
@Mojo(name = "status", defaultPhase = LifecyclePhase.DEPLOY, requiresDependencyResolution = ResolutionScope.RUNTIME, requiresProject = false)
public class StatusMojo extends AbstractDeploymentMojo {

  /**
   * Required; Maven converts the property string to the enum constant of the same name.
   */
  @Parameter(property = "transition", required = true)
  private ProductDataDeploymentAPI.StatusTransition transition;

  @Override
  protected void execute(ProductDataDeploymentClient client) {
    client.updateStatus(transition);
  }
}
