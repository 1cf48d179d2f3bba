/*
 * Implements the deployment lookups and writes as a stateless local EJB on the JPA EntityManager
 * supplied by AbstractProductDatabase. Exact lookups use a query on name, model version and
 * version. Filtered lookups use a second query in which each null parameter disables its
 * condition. Persist runs in a new transaction for each call, while the other writes and the
 * annotated lookups join the caller's transaction or start one.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.ejb.Local;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.torbetra.runtime.productdata.jpa.commons.AbstractProductDatabase;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;

@Stateless(name = "ProductDataEJB")
@Local(ProductDeployDatabase.class)
public class ProductDeployDatabaseBean extends AbstractProductDatabase implements ProductDeployDatabase {

    /**
     * Requires all three keys to match exactly.
     */
    protected static final String TOC_VERSION_QUERY_WITH_VERSIONS = "SELECT v FROM " //
            + TocVersionEntity.class.getSimpleName() + " v " //
            + "WHERE " //
            + "v.name = :name AND v.modelVersion = :modelVersion AND v.version = :version";

    /**
     * Each ":x is null OR" pair lets a null parameter match every row. For example, a name with
     * every other parameter null selects all versions of that name.
     */
    protected static final String TOC_VERSION_QUERY_WITH_STATUS = "SELECT v FROM " //
            + TocVersionEntity.class.getSimpleName() + " v " //
            + "WHERE " //
            + "(:name is null OR v.name = :name) AND " //
            + "(:modelVersion is null OR v.modelVersion = :modelVersion) AND " //
            + "(:version is null OR v.version = :version) AND " //
            + "(:status is null OR v.status = :status)";

    public ProductDeployDatabaseBean() {
        super();
    }

    /**
     * The no-argument constructor serves the EJB container; this one hands an EntityManager
     * straight to the superclass.
     */
    public ProductDeployDatabaseBean(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public boolean existsTocVersion(String tocName, String modelVersion, String version) {
        List<TocVersionEntity> tocVersions = findTocVersions(tocName, modelVersion, version);
        return !tocVersions.isEmpty();
    }

    private List<TocVersionEntity> findTocVersions(String tocName, String modelVersion, String version) {
        return cast(getEntityManager() //
                .createQuery(TOC_VERSION_QUERY_WITH_VERSIONS) //
                .setParameter("name", tocName) //
                .setParameter("modelVersion", modelVersion) //
                .setParameter("version", version) //
                .getResultList());
    }

    /**
     * Casts the raw JPA result list without copying it; its elements are the TocVersionEntity rows
     * selected by the query.
     */
    @SuppressWarnings("rawtypes")
    private List<TocVersionEntity> cast(List resultList) {
        return resultList;
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public @CheckForNull TocVersionEntity findTocVersion(String tocName, String modelVersion, String version) {
        // With several matches the first row is returned. The query has no ORDER BY, so which row
        // comes first depends on the database.
        List<TocVersionEntity> tocVersions = findTocVersions(tocName, modelVersion, version);
        if (tocVersions.isEmpty()) {
            return null;
        }
        return tocVersions.get(0);
    }

    /**
     * Has no TransactionAttribute, so the EJB default REQUIRED applies.
     */
    @Override
    public List<TocVersionEntity> findTocVersions(String tocName,
            Optional<String> modelVersion,
            Optional<String> version,
            Optional<TocVersionEntity.Status> status) {

        return cast(getEntityManager() //
                .createQuery(TOC_VERSION_QUERY_WITH_STATUS) //
                .setParameter("name", tocName) //
                .setParameter("version", version.orElse(null)) //
                .setParameter("modelVersion", modelVersion.orElse(null)) //
                .setParameter("status", status.orElse(null)) //
                .getResultList());
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public @CheckForNull TocVersionEntity findActiveTocVersion(String tocName, String modelVersion) {
        // Zero results give null and one result gives that version. More than one result breaks
        // the single-active rule and is reported with IllegalStateException.
        List<TocVersionEntity> tocVersions = getActiveTocVersionQuery(tocName, modelVersion).getResultList();
        if (tocVersions.size() == 1) {
            return tocVersions.get(0);
        }

        if (tocVersions.size() > 1) {
            throw new IllegalStateException(MessageFormat.format("There is more than one version marked as {0} for toc {1}"
                    + ", model version {2}",
                    TocVersionEntity.Status.ACTIVE, tocName, modelVersion));
        }
        return null;
    }

    /**
     * The new transaction commits when this method returns, independently of any transaction the
     * caller holds.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void persist(Object entity) {
        // persist each entity in its own transaction
        getEntityManager().persist(entity);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void update(Object entity) {
        // merge copies the state of a possibly detached entity into the persistence context; the
        // managed copy it returns is not used.
        getEntityManager().merge(entity);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(TocVersionEntity entity) {
        // remove accepts only managed instances, so the entity is merged first and its managed
        // copy is removed.
        getEntityManager().remove(getEntityManager().merge(entity));
    }


}
