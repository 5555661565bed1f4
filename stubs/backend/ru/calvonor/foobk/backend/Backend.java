/*
 * Stand-in for the app's backend (its servers can't be had here): a small working server on this
 * machine that answers the calls the app makes, on its own state, with the offers, texts and
 * Google accounts of stubs/backend/data.json. The app reaches it through stubs/hosts (the JVM's
 * hosts file setting): https only, on 127.0.0.1:443, with the key store that the JVM trusts
 * (javax.net.ssl.trustStore); nothing listens for plain http.
 */
package ru.calvonor.foobk.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend implements HttpHandler {

    /** The share of a friend's earnings that goes to the user whose promo code they took. */
    static final double PARTNER_SHARE = 0.1;

    private static Backend running;

    private HttpsServer https;
    private JSONObject data;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Integer> completed = new HashMap<>();

    public static class User {
        public int id;
        int idPartner;
        int countBuy;
        String email;
        public String token = "";
        public String deviceId = "";
        String dateReg;
        public double balance;
        double balanceRef;
        double earnedForPartner;
        JSONObject account;
        final Set<String> done = new HashSet<>();
        final Set<String> paidDay = new HashSet<>();

        String promocode() {
            return "FB" + (1000 + id);
        }
    }

    /** Starts the server, or gives the running one back with its state reset. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            running = new Backend();
            running.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            running.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            running.https.createContext("/", running);
            running.https.start();
        }
        running.reset();
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        users.clear();
        completed.clear();
    }

    /** The user signed in with this Google account, or null. */
    public synchronized User user(String email) {
        for (User user : users) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body = null;
        try {
            JSONObject answer = answer(exchange.getRequestURI().getPath(), query);
            body = answer == null ? null : answer.toString();
        } catch (JSONException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
        if (path.equals("/ajax.php") && "users".equals(q.get("task")) && "login_google".equals(q.get("sub_task"))) {
            return loginGoogle(q.get("token"));
        }
        User user = null;
        for (User u : users) {
            if (String.valueOf(u.id).equals(q.get("id_user")) && u.token.equals(q.get("token"))) {
                user = u;
            }
        }
        if (path.equals("/appmoneta.php")) {
            return texts(user);
        }
        if (!path.equals("/api.php")) {
            return null;
        }
        if (user == null) {
            return result(0, "Ошибка авторизации, войдите снова.");
        }
        if (q.containsKey("push")) {
            user.deviceId = q.get("device_id");
            return result(1, "");
        }
        if (q.containsKey("info")) {
            return new JSONObject().put("info", info(user));
        }
        if (q.containsKey("promocode")) {
            return promocode(user, q.get("promocode"));
        }
        if (q.containsKey("offers")) {
            JSONArray items = new JSONArray();
            JSONArray offers = data.getJSONArray("offers");
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = new JSONObject(offers.getJSONObject(i).toString());
                offer.put("completed_count", String.valueOf(completedCount(offer)));
                offer.put("available", limitReached(offer) ? 0 : 1);
                items.put(offer);
            }
            return new JSONObject().put("items", items);
        }
        if (q.containsKey("friends")) {
            JSONArray items = new JSONArray();
            for (User friend : users) {
                if (friend.idPartner == user.id) {
                    items.put(new JSONObject().put("id_user", String.valueOf(friend.id))
                            .put("name_first", nameFirst(friend)).put("photo", "")
                            .put("date_reg", friend.dateReg).put("balance", money(friend.balance))
                            .put("ip_country", friend.account.optString("ip_country"))
                            .put("ip_city", friend.account.optString("ip_city")).put("currency", "₽")
                            .put("balance_you", money(friend.earnedForPartner)));
                }
            }
            return new JSONObject().put("items", items);
        }
        if (q.containsKey("payments")) {
            JSONArray items = new JSONArray();
            JSONArray payments = user.account.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++) {
                JSONObject p = payments.getJSONObject(i);
                items.put(new JSONObject(p.toString()).put("id_user", String.valueOf(user.id))
                        .put("id_payment", String.valueOf(i + 1)).put("r_purse", user.account.optString("purse"))
                        .put("currency", "₽").put("icon", "http://api-server.example/img/payment.png"));
            }
            return new JSONObject().put("items", items);
        }
        JSONObject offer = offer(q.get("id_offer"));
        if (q.containsKey("offer_complete")) {
            if (offer == null) {
                return result(0, "Задание не найдено.");
            }
            if (user.done.contains(offer.getString("id_offer"))) {
                return result(0, "Это задание уже выполнено.");
            }
            if (limitReached(offer)) {
                return result(0, "Лимит этого задания исчерпан.");
            }
            user.done.add(offer.getString("id_offer"));
            user.countBuy++;
            completed.put(offer.getString("id_offer"), completedCount(offer) + 1);
            credit(user, Double.parseDouble(offer.getString("payment")));
            return result(1, "Задание выполнено! +" + offer.getString("payment") + " ₽");
        }
        if (q.containsKey("check_install_day")) {
            if (offer == null || offer.getDouble("task_open_payment") <= 0) {
                return result(0, "У этого задания нет оплаты за повторный запуск.");
            }
            if (!user.done.contains(offer.getString("id_offer"))) {
                return result(0, "Сначала выполни задание.");
            }
            if (!user.paidDay.add(offer.getString("id_offer"))) {
                return result(0, "Повторный запуск уже оплачен.");
            }
            credit(user, offer.getDouble("task_open_payment"));
            return result(1, "Повторный запуск засчитан! +" + money(offer.getDouble("task_open_payment")) + " ₽");
        }
        return null;
    }

    private JSONObject loginGoogle(String idToken) throws JSONException {
        if (idToken == null || !idToken.contains("@")) {
            return result(0, "Не удалось войти через Google.");
        }
        User user = user(idToken);
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.email = idToken;
            user.dateReg = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
            JSONObject account = data.getJSONObject("accounts").optJSONObject(idToken);
            user.account = account == null ? new JSONObject() : account;
            users.add(user);
        }
        user.token = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject().put("iSuccess", 1).put("token", user.token).put("id_user", user.id);
    }

    private JSONObject texts(User user) throws JSONException {
        JSONObject texts = data.getJSONObject("texts");
        JSONObject item = new JSONObject();
        String promocode = user == null ? "" : user.promocode();
        for (java.util.Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            item.put(key, texts.getString(key).replace("{promocode}", promocode));
        }
        item.put("promocode", promocode);
        return new JSONObject().put("items", new JSONArray().put(item));
    }

    private JSONObject info(User user) throws JSONException {
        JSONArray payments = user.account.optJSONArray("payments");
        double paid = 0;
        for (int i = 0; payments != null && i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("status").equals("Выплачено")) {
                paid += payments.getJSONObject(i).getDouble("money");
            }
        }
        return new JSONObject().put("name_first", nameFirst(user))
                .put("name_last", user.account.optString("name_last")).put("email", user.email)
                .put("photo", "").put("balance", money(user.balance)).put("balance_hold", money(0))
                .put("balance_ref", money(user.balanceRef)).put("count_buy", user.countBuy)
                .put("count_pay", String.valueOf(payments == null ? 0 : payments.length()))
                .put("count_pay_money", money(paid)).put("purse_type", user.account.optInt("purse_type"))
                .put("purse", user.account.optString("purse")).put("device_id", user.deviceId)
                .put("id_partner", user.idPartner);
    }

    private JSONObject promocode(User user, String code) throws JSONException {
        if (code.equalsIgnoreCase(user.promocode())) {
            return result(0, "Это ваш собственный промокод.");
        }
        if (user.idPartner != 0) {
            return result(0, "Вы уже ввели промокод друга.");
        }
        for (User partner : users) {
            if (partner.promocode().equalsIgnoreCase(code)) {
                user.idPartner = partner.id;
                return result(1, "Промокод принят! Вас пригласил " + nameFirst(partner) + ".");
            }
        }
        return result(0, "Такого промокода нет.");
    }

    /** Pays a user, and the partner whose promo code they took gets its share on top. */
    private void credit(User user, double amount) {
        user.balance += amount;
        for (User partner : users) {
            if (partner.id == user.idPartner) {
                partner.balance += amount * PARTNER_SHARE;
                partner.balanceRef += amount * PARTNER_SHARE;
                user.earnedForPartner += amount * PARTNER_SHARE;
            }
        }
    }

    private JSONObject offer(String id) throws JSONException {
        JSONArray offers = data.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (offer.getString("id_offer").equals(id) && offer.getString("payment").matches("[0-9.]+")) {
                return offer;
            }
        }
        return null;
    }

    private int completedCount(JSONObject offer) throws JSONException {
        Integer count = completed.get(offer.getString("id_offer"));
        return count == null ? Integer.parseInt(offer.getString("completed_count")) : count;
    }

    private boolean limitReached(JSONObject offer) throws JSONException {
        int limit = Integer.parseInt(offer.getString("limit_count"));
        return limit > 0 && completedCount(offer) >= limit;
    }

    private static String nameFirst(User user) {
        return user.account.optString("name_first", user.email.substring(0, user.email.indexOf('@')));
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static JSONObject result(int success, String message) throws JSONException {
        return new JSONObject().put("iSuccess", success).put("sMessage", message);
    }
}
