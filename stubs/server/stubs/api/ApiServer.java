/*
 * Stand-in for the app's web API (the server behind HMNConstants.API_URL). Not part of the app.
 * It answers every path the app calls, GET or POST (query and form body merged), with JSON computed
 * from the request and from the seed data in stubs/server/data.json, which it loads fresh on each
 * start and then keeps in memory. Failures are non-2xx statuses. /images/<anything> is one grey
 * placeholder PNG.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's endpoints from in-memory lists that start builds, and start must run before url
 * or stop because it sets the server and base URL. Each request is parsed into Params from the
 * query and, except for placement/uploadimage, the body, then routed by answer under a lock on
 * this object, so state changes one request at a time and an exception while answering becomes a
 * 500. Car and parts uploads create an inactive listing tied to a cart; saveTransaction on that
 * cart marks it paid and activates the listing, while a repeat upload with an unpaid cart's id
 * rewrites the same listing.
 */
public class ApiServer implements HttpHandler {

    static final String CARS = "Vehicles for Sale";
    static final String PARTS = "Parts for Sale";
    static final int PLACEHOLDER_SIZE = 770;

    private HttpServer http;
    private String base;
    private byte[] placeholder;

    // seed data, then the state the requests change
    private JSONObject data;
    private List<JSONObject> accounts = new ArrayList<JSONObject>();
    private List<JSONObject> cars = new ArrayList<JSONObject>();
    private List<JSONObject> parts = new ArrayList<JSONObject>();
    private List<JSONObject> stories = new ArrayList<JSONObject>();
    private Map<String, JSONObject> images = new HashMap<String, JSONObject>();
    private Map<String, TreeMap<String, Integer>> views = new HashMap<String, TreeMap<String, Integer>>();
    private Map<String, List<JSONObject>> favorites = new HashMap<String, List<JSONObject>>();
    private Map<String, List<JSONObject>> savedSearches = new HashMap<String, List<JSONObject>>();
    private List<JSONObject> sellerMessages = new ArrayList<JSONObject>();
    private List<JSONObject> supportMessages = new ArrayList<JSONObject>();
    private Map<String, JSONObject> carts = new HashMap<String, JSONObject>();
    private List<JSONObject> transactions = new ArrayList<JSONObject>();
    private int nextId = 1;

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.load(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
        s.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.http.createContext("/", s);
        s.http.start();
        s.base = "http://localhost:" + s.http.getAddress().getPort() + "/";
        return s;
    }

    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The messages user/contact_support has taken, oldest first (no endpoint reads them back). */
    public synchronized List<JSONObject> supportMessages() {
        return new ArrayList<JSONObject>(supportMessages);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("API stand-in running at " + s.url());
    }

    // ---------------------------------------------------------------- seed data

    private void load(String json) throws IOException {
        try {
            data = new JSONObject(json);
            addAll(accounts, data.getJSONArray("accounts"));
            addAll(cars, data.getJSONArray("cars"));
            addAll(parts, data.getJSONArray("parts"));
            addAll(stories, data.getJSONArray("stories"));
            for (JSONObject l : all()) {
                // a seed listing has an image count and a view count; both become records
                JSONArray ids = new JSONArray();
                for (int i = 1; i <= l.optInt("images"); i++) {
                    String id = l.getString("id") + "-" + i;
                    images.put(id, new JSONObject().put("width", PLACEHOLDER_SIZE).put("height", PLACEHOLDER_SIZE));
                    ids.put(id);
                }
                l.put("images", ids);
                l.put("active", true);
                countView(l.getString("id"), today(), 0);
                for (int i = 0; i < l.optInt("views"); i++) {
                    countView(l.getString("id"), LocalDate.now().minusDays(i * 11 % 170).toString(), 1);
                }
            }
            JSONObject fav = data.getJSONObject("favorites");
            for (Iterator<String> it = fav.keys(); it.hasNext(); ) {
                String uin = it.next();
                addAll(list(favorites, uin), fav.getJSONArray(uin));
            }
            JSONObject ss = data.getJSONObject("saved_searches");
            for (Iterator<String> it = ss.keys(); it.hasNext(); ) {
                String userId = it.next();
                addAll(list(savedSearches, userId), ss.getJSONArray(userId));
            }
            BufferedImage img = new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            placeholder = out.toByteArray();
        } catch (JSONException e) {
            throw new IOException("bad seed data: " + e.getMessage());
        }
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        List<JSONObject> l = map.get(key);
        if (l == null) {
            l = new ArrayList<JSONObject>();
            map.put(key, l);
        }
        return l;
    }

    // ---------------------------------------------------------------- HTTP

    /** Request parameters: every value of a repeated key is kept, in order. */
    static class Params {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

        void parse(String s) throws IOException {
            if (s == null) {
                return;
            }
            for (String pair : s.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> l = map.get(k);
                if (l == null) {
                    l = new ArrayList<String>();
                    map.put(k, l);
                }
                l.add(v);
            }
        }

        /** The last value sent for the key, or "". */
        String get(String k) {
            List<String> l = map.get(k);
            return l == null || l.isEmpty() ? "" : l.get(l.size() - 1).trim();
        }

        List<String> all(String k) {
            List<String> l = map.get(k);
            List<String> r = new ArrayList<String>();
            if (l != null) {
                for (String v : l) {
                    if (v.trim().length() > 0) {
                        r.add(v.trim());
                    }
                }
            }
            return r;
        }

        boolean has(String k) {
            return get(k).length() > 0;
        }
    }

    /** An answer: a status and a JSON text. */
    static class Answer {
        int status;
        String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static Answer ok(Object json) {
        return new Answer(200, json.toString());
    }

