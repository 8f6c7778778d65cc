package com.solbevio.surefleet.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The single-letter accessors implement the generated Realm proxy interface
public class Contact extends RealmObject implements io.realm.f {

    /**
     * Accessor letters do not pair by field. h() returns phone while h(String) sets lastName. i, j
     * and k are offset the same way: i() is address but i(String) is phone, j() is postcode but
     * j(String) is address, and k() is country but k(String) is postcode.
     */
    @PrimaryKey
    private String firstName;
    private String lastName;
    private String address;
    private String postcode;
    private String phone;
    private String country;

    public String getFirstName() {
        return f();
    }

    public void putFirstName(String firstName) {
        setFirstName(firstName);
    }

    public String getPhone() {
        return h();
    }

    public void setLastName(String lastName) {
        h(lastName);
    }

    public String getAddress() {
        return i();
    }

    public void setPhone(String phone) {
        i(phone);
    }

    public String getPostcode() {
        return j();
    }

    public void setAddress(String address) {
        j(address);
    }

    public String getCountry() {
        return k();
    }

    public void setPostcode(String postcode) {
        k(postcode);
    }

    @Override
    public String f() {
        return firstName;
    }

    public void setCountry(String country) {
        l(country);
    }

    /**
     * This is the only setter that assigns its field directly. The others go through the interface
     * methods.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String g() {
        return lastName;
    }

    @Override
    public String h() {
        return phone;
    }

    @Override
    public void h(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String i() {
        return address;
    }

    @Override
    public void i(String phone) {
        this.phone = phone;
    }

    @Override
    public String j() {
        return postcode;
    }

    @Override
    public void j(String address) {
        this.address = address;
    }

    @Override
    public String k() {
        return country;
    }

    @Override
    public void k(String postcode) {
        this.postcode = postcode;
    }

    @Override
    public void l(String country) {
        this.country = country;
    }
}
