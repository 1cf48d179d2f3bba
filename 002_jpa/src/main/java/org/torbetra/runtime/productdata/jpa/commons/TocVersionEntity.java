/*
 * JPA entity for one deployed version of a named table of contents. It records the version, the
 * model version, a lifecycle status, deploy metadata and the collection of TocEntryEntity rows it
 * owns. Entries are linked through addEntry, which sets both sides. The active-version queries in
 * AbstractProductDatabase select rows of this table by name, model version and ACTIVE status.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.Cacheable;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.persistence.annotations.Index;
import org.eclipse.persistence.annotations.Indexes;
import org.eclipse.persistence.annotations.PrivateOwned;

/*
 * The unique index {AK_TOC_VERSION_NAME_VER_MVER} on the columns {name, version, model_version}
 * ensures that each toc name is defined only once per version and model version. The second
 * composite index {IX_TOC_VERSION_NAME_VER_STATUS} on {name, version, status} is not unique.
 */
@Entity
@Table(name = "IPS_TOC_VERSION")
@Indexes({
        // The unique index makes inserting a second row with the same name, version and model
        // version fail.
        @Index(columnNames = { "NAME", "VERSION", "MODEL_VERSION" },
                unique = true,
                name = "AK_TOC_VERSION_NAME_VER_MVER"),
        @Index(columnNames = { "NAME", "VERSION", "STATUS" },
                unique = false,
                name = "IX_TOC_VERSION_NAME_VER_STATUS")
})
@Cacheable(false)
public class TocVersionEntity {

    // Status values are stored by name, so renaming a constant breaks existing rows. The native
    // version query in AbstractProductDatabase also passes ACTIVE.name() directly.
    public enum Status {
        PENDING, DEPLOYED,
        ACTIVE, HISTORIC
    }

    // Key assigned by IdGenerator at construction, at most 22 characters.
    @Id
    @Column(name = "ID", length = 22)
    private String id = IdGenerator.newId();

    /**
     * The TOC name of this version.
     */
    @Column(name = "NAME")
    private String name;

    /**
     * The version of the toc represented by this {@link TocVersionEntity}.
     */
    @Column(name = "VERSION")
    private String version;

    /**
     * The version of the model that is used by the runtime.
     */
    @Column(name = "MODEL_VERSION")
    private String modelVersion;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private Status status;

    // Null is allowed, as with the deploy comment; the four-argument constructor passes null for
    // both.
    @Column(name = "DEPLOY_USER", nullable = true)
    @CheckForNull
    private String user;

    // Stored as a Timestamp through the auto-applied LocalDateTimeConverter.
    @Column(name = "DEPLOY_TIMESTAMP")
    private LocalDateTime deployedTimestamp;

    @Column(name = "DEPLOY_COMMENT", nullable = true)
    @CheckForNull
    private String comment;

    // No constructor sets this, so it stays null until setLastUpdatedTimestamp is called.
    @Column(name = "UPDATE_TIMESTAMP")
    @CheckForNull
    private LocalDateTime lastUpdatedTimestamp;

    // Eagerly loaded inverse of TocEntryEntity.version. Because of cascade ALL and PrivateOwned,
    // entries are saved and removed with their version, and an entry taken out of the collection
    // is deleted.
    @OneToMany(mappedBy = "version", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @PrivateOwned
    private Collection<TocEntryEntity> entries = new LinkedList<>();

    @SuppressFBWarnings(value = "NP_NONNULL_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR", justification = "JPA")
    public TocVersionEntity() {
        super();
    }

    // The parameter order is name, modelVersion, version, which differs from the field order, so
    // swapping the two version strings compiles without error.
    public TocVersionEntity(String name, String modelVersion, String version, Status status,
            @CheckForNull String user, LocalDateTime timestamp, @CheckForNull String comment) {
        this();
        this.name = name;
        this.version = version;
        this.modelVersion = modelVersion;
        this.status = status;
        this.user = user;
        this.deployedTimestamp = timestamp;
        this.comment = comment;
    }

    // The deploy timestamp is the current local time at construction, and user and comment are
    // null.
    public TocVersionEntity(String name, String modelVersion, String version, Status status) {
        this(name, modelVersion, version, status, null, LocalDateTime.now(), null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    // A null status yields false, as in isPending.
    public boolean isActive() {
        return Status.ACTIVE.equals(status);
    }

    public boolean isPending() {
        return Status.PENDING.equals(status);
    }

    @CheckForNull
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public LocalDateTime getDeployedTimestamp() {
        return deployedTimestamp;
    }

    public void setDeployedTimestamp(LocalDateTime timestamp) {
        deployedTimestamp = timestamp;
    }

    @CheckForNull
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @CheckForNull
    public LocalDateTime getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(LocalDateTime lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public Collection<TocEntryEntity> getEntries() {
        return entries;
    }

    // The collection is replaced as given, and the entries' version fields are not updated.
    public void setEntries(Collection<TocEntryEntity> entries) {
        this.entries = entries;
    }

    // The entry is added and its version is set to this, so the foreign key is written on save.
    // The method returns this for chaining.
    public TocVersionEntity addEntry(TocEntryEntity tocEntry) {
        entries.add(tocEntry);
        tocEntry.setVersion(this);
        return this;
    }

    @Override
    public String toString() {
        // For name toc, version 3, model version m1 and ACTIVE, this yields Version(toc (3/m1) ::
        // ACTIVE).
        return "Version(" + name + " (" + version + "/" + modelVersion + ") :: " + status + ")";
    }

}
