/*
 * Local EJB contract through which the deployment service looks up ToC versions by name, model
 * version, version and status, and persists, merges and deletes entities.
 * ProductDeployDatabaseBean implements it.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import jakarta.ejb.Local;

import java.util.List;
import java.util.Optional;

import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;

@Local
public interface ProductDeployDatabase {

    boolean existsTocVersion(String name, String modelVersion, String version);

    TocVersionEntity findTocVersion(String tocName, String modelVersion, String version);

    TocVersionEntity findActiveTocVersion(String tocName, String modelVersion);

    List<TocVersionEntity> findTocVersions(String tocName, Optional<String> modelVersion, Optional<String> version,
            Optional<TocVersionEntity.Status> status);

    void persist(Object entity);

    void update(Object entity);

    void delete(TocVersionEntity entity);

}
