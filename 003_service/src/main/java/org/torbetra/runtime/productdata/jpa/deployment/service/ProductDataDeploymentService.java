/*
 * Exposes a REST interface for staging product data in the database as ToC versions. A client
 * first creates a version, which starts in status PENDING. Table contents, enum contents and
 * product components can then be posted into it, each stored as an entry linked to that version,
 * but only while the version is still PENDING. Status transitions and deletions select versions by
 * name, with optional model version, version and status filters. Activating a version demotes the
 * currently active one of the same name and model version to HISTORIC. All lookups and writes go
 * through the ProductDeployDatabase held in productData.
 */
package org.torbetra.runtime.productdata.jpa.deployment.service;

import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ejb.EJB;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.torbetra.runtime.internal.IpsStringUtils;
import org.torbetra.runtime.productdata.jpa.commons.ContentEntity;
import org.torbetra.runtime.productdata.jpa.commons.EnumContentTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.GenerationTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.ProductCmptTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TableContentTocEntryEntity;
import org.torbetra.runtime.productdata.jpa.commons.TocVersionEntity;
import org.torbetra.runtime.productdata.jpa.deployment.api.ProductDataDeploymentAPI;

@Path("productdata")
public class ProductDataDeploymentService {

    private @EJB ProductDeployDatabase productData;

    public ProductDataDeploymentService(ProductDeployDatabaseBean productData) {
        this.productData = Objects.requireNonNull(productData, "productData must not be null");
    }

    @SuppressFBWarnings(
            value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR",
            justification = "set via dependency injection")
    public ProductDataDeploymentService() {
        // required
    }

    /**
     * Response bodies for the error cases. ERROR_MSG_VERSION_AMBIGUOUS receives the list of
     * matching versions through String.format, and the two status messages embed the string form
     * of the status constant.
     */
    protected static final String ERROR_MSG_VERSION_ALREADY_EXISTS = "Version already exists.";
    protected static final String ERROR_MSG_VERSION_DOES_NOT_EXIST = "No Version matches these criteria.";
    protected static final String ERROR_MSG_VERSION_AMBIGUOUS = "Version ambigiuous: %s";
    protected static final String ERROR_MSG_VERSION_NOT_PENDING = "Version is not in status "
            + TocVersionEntity.Status.PENDING + ".";
    protected static final String ERROR_MSG_CAN_NOT_DELETE_ACTIVE_VERSION = "Can not delete version with status "
            + TocVersionEntity.Status.ACTIVE + ".";
    protected static final String ERROR_MSG_VERSION_NO_STATUS_TRANSITION = "Parameter statusTransaction is mandatory";

    /**
     * Answers a plain GET on the resource root with a fixed text and touches no stored data.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getName() {
        return "Faktor-IPS Product Data Deployment Service";
    }

    /**
     * Creates a version in status PENDING, stamped with the user, the comment and the current
     * time. The existence check on the exact name, modelVersion and version triple comes first, so
     * a repeated call is answered with 409 before anything is persisted.
     */
    @StatusCodes({
            @ResponseCode(code = 201, condition = "if the version could be successfully created"),
            @ResponseCode(code = 409, condition = "if a ToC version with the same <code>name</code>, <code>modelVersion</code> and <code>version</code> already exists") })
    @POST
    @Path("versions/{name}/{modelVersion}/{version}")
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response createTocVersion(@PathParam("name") String name,
            @PathParam("modelVersion") String modelVersion,
            @PathParam("version") String version,
            @QueryParam("user") String user,
            @QueryParam("comment") String comment) {

        if (productData.existsTocVersion(name, modelVersion, version)) {
            // ToC Version does already exist
            return Response //
                    .status(Response.Status.CONFLICT) //
                    .entity(ERROR_MSG_VERSION_ALREADY_EXISTS) //
                    .build();
        }

        TocVersionEntity tocVersion = new TocVersionEntity(name, modelVersion, version, TocVersionEntity.Status.PENDING,
                user, LocalDateTime.now(), comment);
        productData.persist(tocVersion);

        // The created response is built from an empty URI instead of the path of the new version.
        return Response //
                .created(URI.create("")) //
                .build();
    }

