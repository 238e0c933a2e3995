// Stand-in for the recharge shop's server, which can't be had here: a small HTTP server on
// 127.0.0.1 that keeps its accounts, balances, history and catalogue in memory and answers every
// path the app posts to, with replies encrypted by the app's own CipherUtil.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import plus.sbs.SimplePlus.CipherUtil;

public class ShopServer {
    public static final String DEALER = "dealer", DEALER_PASSWORD = "dealer123", DEALER_PIN = "1234";
    public static final int PIN_LENGTH = 4;

    static class Account {
        int id, type, status = 1, per;
        String username, password, pin, fullname = "", mobile = "", email = "", note = "";
        Account parent;
        double balance, transfer;
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<JSONObject> history = new ArrayList<>();
    private final JSONArray services = new JSONArray(), rates = new JSONArray(), operators = new JSONArray();
    private final JSONArray billProviders = new JSONArray(), cardOperators = new JSONArray();
    private final Map<String, JSONArray> cardAmounts = new HashMap<>(), packAmounts = new HashMap<>(), intAmounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final CipherUtil cipher = new CipherUtil();

    public ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        seed();
    }

    public static void main(String[] args) throws IOException {
        new ShopServer(Integer.parseInt(args[0])).start();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            try {
                o.put((String) pairs[i], pairs[i + 1]);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return o;
    }

    private void service(int id, String name, int group, int min, int max, int pin, int nidAndSender) {
        services.put(obj("id", id, "name", name, "code", id, "group", group, "min", min, "max", max, "pin", pin,
                "nid", nidAndSender, "sender", nidAndSender, "history", 1, "sms", 0));
    }

    private void rate(int service, int type, String operator, String product, String prefix, double rate, double commission, double charge) {
        rates.put(obj("service_id", service, "type", type, "operator", operator, "product", product, "prefix", prefix,
                "rate", rate, "commission", commission, "charge", charge, "flag", 1));
    }

    private void seed() {
        service(1, "Flexiload", 1, 10, 1000, 0, 0);
        service(2, "Prepaid Card", 2, 0, 0, 0, 0);
        service(4, "Bill Pay", 3, 10, 50000, 1, 0);
        service(8, "Mobile Recharge", 1, 10, 1000, 1, 0);
        service(16, "Internet Pack", 4, 0, 0, 0, 0);
        service(32, "Mobile Banking", 1, 50, 25000, 1, 0);
        service(64, "Mobile Money", 1, 50, 25000, 1, 0);
        service(128, "Bank Transfer", 1, 100, 50000, 1, 1);
        service(256, "Wallet Transfer", 1, 50, 25000, 1, 0);
        service(512, "International Top-up", 5, 50, 5000, 0, 0);
        service(1024, "Global Recharge", 1, 10, 5000, 0, 0);
        for (String prefix : new String[]{"017", "018", "019"}) {
            rate(1, 1, "", "", prefix, 1, 2, 0);
            rate(8, 1, "", "", prefix, 1, 1.5, 0);
            rate(8, 2, "", "", prefix, 1, 1, 0);
            rate(16, 1, "", "", prefix, 1, 3, 0);
        }
        for (int type = 1; type <= 2; type++) rate(32, type, "", "", "01", 1, 0, 1.85);
        for (int type = 1; type <= 3; type++) rate(64, type, "", "", "01", 1, 0, 1.5);
        for (int type = 1; type <= 4; type++) rate(128, type, "", "", "01", 1, 0, 0.25 * type);
        for (int type = 1; type <= 6; type++) rate(256, type, "", "", "01", 1, 0, 0.5 * type);
        for (String prefix : new String[]{"013", "017"}) rate(8, 3, "", "", prefix, 1, 2.5, 0);
        rate(1024, 1, "", "", "44", 1.5, 0, 2);
        rate(4, 1, "", "", "1", 1, 0, 0.5);
        rate(4, 1, "", "", "2", 1, 0, 0.5);
        rate(512, 1, "IN-AIRTEL", "P1", "-", 1.2, 2, 1);
        rate(512, 2, "IN-AIRTEL", "P1", "-", 1.25, 2, 1);
        rate(512, 1, "NP-NCELL", "P2", "-", 1.1, 1, 1);
        operators.put(obj("service_id", 8, "country_id", "880", "country", "Bangladesh", "code", "GP", "name", "GrameenPhone", "product", ""));
        operators.put(obj("service_id", 8, "country_id", "880", "country", "Bangladesh", "code", "RB", "name", "Robi", "product", ""));
        operators.put(obj("service_id", 16, "country_id", "880", "country", "Bangladesh", "code", "GP", "name", "GrameenPhone", "product", ""));
        operators.put(obj("service_id", 16, "country_id", "880", "country", "Bangladesh", "code", "RB", "name", "Robi", "product", ""));
        operators.put(obj("service_id", 512, "country_id", "91", "country", "India", "code", "IN-AIRTEL", "name", "Airtel", "product", "P1"));
        operators.put(obj("service_id", 512, "country_id", "977", "country", "Nepal", "code", "NP-NCELL", "name", "Ncell", "product", "P2"));
        billProviders.put(obj("id", 1, "title", "Electricity (DESCO)")).put(obj("id", 2, "title", "Water (WASA)"));
        cardOperators.put(obj("id", 1, "title", "Grameenphone")).put(obj("id", 2, "title", "Robi"));
        cardAmounts.put("1", new JSONArray().put(obj("id", 11, "amount", "50")).put(obj("id", 12, "amount", "100")));
        cardAmounts.put("2", new JSONArray().put(obj("id", 21, "amount", "20")));
        packAmounts.put("GP", new JSONArray().put(obj("id", 1, "amount", "49", "description", "1GB 7 days"))
                .put(obj("id", 2, "amount", "99", "description", "3GB 30 days")));
        packAmounts.put("RB", new JSONArray().put(obj("id", 3, "amount", "59", "description", "2GB 7 days")));
        intAmounts.put("91/IN-AIRTEL", new JSONArray().put(obj("id", 1, "amount", "100")).put(obj("id", 2, "amount", "200")));
        intAmounts.put("880/GP", new JSONArray().put(obj("id", 3, "amount", "50")).put(obj("id", 4, "amount", "100")));
        Account dealer = new Account();
        dealer.id = 1;
        dealer.type = 1;
        dealer.username = DEALER;
        dealer.password = DEALER_PASSWORD;
        dealer.pin = DEALER_PIN;
        dealer.balance = 10000;
        dealer.per = 1 + 2 + 4 + 8 + 16 + 32 + 64 + 128 + 256 + 512 + 1024;
        accounts.put(DEALER, dealer);
    }

    /** Reads the app's "{K1=v1, K2=v2}" text: keys are upper case, values run to the next key. */
    static Map<String, String> parseData(String text) {
        Map<String, String> map = new HashMap<>();
        String body = text.trim();
        if (body.startsWith("{") && body.endsWith("}")) body = body.substring(1, body.length() - 1);
        Matcher key = Pattern.compile("(?:^|, )([A-Z_]+)=").matcher(body);
        String name = null;
        int start = 0;
        while (key.find()) {
            if (name != null) map.put(name, body.substring(start, key.start()));
            name = key.group(1);
            start = key.end();
        }
        if (name != null) map.put(name, body.substring(start));
        return map;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> data = form.containsKey("KEY_DATA")
                    ? parseData(new String(cipher.decrypt(form.get("KEY_DATA")), StandardCharsets.UTF_8)) : new HashMap<>();
            reply = CipherUtil.encode(cipher.encrypt(answer(exchange.getRequestURI().getPath(), form, data).toString()));
        } catch (Exception e) {
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject refuse(String message) {
        return obj("success", 0, "error", message);
    }

    private static JSONObject done(String message) {
        return obj("success", 1, "error", message);
    }

    private synchronized JSONObject answer(String path, Map<String, String> form, Map<String, String> data) throws Exception {
        if (path.equals("/login")) return login(form, data);
        Account user = sessions.get(form.get("KEY_USERKEY"));
        if (user == null) return obj("success", 2);
        switch (path) {
            case "/resellers": {
                JSONArray list = new JSONArray();
                for (Account a : accounts.values()) {
                    if (a.parent == user) list.put(obj("id", String.valueOf(a.id), "username", a.username));
                }
                return obj("success", 1, "resellers", list);
            }
            case "/history":
                return history(user, data);
            case "/billTitel":
                return obj("success", 1, "billPay", billProviders);
            case "/getCardOpt":
                return obj("success", 1, "opList", cardOperators);
            case "/getcardAmount":
                return list(cardAmounts.get(form.get("KEY_OPERATOR")));
            case "/pkgAmountList":
                return list(packAmounts.get(data.get("KEY_OPARATOR")));
            case "/intAmountList":
                return list(intAmounts.get(data.get("KEY_COUNTRY") + "/" + data.get("KEY_OPARATOR")));
            case "/options":
                return "pin_len".equals(form.get("KEY_OPTION")) ? obj("success", 1, "options", PIN_LENGTH) : refuse("Unknown option");
            case "/request":
            case "/intRequest":
                return request(user, data, path.equals("/intRequest"));
            case "/billPayReq":
                return billPay(user, data);
            case "/buyCard":
                return buyCard(user, data);
            case "/rateSync":
                return accounts.containsKey(data.get("KEY_RSNAME")) ? done("Rates synced") : refuse("Unknown user");
            case "/totalReport":
                return totalReport(user, data);
            case "/resellerAdd":
                return addReseller(user, data);
            case "/rsDetails":
            case "/rsUpdate":
                Account reseller = accounts.get(data.get("RSUSERNAME"));
                if (reseller == null || reseller.parent != user || !String.valueOf(reseller.id).equals(data.get("RSID"))) {
                    return refuse("No record is found.");
                }
                return path.equals("/rsDetails") ? details(reseller) : update(reseller, data);
            default:
                return refuse("Unknown request");
        }
    }

    private static JSONObject list(JSONArray amounts) {
        return amounts == null ? refuse("No Amount") : obj("success", 1, "amount", amounts);
    }

    private JSONObject login(Map<String, String> form, Map<String, String> data) throws Exception {
        Account user = accounts.get(data.get("KEY_USERNAME"));
        if (user == null || !user.password.equals(data.get("KEY_PASSWORD"))) return refuse("Wrong user name or password.");
        if (user.status != 1) return refuse("Your account is not active.");
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, user);
        JSONArray permitted = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = new JSONObject(services.getJSONObject(i).toString());
            permitted.put(service.put("enabled", (user.per & service.getInt("id")) != 0 ? 1 : 0));
        }
        return obj("success", 1, "key", key, "id", user.id, "type", user.type, "brand", "Simple Plus",
                "balance", money(user.balance), "lock", 1, "services", permitted, "rates", rates, "operators", operators);
    }

