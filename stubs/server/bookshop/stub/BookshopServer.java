/*
 * Answers each request through handle, which reads the whole body and then, holding this server's
 * lock, lets route pick a handler by method and path. The test hooks are synchronized on the same
 * lock, so after construction the catalogue maps, accounts, tokens and orders change only while it
 * is held. A RuntimeException thrown while routing becomes a 400 reply. Handlers return a Reply of
 * status, content type and bytes: JSON made through json and error, or the HTML payment page from
 * order. handle then sends that reply, declaring no body when the bytes are empty.
 */
package bookshop.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the bookshop's REST server, which cannot be had: it serves on 127.0.0.1 the
 * endpoints of ApiInterface (all but api/users with paging and getImage) and the product images,
 * from catalogue.json beside it, and keeps accounts, tokens and orders in memory.
 * <p>
 * oauth/token gives tokens to client 2 (unless clientRevoked) that expire after tokenSeconds; every
 * other call, images too, needs a live one ("Authorization: &lt;type&gt; &lt;token&gt;", any
 * type) or gets 401.
 * An order belongs to the account whose user token its body names or, naming none, to the account
 * that last logged in here (the stand-in serves one app), whichever access token it comes with.
 * Payment is a billing service outside the app: every order stays unpaid until markPaid or
 * markAllPaid, which only a Java caller (a test) can reach. The downloadable items of paid
 * orders are what listDownloads lists for the buyer's e-mail and what downloads serves.
 */
public class BookshopServer {

    /**
     * The only client that oauth/token knows.
     */
    public static final long CLIENT_ID = 2;

    /**
     * Lifetime of the tokens issued from now on, in seconds.
     */
    public volatile long tokenSeconds = 3600;

    /**
     * Whether client 2 is revoked: oauth/token then refuses it as an unknown client.
     */
    public volatile boolean clientRevoked;

    public final int port;
    public final String base;

    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final JsonObject catalogue;
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    final Map<String, JsonObject> items = new HashMap<>();
    final Map<String, JsonObject> itemProduct = new HashMap<>();
    // Access token -> expiry time in ms.
    final Map<String, Long> tokens = new HashMap<>();
    // The account that last logged in: it places the orders that name no user token.
    Account lastLogin;
    // Lower-case e-mail -> account.
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Placed> orders = new ArrayList<>();

    HttpServer server;
    ExecutorService executor;

    static class Account {
        long id;
        String name, email, password, token;
    }

