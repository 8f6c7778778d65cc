/*
 * Review is a Realm record keyed by title, holding body, comment, author, a created value kept as
 * a String and an optional Integer score. Getters read through realmGet* accessors. setTitle
 * writes the key field directly and putTitle calls it, while the remaining setters forward to
 * realmSet*.
 */
package com.solbevio.surefleet.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class Review extends RealmObject implements io.realm.com_solbevio_surefleet_model_ReviewRealmProxyInterface {
    /**
     * Primary key, so two stored reviews cannot share a title; setting a different title makes a
     * different row.
     */
    @PrimaryKey
    private String title;
    private String body;
    private String comment;
    private String author;
    /**
     * Kept as text, and no date parsing or format check happens in this class.
     */
    private String created;
    /**
     * Boxed Integer, so a review can have no score at all (null), which is distinct from a score
     * of 0.
     */
    private Integer score;

    public String getTitle() {
        return realmGetTitle();
    }

    public void setScore(Integer score) {
        realmSetScore(score);
    }

    public void putTitle(String title) {
        setTitle(title);
    }

    public String getBody() {
        return realmGetBody();
    }

    @Override
    public void realmSetScore(Integer score) {
        this.score = score;
    }

    public void setBody(String body) {
        realmSetBody(body);
    }

    public String getComment() {
        return realmGetComment();
    }

    public void setComment(String comment) {
        realmSetComment(comment);
    }

    @Override
    public String realmGetTitle() {
        return title;
    }

    public void setAuthor(String author) {
        realmSetAuthor(author);
    }

    @Override
    public String realmGetBody() {
        return body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String realmGetComment() {
        return comment;
    }

    @Override
    public void realmSetBody(String body) {
        this.body = body;
    }

    @Override
    public String realmGetAuthor() {
        return author;
    }

    @Override
    public void realmSetComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String realmGetCreated() {
        return created;
    }

    @Override
    public void realmSetAuthor(String author) {
        this.author = author;
    }

    @Override
    public Integer realmGetScore() {
        return score;
    }

    @Override
    public void realmSetCreated(String created) {
        this.created = created;
    }
}