    /**
     * Adds a table content entry to a version. The lookup and the PENDING check guard the write,
     * so content can only be added to a version that is still PENDING; any other status gets 412.
     */
    @StatusCodes({
            @ResponseCode(code = 201, condition = "if the table content entry could be successfully created"),
            @ResponseCode(code = 404, condition = "if no ToC version could be found with the given <code>name</code>, <code>modelVersion</code> and <code>version</code>"),
            @ResponseCode(code = 412, condition = "if the ToC version with the given <code>name</code>, <code>modelVersion</code> and <code>version</code> is not pending thus cannot be modified"),
            @ResponseCode(code = 500, condition = "if a table content with the same <code>ipsObjectId</code> already exists for the given ToC version") })
    @POST
    @Path("versions/{name}/{modelVersion}/{version}/tables/{ipsObjectId}")
    @Consumes(MediaType.APPLICATION_XML)
    public Response createTableContent(@PathParam("name") String name,
            @PathParam("modelVersion") String modelVersion,
            @PathParam("version") String version,
            @PathParam("ipsObjectId") String ipsObjectId,
            @QueryParam("ipsObjectQName") String ipsObjectQName,
            @QueryParam("implementationClassName") String implementationClassName,
            String xml) {

        // Matches all three keys exactly; if several rows match, findTocVersion returns only the
        // first.
        TocVersionEntity tocVersion = productData.findTocVersion(name, modelVersion, version);
        if (tocVersion == null) {
            return Response //
                    .status(Response.Status.NOT_FOUND) //
                    .entity(ERROR_MSG_VERSION_DOES_NOT_EXIST) //
                    .build();
        }
        if (!tocVersion.isPending()) {
            return Response //
                    .status(Response.Status.PRECONDITION_FAILED) //
                    .entity(ERROR_MSG_VERSION_NOT_PENDING) //
                    .build();
        }

        // JAX-RS already decodes path parameters, so urlDecode decodes the identifier a second
        // time. A client sending %252F in the path therefore ends up with an identifier containing
        // '/', and '+' becomes a space. The query parameters are not decoded again.
        TableContentTocEntryEntity tocEntry = new TableContentTocEntryEntity(urlDecode(ipsObjectId), ipsObjectQName,
                implementationClassName,
                new ContentEntity(xml));
        // The entry is linked to its version before persist, so it is stored under that version.
        tocEntry.setVersion(tocVersion);
        productData.persist(tocEntry);

        return Response //
                .created(URI.create("")) //
                .build();
    }

    /**
     * Same flow as the table endpoint, except that the XML is stored as an enum content entry.
     */
    @StatusCodes({
            @ResponseCode(code = 201, condition = "if the enum content entry could be successfully created"),
            @ResponseCode(code = 404, condition = "if no ToC version could be found with the given <code>name</code>, <code>modelVersion</code> and <code>version</code>"),
            @ResponseCode(code = 412, condition = "if the ToC version with the given <code>name</code>, <code>modelVersion</code> and <code>version</code> is not pending thus cannot be modified"),
            @ResponseCode(code = 500, condition = "if an enum content with the same <code>ipsObjectId</code> already exists for the given ToC version") })
    @POST
    @Path("versions/{name}/{modelVersion}/{version}/enums/{ipsObjectId}")
    @Consumes(MediaType.APPLICATION_XML)
    public Response createEnumContent(@PathParam("name") String name,
            @PathParam("modelVersion") String modelVersion,
            @PathParam("version") String version,
            @PathParam("ipsObjectId") String ipsObjectId,
            @QueryParam("ipsObjectQName") String ipsObjectQName,
            @QueryParam("implementationClassName") String implementationClassName,
            String xml) {

        TocVersionEntity tocVersion = productData.findTocVersion(name, modelVersion, version);
        if (tocVersion == null) {
            return Response //
                    .status(Response.Status.NOT_FOUND) //
                    .entity(ERROR_MSG_VERSION_DOES_NOT_EXIST) //
                    .build();
        }
        if (!tocVersion.isPending()) {
            return Response //
                    .status(Response.Status.PRECONDITION_FAILED) //
                    .entity(ERROR_MSG_VERSION_NOT_PENDING) //
                    .build();
        }

        EnumContentTocEntryEntity tocEntry = new EnumContentTocEntryEntity(urlDecode(ipsObjectId), ipsObjectQName,
                implementationClassName,
                new ContentEntity(xml));
        tocEntry.setVersion(tocVersion);
        productData.persist(tocEntry);

        return Response //
                .created(URI.create("")) //
                .build();
    }