    static Answer fail(int status, String message) {
        return new Answer(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        byte[] body = readAll(ex.getRequestBody());
        if (path.startsWith("images/")) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, placeholder.length);
            ex.getResponseBody().write(placeholder);
            ex.close();
            return;
        }
        Params p = new Params();
        p.parse(ex.getRequestURI().getRawQuery());
        if (!path.equals("placement/uploadimage")) { // its body is the image itself
            p.parse(new String(body, "UTF-8"));
        }
        Answer a;
        try {
            synchronized (this) {
                a = answer(path, p, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = fail(500, String.valueOf(e));
        }
        byte[] out = a.body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(a.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private Answer answer(String path, Params p, byte[] body) throws Exception {
        if (path.equals("search/most_viewed")) return mostViewed(p);
        if (path.equals("search/listcontent")) return listContent(p);
        if (path.equals("search/list")) return ok(search(p));
        if (path.equals("search/detail")) return detail(p);
        if (path.equals("search/makelist")) return makeList(p);
        if (path.equals("search/modellist")) return modelList(p);
        if (path.equals("search/categorylist")) return categoryList(p);
        if (path.equals("search/subcategorylist")) return subcategoryList(p);
        if (path.equals("user/login")) return login(p);
        if (path.equals("user/register")) return register(p);
        if (path.equals("user/resetpassword")) return resetPassword(p);
        if (path.equals("user/sync_user_info")) return syncUserInfo(p);
        if (path.equals("user/contact_support")) return contactSupport(p);
        if (path.equals("user/contact_seller")) return contactSeller(p);
        if (path.equals("user/add_favorite")) return addFavorite(p);
        if (path.equals("user/sync_favorite")) return syncFavorite(p);
        if (path.equals("user/sync_saved_search")) return syncSavedSearch(p);
        if (path.equals("user/get_my_listing")) return myListing(p);
        if (path.equals("user/fetch_self_publish")) return selfPublish(p);
        if (path.equals("user/get_my_traffic")) return traffic(p);
        if (path.equals("user/get_my_correspondence")) return correspondence(p);
        if (path.equals("placement/fetch_revised_package_info")) return ok(data.getJSONObject("package_prices"));
        if (path.equals("placement/uploadimage")) return uploadImage(p, body);
        if (path.equals("placement/deleteimage")) return deleteImage(p);
        if (path.equals("placement/reorder_image")) return reorderImage(p);
        if (path.equals("placement/autoapprove")) return autoApprove(p);
        if (path.equals("placement/uploadclassified")) return uploadClassified(p);
        if (path.equals("placement/uploadparts")) return uploadParts(p);
        if (path.equals("placement/savetransaction")) return saveTransaction(p, false);
        if (path.equals("placement/savepartstransaction")) return saveTransaction(p, true);
        return fail(404, "no such endpoint: " + path);
    }

    // ---------------------------------------------------------------- listings

    private List<JSONObject> all() {
        List<JSONObject> l = new ArrayList<JSONObject>(cars);
        l.addAll(parts);
        return l;
    }

    private boolean isPart(JSONObject l) {
        return parts.contains(l);
    }

    /** "Listing" or "Parts for Sale" names a part; anything else a car; "" either. */
    private JSONObject find(String id, String kind) {
        if (kind.equals("null")) {
            kind = "";
        }
        boolean wantPart = kind.equals("Listing") || kind.equals(PARTS);
        for (JSONObject l : all()) {
            if (l.optString("id").equals(id) && (kind.length() == 0 || isPart(l) == wantPart)) {
                return l;
            }
        }
        return null;
    }

    private JSONObject make(String key) throws JSONException {
        JSONArray makes = data.getJSONArray("makes");
        for (int i = 0; i < makes.length(); i++) {
            JSONObject m = makes.getJSONObject(i);
            if (same(m.getString("make"), key) || same(m.getString("name"), key)) {
                return m;
            }
        }
        return null;
    }

    private String makeName(String key) throws JSONException {
        JSONObject m = make(key);
        return m == null ? key : m.getString("name");
    }

    private String modelName(String makeKey, String key) throws JSONException {
        JSONObject m = make(makeKey);
        if (m != null) {
            JSONArray models = m.getJSONArray("models");
            for (int i = 0; i < models.length(); i++) {
                if (same(models.getJSONObject(i).getString("model"), key)) {
                    return models.getJSONObject(i).getString("name");
                }
            }
        }
        return key;
    }

    /** Equal ignoring case, spaces and dashes ("Bel Air" = "bel-air"). */
    private static boolean same(String a, String b) {
        return slug(a).equals(slug(b));
    }

    private static String slug(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[\\s_-]+", "-").trim();
    }

    private static boolean sameAny(List<String> values, String v) {
        for (String x : values) {
            if (same(x, v)) {
                return true;
            }
        }
        return false;
    }

    private String ymmb(JSONObject l) throws JSONException {
        if (isPart(l)) {
            return l.getString("title");
        }
        String s = l.optInt("year") + " " + makeName(l.optString("make"));
        if (l.optString("model").length() > 0) {
            s += " " + modelName(l.optString("make"), l.optString("model"));
        }
        if (l.optString("body_style").length() > 0) {
            s += " " + l.optString("body_style");
        }
        return s;
    }

    private static String money(double n) {
        return n % 1 == 0 ? new DecimalFormat("$#,##0").format(n) : new DecimalFormat("$#,##0.00").format(n);
    }

    private static String priceFormatted(JSONObject l) {
        return l.optDouble("price", 0) > 0 ? money(l.optDouble("price")) : l.optString("price_text");
    }

    private static String location(JSONObject l) {
        String s = l.optString("city");
        if (l.optString("state_code").length() > 0) {
            s += (s.length() > 0 ? ", " : "") + l.optString("state_code");
        }
        return s;
    }

    private String imageUrl(String imageId, int size) {
        return base + "images/" + imageId + "-" + size + "-0.png";
    }

    /** The first image of a listing (size 770 or 170), or the placeholder's own name. */
    private String mainImage(JSONObject l, int size) {
        JSONArray ids = l.optJSONArray("images");
        return imageUrl(ids != null && ids.length() > 0 ? ids.optString(0) : "none", size);
    }

    private JSONObject owner(JSONObject l) {
        return account("user_id", l.optString("owner"));
    }

    /** The part of an account that sells: its dealer, auction or seller block. */
    private static JSONObject sellerBlock(JSONObject acc) {
        if (acc == null) {
            return new JSONObject();
        }
        for (String k : new String[] {"dealer", "auction", "seller"}) {
            if (acc.optJSONObject(k) != null) {
                return acc.optJSONObject(k);
            }
        }
        return new JSONObject();
    }

    private void countView(String id, String date, int n) {
        TreeMap<String, Integer> m = views.get(id);
        if (m == null) {
            m = new TreeMap<String, Integer>();
            views.put(id, m);
        }
        if (n > 0) {
            m.put(date, (m.containsKey(date) ? m.get(date) : 0) + n);
        }
    }

    private int viewCount(String id) {
        int n = 0;
        if (views.containsKey(id)) {
            for (int v : views.get(id).values()) {
                n += v;
            }
        }
        return n;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    // ---------------------------------------------------------------- search

    /** Lower and upper bound of a facet value such as "10000-20000", "$10,000 - $20,000", "Under $5,000",
     *  "$100,000+", "1960s" or "1967". */
    static double[] range(String s) {
        List<Double> n = new ArrayList<Double>();
        Matcher m = Pattern.compile("\\d[\\d,]*(\\.\\d+)?").matcher(s);
        while (m.find()) {
            n.add(Double.parseDouble(m.group().replace(",", "")));
        }
        String t = s.toLowerCase(Locale.US);
        if (n.size() >= 2) return new double[] {n.get(0), n.get(1)};
        if (n.isEmpty()) return new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        double a = n.get(0);
        if (t.contains("under") || t.contains("below") || t.contains("less")) return new double[] {0, a};
        if (t.contains("+") || t.contains("over") || t.contains("up") || t.contains("above") || t.contains("more")) {
            return new double[] {a, Double.POSITIVE_INFINITY};
        }
        if (t.trim().endsWith("s")) return new double[] {a, a + 9};
        return new double[] {a, a};
    }

    static boolean inAny(List<String> ranges, double v) {
        for (String r : ranges) {
            double[] b = range(r);
            if (v >= b[0] && v <= b[1]) {
                return true;
            }
        }
        return false;
    }

    private double[] zip(String zip) {
        JSONArray a = data.optJSONObject("zips").optJSONArray(zip);
        return a == null ? null : new double[] {a.optDouble(0), a.optDouble(1)};
    }

    /** Miles between two zips of the seed table, or -1 when one is unknown. */
    private double miles(String zipA, String zipB) {
        double[] a = zip(zipA), b = zip(zipB);
        if (a == null || b == null) {
            return -1;
        }
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 3959 * 2 * Math.asin(Math.sqrt(h));
    }

    private String categoryName(String key) {
        JSONObject c = category(key);
        return c == null ? "" : c.optString("name");
    }

    private JSONObject category(String key) {
        JSONArray cats = data.optJSONArray("part_categories");
        for (int i = 0; i < cats.length(); i++) {
            if (cats.optJSONObject(i).optString("key").equals(key)) {
                return cats.optJSONObject(i);
            }
        }
        return null;
    }

    private String subcategoryName(String catKey, String key) {
        JSONObject c = category(catKey);
        JSONArray subs = c == null ? new JSONArray() : c.optJSONArray("subcategories");
        for (int i = 0; i < subs.length(); i++) {
            if (subs.optJSONObject(i).optString("key").equals(key)) {
                return subs.optJSONObject(i).optString("name");
            }
        }
        return "";
    }

    /**
     * The active listings of the ad type in adtypeFacet that pass every filter sent. With
     * skipMake the make and model filters are left out, with skipModel only the model filters
     * (for makelist and modellist).
     */
    private List<JSONObject> matching(Params p, boolean skipMake, boolean skipModel) throws JSONException {
        boolean wantParts = p.get("adtypeFacet").equals(PARTS);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject l : wantParts ? parts : cars) {
            if (l.optBoolean("active") && passes(l, p, wantParts, skipMake, skipModel)) {
                out.add(l);
            }
        }
        return out;
    }

    private boolean passes(JSONObject l, Params p, boolean part, boolean skipMake, boolean skipModel)
            throws JSONException {
        // the makes, models and years a listing is for: its own, or a part's applications
        List<String[]> mmy = new ArrayList<String[]>();
        if (part) {
            JSONArray a = l.optJSONArray("mmy");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                mmy.add(new String[] {m.optString("make"), m.optString("model"),
                        m.optString("year_start", "0"), m.optString("year_end", "9999")});
            }
            if (mmy.isEmpty()) {
                mmy.add(new String[] {"", "", "0", "9999"}); // a part for no particular car
            }
        } else {
            mmy.add(new String[] {l.optString("make"), l.optString("model"), l.optString("year"), l.optString("year")});
        }

        if (p.has("q")) {
            String text = (ymmb(l) + " " + l.optString("details") + " " + l.optString("category") + " "
                    + l.optString("ext_color") + " " + l.optString("part_number") + " "
                    + categoryName(l.optString("category_id"))).toLowerCase(Locale.US);
            for (String[] m : mmy) {
                text += " " + makeName(m[0]).toLowerCase(Locale.US) + " " + modelName(m[0], m[1]).toLowerCase(Locale.US);
            }
            for (String word : p.get("q").toLowerCase(Locale.US).split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
        }

        String makeWanted = p.has("makeFacet") ? p.get("makeFacet") : p.get("make");
        List<String> modelsWanted = p.all("modelFacet[]");
        if (!p.has("makeFacet") && p.has("model")) {
            modelsWanted.add(p.get("model"));
        }
        double yearMin = p.has("year_min") ? num(p.get("year_min"), 0) : 0;
        double yearMax = p.has("year_max") ? num(p.get("year_max"), 9999) : 9999;
        List<String> yearRanges = p.all("year_rangeFacet[]");
        boolean mmyOk = false;
        for (String[] m : mmy) {
            double from = num(m[2], 0), to = num(m[3], 9999);
            if (skipMake || makeWanted.length() == 0 || same(m[0], makeWanted) || same(makeName(m[0]), makeWanted)) {
                if (skipMake || skipModel || modelsWanted.isEmpty() || sameAny(modelsWanted, m[1])
                        || sameAny(modelsWanted, modelName(m[0], m[1]))) {
                    if (to >= yearMin && from <= yearMax && (yearRanges.isEmpty() || overlapsAny(yearRanges, from, to))) {
                        mmyOk = true;
                    }
                }
            }
        }
        if (!mmyOk) {
            return false;
        }

        if (p.has("category_id") && !p.get("category_id").equals(l.optString("category_id"))) return false;
        if (!p.has("category_id") && p.has("parts_category")
                && !same(p.get("parts_category"), categoryName(l.optString("category_id")))) return false;
        List<String> subIds = p.all("sub_category_id[]");
        List<String> subNames = p.all("parts_subcategory[]");
        if (!subIds.isEmpty() || !subNames.isEmpty()) {
            String sub = l.optString("sub_category_id");
            if (!subIds.contains(sub) && !sameAny(subNames, subcategoryName(l.optString("category_id"), sub))) {
                return false;
            }
        }
        List<String> cats = p.all("categoryFacet[]");
        if (!cats.isEmpty() && !sameAny(cats, l.optString("category"))
                && !sameAny(cats, categoryName(l.optString("category_id")))) return false;

        double price = l.optDouble("price", 0);
        if (!p.all("price_rangeFacet[]").isEmpty() && (price <= 0 || !inAny(p.all("price_rangeFacet[]"), price))) {
            return false;
        }
        if (p.has("has_priceFacet") && price <= 0) return false;
        if (p.has("has_imagesFacet") && l.optJSONArray("images").length() == 0) return false;

        List<String> trans = p.all("transmissionFacet[]");
        if (!trans.isEmpty() && !sameAny(trans, l.optString("transmission"))) return false;
        List<String> sellers = p.all(part ? "listing_seller_store_type[]" : "seller_typeFacet[]");
        if (!sellers.isEmpty() && !sellers.contains(l.optString("seller_type"))) return false;
        List<String> conds = p.all(part ? "listing_condition[]" : "vehicle_conditionFacet[]");
        String cond = l.optString(part ? "listing_condition" : "condition");
        if (!conds.isEmpty() && !sameAny(conds, cond)
                && !sameAny(conds, lookup(part ? "part_conditions" : "car_conditions", cond))) {
            return false;
        }

        if (p.has("range_zip") && p.has("distance")) {
            double d = miles(p.get("range_zip"), l.optString("zip"));
            if (d < 0 || d > num(p.get("distance"), 0)) return false;
        }
        return true;
    }

    private static boolean overlapsAny(List<String> ranges, double from, double to) {
        for (String r : ranges) {
            double[] b = range(r);
            if (to >= b[0] && from <= b[1]) {
                return true;
            }
        }
        return false;
    }

    static double num(String s, double dflt) {
        try {
            return Double.parseDouble(s.replaceAll("[$,\\s]", ""));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private void sort(List<JSONObject> list, final String sort, final String zip) {
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                double pa = a.optDouble("price", 0), pb = b.optDouble("price", 0);
                if (sort.startsWith("price") && (pa <= 0) != (pb <= 0)) {
                    return pa <= 0 ? 1 : -1; // listings without a price come last
                }
                if (sort.equals("price_asc") && pa != pb) return Double.compare(pa, pb);
                if (sort.equals("price_desc") && pa != pb) return Double.compare(pb, pa);
                if (sort.equals("distance_asc") && zip.length() > 0) {
                    double da = miles(zip, a.optString("zip")), db = miles(zip, b.optString("zip"));
                    if (da != db) return Double.compare(da < 0 ? 1e9 : da, db < 0 ? 1e9 : db);
                }
                int c = b.optString("created").compareTo(a.optString("created")); // newest first
                return c != 0 ? c : b.optString("id").compareTo(a.optString("id"));
            }
        });
    }

    private JSONObject search(Params p) throws JSONException {
        List<JSONObject> found = matching(p, false, false);
        sort(found, p.get("sort"), p.get("range_zip"));
        int start = (int) num(p.get("start"), 0);
        int size = (int) num(p.get("page_size"), 30);
        JSONArray rows = new JSONArray();
        for (int i = Math.max(start, 0); i < found.size() && i < start + size; i++) {
            JSONObject l = found.get(i);
            rows.put(new JSONObject().put("id", l.getString("id")).put("ymmb", ymmb(l))
                    .put("price_formatted", priceFormatted(l)).put("image_src", mainImage(l, 170))
                    .put("location", location(l)));
        }
        return new JSONObject().put("numFound", found.size()).put("vehicles", rows);
    }

    private Answer mostViewed(Params p) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : cars) {
            if (c.optBoolean("active")) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = viewCount(b.optString("id")) - viewCount(a.optString("id"));
                return c != 0 ? c : a.optString("id").compareTo(b.optString("id"));
            }
        });
        int count = Math.min((int) num(p.get("count"), 10), 10); // the home screen has ten places
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < count; i++) {
            JSONObject c = list.get(i);
            out.put(new JSONObject().put("cid", c.getString("id"))
                    .put("ymm", c.optInt("year") + " " + makeName(c.optString("make")) + " "
                            + modelName(c.optString("make"), c.optString("model")))
                    .put("image", mainImage(c, 770)));
        }
        return ok(out);
    }

    private Answer listContent(Params p) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject s : stories) {
            if (!p.has("docType") || s.optString("docType").equalsIgnoreCase(p.get("docType"))) {
                list.add(s);
            }
        }
        final boolean asc = p.get("sort").equals("c_time_asc");
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = a.optString("c_time").compareTo(b.optString("c_time"));
                return asc ? c : -c;
            }
        });
        int start = (int) num(p.get("start"), 0);
        int count = (int) num(p.get("count"), 10);
        JSONArray out = new JSONArray();
        for (int i = Math.max(start, 0); i < list.size() && i < start + count; i++) {
            JSONObject s = list.get(i);
            String date = LocalDate.parse(s.getString("c_time")).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
            out.put(new JSONObject().put("id", s.getString("id"))
                    .put("href", "http://blog.carclassifieds.example/?layout=mobileview&p=" + s.getString("id"))
                    .put("image", imageUrl("story-" + s.getString("id"), 770))
                    .put("headline", s.getString("headline"))
                    .put("display_date", date).put("displayDate", date)
                    .put("docType", s.optString("docType")));
        }
        return ok(new JSONObject().put("numFound", list.size()).put("articles", out));
    }

    /** True when the request carries a filter beyond the make/model it asks about. */
    private static boolean filtered(Params p) {
        for (String k : p.map.keySet()) {
            if (!k.equals("make") && !k.equals("makeFacet") && !k.equals("model") && !k.equals("modelFacet[]")
                    && p.has(k)) {
                return true;
            }
        }
        return false;
    }

    private Answer makeList(Params p) throws JSONException {
        JSONArray makes = data.getJSONArray("makes");
        List<JSONObject> found = filtered(p) ? matching(p, true, true) : null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < makes.length(); i++) {
            JSONObject m = makes.getJSONObject(i);
            int n = 0;
            if (found != null) {
                for (JSONObject l : found) {
                    n += usesMake(l, m.getString("make")) ? 1 : 0;
                }
                if (n == 0) {
                    continue;
                }
            }
            JSONObject row = new JSONObject().put("make", m.getString("make")).put("name", m.getString("name"));
            out.put(found == null ? row : row.put("count", n));
        }
        return ok(new JSONObject().put("numFound", out.length()).put("makes", out));
    }

    private static boolean usesMake(JSONObject l, String make) {
        JSONArray mmy = l.optJSONArray("mmy");
        if (mmy == null) {
            return same(l.optString("make"), make);
        }
        for (int i = 0; i < mmy.length(); i++) {
            if (same(mmy.optJSONObject(i).optString("make"), make)) {
                return true;
            }
        }
        return false;
    }

    private static boolean usesModel(JSONObject l, String make, String model) {
        JSONArray mmy = l.optJSONArray("mmy");
        if (mmy == null) {
            return same(l.optString("make"), make) && same(l.optString("model"), model);
        }
        for (int i = 0; i < mmy.length(); i++) {
            if (same(mmy.optJSONObject(i).optString("make"), make) && same(mmy.optJSONObject(i).optString("model"), model)) {
                return true;
            }
        }
        return false;
    }

    private Answer modelList(Params p) throws JSONException {
        String wanted = p.has("makeFacet") ? p.get("makeFacet") : p.get("make");
        List<JSONObject> found = filtered(p) ? matching(p, false, true) : null;
        JSONArray makes = data.getJSONArray("makes");
        JSONArray out = new JSONArray();
        for (int i = 0; i < makes.length(); i++) {
            JSONObject m = makes.getJSONObject(i);
            if (wanted.length() > 0 && !same(m.getString("make"), wanted) && !same(m.getString("name"), wanted)) {
                continue;
            }
            JSONArray models = m.getJSONArray("models");
            for (int j = 0; j < models.length(); j++) {
                JSONObject mo = models.getJSONObject(j);
                int n = 0;
                if (found != null) {
                    for (JSONObject l : found) {
                        n += usesModel(l, m.getString("make"), mo.getString("model")) ? 1 : 0;
                    }
                    if (n == 0) {
                        continue;
                    }
                }
                JSONObject row = new JSONObject().put("model", mo.getString("model")).put("name", mo.getString("name"));
                out.put(found == null ? row : row.put("count", n));
            }
        }
        return ok(new JSONObject().put("numFound", out.length()).put("models", out));
    }

    private Answer categoryList(Params p) throws JSONException {
        JSONArray cats = data.getJSONArray("part_categories");
        JSONArray out = new JSONArray();
        for (int i = 0; i < cats.length(); i++) {
            out.put(new JSONObject().put("key", cats.getJSONObject(i).getString("key"))
                    .put("name", cats.getJSONObject(i).getString("name")));
        }
        return ok(new JSONObject().put("numFound", out.length()).put("categories", out));
    }

    private Answer subcategoryList(Params p) throws JSONException {
        JSONObject c = category(p.get("category_id"));
        JSONArray subs = c == null ? new JSONArray() : c.getJSONArray("subcategories");
        JSONArray out = new JSONArray();
        for (int i = 0; i < subs.length(); i++) {
            out.put(new JSONObject().put("key", subs.getJSONObject(i).getString("key"))
                    .put("name", subs.getJSONObject(i).getString("name")));
        }
        return ok(new JSONObject().put("numFound", out.length()).put("subcategories", out));
    }

    // ---------------------------------------------------------------- detail

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private boolean isFavorite(String uin, String id) {
        for (JSONObject f : list(favorites, uin)) {
            if (f.optString("obj_id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private Answer detail(Params p) throws JSONException {
        JSONObject l = find(p.get("id"), p.get("adtypeFacet"));
        if (l == null || !l.optBoolean("active")) {
            return fail(404, "listing not found");
        }
        countView(l.getString("id"), today(), 1);
        JSONObject acc = owner(l);
        JSONObject sb = sellerBlock(acc);
        JSONObject out = new JSONObject();
        JSONArray ids = l.getJSONArray("images");
        JSONArray urls = new JSONArray(), dims = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject img = images.get(ids.getString(i));
            urls.put(imageUrl(ids.getString(i), 770));
            dims.put(new JSONArray().put(img.getInt("width")).put(img.getInt("height")));
        }
        out.put("images", urls).put("image_ids", ids).put("image_dimensions", dims);
        if (ids.length() > 0) {
            JSONObject img = images.get(ids.getString(0));
            out.put("main_image", mainImage(l, 770)).put("main_image_small", mainImage(l, 170))
                    .put("main_image_width", img.getInt("width")).put("main_image_height", img.getInt("height"));
        }
        out.put("title", ymmb(l));

        JSONObject c = new JSONObject();
        c.put("id", l.getString("id"));
        c.put("price", l.optDouble("price", 0) > 0 ? money(l.optDouble("price")) : "");
        if (l.optString("price_text").length() > 0) {
            c.put("price_text", l.optString("price_text"));
        }
        c.put("price_number", l.optDouble("price", 0) > 0 ? String.valueOf(l.optDouble("price")).replaceAll("\\.0$", "") : "");
        c.put("details", escapeHtml(l.optString("details")));
        c.put("short_location", location(l));
        c.put("state_name", data.optJSONObject("states").optString(l.optString("state_code")));
        c.put("country_name", l.optString("country", "United States"));
        c.put("offer_by", l.optString("seller_type").equals("v") ? sb.optString("business_name") : "Private Seller");
        c.put("phone", l.optString("phone", sb.optString("phone")));
        c.put("isfavorite", isFavorite(p.get("uin"), l.getString("id")));
        c.put("active", "1").put("sold", "0");
        JSONObject seller = new JSONObject()
                .put("email", l.optString("contact_email", sb.optString("email", acc == null ? "" : acc.optString("email"))))
                .put("paypal_email", l.optString("paypal_email", sb.optString("paypal_email")))
                .put("city", l.optString("city", sb.optString("city")))
                .put("state_code", l.optString("state_code", sb.optString("state_code")))
                .put("country_code", l.optString("country_code", sb.optString("country_code")))
                .put("postal_code", l.optString("zip", acc == null ? "" : acc.optString("zip")))
                .put("url", l.optString("url", sb.optString("url"))).put("business_name", sb.optString("business_name"))
                .put("phone", l.optString("phone", sb.optString("phone")))
                .put("user_name", acc == null ? "" : acc.optString("user_name"))
                .put("first_name", acc == null ? "" : acc.optString("first_name"))
                .put("last_name", acc == null ? "" : acc.optString("last_name"));
        c.put("seller", seller);

        if (isPart(l)) {
            c.put("uri", "http://www.carclassifieds.example/parts/item/" + l.getString("id") + ".html");
            c.put("adtype", "partsforsale");
            c.put("listing_seller_id", l.optString("owner"));
            c.put("category_id", l.optString("category_id"));
            c.put("category_label", categoryName(l.optString("category_id")));
            c.put("sub_category_id", l.optString("sub_category_id"));
            c.put("sub_category_label", subcategoryName(l.optString("category_id"), l.optString("sub_category_id")));
            c.put("condition", lookup("part_conditions", l.optString("listing_condition")));
            c.put("listing_condition", l.optString("listing_condition"));
            c.put("ship_option", l.optString("ship_option"));
            c.put("handle_time", l.optString("handle_time"));
            c.put("part_number", l.optString("part_number"));
            c.put("quantity", l.optString("quantity"));
            c.put("is_buynow", l.optString("is_buynow"));
            c.put("photo_limit", "25");
            JSONArray mmy = l.getJSONArray("mmy"), mmyOut = new JSONArray(), apps = new JSONArray();
            for (int i = 0; i < mmy.length(); i++) {
                JSONObject m = mmy.getJSONObject(i);
                String mk = m.optString("make"), mo = m.optString("model");
                JSONObject row = new JSONObject().put("make", mk).put("make_name", makeName(mk))
                        .put("model", mo).put("model_name", mo.length() > 0 ? modelName(mk, mo) : "")
                        .put("year_start", m.optString("year_start")).put("year_end", m.optString("year_end"));
                mmyOut.put(row);
                String years = m.optString("year_start").length() > 0
                        ? m.optString("year_start") + "-" + m.optString("year_end") + " " : "";
                apps.put((years + makeName(mk) + " " + row.getString("model_name")).trim());
            }
            c.put("mmy", mmyOut).put("application", apps);
            JSONArray ship = l.getJSONArray("shipping"), shipOut = new JSONArray();
            boolean charge = false;
            for (int i = 0; i < ship.length(); i++) {
                JSONObject s = ship.getJSONObject(i);
                double cost = num(s.optString("cost"), 0);
                charge |= cost > 0;
                shipOut.put(new JSONObject().put("cost", s.optString("cost")).put("formatted_cost", money(cost))
                        .put("country", lookup("shipping_countries", s.optString("country_code")))
                        .put("service_key", s.optString("service_key"))
                        .put("service_name", lookup("shipping_services", s.optString("service_key"))));
            }
            c.put("shipping", shipOut);
            c.put("is_ship_charge", charge ? "1" : "0");
            c.put("shipping_text", lookup("ship_options", l.optString("ship_option")));
        } else {
            c.put("uri", "http://www.carclassifieds.example/classifieds/" + l.optString("make") + "/"
                    + l.optString("model") + "/" + l.getString("id") + ".html");
            c.put("adtype", "carsforsale");
            c.put("year", l.optString("year"));
            c.put("make", makeName(l.optString("make")));
            c.put("model", modelName(l.optString("make"), l.optString("model")));
            c.put("body_style", l.optString("body_style"));
            c.put("mileage", l.optString("mileage"));
            c.put("transmission", l.optString("transmission"));
            c.put("condition", lookup("car_conditions", l.optString("condition")));
            c.put("condition_code", l.optString("condition"));
            c.put("ext_color", l.optString("ext_color"));
            c.put("int_color", l.optString("int_color"));
            c.put("stock_no", l.optString("stock_no"));
            c.put("vin", l.optString("vin"));
            c.put("category", l.optString("category"));
            JSONArray buttons = new JSONArray();
            if (sb.optString("url").length() > 0) {
                buttons.put(new JSONObject().put("button_title", "Seller's website").put("link", sb.optString("url"))
                        .put("webview_title", sb.optString("business_name")));
            }
            out.put("buttons", buttons);
        }
        out.put("classified", c);
        return ok(out);
    }

    /** The name for a code in one of the seed's code tables, or the code itself. */
    private String lookup(String table, String code) {
        JSONObject t = data.optJSONObject(table);
        return t != null && t.has(code) ? t.optString(code) : code;
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject account(String key, String value) {
        if (value.length() == 0) {
            return null;
        }
        for (JSONObject a : accounts) {
            boolean hit;
            if (key.equals("dealer_id") || key.equals("auction_id")) {
                JSONObject sub = a.optJSONObject(key.equals("dealer_id") ? "dealer" : "auction");
                hit = sub != null && sub.optString("id").equals(value);
            } else {
                hit = a.optString(key).equalsIgnoreCase(value);
            }
            if (hit) {
                return a;
            }
        }
        return null;
    }

    /** The account's fields the app reads (login shape), without its password. */
    private JSONObject profile(JSONObject a) throws JSONException {
        JSONObject out = new JSONObject(a.toString());
        out.remove("password");
        out.remove("wants_hmnupdate");
        JSONObject sb = sellerBlock(a);
        String loc = sb.optString("city");
        if (sb.optString("state_code").length() > 0) {
            loc += (loc.length() > 0 ? ", " : "") + sb.optString("state_code");
        }
        out.put("full_name", (a.optString("first_name") + " " + a.optString("last_name")).trim());
        out.put("user_location", loc);
        if (!out.has("profile_image")) {
            out.put("profile_image", "");
        }
        return out;
    }

    private JSONObject newAccount(String email, String password) throws JSONException {
        String id = String.valueOf(2000 + nextId++);
        JSONObject a = new JSONObject().put("user_id", id).put("UIN", "UIN-" + id).put("email", email)
                .put("password", password == null ? JSONObject.NULL : password);
        accounts.add(a);
        return a;
    }

    private Answer login(Params p) throws JSONException {
        JSONObject a = account("email", p.get("email"));
        if (a == null) {
            return fail(401, "unknown email or wrong password");
        }
        if (a.isNull("password") || a.optString("password").length() == 0) {
            return fail(410, "password has not been set");
        }
        if (!a.optString("password").equals(p.get("pass"))) {
            return fail(401, "unknown email or wrong password");
        }
        return ok(profile(a));
    }

    private Answer register(Params p) throws JSONException {
        if (!p.has("email") || !p.has("pass")) {
            return fail(400, "email and pass are required");
        }
        if (account("email", p.get("email")) != null) {
            return fail(404, "email is used");
        }
        JSONObject a = newAccount(p.get("email"), p.get("pass"));
        a.put("wants_hmnupdate", p.get("wants_hmnupdate").equals("1"));
        return ok(new JSONObject().put("UIN", a.getString("UIN")).put("email", a.getString("email"))
                .put("user_id", a.getString("user_id")).put("user_location", ""));
    }

    private Answer resetPassword(Params p) throws JSONException {
        JSONObject a = account("email", p.get("email"));
        if (a == null) {
            return fail(404, "unknown email");
        }
        return ok(new JSONObject().put("message",
                "We have sent an email to " + a.getString("email") + " with a link to set your password."));
    }

    private Answer syncUserInfo(Params p) throws JSONException {
        JSONObject a = account("user_id", p.get("user_id"));
        return a == null ? fail(404, "unknown user") : ok(profile(a));
    }

    private Answer contactSupport(Params p) throws JSONException {
        if (!p.has("email") || !p.has("message")) {
            return fail(400, "email and message are required");
        }
        supportMessages.add(new JSONObject().put("name", p.get("name")).put("email", p.get("email"))
                .put("phone", p.get("phone")).put("subject", p.get("subject")).put("message", p.get("message"))
                .put("date", today()));
        return ok(new JSONObject().put("message", "Thank you, your message has been sent."));
    }

    private Answer contactSeller(Params p) throws JSONException {
        JSONObject l = find(p.get("obj_id"), p.get("adtypeFacet"));
        if (l == null) {
            return fail(404, "listing not found");
        }
        if (!p.has("email") || !p.has("message")) {
            return fail(400, "email and message are required");
        }
        sellerMessages.add(new JSONObject().put("obj_id", l.getString("id")).put("obj_type", isPart(l) ? "Listing" : "Classified")
                .put("name", p.get("name")).put("email", p.get("email")).put("phone", p.get("phone"))
                .put("subject", p.get("subject")).put("message", p.get("message")).put("city", p.get("city"))
                .put("state", p.get("state")).put("country", p.get("country")).put("email_date", today()));
        return ok(new JSONObject().put("message", "Your message has been sent to the seller."));
    }

    // ---------------------------------------------------------------- favourites, saved searches

    private Answer addFavorite(Params p) throws JSONException {
        if (!p.has("uin") || !p.has("obj_id")) {
            return fail(400, "uin and obj_id are required");
        }
        JSONObject l = find(p.get("obj_id"), p.get("obj_type"));
        if (l == null) {
            return fail(404, "listing not found");
        }
        List<JSONObject> favs = list(favorites, p.get("uin"));
        if (!isFavorite(p.get("uin"), l.getString("id"))) {
            favs.add(0, new JSONObject().put("obj_id", l.getString("id")).put("obj_type", isPart(l) ? "Listing" : "Classified"));
        }
        return ok(new JSONObject().put("numFound", favs.size()));
    }

    private Answer syncFavorite(Params p) throws JSONException {
        if (!p.has("uin")) {
            return fail(400, "uin is required");
        }
        JSONArray out = new JSONArray();
        for (JSONObject f : list(favorites, p.get("uin"))) {
            JSONObject l = find(f.getString("obj_id"), f.optString("obj_type"));
            if (l != null && l.optBoolean("active")) {
                out.put(new JSONObject().put("cid", l.getString("id")).put("ymmb", ymmb(l))
                        .put("price", priceFormatted(l)).put("image_src", mainImage(l, 170))
                        .put("location", location(l)).put("obj_type", isPart(l) ? "Listing" : "Classified"));
            }
        }
        return ok(new JSONObject().put("numFound", out.length()).put("favorites", out));
    }

    private Answer syncSavedSearch(Params p) throws Exception {
        if (account("user_id", p.get("user_id")) == null) {
            return fail(404, "unknown user");
        }
        JSONArray out = new JSONArray();
        for (JSONObject s : list(savedSearches, p.get("user_id"))) {
            // the count is what the search finds now
            Params q = new Params();
            q.parse(s.getString("query_string"));
            out.put(new JSONObject().put("id", s.getString("id")).put("search_title", s.getString("search_title"))
                    .put("adtypeFacet", q.has("adtypeFacet") ? q.get("adtypeFacet") : CARS)
                    .put("query_string", s.getString("query_string"))
                    .put("count", String.valueOf(matching(q, false, false).size())));
        }
        return ok(new JSONObject().put("numFound", out.length()).put("savedsearches", out));
    }

    // ---------------------------------------------------------------- the seller's listings

    private int messageCount(JSONObject l) {
        int n = 0;
        for (JSONObject m : sellerMessages) {
            n += m.optString("obj_id").equals(l.optString("id")) ? 1 : 0;
        }
        return n;
    }

    private JSONObject listingRow(JSONObject l) throws JSONException {
        return new JSONObject().put("id", l.getString("id")).put("ymmb", ymmb(l)).put("img_src", mainImage(l, 170))
                .put("correspondence_count", String.valueOf(messageCount(l)))
                .put("traffic_count", String.valueOf(viewCount(l.getString("id"))))
                .put("is_web", l.optBoolean("active") ? "1" : "0");
    }

    private JSONObject listingRows(List<JSONObject> list) throws JSONException {
        JSONArray ls = new JSONArray(), cs = new JSONArray();
        for (JSONObject l : list) {
            (isPart(l) ? ls : cs).put(listingRow(l));
        }
        return new JSONObject().put("numberListing", ls.length()).put("listings", ls)
                .put("numberClassified", cs.length()).put("classifieds", cs);
    }

    private Answer myListing(Params p) throws JSONException {
        if (!p.has("dealer_id") && !p.has("auction_id") && !p.has("user_id")) {
            return fail(400, "dealer_id, auction_id or user_id is required");
        }
        JSONObject a = p.has("dealer_id") ? account("dealer_id", p.get("dealer_id"))
                : p.has("auction_id") ? account("auction_id", p.get("auction_id"))
                : account("user_id", p.get("user_id"));
        if (a == null) {
            return fail(404, "unknown account");
        }
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject l : all()) {
            if (l.optString("owner").equals(a.getString("user_id"))) {
                mine.add(l);
            }
        }
        return ok(listingRows(mine));
    }

    private Answer selfPublish(Params p) throws JSONException {
        List<String> types = p.map.containsKey("obj_type[]") ? p.map.get("obj_type[]") : new ArrayList<String>();
        List<String> ids = p.all("obj_id[]");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject l = find(ids.get(i), i < types.size() ? types.get(i) : "");
            if (l != null) {
                found.add(l);
            }
        }
        return ok(listingRows(found));
    }

    private Answer traffic(Params p) throws JSONException {
        JSONObject l = find(p.get("listing_id"), p.get("objType"));
        if (l == null) {
            return fail(404, "listing not found");
        }
        String since = LocalDate.now().minusMonths(6).toString();
        JSONArray out = new JSONArray();
        TreeMap<String, Integer> m = views.get(l.getString("id"));
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (e.getKey().compareTo(since) >= 0) {
                out.put(new JSONObject().put("view_date", e.getKey()).put("view_count", String.valueOf(e.getValue())));
            }
        }
        return ok(new JSONObject().put("numFound", out.length()).put("traffic", out));
    }

    private Answer correspondence(Params p) throws JSONException {
        List<String> ids = p.all("listing_ids[]");
        if (ids.isEmpty() && p.has("id")) {
            ids.add(p.get("id"));
        }
        JSONArray out = new JSONArray();
        for (int i = sellerMessages.size() - 1; i >= 0; i--) {
            JSONObject m = sellerMessages.get(i);
            if (!ids.contains(m.getString("obj_id"))) continue;
            if (p.has("objType") && !p.get("objType").equals("null") && !p.get("objType").equals(m.getString("obj_type"))) continue;
            if (p.has("start_date") && m.getString("email_date").compareTo(p.get("start_date")) < 0) continue;
            if (p.has("end_date") && m.getString("email_date").compareTo(p.get("end_date")) > 0) continue;
            if (p.has("name") && !m.getString("name").toLowerCase(Locale.US).contains(p.get("name").toLowerCase(Locale.US))) continue;
            if (p.has("email") && !m.getString("email").equalsIgnoreCase(p.get("email"))) continue;
            out.put(new JSONObject().put("obj_id", m.getString("obj_id")).put("name", m.getString("name"))
                    .put("email_date", m.getString("email_date")).put("email", m.getString("email"))
                    .put("phone", m.getString("phone")).put("message", m.getString("message"))
                    .put("subject", m.getString("subject")));
        }
        return ok(new JSONObject().put("numFound", out.length()).put("correspondences", out));
    }

    // ---------------------------------------------------------------- photos

    private Answer uploadImage(Params p, byte[] body) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
        if (img == null) {
            return fail(400, "not an image");
        }
        String id = "img" + (nextId++);
        images.put(id, new JSONObject().put("width", img.getWidth()).put("height", img.getHeight())
                .put("size", body.length));
        JSONObject l = find(p.get("obj_id"), p.get("obj_type"));
        if (l != null) {
            l.getJSONArray("images").put(id);
        }
        return ok(new JSONObject().put("image_id", id).put("image_url", imageUrl(id, 770))
                .put("width", img.getWidth()).put("height", img.getHeight()));
    }

    private Answer deleteImage(Params p) throws JSONException {
        String id = p.get("image_id");
        if (images.remove(id) == null) {
            return fail(404, "image not found");
        }
        for (JSONObject l : all()) {
            JSONArray ids = l.getJSONArray("images");
            for (int i = ids.length() - 1; i >= 0; i--) {
                if (ids.getString(i).equals(id)) {
                    ids.remove(i);
                }
            }
        }
        return ok(new JSONObject().put("image_id", id).put("deleted", true));
    }

    private Answer reorderImage(Params p) throws JSONException {
        JSONObject l = find(p.get("obj_id"), p.get("obj_type"));
        if (l == null) {
            return fail(404, "listing not found");
        }
        JSONArray old = l.getJSONArray("images");
        List<String> order = new ArrayList<String>();
        for (String id : p.all("image_ids[]")) {
            for (int i = 0; i < old.length(); i++) {
                if (old.getString(i).equals(id) && !order.contains(id)) {
                    order.add(id);
                }
            }
        }
        for (int i = 0; i < old.length(); i++) {
            if (!order.contains(old.getString(i))) {
                order.add(old.getString(i));
            }
        }
        l.put("images", new JSONArray(order));
        return ok(new JSONObject().put("image_ids", l.getJSONArray("images")));
    }

    // ---------------------------------------------------------------- placing ads

    private JSONArray photos(List<String> ids) {
        JSONArray out = new JSONArray();
        for (String id : ids) {
            if (images.containsKey(id)) {
                out.put(id);
            }
        }
        return out;
    }

    /** A car listing from the spec_* fields of autoapprove and uploadclassified. */
    private JSONObject carFromSpec(Params p, JSONObject l) throws JSONException {
        l.put("make", p.get("spec_make")).put("model", p.get("spec_model")).put("year", (int) num(p.get("spec_year"), 0))
                .put("price", num(p.get("spec_price"), 0)).put("price_text", p.get("spec_price_text"))
                .put("condition", p.get("spec_condition")).put("category", p.get("spec_category"))
                .put("body_style", p.get("spec_body_style")).put("mileage", p.get("spec_mileage"))
                .put("vin", p.get("spec_vin")).put("ext_color", p.get("spec_ext_color"))
                .put("int_color", p.get("spec_int_color"))
                .put("transmission", p.get("spec_transmission").equals("manual") ? "Manual" : "Automatic")
                .put("details", p.get("spec_details")).put("city", p.get("spec_city"))
                .put("state_code", p.get("spec_state")).put("zip", p.get("spec_zip"))
                .put("country", p.has("spec_country") ? p.get("spec_country") : "United States")
                .put("contact_email", p.get("spec_contact_email")).put("contact_name", p.get("spec_contact_name"))
                .put("images", photos(p.all("photos[]"))).put("created", today());
        l.put("phone", p.get("spec_show_phone").equals("1") ? p.get("spec_contact_phone") : "");
        return l;
    }

    private String missingCarSpec(Params p) throws JSONException {
        for (String k : new String[] {"spec_make", "spec_year", "spec_contact_email"}) {
            if (!p.has(k)) {
                return k;
            }
        }
        return make(p.get("spec_make")) == null ? "spec_make" : null;
    }

    private Answer autoApprove(Params p) throws JSONException {
        boolean dealer = p.get("adtype").equals("dealer");
        JSONObject a = dealer ? account("dealer_id", p.get("dealer_id")) : account("auction_id", p.get("auction_id"));
        if (a == null) {
            return fail(404, "unknown dealer or auction");
        }
        String missing = missingCarSpec(p);
        if (missing != null) {
            return fail(400, "missing or unknown " + missing);
        }
        JSONObject block = a.getJSONObject(dealer ? "dealer" : "auction");
        if (block.optString("enable_limit").equals("1")) {
            int n = 0;
            for (JSONObject c : cars) {
                n += c.optString("owner").equals(a.getString("user_id")) && c.optBoolean("active") ? 1 : 0;
            }
            if (n >= (int) num(block.optString("dlimit"), 0)) {
                return fail(403, "ad limit reached");
            }
        }
        JSONObject l = carFromSpec(p, new JSONObject().put("id", String.valueOf(2002000 + nextId++))
                .put("owner", a.getString("user_id")).put("seller_type", "v"));
        l.put("active", true);
        cars.add(l);
        countView(l.getString("id"), today(), 0);
        return ok(new JSONObject().put("classified_id", l.getString("id")).put("status", "approved"));
    }

    /** The account an upload belongs to: the one sent, else the one with the contact email, else a new one. */
    private JSONObject uploader(Params p, String email) throws JSONException {
        JSONObject a = account("user_id", p.get("user_id"));
        if (a == null) {
            a = account("email", email);
        }
        if (a == null) {
            a = newAccount(email, null);
        }
        return a;
    }

    private Answer uploadClassified(Params p) throws JSONException {
        String missing = missingCarSpec(p);
        if (missing != null) {
            return fail(400, "missing or unknown " + missing);
        }
        JSONObject a = uploader(p, p.get("spec_contact_email"));
        JSONObject cart = carts.get(p.get("cart_uid"));
        JSONObject l;
        if (cart != null && !cart.optBoolean("paid")) {
            l = find(cart.getString("listing_id"), "Classified");
        } else {
            l = new JSONObject().put("id", String.valueOf(2002000 + nextId++)).put("active", false);
            cars.add(l);
            countView(l.getString("id"), today(), 0);
            cart = new JSONObject().put("cart_uid", "cart-" + nextId++).put("listing_id", l.getString("id"));
            carts.put(cart.getString("cart_uid"), cart);
        }
        l.put("owner", a.getString("user_id")).put("seller_type", "s");
        carFromSpec(p, l);
        cart.put("email", a.getString("email")).put("total", p.has("total_purchase") ? p.get("total_purchase")
                : data.getJSONObject("package_prices").getString("cars_pkg_price"))
                .put("adpackage", p.get("adpackage")).put("print_ad", p.get("printad_print_details"));
        return ok(new JSONObject().put("class_cart_uid", cart.getString("cart_uid")).put("email", a.getString("email"))
                .put("payment_token", paymentToken()).put("uin", a.getString("UIN")).put("user_id", a.getString("user_id")));
    }

    /** A Braintree tokenization key in form; the payment stand-in answers unpaid anyway. */
    private static String paymentToken() {
        return "sandbox_standin_apiserver";
    }

    private Answer uploadParts(Params p) throws JSONException {
        for (String k : new String[] {"spec_title", "spec_category_id", "spec_contact_email"}) {
            if (!p.has(k)) {
                return fail(400, "missing " + k);
            }
        }
        if (category(p.get("spec_category_id")) == null) {
            return fail(400, "unknown spec_category_id");
        }
        JSONObject a = uploader(p, p.get("spec_contact_email"));
        JSONObject cart = carts.get(p.get("cart_uid"));
        JSONObject l;
        if (cart != null && !cart.optBoolean("paid")) {
            l = find(cart.getString("listing_id"), "Listing");
        } else {
            l = new JSONObject().put("id", String.valueOf(5002000 + nextId++)).put("active", false);
            parts.add(l);
            countView(l.getString("id"), today(), 0);
            cart = new JSONObject().put("cart_uid", "cart-" + nextId++).put("cart_item_uid", "item-" + nextId++)
                    .put("session_id", "session-" + nextId++).put("listing_id", l.getString("id"));
            carts.put(cart.getString("cart_uid"), cart);
        }
        JSONArray mmy = new JSONArray();
        for (String row : p.all("spec_mmy[]")) {
            String[] f = (row + "|||").split("\\|", -1);
            mmy.put(new JSONObject().put("make", f[0]).put("model", f[1]).put("year_start", f[2]).put("year_end", f[3]));
        }
        JSONArray ship = new JSONArray();
        for (String row : p.all("spec_shipping[]")) {
            String[] f = (row + "||").split("\\|", -1);
            ship.put(new JSONObject().put("country_code", f[0]).put("service_key", f[1]).put("cost", f[2]));
        }
        if (p.has("user_name")) a.put("user_name", a.optString("user_name", p.get("user_name")));
        l.put("owner", a.getString("user_id")).put("seller_type", p.get("seller").equals("v") ? "v" : "s")
                .put("title", p.get("spec_title")).put("details", p.get("spec_details"))
                .put("category_id", p.get("spec_category_id")).put("sub_category_id", p.get("spec_sub_category_id"))
                .put("listing_condition", p.get("spec_listing_condition"))
                .put("price", num(p.get("spec_price"), 0)).put("price_text", p.get("spec_price_text"))
                .put("part_number", p.get("spec_part_number")).put("quantity", p.get("spec_quantity"))
                .put("ship_option", p.get("spec_ship_option")).put("handle_time", p.get("spec_handle_time"))
                .put("is_buynow", p.get("spec_is_buynow").equals("1") ? "1" : "0")
                .put("paypal_email", p.get("paypal_email")).put("contact_email", p.get("spec_contact_email"))
                .put("business_name", p.get("business_name")).put("url", p.get("url"))
                .put("city", p.get("city")).put("state_code", p.get("state")).put("zip", p.get("zip"))
                .put("country_code", p.get("country")).put("mmy", mmy).put("shipping", ship)
                .put("images", photos(p.all("spec_photo[]"))).put("created", today());
        if (p.has("phone")) {
            l.put("phone", p.get("phone"));
        }
        cart.put("email", a.getString("email")).put("total", p.has("total_purchase") ? p.get("total_purchase")
                : data.getJSONObject("package_prices").getString("parts_pkg_price"));
        return ok(new JSONObject().put("cart_uid", cart.getString("cart_uid"))
                .put("cart_item_uid", cart.getString("cart_item_uid")).put("listing_id", l.getString("id"))
                .put("user_id", a.getString("user_id")).put("uin", a.getString("UIN"))
                .put("session_id", cart.getString("session_id")).put("email", a.getString("email"))
                .put("user_name", a.optString("user_name", p.get("user_name"))).put("payment_token", paymentToken()));
    }

    private Answer saveTransaction(Params p, boolean part) throws JSONException {
        JSONObject cart = carts.get(p.get("cart_uid"));
        if (cart == null) {
            return fail(404, "unknown cart_uid");
        }
        if (!p.has("btpaykey")) {
            return fail(402, "payment missing");
        }
        if (cart.optBoolean("paid")) {
            return fail(409, "cart already paid");
        }
        JSONObject l = find(cart.getString("listing_id"), part ? "Listing" : "Classified");
        if (l == null) {
            return fail(404, "listing not found");
        }
        cart.put("paid", true);
        l.put("active", true);
        LocalDate now = LocalDate.now();
        JSONObject t = new JSONObject().put("car_spec_transaction_uid", "T" + (100000 + nextId++))
                .put("car_spec_transaction_name", part ? ymmb(l) : l.optString("contact_name")) // a car receipt greets its seller
                .put("car_spec_transaction_tuid", "tuid-" + nextId++)
                .put("car_spec_transaction_issuemonth", now.plusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)))
                .put("car_spec_transaction_maildate", now.plusDays(14).toString())
                .put("car_spec_transaction_classified_id", l.getString("id"))
                .put("pay_type", p.get("btpayType")).put("email", p.get("email")).put("total", cart.optString("total"));
        transactions.add(t);
        return ok(t);
    }
}
