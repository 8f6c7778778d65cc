/*
 * Inspection is a Realm record keyed by title that ties text fields for notes, status and location
 * to one Accident owner and five lists. The lists are UserProfile photos, Contact entries, and
 * three separate Review lists for damages, reviews and comments. Because the three Review lists
 * share one element type, the setter or put method a list is passed to is all that decides its
 * role. The list setters keep the reference they are given and do not look at its contents.
 */
package com.solbevio.surefleet.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class Inspection extends RealmObject implements io.realm.com_solbevio_surefleet_model_InspectionRealmProxyInterface {

    /**
     * Public get* methods read through the realmGet* accessors. The set* methods for title and the
     * lists assign fields directly, and the other set* methods forward to the realmSet* accessors.
     * The put* methods only forward to set*.
     */
    @PrimaryKey
    private String title;
    private String notes;
    private String status;
    private String location;

    private Accident owner;

    private RealmList<UserProfile> photos;
    private RealmList<Contact> contacts;
    /**
     * damages, reviews and comments all hold Review objects. A Review placed in one list carries
     * no mark of which list it is in, so readers must pick the matching getter.
     */
    private RealmList<Review> damages;
    private RealmList<Review> reviews;
    private RealmList<Review> comments;

    public String getTitle() {
        return realmGetTitle();
    }

    /**
     * The owner is written through realmSetOwner(Accident) and read back through realmGetOwner().
     */
    public void setOwner(Accident owner) {
        realmSetOwner(owner);
    }

    public void putPhotos(RealmList<UserProfile> photos) {
        setPhotos(photos);
    }

    public void putTitle(String title) {
        setTitle(title);
    }

    public String getStatus() {
        return realmGetStatus();
    }

    public void putContacts(RealmList<Contact> contacts) {
        setContacts(contacts);
    }

    public void setNotes(String notes) {
        realmSetNotes(notes);
    }

    public String getLocation() {
        return realmGetLocation();
    }

    public void putDamages(RealmList<Review> damages) {
        setDamages(damages);
    }

    public void setStatus(String status) {
        realmSetStatus(status);
    }

    public Accident getOwner() {
        return realmGetOwner();
    }

    public void putReviews(RealmList<Review> reviews) {
        setReviews(reviews);
    }

    public void setLocation(String location) {
        realmSetLocation(location);
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this Inspection. On an
     * unmanaged object that was never given photos, it is null.
     */
    public RealmList<UserProfile> getPhotos() {
        return realmGetPhotos();
    }

    public void putComments(RealmList<Review> comments) {
        setComments(comments);
    }

    /**
     * Writes the primary key field directly rather than through a realmSet* accessor, unlike
     * setNotes, setStatus and setLocation.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public RealmList<Contact> getContacts() {
        return realmGetContacts();
    }

    /**
     * Takes a raw RealmList, so any RealmList reaches the field. getPhotos hands it back typed as
     * RealmList<UserProfile>, relying on callers having passed UserProfile elements. The contact
     * and Review list setters below follow the same pattern.
     */
    public void setPhotos(RealmList photos) {
        this.photos = photos;
    }

    @Override
    public void realmSetOwner(Accident accident) {
        this.owner = accident;
    }

    @Override
    public void realmSetNotes(String notes) {
        this.notes = notes;
    }

    public RealmList<Review> getDamages() {
        return realmGetDamages();
    }

    public void setContacts(RealmList contacts) {
        this.contacts = contacts;
    }

    @Override
    public void realmSetStatus(String status) {
        this.status = status;
    }

    public RealmList<Review> getReviews() {
        return realmGetReviews();
    }

    public void setDamages(RealmList damages) {
        this.damages = damages;
    }

    @Override
    public void realmSetLocation(String location) {
        this.location = location;
    }

    public RealmList<Review> getComments() {
        return realmGetComments();
    }

    public void setReviews(RealmList reviews) {
        this.reviews = reviews;
    }

    @Override
    public String realmGetTitle() {
        return title;
    }

    public void setComments(RealmList comments) {
        this.comments = comments;
    }

    /**
     * realmGetNotes() is the only reader of notes. setNotes writes it through
     * realmSetNotes(String).
     */
    @Override
    public String realmGetNotes() {
        return notes;
    }

    @Override
    public String realmGetStatus() {
        return status;
    }

    @Override
    public String realmGetLocation() {
        return location;
    }

    @Override
    public Accident realmGetOwner() {
        return owner;
    }

    @Override
    public RealmList realmGetPhotos() {
        return photos;
    }

    @Override
    public RealmList realmGetContacts() {
        return contacts;
    }

    @Override
    public RealmList realmGetDamages() {
        return damages;
    }

    @Override
    public RealmList realmGetReviews() {
        return reviews;
    }

    @Override
    public RealmList realmGetComments() {
        return comments;
    }
}