    /**
     * Stores a product component by splitting its XML. Every Generation element becomes its own
     * generation entry, keyed by its validFrom date. The remaining XML, with the generations cut
     * out, becomes the component's content, and the component's validTo is read from that
     * remaining XML.
     */
    @StatusCodes({
            @ResponseCode(code = 201, condition = "if the product component entry and its generation entries could be successfully created"),
            @ResponseCode(code = 404, condition = "if no ToC version could be found with the given <code>name</code>, <code>modelVersion</code> and <code>version</code>"),
            @ResponseCode(code = 412, condition = "if the ToC version with the given <code>name</code>, <code>modelVersion</code> and <code>version</code> is not pending thus cannot be modified"),
            @ResponseCode(code = 500, condition = "if a product component with the same <code>ipsObjectId</code> already exists for the given ToC version") })
    @POST
    @Path("versions/{name}/{modelVersion}/{version}/products/{ipsObjectId}")
    @Consumes(MediaType.APPLICATION_XML)
    public Response createProductCmpt(@PathParam("name") String name,
            @PathParam("modelVersion") String modelVersion,
            @PathParam("version") String version,
            @PathParam("ipsObjectId") String ipsObjectId,
            @QueryParam("kindId") String kindId,
            @QueryParam("versionId") String versionId,
            @QueryParam("ipsObjectQName") String ipsObjectQName,
            @QueryParam("implementationClassName") String implementationClassName,
            @QueryParam("generationImplClassName") String generationImplClassName,
            String xml) {

        TocVersionEntity tocVersion = productData.findTocVersion(name, modelVersion, version);
        if (tocVersion == null) {
            return Response //
                    .status(Response.Status.NOT_FOUND) //
                    .entity(ERROR_MSG_VERSION_DOES_NOT_EXIST) //
                    .build();
        }
        if (!tocVersion.isPending()) {
            return Response //
                    .status(Response.Status.PRECONDITION_FAILED) //
                    .entity(ERROR_MSG_VERSION_NOT_PENDING) //
                    .build();
        }

        // validTo stays null when the XML has no validTo element or the element is blank.
        LocalDateTime validTo = null;
        String productXml = xml;
        List<GenerationTocEntryEntity> generationEntries = new LinkedList<>();
        // A position of 0 and a result of -1 both count as no generations, and in that case the
        // XML is stored unchanged.
        int firstGenStart = xml.indexOf("<Generation ");
        if (firstGenStart > 0) {
            int genEnd = 0;
            int genStart = 0;
            // Each pass searches from the end of the previous generation, so generations are
            // collected in document order. The trailing space in the search text keeps a tag such
            // as <GenerationX from matching.
            while ((genStart = xml.indexOf("<Generation ", genEnd)) > 0) {
                // If no closing tag follows, indexOf gives -1 and genEnd becomes 12. For any tag
                // starting after position 12 that is below genStart, which sends the tag into the
                // self-closing branch below.
                genEnd = xml.indexOf("</Generation>", genStart) + "</Generation>".length();
                // Be careful with generations/templates without children - try to search next tag even if this one is
                // empty nor closed: <Generation ... />; a closing tag found then belongs to a later generation
                if (genEnd < genStart || xml.indexOf("/>", genStart) + 1 == xml.indexOf('>', genStart)) {
                    // The second test holds when the first '>' after the tag start is the one in
                    // "/>", that is, when the tag closes itself, as in <Generation
                    // validFrom="d"/>. The generation then ends right after its "/>".
                    genEnd = xml.indexOf("/>", genStart) + "/>".length();
                }
                String genXml = xml.substring(genStart, genEnd);

                // Reads the attribute value between validFrom=" and the next quote. The value must
                // be an ISO date, or LocalDate.parse throws DateTimeParseException before anything
                // is persisted.
                int validFromStart = genXml.indexOf("validFrom=\"") + "validFrom=\"".length();
                int validFromEnd = genXml.indexOf('"', validFromStart);
                String validFromString = genXml.substring(validFromStart, validFromEnd);
                // Generation dates carry no time, so atStartOfDay sets the time to midnight of
                // that day.
                LocalDateTime validFrom = LocalDate.parse(validFromString, DateTimeFormatter.ISO_DATE).atStartOfDay();

                generationEntries.add(new GenerationTocEntryEntity(validFrom, new ContentEntity(genXml)));
            }
            // Keeps the text before the first generation and after the last one; everything
            // between them, generations included, is removed. For example, <P><A/><Generation
            // .../><Generation .../><B/></P> becomes <P><A/><B/></P>.
            productXml = xml.substring(0, firstGenStart) + xml.substring(genEnd);
        }

        // The search runs on productXml, so a validTo element inside a generation is not picked
        // up. As with the generations, a match at position 0 is ignored.
        int validToStart = productXml.indexOf("<validTo>");
        if (validToStart > 0) {
            // The value is the text up to the next '<', normally the closing tag, so
            // <validTo></validTo> yields an empty string.
            String validToString = productXml.substring(validToStart + "<validTo>".length(),
                    productXml.indexOf('<', validToStart + "<validTo>".length()));
            // A blank value keeps validTo null; any other value must be an ISO date and becomes
            // midnight of that day.
            if (!IpsStringUtils.isBlank(validToString)) {
                validTo = LocalDate.parse(validToString, DateTimeFormatter.ISO_DATE).atStartOfDay();
            }
        }

        ProductCmptTocEntryEntity tocEntry = new ProductCmptTocEntryEntity(urlDecode(ipsObjectId), kindId, versionId,
                ipsObjectQName,
                implementationClassName, generationImplClassName, validTo, new ContentEntity(productXml));
        tocEntry.setVersion(tocVersion);
        // The generation entries are attached to the component before the single persist of the
        // component.
        for (GenerationTocEntryEntity generationEntry : generationEntries) {
            tocEntry.addGenerationEntry(generationEntry);
        }
        productData.persist(tocEntry);

        return Response //
                .created(URI.create("")) //
                .build();
    }

