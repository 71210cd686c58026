/*
 * Mutable model of a delivery address, filled either through the no-argument constructor and
 * setters or from JSON. The eight-argument constructor leaves id at 0 and userId null until setId
 * and setUserId are called. Only postal_code and user_id have JSON keys that differ from their
 * field names.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Who receives the non-downloadable items of an order; kept in the local store per user.
 */
public class Recipient {

    /**
     * An int, unlike userId, which is a Long and so can be null when no user is set.
     */
    private int id;
    private String name;
    private String country;
    private String region;
    private String state;
    private String city;
    private String address;
    @SerializedName("postal_code")
    private String postalCode;
    private String phone;
    /**
     * A Long rather than a long, so a missing user_id stays null instead of becoming 0.
     */
    @SerializedName("user_id")
    private Long userId;

    /**
     * Allows an empty instance to be created and then filled field by field through the setters.
     */
    public Recipient() {
    }

    public Recipient(String name, String country, String region, String state, String city,
                     String address, String postalCode, String phone) {
        this.name = name;
        this.country = country;
        this.region = region;
        this.state = state;
        this.city = city;
        this.address = address;
        this.postalCode = postalCode;
        this.phone = phone;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
