/*
 * A stand-in for the shop's server, which can't be had here: it answers the calls of
 * shared/shop-api.md (POST /api with a JSON body naming the call in "methodName") and the product
 * images (GET /adminassets/product_images/<file>, one placeholder image for every file the data names).
 * Its data lives in memory, seeded from stubs/shop-data.json, and changes as requests arrive:
 * users, one-time codes, carts, stock, addresses and orders. It sends no SMS: a one-time code is
 * only returned in the answer.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    private static final String IMAGES = "/adminassets/product_images/";

    private final Path dataFile;
    private final byte[] placeholder;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    private int deliveryCharges;
    private JSONArray areas;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    /** user id -> product id -> quantity; a user's cart id is the user's id */
    private final Map<String, Map<String, Integer>> carts = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    /** mobile number -> the one-time code last sent to it */
    private final Map<String, String> texted = new HashMap<>();

    /** @param folder the stubs/ folder, with shop-data.json and placeholder.png */
    public ShopServer(Path folder) throws IOException {
        dataFile = folder.resolve("shop-data.json");
        placeholder = Files.readAllBytes(folder.resolve("placeholder.png"));
    }

    /** Seeds the data and serves on a free loopback port, which it returns. */
    public int start() throws IOException, JSONException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** Drops every change and goes back to the seed data. */
    public synchronized void reset() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        deliveryCharges = seed.getInt("delivery_charges");
        areas = new JSONArray();
        JSONArray names = seed.getJSONArray("areas");
        for (int i = 0; i < names.length(); i++) {
            areas.put(new JSONObject().put("id", String.valueOf(i + 1)).put("areaname", names.getString(i)));
        }
        products.clear();
        JSONArray seedProducts = seed.getJSONArray("products");
        for (int i = 0; i < seedProducts.length(); i++) {
            products.put(seedProducts.getJSONObject(i).getString("id"), seedProducts.getJSONObject(i));
        }
        users.clear();
        carts.clear();
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = seedUsers.getJSONObject(i);
            JSONArray addresses = user.getJSONArray("addresses");
            user.put("id", String.valueOf(users.size() + 1)).put("addresses", new JSONArray());
            users.add(user);
            for (int j = 0; j < addresses.length(); j++) {
                addAddress(user, addresses.getJSONObject(j));
            }
        }
        orders.clear();
        texted.clear();
        JSONArray seedOrders = seed.getJSONArray("orders");
        for (int i = 0; i < seedOrders.length(); i++) {
            JSONObject order = seedOrders.getJSONObject(i);
            Map<String, Integer> lines = new LinkedHashMap<>();
            for (Iterator<String> ids = order.getJSONObject("lines").keys(); ids.hasNext(); ) {
                String id = ids.next();
                lines.put(id, order.getJSONObject("lines").getInt(id));
            }
            int total = total(lines, true);
            addOrder(userByMobile(order.getString("mobile")), lines, String.valueOf(total < 500 ? total + deliveryCharges : total),
                    order.getString("created_dt"), order.getString("status"));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body = new byte[0];
        String type = "application/json";
        try {
            if (!"shop.example".equals(exchange.getRequestHeaders().getFirst("Host"))) {
                code = 404;     // only the shop's own host is served here
            } else if (path.equals("/api") && exchange.getRequestMethod().equals("POST")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    body = answer(request).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith(IMAGES) && imageNamed(path.substring(IMAGES.length()))) {
                body = placeholder;
                type = "image/png";
            } else {
                code = 404;
            }
        } catch (JSONException e) {
            code = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean imageNamed(String file) throws JSONException {
        for (JSONObject product : products.values()) {
            JSONArray images = product.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                if (images.getString(i).equals(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject answer(JSONObject r) throws JSONException {
        String method = r.optString("methodName");
        JSONObject user = userById(r.optString("user_id"));
        Map<String, Integer> cart = user == null ? new LinkedHashMap<String, Integer>() : cartOf(user.getString("id"));
        JSONObject product = products.get(r.optString("product_id"));
        switch (method) {
            case "login": {
                JSONObject found = userByMobile(r.optString("mobile"));
                if (found == null) {
                    return refuse("This mobile number is not registered.");
                }
                return ok().put("data", profile(found).put("otp", newOtp(found.getString("mobile"))));
            }
            case "get_otp":
                return ok().put("otp", newOtp(r.optString("mobile_number")));
            case "signup": {
                if (userByMobile(r.optString("mobile")) != null) {
                    return refuse("This mobile number is already registered.");
                }
                JSONObject created = new JSONObject().put("id", String.valueOf(users.size() + 1))
                        .put("firstname", r.optString("firstname")).put("lastname", r.optString("lastname"))
                        .put("email", "").put("mobile", r.optString("mobile")).put("password", r.optString("password"))
                        .put("addresses", new JSONArray());
                users.add(created);
                addAddress(created, new JSONObject().put("address_name", (r.optString("firstname") + " " + r.optString("lastname")).trim())
                        .put("address", r.optString("address")).put("address2", r.optString("landmark"))
                        .put("area", r.optString("area")).put("mobile", r.optString("mobile")));
                return ok().put("data", profile(created));
            }
            case "deliveryarea":
                return ok().put("data", areas);
            case "change_number": {
                JSONObject owner = userByMobile(r.optString("mobile_number"));
                if (user == null) {
                    return refuse("Please login to continue.");
                }
                if (owner != null && owner != user) {
                    return refuse("This mobile number is already registered with another account.");
                }
                user.put("mobile", r.optString("mobile_number"));
                return ok();
            }
            case "products_by_category": {
                JSONArray data = new JSONArray();
                for (JSONObject p : products.values()) {
                    if (!p.getString("category_id").equals(r.optString("category_id"))) {
                        continue;
                    }
                    JSONArray images = new JSONArray();
                    for (int i = 0; i < p.getJSONArray("images").length(); i++) {
                        images.put(new JSONObject().put("image", p.getJSONArray("images").getString(i)));
                    }
                    data.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                            .put("description", p.getString("description")).put("price", p.getString("price"))
                            .put("weight", p.getString("weight")).put("unit", p.getString("unit"))
                            .put("image", images.toString()).put("total_reviews", p.getInt("total_reviews"))
                            .put("ratings", p.getInt("ratings")).put("cart_quantity", quantity(cart, p))
                            .put("available_qty", String.valueOf(p.getInt("stock"))));
                }
                return new JSONObject().put("status", data.length() > 0 ? 1 : 0).put("data", data);
            }
            case "get_cart_items": {
                if (cart.isEmpty()) {
                    return refuse("Your cart is empty.");
                }
                JSONArray data = new JSONArray();
                for (Map.Entry<String, Integer> line : cart.entrySet()) {
                    JSONObject p = products.get(line.getKey());
                    data.put(new JSONObject().put("cart_id", user.getString("id")).put("product_id", p.getString("id"))
                            .put("product_name", p.getString("name")).put("image", p.getJSONArray("images").getString(0))
                            .put("description", p.getString("description")).put("quantity", String.valueOf(line.getValue()))
                            .put("available_qty", String.valueOf(p.getInt("stock"))).put("price", p.getString("price")));
                }
                return ok().put("data", data).put("total_qty", String.valueOf(total(cart, false)))
                        .put("delivery_charges", deliveryCharges);
            }
            case "add_to_cart": {
                if (user == null || product == null) {
                    return refuse("Please login to continue.");
                }
                int wanted = quantity(cart, product) + r.optInt("quantity", 1);
                if (wanted > product.getInt("stock")) {
                    return refuse("This product is sold out for today.");
                }
                cart.put(product.getString("id"), wanted);
                return ok().put("data", new JSONObject().put("cart_qty", total(cart, false)));
            }
            case "update_cart":
                if (product == null || !cart.containsKey(product.getString("id"))) {
                    return refuse("This product is not in your cart.");
                }
                if (r.optInt("quantity") <= 0) {
                    cart.remove(product.getString("id"));
                } else {
                    cart.put(product.getString("id"), r.optInt("quantity"));
                }
                return ok();
            case "remove_from_cart":
                if (product == null || cart.remove(product.getString("id")) == null) {
                    return refuse("This product is not in your cart.");
                }
                return ok();
            case "update_all_cart": {
                Map<String, Integer> byId = cartOf(r.optString("cart_id"));
                for (Iterator<Map.Entry<String, Integer>> lines = byId.entrySet().iterator(); lines.hasNext(); ) {
                    Map.Entry<String, Integer> line = lines.next();
                    int stock = products.get(line.getKey()).getInt("stock");
                    if (stock <= 0) {
                        lines.remove();
                    } else if (line.getValue() > stock) {
                        line.setValue(stock);
                    }
                }
                return ok();
            }
            case "place_order": {
                if (user == null || cart.isEmpty()) {
                    return refuse("Your cart is empty.").put("data", "Your cart is empty.").put("available", new JSONArray());
                }
                JSONArray available = new JSONArray();
                for (Map.Entry<String, Integer> line : cart.entrySet()) {
                    JSONObject p = products.get(line.getKey());
                    if (line.getValue() > p.getInt("stock")) {
                        available.put(new JSONObject().put("name", p.getString("name")).put("available_qty", String.valueOf(p.getInt("stock"))));
                    }
                }
                if (available.length() > 0) {
                    return new JSONObject().put("status", 0)
                            .put("data", "Some items are no longer available in the quantity in your cart.")
                            .put("available", available);
                }
                for (Map.Entry<String, Integer> line : cart.entrySet()) {
                    JSONObject p = products.get(line.getKey());
                    p.put("stock", p.getInt("stock") - line.getValue());
                }
                JSONObject order = addOrder(user, new LinkedHashMap<>(cart), r.optString("final_amount"),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "0");
                order.put("shipping", new JSONObject().put("address_id", r.optString("shipping_address_id"))
                        .put("address_name", r.optString("address_name")).put("address", r.optString("address"))
                        .put("area", r.optString("area")).put("landmark", r.optString("landmark")).put("mobile", r.optString("mobile")));
                cart.clear();
                return ok().put("data", new JSONObject().put("order_no", order.getString("order_no")));
            }
            case "user_addresses":
                if (user == null || user.getJSONArray("addresses").length() == 0) {
                    return refuse("No address found.");
                }
                return ok().put("data", user.getJSONArray("addresses"));
            case "add_address":
                if (user == null) {
                    return refuse("Please login to continue.");
                }
                addAddress(user, new JSONObject().put("address_name", r.optString("address_name"))
                        .put("address", r.optString("address")).put("address2", r.optString("landmark"))
                        .put("area", r.optString("area")).put("mobile", r.optString("mobile")));
                return ok();
            case "order_history": {
                JSONArray history = new JSONArray();
                for (JSONObject order : orders) {
                    if (user != null && order.getString("user_id").equals(user.getString("id"))) {
                        history.put(new JSONObject().put("firstname", user.getString("firstname"))
                                .put("lastname", user.getString("lastname")).put("id", order.getString("id"))
                                .put("order_no", order.getString("order_no")).put("created_dt", order.getString("created_dt"))
                                .put("final_amount", order.getString("final_amount")).put("items", order.getString("items"))
                                .put("status", order.getString("status")));
                    }
                }
                if (history.length() == 0) {
                    return refuse("No orders found.");
                }
                return ok().put("order_history", history);
            }
            case "order_details": {
                JSONObject order = orderOf(user, r.optString("order_no"));
                JSONArray data = new JSONArray();
                if (order == null) {
                    return refuse("No order found.").put("data", data);
                }
                JSONObject lines = order.getJSONObject("lines");
                for (Iterator<String> ids = lines.keys(); ids.hasNext(); ) {
                    JSONObject p = products.get(ids.next());
                    data.put(new JSONObject().put("name", p.getString("name")).put("description", p.getString("description"))
                            .put("price", p.getString("price")).put("weight", p.getString("weight")).put("unit", p.getString("unit"))
                            .put("qty", String.valueOf(lines.getInt(p.getString("id")))).put("image", p.getJSONArray("images").getString(0)));
                }
                return ok().put("data", data);
            }
            case "cancel_order": {
                JSONObject order = orderOf(user, r.optString("order_no"));
                if (order == null || !order.getString("id").equals(r.optString("order_id")) || !order.getString("status").equals("0")) {
                    return refuse("This order can no longer be cancelled.");
                }
                order.put("status", "2");
                return ok();
            }
            default:
                return refuse("Unknown methodName: " + method);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject refuse(String error) throws JSONException {
        return new JSONObject().put("status", 0).put("error", error);
    }

    /** A new code for the number, unlike the one sent to it before; a real server would text it there. */
    private String newOtp(String mobile) {
        String otp;
        do {
            otp = String.format("%04d", random.nextInt(10000));
        } while (otp.equals(texted.get(mobile)));
        texted.put(mobile, otp);
        return otp;
    }

    /** The one-time code last sent to a number: what its SMS would carry. */
    public synchronized String textedTo(String mobile) {
        return texted.get(mobile);
    }

    /** The password that the account of a number was registered with. */
    public synchronized String passwordOf(String mobile) throws JSONException {
        return userByMobile(mobile).optString("password");
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("firstname", user.getString("firstname"))
                .put("lastname", user.getString("lastname")).put("email", user.getString("email"))
                .put("mobile", user.getString("mobile"));
    }

    private JSONObject userById(String id) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userByMobile(String mobile) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("mobile").equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Integer> cartOf(String userId) {
        if (!carts.containsKey(userId)) {
            carts.put(userId, new LinkedHashMap<String, Integer>());
        }
        return carts.get(userId);
    }

    private static int quantity(Map<String, Integer> cart, JSONObject product) throws JSONException {
        Integer quantity = cart.get(product.getString("id"));
        return quantity == null ? 0 : quantity;
    }

    /** The lines' quantities added up, or with priced, their amounts. */
    private int total(Map<String, Integer> lines, boolean priced) throws JSONException {
        int total = 0;
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            total += line.getValue() * (priced ? Integer.parseInt(products.get(line.getKey()).getString("price")) : 1);
        }
        return total;
    }

    private static void addAddress(JSONObject user, JSONObject address) throws JSONException {
        JSONArray addresses = user.getJSONArray("addresses");
        addresses.put(address.put("id", user.getString("id") + "-" + (addresses.length() + 1)));
    }

    private JSONObject addOrder(JSONObject user, Map<String, Integer> lines, String finalAmount, String created, String status) throws JSONException {
        StringBuilder items = new StringBuilder();
        JSONObject quantities = new JSONObject();
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            items.append(items.length() == 0 ? "" : ", ").append(products.get(line.getKey()).getString("name")).append(" x ").append(line.getValue());
            quantities.put(line.getKey(), line.getValue());
        }
        JSONObject order = new JSONObject().put("id", String.valueOf(orders.size() + 1))
                .put("order_no", "VT" + (1001 + orders.size())).put("user_id", user.getString("id"))
                .put("created_dt", created).put("final_amount", finalAmount).put("items", items.toString())
                .put("status", status).put("lines", quantities);
        orders.add(order);
        return order;
    }

    private JSONObject orderOf(JSONObject user, String orderNo) throws JSONException {
        for (JSONObject order : orders) {
            if (user != null && order.getString("order_no").equals(orderNo) && order.getString("user_id").equals(user.getString("id"))) {
                return order;
            }
        }
        return null;
    }
}
