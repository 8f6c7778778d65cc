package com.solbevio.surefleet.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The single-letter accessors implement the generated Realm proxy interface
public class Inspection extends RealmObject implements io.realm.b {

    /**
     * Public get* methods read through the interface accessors (j, l, m, n, o, p, q, r, s). The
     * set* methods for title and the lists assign fields directly, and the other set* methods
     * forward to b, f, g and h. The put* methods only forward to set*.
     */
    @PrimaryKey
    private String title;
    private String notes;
    private String status;
    private String location;

    private Accident owner;

    private RealmList<UserProfile> photos;
    private RealmList<Contact> contacts;
    private RealmList<Review> damages;
    private RealmList<Review> reviews;
    private RealmList<Review> comments;

    public String getTitle() {
        return j();
    }

    /**
     * The owner is written through b(Accident) and read back through n().
     */
    public void setOwner(Accident owner) {
        b(owner);
    }

    public void putPhotos(RealmList<UserProfile> photos) {
        setPhotos(photos);
    }

    public void putTitle(String title) {
        setTitle(title);
    }

    public String getStatus() {
        return l();
    }

    public void putContacts(RealmList<Contact> contacts) {
        setContacts(contacts);
    }

    public void setNotes(String notes) {
        f(notes);
    }

    public String getLocation() {
        return m();
    }

    public void putDamages(RealmList<Review> damages) {
        setDamages(damages);
    }

    public void setStatus(String status) {
        g(status);
    }

    public Accident getOwner() {
        return n();
    }

    public void putReviews(RealmList<Review> reviews) {
        setReviews(reviews);
    }

    public void setLocation(String location) {
        h(location);
    }

    public RealmList<UserProfile> getPhotos() {
        return o();
    }

    public void putComments(RealmList<Review> comments) {
        setComments(comments);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RealmList<Contact> getContacts() {
        return p();
    }

    /**
     * These list setters take a raw RealmList, so any element type is accepted here. Only the
     * typed put* wrappers limit photos to UserProfile and the review lists to Review.
     */
    public void setPhotos(RealmList photos) {
        this.photos = photos;
    }

    @Override
    public void b(Accident accident) {
        this.owner = accident;
    }

    @Override
    public void f(String notes) {
        this.notes = notes;
    }

    public RealmList<Review> getDamages() {
        return q();
    }

    public void setContacts(RealmList contacts) {
        this.contacts = contacts;
    }

    @Override
    public void g(String status) {
        this.status = status;
    }

    public RealmList<Review> getReviews() {
        return r();
    }

    public void setDamages(RealmList damages) {
        this.damages = damages;
    }

    @Override
    public void h(String location) {
        this.location = location;
    }

    public RealmList<Review> getComments() {
        return s();
    }

    public void setReviews(RealmList reviews) {
        this.reviews = reviews;
    }

    @Override
    public String j() {
        return title;
    }

    public void setComments(RealmList comments) {
        this.comments = comments;
    }

    /**
     * k() is the only reader of notes. setNotes writes it through f(String).
     */
    @Override
    public String k() {
        return notes;
    }

    @Override
    public String l() {
        return status;
    }

    @Override
    public String m() {
        return location;
    }

    @Override
    public Accident n() {
        return owner;
    }

    @Override
    public RealmList o() {
        return photos;
    }

    @Override
    public RealmList p() {
        return contacts;
    }

    @Override
    public RealmList q() {
        return damages;
    }

    @Override
    public RealmList r() {
        return reviews;
    }

    @Override
    public RealmList s() {
        return comments;
    }
}
