/*
 * Calls ProductDataDeploymentService directly on TestService.SERVICE, without HTTP, and checks the
 * returned Response's status or entity and the rows left in the database. The helpers fix the
 * model version to MV and fill the create calls with sample values. Each test uses its own ToC
 * names because the in-memory database lasts for the whole run. The tests trace the status rules:
 * a new version is PENDING, COMPLETE makes it DEPLOYED, ACTIVATE makes it ACTIVE, DEACTIVATE makes
 * it HISTORIC, REACTIVATE makes it ACTIVE again, and content is accepted only while PENDING.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI.StatusTransition.ACTIVATE;
import static org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI.StatusTransition.COMPLETE;
import static org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI.StatusTransition.DEACTIVATE;
import static org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI.StatusTransition.REACTIVATE;
import static org.torbetra.runtime.productdata.jpa.deployment.service.TestService.DATABASE;
import static org.torbetra.runtime.productdata.jpa.deployment.service.TestService.EM;
import static org.torbetra.runtime.productdata.jpa.deployment.service.TestService.SERVICE;
import static org.torbetra.runtime.productdata.jpa.deployment.service.TestService.count;

import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.torbetra.runtime.productdata.jpa.commons.EnumContentTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.ProductCmptTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TableContentTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity.Status;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;

class ProductDataDeploymentServiceTest {

    /**
     * The model version that every version in these tests is created under.
     */
    private static final String MV = "base1.0";

    /**
     * A product component with a validTo and two generations, the first with content and the
     * second self-closing. The service stores the component without its generations and each
     * generation as its own content.
     */
    private static final String PRODUCT_XML = "<?xml version=\"1.0\"?><ProductCmpt><validTo>2030-12-31</validTo>"
            + "<Generation validFrom=\"2024-01-01\"><Price>1</Price></Generation>"
            + "<Generation validFrom=\"2025-01-01\"/></ProductCmpt>";

    /**
     * Creates a version with user "me" and comment "first", and returns the HTTP status: 201 when
     * new, 409 when name, model version and version already exist.
     */
    private static int create(String name, String version) {
        return SERVICE.createTocVersion(name, MV, version, "me", "first").getStatus();
    }

    /**
     * Returns the response entity, which on success is the name of the new status.
     */
    private static Object transition(String name, String version, ProductDataDeploymentAPI.StatusTransition t) {
        return SERVICE.updateStatus(name, MV, version, t).getEntity();
    }

    private static TocVersionEntity find(String name, String version) {
        return DATABASE.findTocVersion(name, MV, version);
    }

    /**
     * Fails unless the version holds exactly one entry, then returns that entry.
     */
    private static TocEntryEntity singleEntry(String name, String version) {
        TocVersionEntity tocVersion = find(name, version);
        assertEquals(1, tocVersion.getEntries().size());
        return tocVersion.getEntries().iterator().next();
    }

    /**
     * Always adds to version "1". The id becomes the entry's ipsObjectId, as
     * testCreateTableContent checks.
     */
    private static int table(String name, String id) {
        return SERVICE.createTableContent(name, MV, "1", id, "org.sample.Rates", "RatesTable", "<TableContents/>")
                .getStatus();
    }

    private static int enumContent(String name) {
        return SERVICE.createEnumContent(name, MV, "1", "org.sample.Colors", "org.sample.Colors", "Color",
                "<EnumContent/>").getStatus();
    }

    /**
     * Adds to version "1" with kind id Car and version id 2024-01. The id is passed as the path
     * parameter would arrive.
     */
    private static int product(String name, String id) {
        return SERVICE.createProductCmpt(name, MV, "1", id, "Car", "2024-01", "org.sample.Car", "CarProduct",
                "CarProductGen", PRODUCT_XML).getStatus();
    }

    @Test
    void testCreateTocVersion_PendingAndConflict() {
        assertEquals(201, create("create", "1"));
        // Creating the same name, model version and version a second time gets 409.
        assertEquals(409, create("create", "1"));

        TocVersionEntity tocVersion = find("create", "1");
        // A new version starts PENDING and keeps the user and comment it was created with.
        assertEquals(Status.PENDING, tocVersion.getStatus());
        assertEquals("me", tocVersion.getUser());
        assertEquals("first", tocVersion.getComment());
    }

    @Test
    void testCreateTableContent() {
        create("tables", "1");

        assertEquals(201, table("tables", "org.sample/Rates"));

        TocEntryEntity entry = singleEntry("tables", "1");
        assertEquals(TableContentTocEntryEntity.class, entry.getClass());
        assertEquals("org.sample/Rates", entry.getIpsObjectId());
        assertEquals("RatesTable", entry.getImplementationClassName());
    }

    @Test
    void testCreateEnumContent() {
        create("enums", "1");

        assertEquals(201, enumContent("enums"));

        assertEquals(EnumContentTocEntryEntity.class, singleEntry("enums", "1").getClass());
    }

    @Test
    void testCreateProductCmpt_SplitIntoGenerations() {
        create("products", "1");

        // JAX-RS hands the path parameter over with the client's '+' for a space
        assertEquals(201, product("products", "org.sample.Car+2024-01"));

        ProductCmptTocEntryEntity entry = (ProductCmptTocEntryEntity)singleEntry("products", "1");
        // The '+' is stored as a space in the ipsObjectId.
        assertEquals("org.sample.Car 2024-01", entry.getIpsObjectId());
        assertEquals("Car", entry.getKindId());
        // The validTo date 2030-12-31 is stored as midnight of that day.
        assertEquals(LocalDate.of(2030, 12, 31).atStartOfDay(), entry.getValidTo());
        // Each Generation element's validFrom becomes its own generation entry, here two entries
        // at midnight of 2024-01-01 and 2025-01-01.
        assertEquals(List.of(LocalDate.of(2024, 1, 1).atStartOfDay(), LocalDate.of(2025, 1, 1).atStartOfDay()),
                EM.createQuery("SELECT g.validFrom FROM GenerationTocEntryEntity g"
                        + " WHERE g.productCmptEntry.version.name = 'products' ORDER BY g.validFrom").getResultList());
        // Each generation's XML is stored exactly as it appears in the component's XML.
        assertEquals(List.of("<Generation validFrom=\"2024-01-01\"><Price>1</Price></Generation>",
                "<Generation validFrom=\"2025-01-01\"/>"),
                EM.createQuery("SELECT g.xmlResource.xml FROM GenerationTocEntryEntity g"
                        + " WHERE g.productCmptEntry.version.name = 'products' ORDER BY g.validFrom").getResultList());
        // The component's own content keeps the declaration and validTo but loses both Generation
        // elements.
        assertEquals("<?xml version=\"1.0\"?><ProductCmpt><validTo>2030-12-31</validTo></ProductCmpt>",
                EM.createQuery("SELECT e.xmlResource.xml FROM ProductCmptTocEntryEntity e"
                        + " WHERE e.version.name = 'products'").getSingleResult());
    }

    @Test
    void testCreateProductCmpt_SelfClosingGenerationFirst() {
        // With the self-closing generation first, the first stored part must end at its own "/>"
        // and not run on into the following Generation.
        create("self-closing", "1");

        assertEquals(201, SERVICE.createProductCmpt("self-closing", MV, "1", "p", "Car", "2024-01", "org.sample.Car",
                "CarProduct", "CarProductGen", "<ProductCmpt><Generation validFrom=\"2024-01-01\"/>"
                        + "<Generation validFrom=\"2025-01-01\"><Price>1</Price></Generation></ProductCmpt>")
                .getStatus());

        assertEquals(List.of("<Generation validFrom=\"2024-01-01\"/>",
                "<Generation validFrom=\"2025-01-01\"><Price>1</Price></Generation>"),
                EM.createQuery("SELECT g.xmlResource.xml FROM GenerationTocEntryEntity g"
                        + " WHERE g.productCmptEntry.version.name = 'self-closing' ORDER BY g.validFrom")
                        .getResultList());
    }

    @Test
    void testCreateContent_VersionMissingOrNotPending() {
        // An unknown ToC name gets 404 for each content kind.
        assertEquals(404, table("absent", "t"));
        assertEquals(404, enumContent("absent"));
        assertEquals(404, product("absent", "p"));

        create("completed", "1");
        transition("completed", "1", COMPLETE);
        // COMPLETE made the version DEPLOYED, so each content kind gets 412 and no entry is added.
        assertEquals(412, table("completed", "t"));
        assertEquals(412, enumContent("completed"));
        assertEquals(412, product("completed", "p"));
        assertEquals(0, find("completed", "1").getEntries().size());
    }

    @Test
    void testUpdateStatus_Transitions() {
        create("status", "1");
        create("status", "2");

        // COMPLETE turns PENDING into DEPLOYED, and ACTIVATE turns DEPLOYED into ACTIVE.
        assertEquals("DEPLOYED", transition("status", "1", COMPLETE));
        assertEquals("ACTIVE", transition("status", "1", ACTIVATE));
        transition("status", "2", COMPLETE);
        // by name only: the one DEPLOYED version is activated, the formerly active one is historic
        assertEquals("ACTIVE", SERVICE.updateStatus("status", ACTIVATE).getEntity());
        assertEquals(Status.HISTORIC, find("status", "1").getStatus());
        assertEquals(Status.ACTIVE, find("status", "2").getStatus());

        // DEACTIVATE makes the active version 2 HISTORIC, and REACTIVATE brings the historic
        // version 1 back to ACTIVE.
        assertEquals("HISTORIC", transition("status", "2", DEACTIVATE));
        assertEquals("ACTIVE", transition("status", "1", REACTIVATE));
        // Status changes set the last-updated timestamp.
        assertNotNull(find("status", "1").getLastUpdatedTimestamp());
    }

    @Test
    void testUpdateStatus_Errors() {
        create("status-errors", "1");
        create("status-errors", "2");

        Response noTransition = SERVICE.updateStatus("status-errors", null);
        // A missing transition is refused with 400.
        assertEquals(400, noTransition.getStatus());
        // no DEPLOYED version to activate
        assertEquals(404, SERVICE.updateStatus("status-errors", MV, "1", ACTIVATE).getStatus());
        // A name with no versions gets 404.
        assertEquals(404, SERVICE.updateStatus("absent", COMPLETE).getStatus());
        // two PENDING versions match the name
        Response ambiguous = SERVICE.updateStatus("status-errors", COMPLETE);
        assertEquals(409, ambiguous.getStatus());
        // The refused ambiguous COMPLETE leaves version 1 PENDING.
        assertEquals(Status.PENDING, find("status-errors", "1").getStatus());
    }

    @Test
    void testActiveVersionQueries() {
        create("active", "1");
        transition("active", "1", COMPLETE);
        transition("active", "1", ACTIVATE);

        assertEquals("1", DATABASE.findActiveTocVersion("active", MV).getVersion());
        assertEquals("1", DATABASE.activeVersionNumber("active", MV));
    }

    @Test
    void testDeleteTocVersions_WithEntriesAndContents() {
        // The starting counts are taken first, because other tests leave rows in the shared
        // database.
        long contents = count("ContentEntity");
        long entries = count("TocEntryEntity");
        long generations = count("GenerationTocEntryEntity");
        create("delete", "1");
        create("delete", "2");
        table("delete", "t");
        product("delete", "p");
        transition("delete", "2", COMPLETE);

        // Deletes only this name's PENDING versions. Version 2 was completed, so it stays.
        Response pending = SERVICE.deleteTocVersions("delete", Status.PENDING);

        assertEquals(200, pending.getStatus());
        // The entity lists each deleted version as name (version/model version) :: status.
        assertEquals("[Version(delete (1/base1.0) :: PENDING)]", pending.getEntity());
        assertNull(find("delete", "1"));
        assertNotNull(find("delete", "2"));
        // The counts return to their starting values, so the table entry, the product entry, its
        // generation entries and all their contents went with version 1.
        assertEquals(contents, count("ContentEntity"));
        assertEquals(entries, count("TocEntryEntity"));
        assertEquals(generations, count("GenerationTocEntryEntity"));
        // With explicit versions and a null status, version 2 is deleted even though it is
        // DEPLOYED.
        assertEquals(200, SERVICE.deleteTocVersions("delete", MV, "2", null).getStatus());
        assertNull(find("delete", "2"));
    }

    @Test
    void testDeleteTocVersions_MissingOrActive() {
        assertEquals(404, SERVICE.deleteTocVersions("absent", null).getStatus());

        create("delete-active", "1");
        create("delete-active", "2");
        transition("delete-active", "1", COMPLETE);
        transition("delete-active", "1", ACTIVATE);

        // With a null status, the name's versions include an ACTIVE one, so the delete is refused
        // with 412 and version 2 also survives.
        assertEquals(412, SERVICE.deleteTocVersions("delete-active", null).getStatus());
        assertNotNull(find("delete-active", "2"));
        // Version 2 is still PENDING, so a DEPLOYED filter matches nothing and the answer is 404.
        assertEquals(404, SERVICE.deleteTocVersions("delete-active", MV, "2", Status.DEPLOYED).getStatus());
    }

}
