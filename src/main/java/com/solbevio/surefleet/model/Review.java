package com.solbevio.surefleet.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The single-letter accessors implement the generated Realm proxy interface
public class Review extends RealmObject implements io.realm.w {
    /**
     * Accessor letters are offset against fields. f() reads comment but f(String) writes body.
     * g(String) writes comment, h(String) writes author, and i(String) writes created.
     */
    @PrimaryKey
    private String title;
    private String body;
    private String comment;
    private String author;
    private String created;
    /**
     * score is a boxed Integer, so it can be null. Unboxing it into an int would throw.
     */
    private Integer score;

    public String getTitle() {
        return d();
    }

    public void setScore(Integer score) {
        b(score);
    }

    public void putTitle(String title) {
        setTitle(title);
    }

    public String getBody() {
        return e();
    }

    @Override
    public void b(Integer score) {
        this.score = score;
    }

    public void setBody(String body) {
        f(body);
    }

    public String getComment() {
        return f();
    }

    public void setComment(String comment) {
        g(comment);
    }

    @Override
    public String d() {
        return title;
    }

    public void setAuthor(String author) {
        h(author);
    }

    @Override
    public String e() {
        return body;
    }

    /**
     * setTitle assigns the field directly. The other setters go through the interface methods.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String f() {
        return comment;
    }

    @Override
    public void f(String body) {
        this.body = body;
    }

    @Override
    public String g() {
        return author;
    }

    @Override
    public void g(String comment) {
        this.comment = comment;
    }

    @Override
    public String h() {
        return created;
    }

    @Override
    public void h(String author) {
        this.author = author;
    }

    @Override
    public Integer i() {
        return score;
    }

    @Override
    public void i(String created) {
        this.created = created;
    }
}
