/*
 * Stores one person's name, contact and address details as a Realm row. Each public getter and
 * setter forwards to an inner method, assignFirstName for the first name and a realmGet or
 * realmSet method for the other fields, and only those inner methods touch the fields.
 */
package com.solbevio.surefleet.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserProfile extends RealmObject {

    /**
     * The first name is the Realm primary key. It must therefore be unique among stored profiles,
     * and two profiles with the same first name cannot both be saved.
     */
    @PrimaryKey
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String addressLine;
    private String city;
    private String postcode;

    /**
     * Realm needs a public no-argument constructor to create instances of the model.
     */
    public UserProfile() {
    }

    public String getFirstName() {
        return realmGetFirstName();
    }

    public void setFirstName(String firstName) {
        assignFirstName(firstName);
    }

    public String getEmail() {
        return realmGetEmail();
    }

    public void setLastName(String lastName) {
        realmSetLastName(lastName);
    }

    public String getPhone() {
        return realmGetPhone();
    }

    public void setEmail(String email) {
        realmSetEmail(email);
    }

    public String getAddressLine() {
        return realmGetAddressLine();
    }

    public void setPhone(String phone) {
        realmSetPhone(phone);
    }

    public String getCity() {
        return realmGetCity();
    }

    public void setAddressLine(String addressLine) {
        realmSetAddressLine(addressLine);
    }

    public String getPostcode() {
        return realmGetPostcode();
    }

    public void setCity(String city) {
        realmSetCity(city);
    }

    public String realmGetFirstName() {
        return firstName;
    }

    public void setPostcode(String postcode) {
        realmSetPostcode(postcode);
    }

    public String realmGetLastName() {
        return lastName;
    }

    /**
     * Writes the primary key field. It is the only inner setter without the realmSet prefix.
     */
    public void assignFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String realmGetEmail() {
        return email;
    }

    public void realmSetLastName(String lastName) {
        this.lastName = lastName;
    }

    public String realmGetPhone() {
        return phone;
    }

    public void realmSetEmail(String email) {
        this.email = email;
    }

    public String realmGetAddressLine() {
        return addressLine;
    }

    public void realmSetPhone(String phone) {
        this.phone = phone;
    }

    public String realmGetCity() {
        return city;
    }

    public void realmSetAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public String realmGetPostcode() {
        return postcode;
    }

    public void realmSetCity(String city) {
        this.city = city;
    }

    public void realmSetPostcode(String postcode) {
        this.postcode = postcode;
    }
}
