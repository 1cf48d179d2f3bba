package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.Objects;

public abstract class AbstractProductDatabase {

    /**
     * The name of the persistence unit.
     */
    public static final String PERSISTENCEUNIT = "torbetra-productdataservice-jpa";

    /**
     * Selects whole TocVersionEntity rows by JPQL; the entity's simple name is used as the JPQL
     * entity name, so renaming the class changes the query too.
     */
    private static final String TOC_VERSION_QUERY = "SELECT v" + //$NON-NLS-1$
            " FROM " + TocVersionEntity.class.getSimpleName() + " v" + //$NON-NLS-1$ //$NON-NLS-2$
            " WHERE v.name = :name" + //$NON-NLS-1$
            " AND v.modelVersion = :modelVersion" + //$NON-NLS-1$
            " AND v.status = :status"; //$NON-NLS-1$

    // Native query on the columns of TocVersionEntity
    private static final String VERSION_QUERY = "SELECT v.VERSION" + // $NON-NLS-1$
            " FROM IPS_TOC_VERSION v" + // $NON-NLS-1$
            " WHERE v.NAME = ?" +
            " AND v.MODEL_VERSION = ?" +
            " AND v.STATUS = ?";

    /**
     * The context {@link EntityManager}, either injected or passed to the constructor.
     */
    @PersistenceContext(unitName = PERSISTENCEUNIT, name = PERSISTENCEUNIT)
    private EntityManager entityManager;

    /**
     * In case of dependency injection {@link #entityManager} is injected when calling this
     * constructor.
     */
    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "dependency injection")
    public AbstractProductDatabase() {
    }

    /**
     * Used outside container injection; a null manager is rejected at construction rather than at
     * the first query.
     */
    public AbstractProductDatabase(EntityManager entityManager) {
        this.entityManager = Objects.requireNonNull(entityManager, "entityManager must not be null"); //$NON-NLS-1$
    }

    protected EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Returns an unexecuted query for ACTIVE versions of one TOC name and model version; the
     * caller decides whether to read one or many results.
     */
    protected Query getActiveTocVersionQuery(String name, String modelVersion) {
        return getEntityManager().createQuery(TOC_VERSION_QUERY)
                .setParameter("name", name) //$NON-NLS-1$
                .setParameter("modelVersion", modelVersion) //$NON-NLS-1$
                .setParameter("status", TocVersionEntity.Status.ACTIVE); //$NON-NLS-1$
    }

    /**
     * Reads only the VERSION column; status is bound as the enum name because TocVersionEntity
     * stores it with EnumType.STRING.
     */
    protected Query getActiveVersionNumberQuery(String name, String modelVersion) {
        return getEntityManager().createNativeQuery(VERSION_QUERY)
                .setParameter(1, name)
                .setParameter(2, modelVersion)
                .setParameter(3, TocVersionEntity.Status.ACTIVE.name());
    }

}
