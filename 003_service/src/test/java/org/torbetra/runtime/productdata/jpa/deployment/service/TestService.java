/*
 * Builds one EntityManager on an in-memory H2 database and, from it, one Database and one
 * ProductDataDeploymentService. All test classes share these objects. url() serves the same
 * service instance over HTTP, so direct calls, the client, the CLI and the Maven goals all read
 * and write one database. Database runs each write in its own transaction and clears the
 * persistence context afterwards.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.torbetra.runtime.productdata.jpa.commons.AbstractProductDatabase;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;

/**
 * The service on the shipped persistence unit, switched to a resource-local in-memory H2 database,
 * called directly or served on localhost.
 */
final class TestService {

    /**
     * Overrides the unit's transaction type, empties its JTA data source and sets a JDBC URL.
     * DB_CLOSE_DELAY=-1 keeps the in-memory database for as long as the JVM runs, instead of
     * dropping it when the last connection closes.
     */
    static final EntityManager EM = Persistence.createEntityManagerFactory(AbstractProductDatabase.PERSISTENCEUNIT,
            Map.of("jakarta.persistence.transactionType", "RESOURCE_LOCAL",
                    "jakarta.persistence.jtaDataSource", "",
                    "jakarta.persistence.jdbc.url", "jdbc:h2:mem:productdata;DB_CLOSE_DELAY=-1"))
            .createEntityManager();

    static final Database DATABASE = new Database();

    static final ProductDataDeploymentService SERVICE = new ProductDataDeploymentService(DATABASE);

    /**
     * Stays null until the first call to url(); synchronized makes concurrent first calls start
     * only one server.
     */
    private static String url;

    private TestService() {
    }

    /**
     * Starts the service on a free localhost port once and returns its URL, without /restapi.
     */
    static synchronized String url() {
        if (url == null) {
            try {
                // Binds to the loopback address on port 0, so the system picks a free port. A
                // backlog of 0 leaves the queue length to the system default.
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                // Registers the SERVICE instance itself, so HTTP requests reach the same object
                // and database as direct calls.
                server.createContext("/restapi",
                        ContainerFactory.createContainer(HttpHandler.class, new ResourceConfig().register(SERVICE)));
                server.start();
                url = "http://localhost:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return url;
    }

    /**
     * Counts every row of the named entity, which is inserted into the JPQL as given.
     */
    static long count(String entityName) {
        return EM.createQuery("SELECT COUNT(e) FROM " + entityName + " e", Long.class).getSingleResult();
    }

    /**
     * Begins and commits the transactions that the container would, and like the container's
     * transaction-scoped persistence context, hands out no entity managed across calls.
     */
    static class Database extends ProductDeployDatabaseBean {

        Database() {
            super(EM);
        }

        /**
         * Clearing after the commit detaches every entity, so the next read loads fresh state from
         * the database.
         */
        private void inTransaction(Runnable action) {
            EM.getTransaction().begin();
            action.run();
            EM.getTransaction().commit();
            EM.clear();
        }

        @Override
        public void persist(Object entity) {
            inTransaction(() -> super.persist(entity));
        }

        @Override
        public void update(Object entity) {
            inTransaction(() -> super.update(entity));
        }

        @Override
        public void delete(TocVersionEntity entity) {
            inTransaction(() -> super.delete(entity));
        }

        /**
         * Returns the single result of the active version number query, which the test compares
         * with the version string.
         */
        Object activeVersionNumber(String name, String modelVersion) {
            return getActiveVersionNumberQuery(name, modelVersion).getSingleResult();
        }
    }

}