    static class Placed {
        long id;
        Account account;
        List<JsonObject> items = new ArrayList<>();
        boolean paid;
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Loads the catalogue; product images point at this server's own address.
     */
    public BookshopServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port + "/";
        catalogue = gson.fromJson(new InputStreamReader(
                getClass().getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8), JsonObject.class);
        Map<String, String> thematicNames = new HashMap<>();
        for (JsonElement t : catalogue.getAsJsonArray("thematics")) {
            thematicNames.put(str(t, "id"), str(t, "name"));
        }
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("image", base + "images/" + str(p, "image"));
            List<String> themes = new ArrayList<>();
            for (JsonElement t : p.getAsJsonArray("thematics")) {
                themes.add(thematicNames.get(t.getAsString()));
            }
            p.addProperty("themes", String.join(", ", themes));
            for (JsonElement item : p.getAsJsonArray("items")) {
                items.put(str(item, "id"), item.getAsJsonObject());
                itemProduct.put(str(item, "id"), p);
            }
            products.put(str(p, "id"), p);
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Makes every token issued so far expired.
     */
    public synchronized void expireTokens() {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    /**
     * The billing service's word that order orderId is paid; false for an unknown order.
     */
    public synchronized boolean markPaid(long orderId) {
        for (Placed order : orders) {
            if (order.id == orderId) {
                order.paid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Marks every order of the account with this e-mail paid; returns how many there are.
     */
    public synchronized int markAllPaid(String email) {
        int count = 0;
        for (Placed order : orders) {
            if (order.account.email.equalsIgnoreCase(email)) {
                order.paid = true;
                count++;
            }
        }
        return count;
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex, new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply = error(400, "Petición no válida.");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    Reply route(HttpExchange ex, String body) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/oauth/token")) {
            return token(gson.fromJson(body, JsonObject.class));
        }
        String token = liveToken(ex.getRequestHeaders().getFirst("Authorization"));
        if (token == null) {
            return error(401, "Unauthenticated.");
        }
        String[] p = path.substring(1).split("/");
        if (method.equals("GET")) {
            if (p.length == 2 && p[0].equals("images")) {
                return file("images/", p[1], "image/png");
            } else if (path.equals("/api/typologies")) {
                return json(200, wrap("typologies", catalogue.get("typologies")));
            } else if (path.equals("/api/thematics")) {
                return json(200, wrap("thematics", catalogue.get("thematics")));
            } else if (p.length == 4 && p[0].equals("api") && p[3].equals("products")
                    && (p[1].equals("typologies") || p[1].equals("thematics"))) {
                return productsOf(p[1], p[2]);
            } else if (p.length >= 4 && path.startsWith("/api/bookstore/products/")) {
                JsonObject product = products.get(p[3]);
                if (product == null || p.length > 5 || (p.length == 5 && !p[4].equals("products"))) {
                    return error(404, "No existe el producto.");
                }
                return json(200, p.length == 5 ? product.get("items") : view(product));
            }
        } else if (method.equals("POST")) {
            Map<String, String> form = form(body);
            switch (path) {
                case "/api/bookstore/search":
                    return search(form(ex.getRequestURI().getRawQuery()).get("query"));
                case "/api/users":
                    return register(form.get("name"), form.get("email"), form.get("password"));
                case "/api/users/login":
                    return login(form.get("email"), form.get("password"));
                case "/api/bookstore/listDownloads":
                    return json(200, wrap("products", downloads(form.get("email")).values()));
                case "/api/bookstore/downloads":
                    JsonObject item = downloads(form.get("email")).get(form.get("file"));
                    if (item == null) {
                        return error(404, "No hay una compra pagada de ese archivo.");
                    }
                    String[] segments = form.get("file").split("/");
                    return file("files/", segments[segments.length - 1], "application/octet-stream");
                case "/api/bookstore/orders":
                    return order(gson.fromJson(body, JsonObject.class));
            }
        }
        return error(404, "No existe.");
    }

    Reply token(JsonObject request) {
        if (request == null || !request.has("client_id") || request.get("client_id").getAsLong() != CLIENT_ID
                || clientRevoked) {
            return error(401, "invalid_client");
        }
        String token = newToken();
        tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000);
        JsonObject reply = new JsonObject();
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", Long.toString(tokenSeconds));
        reply.addProperty("access_token", token);
        return json(200, reply);
    }

    /**
     * The token of an Authorization header, when it is one this server issued and still lives.
     */
    String liveToken(String authorization) {
        if (authorization == null) {
            return null;
        }
        String token = authorization.substring(authorization.lastIndexOf(' ') + 1);
        Long expiry = tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? token : null;
    }

    Reply productsOf(String kind, String id) {
        boolean known = false;
        for (JsonElement t : catalogue.getAsJsonArray(kind)) {
            known |= str(t, "id").equals(id);
        }
        if (!known) {
            return error(404, "No existe.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject product : products.values()) {
            boolean in = false;
            if (kind.equals("thematics")) {
                for (JsonElement t : product.getAsJsonArray("thematics")) {
                    in |= t.getAsString().equals(id);
                }
            } else {
                for (JsonElement item : product.getAsJsonArray("items")) {
                    in |= id.equals(str(item, "typology_id"));
                }
            }
            if (in) {
                list.add(view(product));
            }
        }
        return json(200, list);
    }

    Reply search(String query) {
        if (query == null || query.trim().isEmpty()) {
            return error(422, "Falta el criterio de búsqueda.");
        }
        String q = query.toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonObject product : products.values()) {
            String author = str(product, "author");
            if (str(product, "name").toLowerCase(Locale.ROOT).contains(q)
                    || (author != null && author.toLowerCase(Locale.ROOT).contains(q))) {
                list.add(view(product));
            }
        }
        return json(200, list);
    }

    Reply register(String name, String email, String password) {
        if (blank(name) || blank(email) || blank(password)) {
            return error(422, "Faltan datos de la cuenta.");
        }
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return error(409, "El correo ya está registrado.");
        }
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.name = name;
        account.email = email;
        account.password = password;
        account.token = newToken();
        accounts.put(email.toLowerCase(Locale.ROOT), account);
        return json(201, user(account));
    }

    /**
     * Right credentials answer the user and make the account the last logged in; wrong ones
     * answer no user.
     */
    Reply login(String email, String password) {
        Account account = email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
        JsonArray users = new JsonArray();
        if (account != null && account.password.equals(password)) {
            users.add(user(account));
            lastLogin = account;
        }
        return json(200, wrap("users", users));
    }

    /**
     * Records the order of the user its token names (or, with no token, of the user that last
     * logged in) and answers the payment page, priced from the catalogue.
     */
    Reply order(JsonObject request) {
        JsonElement userToken = request.get("token");
        Account account = null;
        if (userToken == null || userToken.isJsonNull()) {
            account = lastLogin;
        } else {
            for (Account a : accounts.values()) {
                if (a.token.equals(userToken.getAsString())) {
                    account = a;
                }
            }
        }
        if (account == null) {
            return error(401, "Usuario no válido.");
        }
        JsonArray lines = request.getAsJsonArray("items");
        if (lines == null || lines.size() == 0) {
            return error(422, "La orden no tiene productos.");
        }
        Placed order = new Placed();
        order.id = orders.size() + 1;
        order.account = account;
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        StringBuilder rows = new StringBuilder();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject item = items.get(str(line, "id"));
            int quantity = line.get("quantity").getAsInt();
            String currency = "USD".equals(str(line, "currency")) ? "USD" : "EURO";
            String price = item == null ? null : str(item, currency.equals("USD") ? "price_usd" : "price_cup");
            if (price == null || quantity < 1) {
                return error(422, "Producto, precio o cantidad no válidos: " + str(line, "id"));
            }
            BigDecimal amount = new BigDecimal(price).multiply(BigDecimal.valueOf(quantity));
            totals.merge(currency, amount, BigDecimal::add);
            rows.append("<tr><td>").append(html(name(item))).append(" (").append(html(str(item, "format")))
                    .append(")</td><td>").append(quantity).append("</td><td>")
                    .append(amount.setScale(2, RoundingMode.HALF_UP)).append(' ').append(currency)
                    .append("</td></tr>\n");
            order.items.add(item);
        }
        orders.add(order);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<title>Pago de la orden ").append(order.id).append("</title></head><body>\n")
                .append("<h1>Orden ").append(order.id).append("</h1>\n<p>Cliente: ")
                .append(html(account.name)).append(" (").append(html(account.email)).append(")</p>\n")
                .append("<table><tr><th>Producto</th><th>Cantidad</th><th>Importe</th></tr>\n")
                .append(rows).append("</table>\n");
        for (Map.Entry<String, BigDecimal> total : totals.entrySet()) {
            page.append("<p>Total: ").append(total.getValue().setScale(2, RoundingMode.HALF_UP)).append(' ')
                    .append(total.getKey()).append("</p>\n");
        }
        JsonElement recipient = request.get("recipient");
        if (recipient != null && recipient.isJsonObject()) {
            page.append("<p>Destinatario: ").append(html(str(recipient, "name"))).append(", ")
                    .append(html(str(recipient, "address"))).append(", ").append(html(str(recipient, "city")))
                    .append(", ").append(html(str(recipient, "country"))).append(", tel. ")
                    .append(html(str(recipient, "phone"))).append("</p>\n");
        }
        page.append("<p>Estado: pendiente de pago.</p>\n</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The downloadable items of the paid orders of this e-mail, by path, as listDownloads lists
     * them.
     */
    Map<String, JsonObject> downloads(String email) {
        Map<String, JsonObject> list = new LinkedHashMap<>();
        for (Placed order : orders) {
            if (order.paid && order.account.email.equalsIgnoreCase(email)) {
                for (JsonObject item : order.items) {
                    if ("1".equals(str(item, "downloadable"))) {
                        JsonObject download = new JsonObject();
                        download.addProperty("name", name(item));
                        download.addProperty("format", str(item, "format"));
                        download.addProperty("language", str(item, "language"));
                        download.addProperty("path", str(item, "path"));
                        list.put(str(item, "path"), download);
                    }
                }
            }
        }
        return list;
    }

    Reply file(String folder, String name, String type) throws IOException {
        InputStream in = name.startsWith(".") ? null : getClass().getResourceAsStream(folder + name);
        if (in == null) {
            return error(404, "No existe el archivo.");
        }
        try (InputStream stream = in) {
            return new Reply(200, type, readAll(stream));
        }
    }

    /**
     * The product without its items and thematic ids, as lists, search and detail answer it.
     */
    JsonObject view(JsonObject product) {
        JsonObject view = product.deepCopy();
        view.remove("items");
        view.remove("thematics");
        return view;
    }

    JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        user.addProperty("token", account.token);
        return user;
    }

    String name(JsonObject item) {
        String name = str(item, "name");
        return name != null ? name : str(itemProduct.get(str(item, "id")), "name");
    }

    String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    JsonObject wrap(String name, Object value) {
        JsonObject object = new JsonObject();
        object.add(name, gson.toJsonTree(value));
        return object;
    }

    Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    Reply error(int status, String message) {
        return json(status, wrap("message", message));
    }

    static String str(JsonElement object, String name) {
        JsonElement value = object.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Serves on 127.0.0.1, port args[0] or 8089, until stopped.
     */
    public static void main(String[] args) throws IOException {
        BookshopServer server = new BookshopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("Bookshop stand-in on " + server.base);
    }
}
