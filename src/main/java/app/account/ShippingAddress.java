/*
 * Serializable holder for one delivery address, filled and read through plain getters and setters.
 * The province and city are each kept twice, as a numeric id and as a display name. The pairs are
 * set one field at a time, so nothing here keeps an id in step with its name.
 */
package app.account;

import java.io.Serializable;

/** A delivery address (local "shipping_address" table, or a transaction's shipping from/to). */
public class ShippingAddress implements Serializable {
    /**
     * Changing this number makes addresses serialized under the old one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name = "";
    private String phone = "";
    /**
     * Stays 0 until set, next to the province name held in the field below.
     */
    private int provinceId;
    private String province = "";
    /**
     * Stays 0 until set; like the province, the id and the name are set separately.
     */
    private int cityId;
    private String city = "";
    private String postalCode = "";
    private String address = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public int getProvinceId() { return provinceId; }
    public void setProvinceId(int provinceId) { this.provinceId = provinceId; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public int getCityId() { return cityId; }
    public void setCityId(int cityId) { this.cityId = cityId; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
}