    /**
     * Decodes percent escapes as UTF-8 and turns '+' into a space, so a%2Fb+c becomes "a/b c". The
     * overload that takes a charset name throws a checked exception that cannot occur for UTF-8,
     * which every Java platform must support, so the exception is rethrown unchecked.
     */
    private String urlDecode(final String ipsObjectId) {
        try {
            return URLDecoder.decode(ipsObjectId, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(StandardCharsets.UTF_8.name() + " should be supported", e);
        }
    }

    /**
     * Short form without modelVersion and version. The empty strings become empty filters, so the
     * transition applies to whichever single version of this name is in the transition's source
     * status.
     */
    @StatusCodes({
            @ResponseCode(code = 200, condition = "with the new status if the status could be successfully updated"),
            @ResponseCode(code = 400, condition = "if parameter <code>statusTransaction</code> is missing"),
            @ResponseCode(code = 404, condition = "if no ToC version could be found with the given <code>name</code> and precondition of <code>statusTransaction</code>"),
            @ResponseCode(code = 409, condition = "multiple ToC versions could be found with the given <code>name</code> and <code>status</code>") })
    @PUT
    @Path("versions/{name}/status")
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response updateStatus(@PathParam("name") String name,
            @QueryParam("statusTransition") ProductDataDeploymentAPI.StatusTransition statusTransition) {
        return updateStatus(name, "", "", statusTransition);
    }

    @StatusCodes({
            @ResponseCode(code = 200, condition = "with the new status if the status could be successfully updated"),
            @ResponseCode(code = 400, condition = "if parameter <code>statusTransaction</code> is missing"),
            @ResponseCode(code = 404, condition = "if no ToC version could be found with the given <code>name</code> (optional <code>modelVersion</code> and <code>version</code>) and precondition of <code>statusTransaction</code>"),
            @ResponseCode(code = 409, condition = "multiple ToC versions could be found with the given <code>name</code>, <code>modelVersion</code>, <code>version</code> and <code>status</code>") })
    @PUT
    @Path("versions/{name}/{modelVersion}/{version}/status")
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response updateStatus(@PathParam("name") String name,
            @PathParam("modelVersion") String modelVersion,
            @PathParam("version") String version,
            @QueryParam("statusTransition") ProductDataDeploymentAPI.StatusTransition statusTransition) {

        // Without a transition there is no source or target status, so the request gets 400 before
        // any lookup.
        if (statusTransition == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ERROR_MSG_VERSION_NO_STATUS_TRANSITION).build();
        }

        // A null source status leaves the status filter out, and then a version in any status
        // matches.
        List<TocVersionEntity> tocVersions = productData.findTocVersions(name, optional(modelVersion),
                optional(version), Optional.ofNullable(statusTransition.getFrom()));
        if (tocVersions.isEmpty()) {
            return Response //
                    .status(Response.Status.NOT_FOUND) //
                    .entity(ERROR_MSG_VERSION_DOES_NOT_EXIST) //
                    .build();
        }
        // The transition must select exactly one version. With several matches nothing is changed
        // and the body lists them all, for example two PENDING versions of the same name selected
        // through the short form.
        if (tocVersions.size() > 1) {
            return Response //
                    .status(Response.Status.CONFLICT)
                    .entity(String.format(ERROR_MSG_VERSION_AMBIGUOUS, tocVersions.toString())) //
                    .build();
        }
        TocVersionEntity tocVersion = tocVersions.get(0);

        // Keeps at most one ACTIVE version per name and model version. The previous active version
        // is set to HISTORIC and merged before the selected one is switched. The lookup uses the
        // model version of the selected entity, because the request may have left the model
        // version out.
        if (TocVersionEntity.Status.ACTIVE.equals(statusTransition.getTo())) {
            // findActiveTocVersion throws IllegalStateException if more than one active version
            // already exists, and in that case no status has been changed yet.
            TocVersionEntity previousActiveTocVersion = productData.findActiveTocVersion(name,
                    tocVersion.getModelVersion());
            if (previousActiveTocVersion != null) {
                previousActiveTocVersion.setStatus(TocVersionEntity.Status.HISTORIC);
                productData.update(previousActiveTocVersion);
            }
        }
        // The timestamp records the time of this status change.
        tocVersion.setStatus(statusTransition.getTo());
        tocVersion.setLastUpdatedTimestamp(LocalDateTime.now());
        productData.update(tocVersion);

        // The response body is the new status as text.
        return Response.ok(tocVersion.getStatus().toString()).build();
    }

