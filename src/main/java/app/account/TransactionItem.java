package app.account;

/**
 * One recent buyer of a product as the server lists it (is_user, name, phone, customer_id,
 * date). getPhoneNumber is the buyer's phone; getCustomerId is the number shown when there is
 * no phone. hasUser is false for a guest. Getters turn null into "".
 */
public class TransactionItem {
    private boolean user;
    private String name = "";
    private String phone = "";
    private String customerId = "";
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

    public String getPhoneNumber() {
        return phone != null ? phone : "";
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCustomerId() {
        return customerId != null ? customerId : "";
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date != null ? date : "";
    }

    public void setDate(String date) {
        this.date = date;
    }
}
