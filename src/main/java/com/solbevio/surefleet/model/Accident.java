/*
 * Holds one accident as a Realm-stored row: its position, free text, times, flags, a linked
 * Inspection, one LocationSample and lists of LocationSample and Telemetry rows, plus a sync flag.
 * Most public getX and setX methods hand off to realmGetX or realmSetX methods, and those inner
 * methods are the ones that read or write the fields. Title, end time, creation time, archived,
 * the single video and both lists have no public getX or setX pair, so they are reached only
 * through the realm-prefixed methods. The uuid is the exception: setUuid writes its field
 * directly, and setUuidValue forwards to setUuid.
 */
package com.solbevio.surefleet.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Accident extends RealmObject {

    /**
     * Realm keeps primary key values unique across stored Accidents, so a second row with an
     * existing uuid cannot be inserted.
     */
    @PrimaryKey
    private String uuid;
    /**
     * Boxed Double here, like the Boolean flags below, so these can hold null when never set.
     */
    private Double longitude;
    private Double latitude;
    private String label;
    private String notes;
    private String title;
    private Date startTime;
    private Date endTime;
    private Date createdAt;
    private Boolean resolved;
    private Boolean archived;
    private String reportUrl;
    private Inspection type;
    private LocationSample video;
    /**
     * Neither list has a setter; they are read through realmGetVideos and realmGetMessages, which
     * return the raw RealmList type, so callers get untyped elements.
     */
    private RealmList<LocationSample> videos;
    private RealmList<Telemetry> messages;
    /**
     * Primitive, so unlike resolved and archived it cannot be null and starts as false.
     */
    private boolean synced;


    /**
     * Realm needs a public no-argument constructor to create instances of the model.
     */
    public Accident() {
    }

    public boolean realmGetSynced() {
        return synced;
    }

    public String getUuid() {
        return realmGetUuid();
    }

    public void setType(Inspection type) {
        realmSetType(type);
    }

    public void realmSetVideo(LocationSample video) {
        this.video = video;
    }

    public void setResolved(Boolean resolved) {
        realmSetResolved(resolved);
    }

    public void setLatitude(Double latitude) {
        realmSetLatitude(latitude);
    }

    /**
     * Alias of setUuid. Both write the key field directly instead of going through a realmSet
     * method, and no realmSetUuid exists.
     */
    public void setUuidValue(String uuid) {
        setUuid(uuid);
    }

    public void setStartTime(Date startTime) {
        realmSetStartTime(startTime);
    }

    public void setSynced(boolean synced) {
        realmSetSynced(synced);
    }

    public String getLabel() {
        return realmGetLabel();
    }

    public void realmSetType(Inspection type) {
        this.type = type;
    }

    public void realmSetArchived(Boolean archived) {
        this.archived = archived;
    }

    public void setLongitude(Double longitude) {
        realmSetLongitude(longitude);
    }

    public void setLabel(String label) {
        realmSetLabel(label);
    }

    public void realmSetStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void realmSetSynced(boolean synced) {
        this.synced = synced;
    }

    public String getNotes() {
        return realmGetNotes();
    }

    public void realmSetResolved(Boolean resolved) {
        this.resolved = resolved;
    }

    public void realmSetLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setNotes(String notes) {
        realmSetNotes(notes);
    }

    public void realmSetEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Double getLatitude() {
        return realmGetLatitude();
    }

    public void realmSetLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setReportUrl(String reportUrl) {
        realmSetReportUrl(reportUrl);
    }

    public void realmSetCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Double getLongitude() {
        return realmGetLongitude();
    }

    /**
     * The only method that writes the key; every other setter in the class ends in a realmSet
     * call.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getStartTime() {
        return realmGetStartTime();
    }

    public void realmSetLabel(String label) {
        this.label = label;
    }

    /**
     * Despite the Value suffix, returns the same field as realmGetReportUrl.
     */
    public String getReportUrlValue() {
        return realmGetReportUrl();
    }

    public void realmSetNotes(String notes) {
        this.notes = notes;
    }

    public Inspection getType() {
        return realmGetType();
    }

    public void realmSetTitle(String title) {
        this.title = title;
    }

    public Boolean realmGetArchived() {
        return archived;
    }

    public Boolean getResolved() {
        return realmGetResolved();
    }

    public void realmSetReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    /**
     * Stays false on a new object until setSynced(true) or realmSetSynced(true) is called.
     */
    public boolean isSynced() {
        return realmGetSynced();
    }

    public String realmGetUuid() {
        return uuid;
    }

    public String realmGetLabel() {
        return label;
    }

    public String realmGetNotes() {
        return notes;
    }

    public String realmGetTitle() {
        return title;
    }

    public Double realmGetLatitude() {
        return latitude;
    }

    public Double realmGetLongitude() {
        return longitude;
    }

    public Date realmGetStartTime() {
        return startTime;
    }

    public Date realmGetEndTime() {
        return endTime;
    }

    public Date realmGetCreatedAt() {
        return createdAt;
    }

    public String realmGetReportUrl() {
        return reportUrl;
    }

    /**
     * Can return null on an object whose list was never filled, since no setter assigns messages
     * or videos.
     */
    public RealmList realmGetMessages() {
        return messages;
    }

    public RealmList realmGetVideos() {
        return videos;
    }

    public LocationSample realmGetVideo() {
        return video;
    }

    public Inspection realmGetType() {
        return type;
    }

    public Boolean realmGetResolved() {
        return resolved;
    }
}
