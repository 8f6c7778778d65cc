/*
 * Contact is a Realm record of a person's name, address, postcode, phone and country, keyed by
 * first name. Public getters read through the realmGet* accessors, and most setters forward to
 * realmSet*. The first name is the exception: setFirstName writes it straight into the field, and
 * putFirstName only calls setFirstName.
 */
package com.solbevio.surefleet.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class Contact extends RealmObject implements io.realm.com_solbevio_surefleet_model_ContactRealmProxyInterface {

    /**
     * As the primary key, first name identifies the row, so two contacts with the same first name
     * cannot be stored as separate objects.
     */
    @PrimaryKey
    private String firstName;
    private String lastName;
    private String address;
    private String postcode;
    private String phone;
    private String country;

    public String getFirstName() {
        return realmGetFirstName();
    }

    public void putFirstName(String firstName) {
        setFirstName(firstName);
    }

    public String getPhone() {
        return realmGetPhone();
    }

    public void setLastName(String lastName) {
        realmSetLastName(lastName);
    }

    public String getAddress() {
        return realmGetAddress();
    }

    public void setPhone(String phone) {
        realmSetPhone(phone);
    }

    public String getPostcode() {
        return realmGetPostcode();
    }

    public void setAddress(String address) {
        realmSetAddress(address);
    }

    public String getCountry() {
        return realmGetCountry();
    }

    public void setPostcode(String postcode) {
        realmSetPostcode(postcode);
    }

    @Override
    public String realmGetFirstName() {
        return firstName;
    }

    public void setCountry(String country) {
        realmSetCountry(country);
    }

    /**
     * Assigns the key field directly. The class has no realmSetFirstName accessor, so this is the
     * only writer of firstName.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String realmGetLastName() {
        return lastName;
    }

    @Override
    public String realmGetPhone() {
        return phone;
    }

    @Override
    public void realmSetLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String realmGetAddress() {
        return address;
    }

    @Override
    public void realmSetPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String realmGetPostcode() {
        return postcode;
    }

    @Override
    public void realmSetAddress(String address) {
        this.address = address;
    }

    @Override
    public String realmGetCountry() {
        return country;
    }

    @Override
    public void realmSetPostcode(String postcode) {
        this.postcode = postcode;
    }

    @Override
    public void realmSetCountry(String country) {
        this.country = country;
    }
}
