// Stand-in for the shop's back-end server: accounts, catalogue, orders, balance, deposits and content, kept in memory.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
    private static final String SESSION_ERROR = "Sesi login tidak valid, silakan login ulang";
    private static final Set<String> AUTH_PARTS = Set.of("account", "balance", "account_details",
            "unread_notification_count", "transactions", "transaction_details", "balance_history", "deposit_terms",
            "deposit_history", "deposit_details", "payment_captcha", "notifications", "settings", "popup", "coupon");
    /** Deposits paid to these banks are confirmed without a security code (the app sends none). */
    private static final Set<String> NO_CAPTCHA = Set.of("bank_bca", "bank_bni", "bank_bri", "bank_mandiri",
            "bank_jatim", "bank_danamon", "bank_muamalat");
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** The WhatsApp number users flagged "center" message to confirm a login. */
    private static final String CENTER_NUMBER = "6281100001111";

    static final class User {
        int id;
        String username, password, pin, name, email, phone, gender, address, type, status, otp, regDate;
        boolean loginNotify, orderVerify, phoneVerified, emailVerified, ktpVerified, ktpSent, popupSeen, deviceOtp, center;
        long balance, otpTime;
        String pendingOtp, deviceCode, verifyCode, verifyType, pinReset;
        final Set<String> tokens = new HashSet<>(), verifiedTokens = new HashSet<>();
        final Map<String, String> settings = new HashMap<>();
    }

    private final JSONObject seed, parts, config;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> vouchers = new LinkedHashMap<>();
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private final List<JSONObject> transactions = new ArrayList<>(), mutations = new ArrayList<>(),
            deposits = new ArrayList<>(), notifications = new ArrayList<>(), outbox = new ArrayList<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final Random random = new SecureRandom();
    private int seq;

    Store(JSONObject seed) throws JSONException {
        this.seed = seed;
        parts = seed.getJSONObject("parts");
        config = parts.getJSONObject("config").getJSONObject("results");
        for (JSONObject p : list(seed.getJSONArray("payments"))) payments.put(p.getString("id"), p);
        for (JSONObject v : list(seed.getJSONArray("vouchers"))) {
            JSONObject product = product(v.getString("product"));
            v.put("product_name", product.getString("name")).put("price_str", rp(v.getLong("price")));
            for (String[] d : new String[][]{{"status", "1"}, {"shipping", "0"}, {"min_quantity", "1"},
                    {"max_quantity", "1"}, {"weight", "0"}, {"weight_type", "0"}, {"category_id", "0"}}) {
                if (!v.has(d[0])) v.put(d[0], Integer.parseInt(d[1]));
            }
            for (String key : new String[]{"order_url", "image", "description", "code"}) {
                if (!v.has(key)) v.put(key, "");
            }
            vouchers.put(v.getInt("id"), v);
            seq = Math.max(seq, v.getInt("id"));
        }
        for (JSONObject s : list(seed.getJSONArray("users"))) {
            User u = new User();
            u.id = ++seq;
            u.username = s.getString("username");
            u.password = s.getString("password");
            u.pin = s.optString("pin");
            u.name = s.optString("name", u.username);
            u.email = s.optString("email");
            u.phone = s.optString("phone");
            u.gender = s.optString("gender", "male");
            u.address = s.optString("address");
            u.type = s.optString("type", "Member");
            u.status = s.optString("status", "active");
            u.otp = s.optString("otp", "none");
            u.phoneVerified = s.optBoolean("phone_verified");
            u.emailVerified = s.optBoolean("email_verified");
            u.deviceOtp = s.optBoolean("device_otp");
            u.center = s.optBoolean("center");
            u.regDate = date(System.currentTimeMillis());
            users.put(u.username.toLowerCase(Locale.ROOT), u);
            if (s.optLong("balance") > 0) mutate(u, s.getLong("balance"), "Saldo awal");
        }
    }

    // ---------------------------------------------------------------- dispatch

    JSONObject post(String path, Map<String, String> f, String base) throws JSONException {
        switch (path) {
            case "get": return get(f, base);
            case "login": return login(f);
            case "register": return register(f);
            case "forgot-password": return forgotPassword(f);
            case "register-terms": return ok(null).put("results", new JSONObject().put("content", content("tos")));
            case "sign-with-google": return fail("Masuk dengan Google tidak tersedia di server ini");
            default: break;
        }
        User u = auth(f.get("auth_username"), f.get("auth_token"));
        if (u == null) return fail(SESSION_ERROR);
        if (path.matches("payment/[^/]+/deposit/\\d+")) return confirmDeposit(u, path.split("/"), f);
        if (path.startsWith("verification/send/")) return verificationSend(u, path.substring(18), f);
        if (path.matches("payment/[^/]+/transaction/\\d+")) return confirmTransaction(u, path.split("/"));
        switch (path) {
            case "order": return order(u, f);
            case "send-balance": return sendBalance(u, f);
            case "deposit": return deposit(u, f);
            case "cancel_deposit": return cancelDeposit(u, f);
            case "send-feedback": return feedback(u, f);
            case "notifications-mark-as-read": return markRead(u, f);
            case "delete-notifications": return deleteNotifications(u, f);
            case "update-security": return updateSecurity(u, f);
            case "update-profile": return updateProfile(u, f);
            case "change-password": return changePassword(u, f);
            case "change-pin": return changePin(u, f);
            case "my_verification": return myVerification(u);
            case "verify-device": return verifyDevice(u, f);
            case "send-otp": return sendOtp(u, f);
            case "verify-otp": return verifyOtp(u, f);
            case "cancel_transaction": return cancelTransaction(u, f);
            default: return fail("Aksi tidak dikenal: " + path);
        }
    }

    /** The batched read: requests[n]=part and requests[part][param]=value, one answer key per part. */
    private JSONObject get(Map<String, String> f, String base) throws JSONException {
        Map<String, Map<String, String>> requested = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            String key = e.getKey();
            int close = key.indexOf(']');
            if (!key.startsWith("requests[") || close < 0) continue;
            String rest = key.substring(close + 1);
            if (rest.isEmpty()) {
                if (!e.getValue().isEmpty()) requested.computeIfAbsent(e.getValue(), k -> new HashMap<>());
            } else if (rest.startsWith("[") && rest.endsWith("]")) {
                requested.computeIfAbsent(key.substring(9, close), k -> new HashMap<>())
                        .put(rest.substring(1, rest.length() - 1), e.getValue());
            }
        }
        User u = auth(f.get("auth_username"), f.get("auth_token"));
        JSONObject out = ok(null);
        for (Map.Entry<String, Map<String, String>> e : requested.entrySet()) {
            Map<String, String> p = e.getValue();
            boolean check = "check".equals(p.get("action"));
            if (u == null && (check || AUTH_PARTS.contains(e.getKey()))) return fail(SESSION_ERROR);
            JSONObject part = check ? check(p) : e.getKey().equals("device_verification")
                    ? deviceVerification(u, f.get("auth_token")) : part(e.getKey(), p, u);
            if (part != null) out.put(e.getKey(), part);
        }
        return fill(out, u, base);
    }

    private JSONObject part(String name, Map<String, String> p, User u) throws JSONException {
        switch (name) {
            case "account":
                return ok(null).put("results", new JSONObject().put("username", u.username).put("name", u.name)
                        .put("phone", u.phone).put("email", u.email).put("balance", u.balance).put("balance_str", rp(u.balance)));
            case "balance":
                return ok(null).put("results", new JSONObject().put("balance", u.balance).put("balance_str", rp(u.balance)));
            case "account_details": return ok(null).put("results", profile(u));
            case "unread_notification_count": return ok(null).put("result", unread(u));
            case "products": return ok(null).put("results", seed.getJSONArray("products"));
            case "payments": return ok(null).put("results", new JSONArray(payments.values()));
            case "vouchers": {
                JSONArray res = new JSONArray();
                for (JSONObject v : vouchers.values()) {
                    if (v.getString("product").equals(p.get("product"))) res.put(v);
                }
                return ok(null).put("results", res);
            }
            case "vouchers_by_id": {
                JSONArray res = new JSONArray();
                for (String id : p.getOrDefault("id", "").split(",")) {
                    JSONObject v = vouchers.get(intOf(id, -1));
                    if (v != null) res.put(v);
                }
                return ok(null).put("results", res);
            }
            case "product_details": return productDetails(p);
            case "voucher_transactions": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject t : newest(transactions)) {
                    if (t.getJSONObject("voucher").getInt("id") != intOf(p.get("id"), -1) || !t.getBoolean("is_success")) continue;
                    User buyer = users.get(t.getString("_user"));
                    rows.add(new JSONObject().put("is_user", true).put("name", mask(buyer.name))
                            .put("phone", mask(t.getString("phone"))).put("customer_id", mask(t.getString("customer_id")))
                            .put("date", t.getString("date")));
                }
                return paged(rows, p, 10);
            }
            case "voucher_reviews":
            case "testimonial": {
                if (p.containsKey("transaction_id")) return null;
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject t : list(seed.getJSONArray("testimonials"))) {
                    if (name.equals("voucher_reviews") && t.optInt("voucher_id") != intOf(p.get("id"), -1)) continue;
                    rows.add(new JSONObject().put("is_user", users.containsKey(t.optString("username").toLowerCase(Locale.ROOT)))
                            .put("name", t.getString("name")).put("phone", mask(t.getString("phone")))
                            .put("message", t.getString("message")).put("date", t.getString("date")));
                }
                return paged(rows, p, 10);
            }
            case "transactions": return transactions(u, p);
            case "transaction_details": {
                JSONObject t = own(transactions, u, p.get("id"));
                return t == null ? fail("Transaksi tidak ditemukan") : ok(null).put("results", out(expire(t)));
            }
            case "balance_history": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject m : newest(mutations)) {
                    String kind = p.getOrDefault("jenis", "");
                    if (m.getString("_user").equals(u.username.toLowerCase(Locale.ROOT)) && inRange(m, p)
                            && (kind.isEmpty() || !m.getString(kind.equals("kredit") ? "kredit" : "debet").equals("0"))) rows.add(m);
                }
                return paged(rows, p, 10);
            }
            case "deposit_terms": {
                JSONObject terms = new JSONObject(seed.getJSONObject("deposit").toString()).put("allow_deposit", true);
                JSONArray list = new JSONArray();
                for (JSONObject pay : payments.values()) if (pay.optBoolean("deposit") && !pay.optBoolean("disabled")) list.put(pay);
                return ok(null).put("results", terms.put("payments", list));
            }
            case "deposit_history": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject d : newest(deposits)) if (d.getString("_user").equals(u.username.toLowerCase(Locale.ROOT))) rows.add(expireDeposit(d));
                return paged(rows, p, 10);
            }
            case "deposit_details": {
                JSONObject d = own(deposits, u, p.get("id"));
                return d == null ? fail("Deposit tidak ditemukan") : ok(null).put("results", out(expireDeposit(d)));
            }
            case "payment_captcha": {
                if (!payments.containsKey(p.getOrDefault("payment", ""))) return fail("Metode pembayaran tidak ditemukan");
                String key = token(), code = digits(4);
                captchas.put(key, code);
                return ok(null).put("results", new JSONObject()
                        .put("token", Base64.getEncoder().encodeToString(("captcha_key:" + key).getBytes(StandardCharsets.UTF_8)))
                        .put("captcha", "data:image/png;base64," + ShopServer.captchaPng(code)));
            }
            case "notifications": {
                int status = intOf(p.get("status"), 2);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject n : newest(notifications)) {
                    if (n.getString("_user").equals(u.username.toLowerCase(Locale.ROOT))
                            && (status == 2 || n.getBoolean("is_already_read") == (status == 1))) rows.add(n);
                }
                return paged(rows, p, 10);
            }
            case "settings": return settings(u, p);
            case "popup": {
                JSONObject popup = seed.optJSONObject("popup");
                if (popup == null || u.popupSeen) return fail("Tidak ada pengumuman");
                u.popupSeen = true;
                return ok(null).put("results", popup);
            }
            case "coupon": {
                JSONObject v = vouchers.get(intOf(p.get("voucher_id"), -1));
                JSONArray res = new JSONArray();
                if (v == null) return fail("Produk tidak ditemukan");
                long amount = v.getLong("price") * Math.max(1, intOf(p.get("quantity"), 1));
                for (JSONObject c : list(seed.getJSONArray("coupons"))) {
                    res.put(new JSONObject().put("code", c.getString("code")).put("ref_id", c.getString("code"))
                            .put("name", c.getString("name")).put("description", c.getString("description"))
                            .put("enabled", couponUsable(c, u, v, amount)));
                }
                return ok(null).put("results", res);
            }
            case "shipping_costs": return shippingCosts(p);
            case "product_info": {
                for (JSONObject info : list(seed.getJSONArray("product_info"))) {
                    if (info.getString("category").equals(p.get("category"))
                            && contains(info.getJSONArray("providers"), p.getOrDefault("provider_id", ""))) {
                        return ok(null).put("results", info);
                    }
                }
                return fail("Tidak ada info untuk produk ini");
            }
            case "faqs": return ok(null).put("results", seed.getJSONArray("faqs"));
            case "blog_category": {
                JSONArray res = new JSONArray();
                for (JSONObject c : list(seed.getJSONArray("blog_categories"))) {
                    int total = 0;
                    for (JSONObject post : list(seed.getJSONArray("blog"))) if (contains(post.getJSONArray("category"), String.valueOf(c.getInt("id")))) total++;
                    res.put(new JSONObject(c.toString()).put("total_posts", total));
                }
                return ok(null).put("results", res);
            }
            case "blog": {
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : list(seed.getJSONArray("blog"))) {
                    if (p.containsKey("slug") && !post.getString("slug").equals(p.get("slug"))) continue;
                    if (p.containsKey("id") && post.getInt("id") != intOf(p.get("id"), -1)) continue;
                    if (p.containsKey("category") && !inCategory(post, p.get("category"))) continue;
                    posts.add(post);
                }
                if ((p.containsKey("slug") || p.containsKey("id")) && posts.isEmpty()) return fail("Artikel tidak ditemukan");
                return paged(posts, p, 10);
            }
            case "menu_list_page":
            case "menu_tab_page": {
                JSONObject page = seed.getJSONObject(name).optJSONObject(p.getOrDefault("id", ""));
                return page == null ? fail("Halaman tidak ditemukan") : ok(null).put("results", page);
            }
            default: {
                JSONObject part = parts.optJSONObject(name);
                if (part == null) return null;
                JSONObject r = new JSONObject(part.toString());
                return r.has("success") ? r : r.put("success", true);
            }
        }
    }

    /** A post in the category of that slug; "uncategorized" holds the posts with none. */
    private boolean inCategory(JSONObject post, String slug) throws JSONException {
        JSONArray ids = post.getJSONArray("category");
        if (slug.equals("uncategorized")) return ids.length() == 0;
        for (JSONObject c : list(seed.getJSONArray("blog_categories"))) {
            if (c.getString("slug").equals(slug) && contains(ids, String.valueOf(c.getInt("id")))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- accounts

    User auth(String username, String token) {
        User u = username == null ? null : users.get(username.toLowerCase(Locale.ROOT));
        return u != null && token != null && u.tokens.contains(token) && !u.status.equals("blocked") ? u : null;
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        User u = users.get(f.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
        String password = f.getOrDefault("password", "");
        if (u == null) return fail("Username atau password salah");
        if (u.status.equals("blocked")) return fail("Akun anda diblokir");
        // In the OTP step the app sends the code it was given in the password field.
        if (u.pendingOtp != null && password.equals(u.pendingOtp) && System.currentTimeMillis() - u.otpTime < 5 * 60 * 1000) {
            u.pendingOtp = null;
            return session(u);
        }
        if (!password.equals(u.password)) {
            return fail(u.pendingOtp != null && password.matches("\\d{5,6}") ? "Kode OTP salah atau kedaluwarsa" : "Username atau password salah");
        }
        if (u.center) {
            // The user messages the center number; the stand-in then pushes the code, Base64 as a push token carries it.
            u.pendingOtp = digits(6);
            u.otpTime = System.currentTimeMillis();
            deliver(u, "push", Base64.getEncoder().encodeToString(u.pendingOtp.getBytes(StandardCharsets.UTF_8)));
            return ok("Kirim pesan ini ke nomor pusat untuk verifikasi login " + u.username).put("center_number", CENTER_NUMBER)
                    .put("center_type", "whatsapp").put("timeout", 5).put("help_messages", new JSONObject()
                            .put("top", "Tekan <b>Kirim</b> lalu kirim pesan ini lewat WhatsApp ke +" + CENTER_NUMBER + ".")
                            .put("bottom", "Login berlanjut otomatis setelah pesan diterima, paling lambat 5 menit."));
        }
        if (u.otp.equals("email") || u.otp.equals("sms")) {
            u.pendingOtp = digits(5);
            u.otpTime = System.currentTimeMillis();
            deliver(u, u.otp, "Kode OTP login kamu: " + u.pendingOtp + " (berlaku 5 menit)");
            return ok(null).put("results", new JSONObject().put("otp", u.otp).put("otp_value", mask(u.otp.equals("email") ? u.email : u.phone)));
        }
        return session(u);
    }

    private JSONObject session(User u) throws JSONException {
        String token = token();
        u.tokens.add(token);
        u.popupSeen = false;
        if (u.loginNotify) notify(u, "Login baru", "Akun kamu baru saja masuk di aplikasi.", "/akun/notifikasi");
        return ok("Login berhasil").put("results", new JSONObject().put("otp", "").put("token", token));
    }

    private JSONObject register(Map<String, String> f) throws JSONException {
        String username = f.getOrDefault("username", "").trim(), email = f.getOrDefault("email", "").trim();
        String phone = f.getOrDefault("phone", "").replace(".", ""), password = f.getOrDefault("password", "");
        String pin = f.getOrDefault("pin", ""), ref = f.getOrDefault("ref", "").trim();
        if (!username.matches("[A-Za-z0-9_]{4,32}")) return fail("Username harus 4-32 karakter huruf atau angka");
        if (users.containsKey(username.toLowerCase(Locale.ROOT))) return fail("Username sudah digunakan");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Alamat email tidak valid");
        if (!phone.matches("0\\d{8,14}")) return fail("Nomor HP tidak valid");
        for (User o : users.values()) {
            if (o.email.equalsIgnoreCase(email)) return fail("Email sudah terdaftar");
            if (o.phone.equals(phone)) return fail("Nomor HP sudah terdaftar");
        }
        if (password.length() < 6 || password.length() > 32) return fail("Password harus 6-32 karakter");
        if (!pin.isEmpty() && !pin.matches("\\d{4,6}")) return fail("PIN harus 4-6 angka");
        if (!ref.isEmpty() && !users.containsKey(ref.toLowerCase(Locale.ROOT))) return fail("Kode referral tidak ditemukan");
        User u = new User();
        u.id = ++seq;
        u.username = username;
        u.password = password;
        u.pin = pin;
        u.name = username;
        u.email = email;
        u.phone = phone;
        u.gender = "male";
        u.address = f.getOrDefault("address", "");
        u.type = "Member";
        u.status = "active";
        u.otp = "none";
        u.regDate = date(System.currentTimeMillis());
        users.put(username.toLowerCase(Locale.ROOT), u);
        return ok("Pendaftaran berhasil, silakan masuk");
    }

    private JSONObject forgotPassword(Map<String, String> f) throws JSONException {
        String key = f.getOrDefault("user", "").trim();
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(key) || u.email.equalsIgnoreCase(key)) {
                u.password = token().substring(0, 8);
                u.tokens.clear();
                u.pendingOtp = null;
                deliver(u, "email", "Password baru kamu: " + u.password);
                return ok("Password baru telah dikirim ke " + mask(u.email));
            }
        }
        return fail("Akun dengan username atau email tersebut tidak ditemukan");
    }

    private JSONObject changePassword(User u, Map<String, String> f) throws JSONException {
        String next = f.getOrDefault("new_password", "");
        if (!f.getOrDefault("current_password", "").equals(u.password)) return fail("Password saat ini salah");
        if (next.length() < 6 || next.length() > 32) return fail("Password baru harus 6-32 karakter");
        if (next.equals(u.password)) return fail("Password baru sama dengan password lama");
        u.password = next;
        return ok("Password berhasil diubah");
    }

    private JSONObject changePin(User u, Map<String, String> f) throws JSONException {
        String pin = f.containsKey("pin_sms") ? f.get("pin_sms") : f.getOrDefault("new_pin", "");
        if (!pin.matches("\\d{4,6}")) return fail("PIN harus 4-6 angka");
        if (!f.containsKey("pin_sms")) {
            // The code typed in the verification sheet (otp_code) is checked against the current PIN.
            String old = f.getOrDefault("old_pin", ""), code = f.getOrDefault("otp_code", "");
            if (!u.pin.isEmpty() && !(old.isEmpty() ? code : old).equals(u.pin)) return fail("Kode verifikasi salah");
        }
        u.pin = pin;
        return ok("PIN berhasil diubah");
    }

    private JSONObject settings(User u, Map<String, String> p) throws JSONException {
        if (!"set".equals(p.get("action"))) return ok(null).put("results", seed.getJSONArray("settings"));
        String key = p.getOrDefault("key", ""), value = p.getOrDefault("value", ""), pin = p.getOrDefault("pin", "");
        if (!pin.isEmpty() && !pin.equals(u.pin)) return fail("PIN salah");
        if (key.equals("forgot_pin")) {
            // The reset code stands in for the current PIN in the next change_pin.
            u.pinReset = digits(5);
            deliver(u, "sms", "Kode reset PIN kamu: " + u.pinReset);
            return ok("Kode verifikasi telah dikirim ke " + mask(u.phone));
        }
        if (key.equals("change_pin")) {
            String[] pins;
            try {
                pins = new String(Base64.getMimeDecoder().decode(value.trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                pins = new String[0];
            }
            if (pins.length != 2) return fail("Data PIN tidak valid");
            if (!pins[0].equals(u.pin) && !pins[0].equals(u.pinReset)) return fail(u.pinReset != null ? "Kode verifikasi salah" : "PIN lama salah");
            if (!pins[1].matches("\\d{4,6}")) return fail("PIN baru harus 4-6 angka");
            u.pin = pins[1];
            u.pinReset = null;
            return ok("PIN berhasil diubah");
        }
        if (key.startsWith("pref_use_pin") && pin.isEmpty()) return fail("Masukkan PIN untuk mengubah pengaturan ini");
        u.settings.put(key, value);
        return ok("Pengaturan disimpan");
    }

    private JSONObject updateSecurity(User u, Map<String, String> f) throws JSONException {
        String otp = f.getOrDefault("otp", "none");
        if (!Set.of("email", "sms", "none").contains(otp)) return fail("Metode OTP tidak dikenal");
        u.otp = otp;
        u.loginNotify = "1".equals(f.get("login_notify"));
        u.orderVerify = "yes".equals(f.get("password_verify"));
        return ok("Pengaturan keamanan disimpan");
    }

    private JSONObject updateProfile(User u, Map<String, String> f) throws JSONException {
        String name = f.getOrDefault("nama", "").trim(), gender = f.getOrDefault("jenis_kelamin", "");
        String address = f.getOrDefault("alamat", "").trim(), phone = f.getOrDefault("nomor_hp", u.phone).trim();
        if (name.length() < 3 || name.length() > 32) return fail("Nama harus 3-32 karakter");
        if (!gender.equals("male") && !gender.equals("female")) return fail("Jenis kelamin tidak valid");
        if (address.length() < 3) return fail("Alamat terlalu pendek");
        if (!phone.equals(u.phone)) {
            if (!phone.matches("0\\d{8,14}")) return fail("Nomor HP tidak valid");
            u.phone = phone;
            u.phoneVerified = false;
        }
        u.name = name;
        u.gender = gender;
        u.address = address;
        return ok("Profil berhasil diperbarui");
    }

    private JSONObject myVerification(User u) throws JSONException {
        return ok(null).put("results", new JSONObject()
                .put("required", seed.getJSONObject("verification"))
                .put("verifications", new JSONObject()
                        .put("phone", new JSONObject().put("data", u.phone).put("verified", u.phoneVerified))
                        .put("email", new JSONObject().put("data", u.email).put("verified", u.emailVerified))
                        .put("ktp", new JSONObject().put("verified", u.ktpVerified))));
    }

    /** The start-up check: a user flagged device_otp confirms each new login with a code sent to the phone. */
    private JSONObject deviceVerification(User u, String token) throws JSONException {
        if (u == null || !u.deviceOtp || u.verifiedTokens.contains(token)) return ok(null).put("required", false);
        u.deviceCode = digits(5);
        deliver(u, "sms", "Kode verifikasi perangkat: " + u.deviceCode);
        return ok("Kode verifikasi dikirim ke " + mask(u.phone)).put("required", true);
    }

    private JSONObject verifyDevice(User u, Map<String, String> f) throws JSONException {
        if (u.deviceCode == null || !u.deviceCode.equals(f.get("otp_code"))) return fail("Kode verifikasi salah");
        u.deviceCode = null;
        u.verifiedTokens.add(f.get("auth_token"));
        return ok("Perangkat terverifikasi");
    }

    private JSONObject sendOtp(User u, Map<String, String> f) throws JSONException {
        String type = f.getOrDefault("type", "");
        if (!type.equals("phone") && !type.equals("email")) return fail("Jenis verifikasi tidak dikenal");
        u.verifyCode = digits(5);
        u.verifyType = type;
        deliver(u, type.equals("phone") ? "sms" : "email", "Kode verifikasi akun: " + u.verifyCode);
        return ok("Kode verifikasi dikirim ke " + mask(type.equals("phone") ? u.phone : u.email));
    }

    private JSONObject verifyOtp(User u, Map<String, String> f) throws JSONException {
        String type = f.getOrDefault("type", "");
        if (u.verifyCode == null || !type.equals(u.verifyType) || !u.verifyCode.equals(f.get("otp_code"))) return fail("Kode OTP salah");
        u.verifyCode = null;
        if (type.equals("phone")) u.phoneVerified = true; else u.emailVerified = true;
        return ok(type.equals("phone") ? "Nomor HP terverifikasi" : "Email terverifikasi");
    }

    private JSONObject verificationSend(User u, String type, Map<String, String> f) throws JSONException {
        if (!type.equals("ktp") && !type.equals("selfie")) return fail("Jenis verifikasi tidak dikenal");
        if (intOf(f.get("image"), 0) <= 0) return fail("Foto tidak terbaca, silakan ulangi");
        u.ktpSent = true;
        return ok("Foto " + type.toUpperCase(Locale.ROOT) + " terkirim dan menunggu pemeriksaan admin");
    }

    /** A message from a rule that the seed's verification settings switch on, or null. */
    private String verificationNeeded(User u) throws JSONException {
        JSONObject required = seed.getJSONObject("verification");
        boolean missing = required.optBoolean("phone") && !u.phoneVerified || required.optBoolean("email") && !u.emailVerified
                || required.optBoolean("ktp") && !u.ktpVerified;
        return missing ? "Silakan verifikasi akun kamu terlebih dahulu" : null;
    }

    private JSONObject profile(User u) throws JSONException {
        int total = 0;
        for (JSONObject t : transactions) if (t.getString("_user").equals(u.username.toLowerCase(Locale.ROOT)) && t.getBoolean("is_success")) total++;
        return new JSONObject().put("id", u.id).put("username", u.username).put("name", u.name).put("email", u.email)
                .put("gender", u.gender.equals("female") ? "Perempuan" : "Laki-laki").put("phone", u.phone).put("address", u.address)
                .put("balance", u.balance).put("balance_str", rp(u.balance)).put("type", u.type)
                .put("status", u.phoneVerified ? "Terverifikasi" : "Belum terverifikasi")
                .put("data", new JSONObject().put("phone_verified", u.phoneVerified).put("email_verified", u.emailVerified)
                        .put("ktp_verified", u.ktpVerified).put("otp", u.otp).put("login_notify", u.loginNotify)
                        .put("order_verify_password", u.orderVerify))
                .put("total_trx", total).put("reg_date", u.regDate);
    }

    // ---------------------------------------------------------------- orders

    private JSONObject order(User u, Map<String, String> f) throws JSONException {
        JSONObject v = vouchers.get(intOf(f.get("voucher_id"), -1));
        if (v == null) return status("Produk tidak ditemukan");
        JSONObject product = product(v.getString("product"));
        if (v.getInt("status") != 1) return status("Produk " + v.getString("name") + " sedang gangguan, coba lagi nanti");
        String need = verificationNeeded(u);
        if (need != null) return status(need);
        int qty = Math.max(1, intOf(f.get("quantity"), 1));
        int min = v.getInt("min_quantity"), max = v.getInt("max_quantity");
        if (max <= 1) qty = 1;
        else if (qty < min || qty > max) return status("Jumlah pembelian harus " + min + " sampai " + max);
        String customerId = f.getOrDefault("id_plgn", "").trim(), phone = f.getOrDefault("phone", "").trim();
        boolean shipped = v.getInt("shipping") != 0;
        JSONObject labels = product.getJSONObject("labels");
        if (labels.has("customer_id") && customerId.isEmpty()) return status(labels.getString("customer_id") + " wajib diisi");
        if (!shipped && product.optBoolean("use_phone_number", true) && !phone.matches("\\+?\\d{8,15}")) return status("Nomor HP tidak valid");
        boolean pinRequired = config.optBoolean("pin_required") || "1".equals(u.settings.get("pref_use_pin_trx"));
        String pin = f.getOrDefault("pin", "");
        if (pinRequired && pin.isEmpty()) return status("Masukkan PIN transaksi");
        if (!pin.isEmpty() && !pin.equals(u.pin)) return status("PIN transaksi salah");

        long amount = v.getLong("price") * qty;
        JSONObject coupon = null;
        if (!f.getOrDefault("coupon_code", "").isEmpty()) {
            for (JSONObject c : list(seed.getJSONArray("coupons"))) if (c.getString("code").equalsIgnoreCase(f.get("coupon_code"))) coupon = c;
            if (coupon == null || !couponUsable(coupon, u, v, amount)) return status("Kupon tidak dapat digunakan untuk transaksi ini");
            amount = Math.max(0, amount - coupon.getLong("discount"));
        }
        JSONObject shipping = null;
        if (shipped) {
            JSONObject[] to = city(intOf(f.get("shipping[city_id]"), -1));
            JSONObject courier = null;
            for (JSONObject c : list(seed.getJSONArray("couriers"))) if (c.getString("id").equals(f.get("shipping[courier_id]"))) courier = c;
            if (to == null || courier == null) return status("Alamat pengiriman atau kurir belum dipilih");
            if (f.getOrDefault("shipping[name]", "").trim().isEmpty() || f.getOrDefault("shipping[address]", "").trim().isEmpty()) {
                return status("Nama dan alamat penerima wajib diisi");
            }
            JSONObject[] from = city(v.getInt("origin_city_id"));
            long cost = shippingCost(courier, v, from, to, qty);
            amount += cost;
            shipping = new JSONObject()
                    .put("from", new JSONObject().put("province_id", from[0].getInt("id")).put("province", from[0].getString("name"))
                            .put("city_id", from[1].getInt("id")).put("city", from[1].getString("name")))
                    .put("to", new JSONObject().put("name", f.get("shipping[name]")).put("phone", f.getOrDefault("shipping[phone]", phone))
                            .put("province_id", to[0].getInt("id")).put("province", to[0].getString("name"))
                            .put("city_id", to[1].getInt("id")).put("city", to[1].getString("name"))
                            .put("postal_code", f.getOrDefault("shipping[postal_code]", "")).put("address", f.get("shipping[address]")))
                    .put("courier", new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                            .put("cost", rp(cost)).put("etd", courier.getString("etd")))
                    .put("awb_number", "").put("delivery_status", "Menunggu pengiriman");
        }
        if (!"1".equals(f.get("confirm"))) {
            for (JSONObject t : transactions) {
                if (t.getString("_user").equals(u.username.toLowerCase(Locale.ROOT)) && t.getJSONObject("voucher").getInt("id") == v.getInt("id")
                        && t.getString("customer_id").equals(customerId) && t.getString("phone").equals(phone)
                        && !t.getString("status").equals("CL") && System.currentTimeMillis() - t.getLong("_time") < DAY) {
                    return status("Transaksi " + v.getString("name") + " ke " + (customerId.isEmpty() ? phone : customerId)
                            + " sudah pernah dilakukan pada " + t.getString("date") + ". Pilih Konfirmasi untuk tetap membeli.");
                }
            }
        }
        String payId = f.getOrDefault("payment", "").isEmpty() ? "balance" : f.get("payment");
        JSONObject pay = payments.get(payId);
        JSONArray allowed = product.optJSONArray("payments");
        if (pay == null || pay.optBoolean("disabled") || allowed != null && !contains(allowed, payId)) {
            return status("Metode pembayaran tidak tersedia untuk produk ini");
        }
        boolean byBalance = payId.equals("balance");
        if (byBalance && u.balance < amount) return status("Saldo tidak mencukupi. Saldo kamu " + rp(u.balance) + ", total " + rp(amount));

        int id = ++seq;
        long now = System.currentTimeMillis();
        JSONObject t = new JSONObject().put("id", id).put("_user", u.username.toLowerCase(Locale.ROOT)).put("_time", now)
                .put("_expires", now + DAY).put("date", date(now))
                .put("product", new JSONObject().put("id", product.getString("id")).put("name", product.getString("name")))
                .put("provider", new JSONObject().put("id", v.getInt("provider_id")).put("name", v.getString("provider")))
                .put("voucher", new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")).put("code", v.getString("code")))
                .put("payment", new JSONObject().put("id", payId).put("name", pay.getString("name")).put("logo", pay.optString("logo")))
                .put("price", amount).put("income", 0).put("price_str", rp(amount)).put("original_amount", rp(v.getLong("price") * qty))
                .put("customer_id", customerId).put("phone", phone).put("quantity", qty)
                .put("weight", shipped ? v.getInt("weight") * qty + " gram" : "")
                .put("image", v.getString("image")).put("sn", byBalance && !shipped ? digits(16) : "");
        if (shipping != null) t.put("shipping", shipping);
        if (coupon != null) usedCoupons.add(coupon.getString("code") + ":" + u.username.toLowerCase(Locale.ROOT));
        String message;
        if (byBalance) {
            mutate(u, -amount, "Pembelian " + v.getString("name") + " #" + id);
            setStatus(t, shipped ? "IP" : "OK");
            message = shipped ? "Pesanan #" + id + " diterima dan akan segera dikirim" : "Transaksi #" + id + " berhasil";
        } else {
            JSONObject account = pay.optJSONObject("account");
            if (account != null) t.put("bank_account", account);
            setStatus(t, "WP");
            message = "Transaksi #" + id + " menunggu pembayaran " + rp(amount) + " via " + pay.getString("name");
        }
        transactions.add(t);
        notify(u, "Transaksi #" + id, message, "/akun/riwayat-transaksi");
        return ok(message).put("status", true).put("results", new JSONObject().put("id", id));
    }

    private static void setStatus(JSONObject t, String status) throws JSONException {
        t.put("status", status).put("is_success", status.equals("OK")).put("is_in_process", status.equals("IP"))
                .put("is_waiting_payment", status.equals("WP")).put("is_refund", false).put("is_expired", false)
                .put("status_info", status.equals("OK") ? "Transaksi sukses" : status.equals("IP") ? "Sedang diproses"
                        : status.equals("WP") ? "Menunggu pembayaran" : "Dibatalkan");
    }

    /** An unpaid transaction is cancelled once its day to pay has passed. */
    private JSONObject expire(JSONObject t) throws JSONException {
        if (t.getString("status").equals("WP") && System.currentTimeMillis() > t.getLong("_expires")) {
            setStatus(t, "CL");
            t.put("is_expired", true).put("status_info", "Pembayaran kedaluwarsa");
        }
        return t;
    }

    /** "I have paid" for a transaction waiting for payment by that method: the stand-in has no bank, so it settles. */
    private JSONObject confirmTransaction(User u, String[] path) throws JSONException {
        JSONObject t = own(transactions, u, path[3]);
        if (t == null || !t.getJSONObject("payment").getString("id").equals(path[1])) return fail("Transaksi tidak ditemukan");
        if (!expire(t).getString("status").equals("WP")) return fail("Transaksi #" + t.getInt("id") + " tidak menunggu pembayaran");
        boolean shipped = t.has("shipping");
        setStatus(t, shipped ? "IP" : "OK");
        if (!shipped) t.put("sn", digits(16));
        return ok("Pembayaran transaksi #" + t.getInt("id") + " diterima");
    }

    private JSONObject cancelTransaction(User u, Map<String, String> f) throws JSONException {
        JSONObject t = own(transactions, u, f.get("id"));
        if (t == null) return fail("Transaksi tidak ditemukan");
        if (!expire(t).getString("status").equals("WP")) return fail("Transaksi #" + t.getInt("id") + " tidak dapat dibatalkan");
        setStatus(t, "CL");
        return ok("Transaksi #" + t.getInt("id") + " dibatalkan");
    }

    private JSONObject transactions(User u, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        String status = p.getOrDefault("status", ""), product = p.getOrDefault("produk", ""), sid = p.getOrDefault("sid", "");
        for (JSONObject t : newest(transactions)) {
            if (!t.getString("_user").equals(u.username.toLowerCase(Locale.ROOT))) continue;
            expire(t);
            if (!status.isEmpty() && !t.getString("status").equalsIgnoreCase(status)) continue;
            if (!product.isEmpty() && !t.getJSONObject("product").getString("id").equals(product)) continue;
            if (!sid.isEmpty() && !t.getString("customer_id").contains(sid) && !t.getString("phone").contains(sid)
                    && !String.valueOf(t.getInt("id")).equals(sid)) continue;
            if (inRange(t, p)) rows.add(t);
        }
        return paged(rows, p, 10);
    }

    private JSONObject productDetails(Map<String, String> p) throws JSONException {
        JSONObject v = vouchers.get(intOf(p.get("id"), -1));
        if (v == null) return fail("Produk tidak ditemukan");
        int sold = 0, reviews = 0;
        for (JSONObject t : transactions) if (t.getJSONObject("voucher").getInt("id") == v.getInt("id") && t.getBoolean("is_success")) sold++;
        for (JSONObject r : list(seed.getJSONArray("testimonials"))) if (r.optInt("voucher_id") == v.getInt("id")) reviews++;
        JSONObject[] from = v.has("origin_city_id") ? city(v.getInt("origin_city_id")) : null;
        JSONObject r = new JSONObject(v.toString());
        return ok(null).put("results", r.put("shipping_from", from == null ? "" : from[1].getString("name"))
                .put("images", r.optJSONArray("images") != null ? r.getJSONArray("images") : new JSONArray())
                .put("total_transactions", sold).put("total_reviews", reviews));
    }

    private boolean couponUsable(JSONObject c, User u, JSONObject v, long amount) throws JSONException {
        JSONArray products = c.optJSONArray("products");
        return (products == null || contains(products, v.getString("product"))) && amount >= c.optLong("min_amount")
                && (u == null || !usedCoupons.contains(c.getString("code") + ":" + u.username.toLowerCase(Locale.ROOT)));
    }

    private JSONObject shippingCosts(Map<String, String> p) throws JSONException {
        JSONObject v = vouchers.get(intOf(p.get("voucher_id"), -1));
        if (v == null || v.getInt("shipping") == 0) return fail("Produk ini tidak memerlukan pengiriman");
        JSONObject[] to = city(intOf(p.get("city_id"), -1));
        if (to == null) return fail("Kota tujuan tidak ditemukan");
        int qty = Math.max(1, intOf(p.get("quantity"), 1));
        JSONArray res = new JSONArray();
        for (JSONObject c : list(seed.getJSONArray("couriers"))) {
            long cost = shippingCost(c, v, city(v.getInt("origin_city_id")), to, qty);
            long total = v.getLong("price") * qty + cost;
            res.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("cost", cost)
                    .put("cost_str", rp(cost)).put("etd", c.getString("etd")).put("payment_amount", total)
                    .put("payment_amount_str", rp(total)));
        }
        return ok(null).put("results", res);
    }

    /** Per started kilogram, plus a surcharge between provinces. */
    private static long shippingCost(JSONObject courier, JSONObject v, JSONObject[] from, JSONObject[] to, int qty) throws JSONException {
        long kg = Math.max(1, (v.getLong("weight") * qty + 999) / 1000);
        boolean otherProvince = from[0].getInt("id") != to[0].getInt("id");
        return courier.getLong("per_kg") * kg + (otherProvince ? courier.getLong("inter_province") : 0);
    }

    /** {province, city} for a city id of the regional list, or null. */
    private JSONObject[] city(int cityId) throws JSONException {
        for (JSONObject prov : list(parts.getJSONObject("regional").getJSONArray("results"))) {
            for (JSONObject c : list(prov.getJSONArray("cities"))) if (c.getInt("id") == cityId) return new JSONObject[]{prov, c};
        }
        return null;
    }

    private JSONObject check(Map<String, String> p) throws JSONException {
        JSONObject table = seed.getJSONObject("customers").optJSONObject(p.getOrDefault("id", ""));
        String number = p.getOrDefault("customer_id", "").isEmpty() ? p.getOrDefault("phone_number", "") : p.get("customer_id");
        if (table == null) return fail("Pengecekan tidak tersedia untuk produk ini");
        JSONArray rows = table.optJSONArray(number.trim());
        return rows == null ? fail("Nomor " + number + " tidak ditemukan") : ok(null).put("results", rows);
    }

    // ---------------------------------------------------------------- balance and deposits

    private void mutate(User u, long delta, String note) throws JSONException {
        u.balance += delta;
        long now = System.currentTimeMillis();
        mutations.add(new JSONObject().put("id", ++seq).put("_user", u.username.toLowerCase(Locale.ROOT)).put("_time", now)
                .put("debet", delta < 0 ? num(-delta) : "0").put("kredit", delta > 0 ? num(delta) : "0")
                .put("saldo_akhir", rp(u.balance)).put("keterangan", note).put("tanggal", date(now)));
    }

    private JSONObject sendBalance(User u, Map<String, String> f) throws JSONException {
        User to = users.get(f.getOrDefault("receiver", "").trim().toLowerCase(Locale.ROOT));
        long amount = longOf(f.get("amount"));
        String pin = f.getOrDefault("pin", ""), note = f.getOrDefault("note", "").trim();
        if (to == null) return fail("Penerima tidak ditemukan");
        if (to == u) return fail("Tidak bisa mengirim saldo ke akun sendiri");
        if (amount <= 0) return fail("Jumlah saldo tidak valid");
        if (pin.isEmpty() ? !f.getOrDefault("user_password", "").equals(u.password) : !pin.equals(u.pin)) {
            return fail(pin.isEmpty() ? "Password salah" : "PIN salah");
        }
        String need = verificationNeeded(u);
        if (need != null) return fail(need);
        if (u.balance < amount) return fail("Saldo tidak mencukupi. Saldo kamu " + rp(u.balance));
        String suffix = note.isEmpty() ? "" : " (" + note + ")";
        mutate(u, -amount, "Kirim saldo ke " + to.username + suffix);
        mutate(to, amount, "Terima saldo dari " + u.username + suffix);
        notify(to, "Saldo masuk", u.name + " mengirim saldo " + rp(amount) + suffix, "/akun/riwayat-saldo");
        return ok("Saldo " + rp(amount) + " berhasil dikirim ke " + to.username);
    }

    private JSONObject deposit(User u, Map<String, String> f) throws JSONException {
        JSONObject terms = seed.getJSONObject("deposit");
        JSONObject pay = payments.get(f.getOrDefault("payment", ""));
        long amount = longOf(f.get("amount"));
        if (pay == null || !pay.optBoolean("deposit") || pay.optBoolean("disabled")) return status("Metode pembayaran tidak tersedia");
        long min = Math.max(terms.getLong("min"), pay.optLong("min")), max = terms.getLong("max");
        if (pay.optLong("max") > 0) max = Math.min(max, pay.getLong("max"));
        if (amount < min || amount > max) return status("Jumlah deposit minimal " + rp(min) + " dan maksimal " + rp(max));
        if (amount % terms.getLong("multiple") != 0) return status("Jumlah deposit harus kelipatan " + rp(terms.getLong("multiple")));
        String need = verificationNeeded(u);
        if (need != null) return status(need);
        for (JSONObject d : deposits) {
            if (d.getString("_user").equals(u.username.toLowerCase(Locale.ROOT)) && expireDeposit(d).getBoolean("cancellable")) {
                return status("Masih ada deposit #" + d.getInt("id") + " yang menunggu pembayaran");
            }
        }
        int id = ++seq;
        long now = System.currentTimeMillis();
        JSONObject d = new JSONObject().put("id", id).put("_user", u.username.toLowerCase(Locale.ROOT)).put("_time", now)
                .put("invoice_id", "DEP" + id).put("amount", amount).put("amount_str", rp(amount))
                .put("payment", pay.getString("id")).put("payment_name", pay.getString("name"))
                .put("payment_logo", pay.optString("logo")).put("date", date(now)).put("expired_date", date(now + DAY));
        if (pay.has("account")) d.put("account", pay.getJSONObject("account"));
        deposits.add(depositState(d, "pending"));
        notify(u, "Deposit #" + id, "Silakan bayar " + rp(amount) + " via " + pay.getString("name") + " sebelum " + date(now + DAY), "/akun/deposit");
        return ok("Deposit #" + id + " dibuat, silakan lakukan pembayaran").put("status", true).put("results", new JSONObject().put("id", id));
    }

    private static JSONObject depositState(JSONObject d, String state) throws JSONException {
        String[] s = state.equals("pending") ? new String[]{"Menunggu Pembayaran", "warning"}
                : state.equals("success") ? new String[]{"Sukses", "success"}
                : state.equals("cancelled") ? new String[]{"Dibatalkan", "danger"} : new String[]{"Kedaluwarsa", "default"};
        return d.put("_state", state).put("status", s[0]).put("status_type", s[1]).put("cancellable", state.equals("pending"))
                .put("details", new JSONArray()
                        .put(new JSONArray().put("ID Deposit").put("#" + d.getInt("id")))
                        .put(new JSONArray().put("Jumlah").put(d.getString("amount_str")))
                        .put(new JSONArray().put("Pembayaran").put(d.getString("payment_name")))
                        .put(new JSONArray().put("Status").put(s[0]))
                        .put(new JSONArray().put("Tanggal").put(d.getString("date")))
                        .put(new JSONArray().put("Batas Pembayaran").put(d.getString("expired_date"))));
    }

    private JSONObject expireDeposit(JSONObject d) throws JSONException {
        if (d.getString("_state").equals("pending") && System.currentTimeMillis() > d.getLong("_time") + DAY) depositState(d, "expired");
        return d;
    }

    private JSONObject cancelDeposit(User u, Map<String, String> f) throws JSONException {
        JSONObject d = own(deposits, u, f.get("id"));
        if (d == null) return fail("Deposit tidak ditemukan");
        if (!expireDeposit(d).getBoolean("cancellable")) return fail("Deposit #" + d.getInt("id") + " tidak dapat dibatalkan (" + d.getString("status") + ")");
        depositState(d, "cancelled");
        return ok("Deposit #" + d.getInt("id") + " dibatalkan");
    }

    /** "I have paid": the stand-in has no bank, so the user's confirmation settles the deposit. */
    private JSONObject confirmDeposit(User u, String[] path, Map<String, String> f) throws JSONException {
        JSONObject d = own(deposits, u, path[3]);
        if (d == null || !d.getString("payment").equals(path[1])) return fail("Deposit tidak ditemukan");
        if (!expireDeposit(d).getBoolean("cancellable")) return fail("Deposit #" + d.getInt("id") + " sudah " + d.getString("status").toLowerCase(Locale.ROOT));
        if (!NO_CAPTCHA.contains(path[1])) {
            String expected = captchas.remove(f.getOrDefault("captcha_key", ""));
            if (expected == null || !expected.equals(f.get("captcha"))) return fail("Kode keamanan salah");
        }
        depositState(d, "success");
        mutate(u, d.getLong("amount"), "Deposit #" + d.getInt("id") + " via " + d.getString("payment_name"));
        notify(u, "Deposit #" + d.getInt("id") + " berhasil", "Saldo bertambah " + d.getString("amount_str"), "/akun/riwayat-saldo");
        return ok("Pembayaran deposit #" + d.getInt("id") + " diterima");
    }

    // ---------------------------------------------------------------- notifications and messages

    private void notify(User u, String title, String message, String link) throws JSONException {
        long now = System.currentTimeMillis();
        notifications.add(new JSONObject().put("id", ++seq).put("_user", u.username.toLowerCase(Locale.ROOT)).put("_time", now)
                .put("title", title).put("message", message).put("link", link).put("is_already_read", false)
                .put("is_feedback", false).put("is_for_admin", false).put("date", date(now)));
    }

    private int unread(User u) throws JSONException {
        int n = 0;
        for (JSONObject x : notifications) if (x.getString("_user").equals(u.username.toLowerCase(Locale.ROOT)) && !x.getBoolean("is_already_read")) n++;
        return n;
    }

    private JSONObject markRead(User u, Map<String, String> f) throws JSONException {
        if (f.containsKey("id")) {
            JSONObject n = own(notifications, u, f.get("id"));
            if (n == null) return fail("Notifikasi tidak ditemukan");
            n.put("is_already_read", true);
        } else {
            for (JSONObject n : notifications) if (n.getString("_user").equals(u.username.toLowerCase(Locale.ROOT))) n.put("is_already_read", true);
        }
        return ok("Notifikasi ditandai sudah dibaca");
    }

    private JSONObject deleteNotifications(User u, Map<String, String> f) throws JSONException {
        boolean all = "all".equals(f.get("type"));
        int before = notifications.size();
        List<JSONObject> keep = new ArrayList<>();
        for (JSONObject n : notifications) {
            if (!n.getString("_user").equals(u.username.toLowerCase(Locale.ROOT)) || !all && !n.getBoolean("is_already_read")) keep.add(n);
        }
        notifications.clear();
        notifications.addAll(keep);
        return ok((before - keep.size()) + " notifikasi dihapus");
    }

    /** Feedback goes to the admins; the user's copy shows in the notification list as sent feedback. */
    private JSONObject feedback(User u, Map<String, String> f) throws JSONException {
        String message = f.getOrDefault("message", "").trim();
        if (message.length() < 2) return fail("Pesan terlalu pendek");
        String invoice = f.getOrDefault("invoice_id", "");
        notify(u, invoice.isEmpty() ? "Pesan ke admin" : "Komplain " + invoice, message, "/akun/contact-us");
        notifications.get(notifications.size() - 1).put("is_feedback", true).put("is_for_admin", true).put("is_already_read", true);
        return ok("Pesan kamu sudah kami terima, admin akan segera membalas");
    }

    /** The stand-in's SMS and e-mail gateway: codes and passwords it sends are kept here. */
    private void deliver(User u, String channel, String text) throws JSONException {
        outbox.add(new JSONObject().put("to", u.username).put("channel", channel)
                .put("address", channel.equals("email") ? u.email : u.phone).put("text", text).put("date", date(System.currentTimeMillis())));
        System.out.println("[" + channel + " to " + u.username + "] " + text);
    }

    JSONArray outbox(String username) {
        JSONArray res = new JSONArray();
        for (JSONObject m : outbox) if (m.optString("to").equalsIgnoreCase(username)) res.put(m);
        return res;
    }

    /**
     * A site page (GET) after autologin: its title, who is logged in, the seeded text for tos and privacy-policy, and
     * the logged-in user's deposit at akun/deposit/view/{id}.
     */
    String page(String path, String session, String base) throws JSONException {
        int colon = session == null ? -1 : session.indexOf(':');
        User u = colon < 0 ? null : auth(session.substring(0, colon), session.substring(colon + 1));
        String title = path.isEmpty() ? "Beranda" : path;
        String body = path.equals("tos") ? content("tos") : path.equals("privacy-policy") ? content("privacy_policy")
                : path.startsWith("akun/deposit/view/")
                ? depositPage(u == null ? null : own(deposits, u, path.substring("akun/deposit/view/".length())))
                : "<p>Halaman " + html(title) + "</p>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body>"
                + (u != null ? "<p>Masuk sebagai " + html(u.name) + "</p>" : "") + body.replace("{BASE}", base) + "</body></html>";
    }

    /** A deposit as its site page shows it: amount, method, status and, while unpaid, the code to pay with. */
    private String depositPage(JSONObject d) throws JSONException {
        if (d == null) return "<p>Deposit tidak ditemukan</p>";
        expireDeposit(d);
        return "<h1>Deposit #" + d.getInt("id") + "</h1><p>Jumlah: " + html(d.getString("amount_str")) + "</p><p>Metode: "
                + html(d.getString("payment_name")) + "</p><p>Status: " + html(d.getString("status")) + "</p>"
                + (d.getBoolean("cancellable") ? "<p>Kode pembayaran: " + html(d.getString("invoice_id")) + "</p>" : "");
    }

    // ---------------------------------------------------------------- helpers

    private String content(String part) throws JSONException {
        return parts.getJSONObject(part).getString("content");
    }

    private JSONObject product(String code) throws JSONException {
        for (JSONObject p : list(seed.getJSONArray("products"))) if (p.getString("id").equals(code)) return p;
        throw new JSONException("unknown product " + code);
    }

    /** A record of the user's by its id, or null. */
    private JSONObject own(List<JSONObject> records, User u, String id) throws JSONException {
        for (JSONObject r : records) {
            if (r.getInt("id") == intOf(id, -1) && r.getString("_user").equals(u.username.toLowerCase(Locale.ROOT))) return r;
        }
        return null;
    }

    /** Seed text in an answer with {BASE}, {USERNAME}, {NAME}, {BALANCE} and {UNREAD} filled in. */
    private JSONObject fill(JSONObject json, User u, String base) throws JSONException {
        String s = json.toString().replace("{BASE}", base)
                .replace("{USERNAME}", u == null ? "" : quoteless(u.username)).replace("{NAME}", u == null ? "" : quoteless(u.name))
                .replace("{BALANCE}", u == null ? "" : rp(u.balance)).replace("{UNREAD}", u == null ? "0" : String.valueOf(unread(u)));
        return new JSONObject(s);
    }

    private static String quoteless(String s) {
        String q = JSONObject.quote(s);
        return q.substring(1, q.length() - 1);
    }

    private static JSONObject paged(List<JSONObject> rows, Map<String, String> p, int per) throws JSONException {
        int page = Math.max(1, intOf(p.get("page"), 1));
        JSONArray res = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(rows.size(), page * per); i++) res.put(out(rows.get(i)));
        return ok(null).put("pages", Math.max(1, (rows.size() + per - 1) / per)).put("results", res);
    }

    /** A copy without the keys the server keeps for itself (leading underscore). */
    private static JSONObject out(JSONObject record) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        List<String> hidden = new ArrayList<>();
        for (java.util.Iterator<String> it = copy.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("_")) hidden.add(key);
        }
        for (String key : hidden) copy.remove(key);
        return copy;
    }

    private static boolean inRange(JSONObject record, Map<String, String> p) throws JSONException {
        long time = record.getLong("_time");
        try {
            SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
            if (!p.getOrDefault("dari_tanggal", "").isEmpty() && time < day.parse(p.get("dari_tanggal")).getTime()) return false;
            return p.getOrDefault("ke_tanggal", "").isEmpty() || time < day.parse(p.get("ke_tanggal")).getTime() + DAY;
        } catch (ParseException e) {
            return true;
        }
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) res.add(array.getJSONObject(i));
        return res;
    }

    private static List<JSONObject> newest(List<JSONObject> records) {
        List<JSONObject> copy = new ArrayList<>(records);
        Collections.reverse(copy);
        return copy;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (array.optString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject ok(String message) throws JSONException {
        JSONObject o = new JSONObject().put("success", true);
        return message == null ? o : o.put("message", message);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** Order and deposit refusals: the request was understood (success) but not carried out. */
    private static JSONObject status(String message) throws JSONException {
        return ok(message).put("status", false);
    }

    private static int intOf(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long longOf(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.isEmpty() || d.length() > 15 ? 0 : Long.parseLong(d);
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    private static String mask(String s) {
        int at = s.indexOf('@');
        if (at > 0) return s.charAt(0) + "***" + s.substring(at);
        return s.length() <= 6 ? s.replaceAll(".(?=.{2})", "*") : s.substring(0, 4) + "****" + s.substring(s.length() - 3);
    }

    private static String num(long v) {
        return String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    private static String rp(long v) {
        return "Rp " + num(v);
    }

    private static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(t);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
