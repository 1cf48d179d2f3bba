/*
 * Implements the `delete` goal by passing the optional `status` parameter to the client's
 * `delete`. It may run outside a project. Because it keeps the base `requiresToc`, a toc path is
 * looked up only when `modelVersion` is absent.
 */
package org.torbetra.runtime.productdata.deployment.maven;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;
import org.torbetra.runtime.productdata.jpa.deployment.client.ProductDataDeploymentClient;

@SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "injected by maven")
@Mojo(name = "delete", defaultPhase = LifecyclePhase.DEPLOY, requiresDependencyResolution = ResolutionScope.RUNTIME, requiresProject = false)
public class DeleteMojo extends AbstractDeploymentMojo {

  /**
   * May be left unset; it is handed to `delete` unchanged.
   */
  private @Parameter(property = "status") TocVersionEntity.Status status;

  @Override
  protected void execute(ProductDataDeploymentClient client) {
    client.delete(status);
  }

}