    /**
     * Short form of deletion by name alone. A null status deletes matching versions of every
     * status.
     */
    @StatusCodes({
            @ResponseCode(code = 200, condition = "if the version could be successfully deleted"),
            @ResponseCode(code = 404, condition = "no ToC version could be found with the given <code>name</code>, <code>modelVersion</code> and <code>version</code>"),
            @ResponseCode(code = 412, condition = "if the ToC version to be deleted is currently active thus cannot be deleted") })
    @DELETE
    @Path("versions/{name}")
    public Response deleteTocVersions(@PathParam("name") String name,
            @CheckForNull @QueryParam("status") TocVersionEntity.Status status) {
        return deleteTocVersions(name, "", "", status);
    }

    @StatusCodes({
            @ResponseCode(code = 200, condition = "if the version could be successfully deleted"),
            @ResponseCode(code = 404, condition = "no ToC version could be found with the given <code>name</code>, <code>modelVersion</code> and <code>version</code>"),
            @ResponseCode(code = 412, condition = "if the ToC version to be deleted is currently active thus cannot be deleted") })
    @DELETE
    @Path("versions/{name}/{modelVersion}/{version}")
    public Response deleteTocVersions(@PathParam("name") String name,
            @PathParam("modelVersion") String modelVersion,
            @PathParam("version") String version,
            @CheckForNull @QueryParam("status") TocVersionEntity.Status status) {

        // An empty modelVersion, an empty version and a null status each drop their filter. A
        // request naming only the ToC therefore selects every version of that name.
        List<TocVersionEntity> tocVersions = productData.findTocVersions(name, optional(modelVersion),
                optional(version),
                Optional.ofNullable(status));
        if (tocVersions.isEmpty()) {
            return Response //
                    .status(Response.Status.NOT_FOUND).entity(ERROR_MSG_VERSION_DOES_NOT_EXIST).build();
        }
        // Deletion is all or nothing: if any selected version is ACTIVE, none is deleted and 412
        // is returned.
        if (tocVersions.stream().filter(TocVersionEntity::isActive).findAny().isPresent()) {
            return Response //
                    .status(Response.Status.PRECONDITION_FAILED)
                    .entity(ERROR_MSG_CAN_NOT_DELETE_ACTIVE_VERSION)
                    .build();
        }
        // Each version is deleted through a separate call. The response body lists the deleted
        // versions.
        tocVersions.forEach(productData::delete);
        return Response.ok(tocVersions.toString()).build();
    }

    /**
     * Turns a path element into a query filter. An element that IpsStringUtils.isEmpty accepts,
     * such as the empty strings passed by the short overloads, becomes Optional.empty, which the
     * database maps to a null parameter that disables that condition.
     */
    private Optional<String> optional(String pathElement) {
        return IpsStringUtils.isEmpty(pathElement) ? Optional.empty() : Optional.of(pathElement);
    }

}
