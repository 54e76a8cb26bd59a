/*
 * Turns a JSON account object into a Serializable profile with a nested verification record.
 * fromJson fills it: it copies the top-level account fields, then builds a UserVerification from
 * the "data" object and attaches it. Any missing key or wrong type throws JSONException, so the
 * caller never receives a partly filled profile.
 */
package app.account;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable {
    private String address;
    /**
     * balanceStr holds the text sent as balance_str, kept apart from the numeric balance; nothing
     * checks that the two agree.
     */
    private String balanceStr;
    private UserVerification verification;
    private String email;
    private String gender;
    private int userId;
    private String fullName;
    private String phone;
    private String regDate;
    private String status;
    private int totalTrx;
    private String type;
    private String username;
    private int balance;

    public static UserProfile fromJson(JSONObject json) throws JSONException {
        UserProfile profile = new UserProfile();
        profile.setUserId(json.getInt("id"));
        profile.setUsername(json.getString("username"));
        profile.setName(json.getString("name"));
        profile.setEmail(json.getString("email"));
        profile.setGender(json.getString("gender"));
        profile.setPhone(json.getString("phone"));
        profile.setAddress(json.getString("address"));
        profile.setBalance(json.getInt("balance"));
        profile.setBalanceStr(json.getString("balance_str"));
        profile.setStatus(json.getString("status"));
        profile.setType(json.getString("type"));

        // data is required: if it or any of its six keys is missing, the whole parse fails. This
        // happens even though the top-level fields were already set on the discarded profile.
        JSONObject dataObj = json.getJSONObject("data");
        UserVerification verification = new UserVerification();
        // The verification flags and notification settings are read with getBoolean, which throws
        // for values that cannot be converted to a boolean.
        verification.setPhoneVerified(dataObj.getBoolean("phone_verified"));
        verification.setEmailVerified(dataObj.getBoolean("email_verified"));
        verification.setKtpVerified(dataObj.getBoolean("ktp_verified"));
        // otp is the one text value in the verification record, read with getString from data.otp.
        verification.setOtp(dataObj.getString("otp"));
        verification.setLoginNotify(dataObj.getBoolean("login_notify"));
        verification.setOrderVerifyPassword(dataObj.getBoolean("order_verify_password"));
        profile.setVerification(verification);

        profile.setTotalTrx(json.getInt("total_trx"));
        profile.setRegDate(json.getString("reg_date"));
        return profile;
    }

    public String getAddress() {
        return this.address;
    }

    public String getBalanceStr() {
        return this.balanceStr;
    }

    public UserVerification getVerification() {
        return this.verification;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGender() {
        return this.gender;
    }

    /**
     * Returns fullName, which fromJson fills from the "name" key.
     */
    public String getName() {
        return this.fullName;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getRegDate() {
        return this.regDate;
    }

    public String getStatus() {
        return this.status;
    }

    public int getTotalTrx() {
        return this.totalTrx;
    }

    public String getType() {
        return this.type;
    }

    public String getUsername() {
        return this.username;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    public void setVerification(UserVerification verification) {
        this.verification = verification;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Writes fullName, so getName and setName pair with the "name" JSON key rather than with the
     * field name.
     */
    public void setName(String fullName) {
        this.fullName = fullName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Must implement Serializable itself: UserProfile holds it in a field, and default Java
     * serialization writes referenced objects too. Without it, serialization throws
     * NotSerializableException.
     */
    public static class UserVerification implements Serializable {
        private boolean phoneVerified;
        private boolean emailVerified;
        private boolean ktpVerified;
        private String otp;
        private boolean loginNotify;
        private boolean orderVerifyPassword;

        public String getOtp() {
            return this.otp;
        }

        public boolean isLoginNotify() {
            return this.loginNotify;
        }

        public boolean isOrderVerifyPassword() {
            return this.orderVerifyPassword;
        }

        public void setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public void setKtpVerified(boolean ktpVerified) {
            this.ktpVerified = ktpVerified;
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        public void setOtp(String otp) {
            this.otp = otp;
        }

        public void setOrderVerifyPassword(boolean orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }

        public void setPhoneVerified(boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }
    }
}
