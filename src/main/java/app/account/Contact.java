package app.account;

/**
 * A phone contact shown by the contact sheet. Setters return the contact so callers can chain
 * them; getPhone and getPhoneNumber are one value, as are getPhoto and getPhotoUrl. Getters turn
 * a null string into "" except the photo, which stays null when there is none.
 */
public class Contact {
    private String id = "";
    private String name = "";
    private String phone = "";
    private String photo;
    private int iconResource;
    private boolean active;

    public String getId() {
        return id != null ? id : "";
    }

    public Contact setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public Contact setName(String name) {
        this.name = name;
        return this;
    }

    public String getPhone() {
        return phone != null ? phone : "";
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    public Contact setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public Contact setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public int getIconResource() {
        return iconResource;
    }

    public boolean isActive() {
        return active;
    }
}