    private static String money(double value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }

    private JSONObject find(JSONArray rows, String key, Object value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(String.valueOf(value))) return rows.getJSONObject(i);
        }
        return null;
    }

    /** The rate row for a request: by operator where the rate names one (international top-ups), else by the longest prefix of the number. */
    private JSONObject rateFor(int service, String type, String number, String operator) throws Exception {
        JSONObject best = null;
        for (int i = 0; i < rates.length(); i++) {
            JSONObject r = rates.getJSONObject(i);
            if (r.getInt("service_id") != service || !r.getString("type").equals(type)) continue;
            boolean match = operator != null && !r.getString("operator").isEmpty() ? r.getString("operator").equals(operator)
                    : number.startsWith(r.getString("prefix"));
            if (match && (best == null || r.getString("prefix").length() > best.getString("prefix").length())) best = r;
        }
        return best;
    }

    private static double cost(JSONObject rate, double amount) throws Exception {
        double base = amount * rate.getDouble("rate");
        return base - base * rate.getDouble("commission") / 100 + base * rate.getDouble("charge") / 100;
    }

    /** Checks the PIN and the balance, takes the cost off and adds a history row; null when done. */
    private JSONObject charge(Account user, int service, String receiver, double amount, double cost, String type, String pin)
            throws Exception {
        JSONObject s = find(services, "id", service);
        if (s == null || (user.per & service) == 0) return refuse("Service not permitted.");
        if ((s.getInt("pin") == 1 || service == 2) && !user.pin.equals(pin)) return refuse("Wrong PIN.");
        if (cost > user.balance) return refuse("Insufficient balance.");
        user.balance -= cost;
        Date now = new Date();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(now);
        history.add(obj("sender", user.username, "id", String.valueOf(history.size() + 1), "receiver", receiver,
                "amount", money(amount), "type", type, "cost", money(cost), "bal", money(user.balance),
                "transactionid", "TX" + (100000 + history.size()), "last_update", time, "time", time,
                "service_id", service, "status", 1, "ip", "127.0.0.1", "req_time", time));
        return null;
    }

    private JSONObject request(Account user, Map<String, String> data, boolean international) throws Exception {
        int service = Integer.parseInt(data.get("KEY_SERVICE"));
        String number = data.get("KEY_NUMBER");
        double amount = Double.parseDouble(data.get("KEY_AMOUNT"));
        JSONObject s = find(services, "id", service);
        if (s != null && (amount < s.getInt("min") && s.getInt("min") > 0 || amount > s.getInt("max") && s.getInt("max") > 0)) {
            return refuse("Amount out of range.");
        }
        if (s != null && amount >= 5000 && (s.getInt("nid") == 1 && data.getOrDefault("KEY_NID", "").isEmpty()
                || s.getInt("sender") == 1 && data.getOrDefault("KEY_SENDER", "").isEmpty())) {
            return refuse("NID and sender name required.");
        }
        JSONObject rate = rateFor(service, data.get("KEY_TYPE"), number, international ? data.get("KEY_OPERATOR") : null);
        if (rate == null) return refuse("Rate not available.");
        JSONObject refused = charge(user, service, number, amount, cost(rate, amount), data.get("KEY_TYPE"), data.get("KEY_PIN"));
        return refused != null ? refused : done("Request submitted to " + number + ".");
    }

    private JSONObject billPay(Account user, Map<String, String> data) throws Exception {
        if (find(billProviders, "id", data.get("KEY_PROVIDER")) == null) return refuse("Unknown provider.");
        double amount = Double.parseDouble(data.get("KEY_AMOUNT"));
        JSONObject rate = rateFor(4, "1", data.get("KEY_PROVIDER"), null);
        JSONObject refused = charge(user, 4, data.get("KEY_RECEIVER"), amount, rate == null ? amount : cost(rate, amount), "1", data.get("KEY_PIN"));
        return refused != null ? refused : done("Bill payment of " + money(amount) + " submitted.");
    }

    private JSONObject buyCard(Account user, Map<String, String> data) throws Exception {
        JSONObject operator = find(cardOperators, "id", data.get("KEY_OPERATOR"));
        JSONArray amounts = cardAmounts.get(data.get("KEY_OPERATOR"));
        JSONObject amount = amounts == null ? null : find(amounts, "id", data.get("KEY_AMOUNT"));
        if (operator == null || amount == null) return refuse("Card not available.");
        StringBuilder serial = new StringBuilder(), pin = new StringBuilder();
        for (int i = 0; i < 12; i++) serial.append(random.nextInt(10));
        for (int i = 0; i < 14; i++) pin.append(random.nextInt(10));
        double value = amount.getDouble("amount");
        JSONObject refused = charge(user, 2, serial.toString(), value, value, "1", data.get("KEY_PIN"));
        if (refused != null) return refused;
        return obj("success", 1, "card", obj("operator", operator.getString("title"), "type", "Prepaid",
                "amount", amount.getString("amount"), "serial", serial.toString(), "pin", pin.toString()));
    }

    private static boolean noFilter(String value) {
        return value == null || value.isEmpty() || value.equals("0") || value.equals("null");
    }

    private JSONObject history(Account user, Map<String, String> data) throws Exception {
        String number = data.get("KEY_NUMBER"), from = data.get("KEY_FROM"), to = data.get("KEY_TO");
        int limit = Integer.parseInt(data.get("KEY_LIMIT"));
        JSONArray rows = new JSONArray();
        for (int i = history.size() - 1; i >= 0 && rows.length() < limit; i--) {
            JSONObject row = history.get(i);
            String day = row.getString("time").substring(0, 10);
            if (!row.getString("sender").equals(user.username)
                    || !noFilter(number) && !row.getString("receiver").contains(number)
                    || !noFilter(from) && day.compareTo(from) < 0
                    || !noFilter(to) && day.compareTo(to) > 0) continue;
            rows.put(row);
        }
        return rows.length() == 0 ? obj("success", 1, "data", 0) : obj("success", 1, "data", 1, "history", rows);
    }

    private JSONObject totalReport(Account user, Map<String, String> data) throws Exception {
        Account reseller = accounts.get(data.get("RS_USERNAME"));
        if (reseller == null || reseller.parent != user) return refuse("No record is found.");
        Map<Integer, double[]> sums = new LinkedHashMap<>();
        for (JSONObject row : history) {
            if (!row.getString("sender").equals(reseller.username)) continue;
            double[] sum = sums.computeIfAbsent(row.getInt("service_id"), k -> new double[2]);
            sum[0] += row.getDouble("amount");
            sum[1] += row.getDouble("cost");
        }
        JSONArray report = new JSONArray();
        for (Map.Entry<Integer, double[]> e : sums.entrySet()) {
            report.put(obj("service_id", e.getKey(), "amount", Math.round(e.getValue()[0]), "cost", Math.round(e.getValue()[1])));
        }
        return obj("success", 1, "transfer", Math.round(reseller.transfer), "return", 0,
                "balance", Math.round(reseller.balance), "report", report);
    }

    private JSONObject addReseller(Account user, Map<String, String> data) {
        String name = data.get("RSUSERNAME").trim();
        if (accounts.containsKey(name)) return refuse("User name already exists.");
        double balance;
        try {
            balance = Double.parseDouble(data.get("BALANCE"));
        } catch (NumberFormatException e) {
            return refuse("Invalid balance.");
        }
        if (balance < 0 || balance > user.balance) return refuse("Insufficient balance.");
        Account reseller = new Account();
        reseller.id = accounts.size() + 1;
        reseller.type = user.type + 1;
        reseller.parent = user;
        reseller.username = name;
        reseller.balance = reseller.transfer = balance;
        user.balance -= balance;
        accounts.put(name, reseller);
        setDetails(reseller, data);
        return done("Reseller " + name + " added.");
    }

    private static void setDetails(Account reseller, Map<String, String> data) {
        if (!data.get("PASSWORD").isEmpty()) reseller.password = data.get("PASSWORD");
        if (!data.get("PIN").isEmpty()) reseller.pin = data.get("PIN");
        reseller.fullname = data.get("FULLNAME");
        reseller.mobile = data.get("MOBILE");
        reseller.email = data.get("EMAIL");
        reseller.note = data.get("NOTE");
        reseller.status = Integer.parseInt(data.get("STATUS"));
        reseller.per = Integer.parseInt(data.get("PER")) & reseller.parent.per;
    }

    private JSONObject details(Account reseller) {
        JSONArray types = new JSONArray();
        for (int bit = 1; bit > 0 && bit <= reseller.per; bit <<= 1) {
            if ((reseller.per & bit) != 0) types.put(obj("type", bit));
        }
        return obj("success", 1, "pin_len", PIN_LENGTH, "details", obj("fullname", reseller.fullname, "mobile", reseller.mobile,
                "email", reseller.email, "note", reseller.note, "status", reseller.status), "service", types);
    }

    private JSONObject update(Account reseller, Map<String, String> data) {
        setDetails(reseller, data);
        return done("Reseller " + reseller.username + " updated.");
    }
}
