package app.account;

/**
 * One product review or testimonial as the server lists it (is_user, name, phone, message, date).
 * hasUser is false for a guest, whose name is then not shown. Getters turn null into "".
 */
public class ReviewItem {
    private boolean user;
    private String name = "";
    private String phone = "";
    private String message = "";
    private String date = "";

    public boolean hasUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getUserName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone != null ? phone : "";
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date != null ? date : "";
    }

    public void setDate(String date) {
        this.date = date;
    }
}
