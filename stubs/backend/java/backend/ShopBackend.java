/*
 * Stand-in for the shop's backend web service (the JSON API behind R.string.webservice_base_url),
 * which can't be had here. It answers the app's endpoints on http://localhost:8085/ (all GET, params
 * in the query string), keeping catalogue, users, carts and orders in memory. The catalogue and the
 * seeded accounts come from backend/catalogue.json beside it; images are solid placeholder PNGs.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ShopBackend implements HttpHandler {

    static final int PORT = 8085;
    static final String IMG = "//localhost:" + PORT + "/img/";
    static final List<String> CARD_BRANDS = List.of("VISA", "MASTER", "AMEX", "DINERS", "ELO");
    static final List<String> PAYMENT_TYPES = List.of("CREDIT_CARD", "ACCOUNT_DEBIT", "BANK_SLIP",
            "FULL_DISCOUNT_COUPON", "ONE_CLICK_PAYMENT", "PAYPAL", "ITG");
    // Tests may load this class under another class loader: the running server is shared through
    // the system properties as {reset, stop}.
    static final String REGISTRY = "backend.ShopBackend";

    private static ShopBackend instance;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService pool;
    private Runnable[] remote;

    private Catalogue catalogue;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Sku> skus = new HashMap<>();
    private final Map<String, Node> nodes = new HashMap<>();
    private final List<Node> allNodes = new ArrayList<>();
    private long seq;

    // ---- data ----

    static class Catalogue {
        List<Node> categories;
        List<Brand> brands;
        List<String[]> colors, ufs, ceps;
        List<String> prints, seasons, sizes, paymentsEnabled;
        List<Prod> products;
        List<Map<String, String>> header, campaigns;
        Map<String, List<Map<String, String>>> banners;
        Map<String, String> pages, contact;
        Map<String, double[]> freight;
        double freeFreightAbove;
        Installments installments;
        Map<String, Double> paymentDiscounts;
        int expiryYears;
        List<Coupon> coupons;
        List<User> users;
    }

    static class Node {
        String name, url;
        List<Node> childs;
        transient Node parent;
        transient int level;
    }

    static class Brand {
        int id;
        String brand, desc;
    }

    static class Prod {
        int id;
        String name, brand, cat, print, season, desc, measure;
        double[] price;
        String[] sizes, colors;
        int[] stock;
        transient List<Sku> skus = new ArrayList<>();
    }

    static class Sku {
        long id;
        Prod p;
        String size, color;
        int stock;
    }

    static class Installments {
        double minValue, rate;
        int noInterest;
        Map<String, Integer> max;
    }

    static class Coupon {
        String code, from, to;
        double percent, value;
    }

    static class User {
        int id;
        String email, password, first, last, cpf, birth, phone, gender, fb;
        Boolean notificationEnabled = true;
        List<Address> addresses = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        Set<Integer> favs = new LinkedHashSet<>();
        List<Order> orders = new ArrayList<>();
        transient Cart cart = new Cart();
        transient Map<String, String> devices = new HashMap<>();
    }

    // Address, Card and Order are sent as they are: their field names are the JSON names.
    static class Address {
        int id, zipcodeId, cityId, ufId;
        String title, name, zipcode, street, number, additional, quarter, city, contact, uf;
        boolean main;
    }

    static class Card {
        long contract;
        String brand, last_digits, holder_name;
    }

    static class Order {
        String id, date, paymentType, statusOrder, statusOrderDetail, statusOrderDetailPlus;
        String dateTrack1, dateTrack2, dateTrack3, dateTrack4, deliveryTime, couponCode;
        double subtotal, freight, total;
        Double coupon;
        List<OrderLine> orderLines = new ArrayList<>();
        List<long[]> items; // seed only: [skuId, quantity]
    }

    static class OrderLine {
        long itemId, skuId;
        int itemQuantity;
        double itemPriceTotal;
        String itemSize, itemName, iconColor;
    }

    static class Cart {
        Map<Long, Integer> lines = new LinkedHashMap<>();
        String couponCode, payType;
        int addressId;
    }

    static class Session {
        String token;
        User user;
        Cart cart = new Cart();
        Map<String, String> devices = new HashMap<>();
    }

    static class Totals {
        double sub, freight, coupon, disc, total;
        int days;
        boolean free;
    }

    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    // ---- life cycle ----

    public static synchronized ShopBackend start() {
        if (instance != null) {
            return instance;
        }
        ShopBackend b = new ShopBackend();
        Object shared = System.getProperties().get(REGISTRY);
        if (shared instanceof Runnable[]) {
            b.remote = (Runnable[]) shared;
        } else {
            b.reset();
            try {
                b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            b.pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "shop-backend");
                t.setDaemon(true);
                return t;
            });
            b.server.setExecutor(b.pool);
            b.server.createContext("/", b);
            b.server.start();
            System.getProperties().put(REGISTRY, new Runnable[]{b::reset, b::stop});
        }
        return instance = b;
    }

    public synchronized void reset() {
        if (remote != null) {
            remote[0].run();
            return;
        }
        try (Reader r = new InputStreamReader(ShopBackend.class.getResourceAsStream("/backend/catalogue.json"),
                StandardCharsets.UTF_8)) {
            catalogue = gson.fromJson(r, Catalogue.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessions.clear();
        skus.clear();
        nodes.clear();
        allNodes.clear();
        seq = 1000;
        index(catalogue.categories, null);
        for (Prod p : catalogue.products) {
            for (int s = 0, i = 0; s < p.sizes.length; s++) {
                for (String color : p.colors) {
                    Sku k = new Sku();
                    k.id = p.id * 100L + i + 1;
                    k.p = p;
                    k.size = p.sizes[s];
                    k.color = color;
                    k.stock = p.stock[i++];
                    p.skus.add(k);
                    skus.put(k.id, k);
                }
            }
        }
        for (User u : catalogue.users) {
            u.password = md5(u.password);
            u.addresses.forEach(this::resolve);
            for (Order o : u.orders) {
                for (long[] item : o.items) {
                    o.orderLines.add(orderLine(skus.get(item[0]), (int) item[1]));
                }
                o.items = null;
                o.subtotal = r2(o.orderLines.stream().mapToDouble(l -> l.itemPriceTotal).sum());
                o.total = r2(o.subtotal + o.freight - (o.coupon == null ? 0 : o.coupon));
            }
        }
    }

    public void stop() {
        synchronized (ShopBackend.class) {
            if (remote != null) {
                remote[1].run();
            } else if (server != null) {
                server.stop(0);
                pool.shutdownNow();
                System.getProperties().remove(REGISTRY);
            }
            instance = null;
        }
    }

    /** The device ids that save-device stored for the user with this e-mail, or for sessions without a user (null). */
    public synchronized Set<String> devices(String email) {
        if (email != null) {
            return new HashSet<>(userByEmail(email).devices.keySet());
        }
        return sessions.values().stream().flatMap(s -> s.devices.keySet().stream()).collect(Collectors.toSet());
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("ShopBackend on http://localhost:" + PORT + "/");
        Thread.currentThread().join();
    }

    private void index(List<Node> list, Node parent) {
        if (list == null) {
            return;
        }
        for (Node n : list) {
            n.parent = parent;
            n.level = parent == null ? 1 : parent.level + 1;
            allNodes.add(n);
            nodes.putIfAbsent(norm(n.name), n);
            nodes.put(n.url, n);
            index(n.childs, n);
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (path.startsWith("img/") && path.endsWith(".png")) {
                    type = "image/png";
                    body = png(path.substring(4, path.length() - 4));
                } else if (path.equals("como-comprar")) {
                    type = "text/html; charset=utf-8";
                    body = catalogue.pages.get(path).getBytes(StandardCharsets.UTF_8);
                } else {
                    Object out;
                    try {
                        out = route(path, p);
                    } catch (Refusal r) {
                        code = r.code;
                        out = m("status", false, "message", r.getMessage());
                    }
                    body = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = gson.toJson(m("status", false, "message", "Erro interno.")).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // Absent, empty and "null" all mean "not given".
    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8).trim();
                if (!v.isEmpty() && !v.equalsIgnoreCase("null")) {
                    p.put(k, v);
                }
            }
        }
        return p;
    }

    private Object route(String path, Map<String, String> p) {
        Session s = session(p.get("token"));
        Cart cart = s.user != null ? s.user.cart : s.cart;
        switch (path) {
            // session and account
            case "token":
                return m("status", true, "message", "", "token", newSession(null).token);
            case "client-login": {
                String login = p.getOrDefault("email", "-"), digits = login.replaceAll("\\D", "");
                User u = catalogue.users.stream().filter(x -> login.equalsIgnoreCase(x.email)
                        || !login.contains("@") && digits.length() == 11 && x.cpf != null
                        && digits.equals(x.cpf.replaceAll("\\D", ""))).findFirst().orElse(null);
                if (u == null || u.password == null || !u.password.equalsIgnoreCase(p.getOrDefault("password", ""))) {
                    throw refuse("E-mail ou senha inválidos.");
                }
                return login(s, u);
            }
            case "client-login-fb":
                return loginFacebook(s, p.get("facebookToken"));
            case "client-add": {
                if (p.containsKey("facebookToken")) {
                    return loginFacebook(s, p.get("facebookToken"));
                }
                String email = p.getOrDefault("email", ""), pw = p.get("password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw refuse("E-mail inválido.");
                }
                if (userByEmail(email) != null) {
                    throw refuse("Este e-mail já está cadastrado.");
                }
                if (pw == null || !pw.equals(p.get("passwordRepeat"))) {
                    throw refuse("As senhas não conferem.");
                }
                User u = new User();
                u.id = (int) ++seq;
                u.email = email;
                u.first = u.last = ""; // a name never given is empty, not null: the app joins them as they come
                u.password = pw.matches("[0-9a-fA-F]{32}") ? pw.toLowerCase() : md5(pw);
                catalogue.users.add(u);
                return login(s, u);
            }
            case "client-logout":
                if (s.user != null) {
                    sessions.remove(s.token);
                }
                return m("status", true, "message", "Você saiu da sua conta.");
            case "client":
                return userJson(user(s));
            case "client-update": {
                User u = user(s);
                String email = p.get("email"), cpf = p.get("document");
                User other = email == null ? null : userByEmail(email);
                if (other != null && other != u) {
                    throw refuse("Este e-mail já está cadastrado.");
                }
                if (cpf != null && catalogue.users.stream().anyMatch(x -> x != u && x.cpf != null
                        && x.cpf.replaceAll("\\D", "").equals(cpf.replaceAll("\\D", "")))) {
                    throw refuse("Este CPF já está cadastrado.");
                }
                u.email = p.getOrDefault("email", u.email);
                u.first = p.getOrDefault("firstName", u.first);
                u.last = p.getOrDefault("lastName", u.last);
                u.cpf = p.getOrDefault("document", u.cpf);
                u.birth = p.getOrDefault("birth", u.birth);
                u.phone = p.getOrDefault("phone", u.phone);
                if ("F".equals(p.get("gender")) || "M".equals(p.get("gender"))) {
                    u.gender = p.get("gender");
                }
                return ok("Dados atualizados com sucesso.");
            }
            case "new-password":
                if (userByEmail(p.getOrDefault("email", "")) == null) {
                    throw refuse("E-mail não cadastrado.");
                }
                return ok("Enviamos uma nova senha para o seu e-mail.");
            case "save-device": {
                if (!p.containsKey("deviceId")) {
                    throw refuse("Dispositivo inválido.");
                }
                (s.user != null ? s.user.devices : s.devices).put(p.get("deviceId"), p.getOrDefault("deviceType", "ANDROID"));
                if (s.user != null && p.containsKey("notificationEnabled")) {
                    s.user.notificationEnabled = Boolean.valueOf(p.get("notificationEnabled"));
                }
                return ok("");
            }

            // content
            case "faq":
            case "terms-of-use":
            case "privacy-policy":
            case "exchange":
            case "who-we-are":
            case "how-buy":
                return m("status", true, "message", "", "content", catalogue.pages.get(path));
            case "contact-us": {
                Map<String, Object> r = new LinkedHashMap<>(catalogue.contact);
                r.put("status", true);
                return r;
            }

            // catalogue
            case "header":
                return catalogue.header;
            case "banner-campaign":
                return banners(catalogue.banners.getOrDefault(p.getOrDefault("key", ""), List.of()));
            case "campaigns":
                return banners(catalogue.campaigns);
            case "category": {
                Node n = node(p.get("key"));
                return n == null ? List.of() : tree(n.childs, catalogue.products, true);
            }
            case "products": {
                List<Prod> l = sortAndFilter(base(p.get("key")), p);
                return page(l, p).stream().map(x -> product(x, false)).collect(Collectors.toList());
            }
            case "search": {
                List<String> words = Arrays.stream(norm(p.getOrDefault("term", "")).split("\\s+"))
                        .filter(w -> !w.isEmpty()).collect(Collectors.toList());
                List<Prod> hits = catalogue.products.stream().filter(x -> words.stream().allMatch(haystack(x)::contains))
                        .collect(Collectors.toList());
                List<Prod> l = sortAndFilter(hits, p);
                return m("items", page(l, p).stream().map(x -> product(x, true)).collect(Collectors.toList()),
                        "categoryList", tree(catalogue.categories, hits, false), "brandsList", filterBrands(hits),
                        "colorsList", filterColors(hits), "sizesList", filterSizes(hits),
                        "term", p.get("term"), "brand", p.get("brand"), "order", p.get("order"),
                        "totalResult", l.size(), "page", num(p.get("page"), 1));
            }
            case "product": {
                Prod x = prod(p.get("id"));
                if (x == null) {
                    throw new Refusal(404, "Produto não encontrado.");
                }
                Map<String, Object> r = product(x, false);
                r.put("product", product(x, false));
                return r;
            }
            case "skus": {
                Prod x = prod(p.get("product"));
                String sku = p.get("sku");
                return x == null ? List.of() : x.skus.stream()
                        .filter(k -> k.stock > 0 && (sku == null || sku.equals(String.valueOf(k.id))))
                        .map(k -> m("id", k.id, "size", k.size, "color", k.color, "iconColor", swatch(k.color),
                                "images", List.of(image(x, k.color, 1), image(x, k.color, 2))))
                        .collect(Collectors.toList());
            }
            case "related-itens": {
                Prod x = prod(p.get("itemId"));
                if (x == null) {
                    return List.of();
                }
                Node dept = nodes.get(x.cat);
                while (dept.parent != null) {
                    dept = dept.parent;
                }
                Node d = dept;
                return catalogue.products.stream().filter(o -> o != x && under(nodes.get(o.cat), d))
                        .sorted(Comparator.comparing(o -> o.cat.equals(x.cat) ? 0 : 1)).limit(8)
                        .map(o -> product(o, false)).collect(Collectors.toList());
            }
            case "filter-brand":
                return filterBrands(base(p.get("key")));
            case "filter-size":
                return filterSizes(base(p.get("key")));
            case "filter-color":
                return filterColors(base(p.get("key")));
            case "filter-print": {
                List<Prod> l = base(p.get("key"));
                return catalogue.prints.stream().filter(pr -> l.stream().anyMatch(x -> pr.equals(x.print)))
                        .map(pr -> m("icon", IMG + "estampa-" + slug(pr) + ".png", "source", pr))
                        .collect(Collectors.toList());
            }
            case "filter-season": {
                List<Prod> l = base(p.get("key"));
                return catalogue.seasons.stream().filter(se -> l.stream().anyMatch(x -> se.equals(x.season)))
                        .map(se -> m("season", se)).collect(Collectors.toList());
            }
            case "filter-category": {
                List<Prod> l = base(p.get("key"));
                Node k = node(p.get("key"));
                List<Object> r = new ArrayList<>();
                for (Node n : allNodes) {
                    long q = count(n, l);
                    if (q > 0 && !under(k, n)) {
                        r.add(m("name", n.name, "category", n.name, "url", n.url, "level", n.level, "quantityProducts", q));
                    }
                }
                return r;
            }
            case "filter-prices": {
                DoubleSummaryStatistics st = base(p.get("key")).stream().mapToDouble(x -> x.price[1]).summaryStatistics();
                return st.getCount() == 0 ? List.of()
                        : List.of(m("price", Math.floor(st.getMin())), m("price", Math.ceil(st.getMax())));
            }

            // cart and checkout
            case "cart":
                return cartJson(s.user, cart);
            case "cart-add": {
                Sku k = skus.get(lnum(p.get("sku")));
                int q = k == null ? 0 : cart.lines.getOrDefault(k.id, 0);
                if (k == null || k.stock <= q) {
                    throw refuse("Produto indisponível.");
                }
                if (q == 0 && cart.lines.size() >= 20) {
                    throw refuse("Seu carrinho está cheio.");
                }
                cart.lines.put(k.id, q + 1);
                return m("status", true, "cartLine", cartLine(k, q + 1));
            }
            case "cart-remove":
                if (cart.lines.remove(lnum(p.get("skuId"))) == null) {
                    throw refuse("Este item não está no carrinho.");
                }
                return ok("Item removido do carrinho.");
            case "get-freight": {
                Address a = address(user(s), p.get("addressId"));
                if (a == null) {
                    throw refuse("Endereço não encontrado.");
                }
                cart.addressId = a.id;
                Totals t = totals(s.user, cart);
                return m("status", true, "message", "", "deliveryType", "Normal", "deliveryDays", String.valueOf(t.days),
                        "freight", String.format(Locale.ROOT, "%.2f", t.freight));
            }
            case "coupon":
                if ("true".equals(p.get("isToRemove"))) {
                    cart.couponCode = null;
                } else {
                    // An unknown or expired code is refused with an empty (null) cart, which the
                    // app reports with its own message.
                    Coupon cp = coupon(p.get("coupon"));
                    String today = LocalDate.now().toString();
                    if (cp == null || today.compareTo(cp.from) < 0 || today.compareTo(cp.to) > 0) {
                        return null;
                    }
                    cart.couponCode = cp.code;
                }
                return cartJson(s.user, cart);
            case "discount-payment-type":
                if ("true".equals(p.get("isToRemove"))) {
                    cart.payType = null;
                } else if (PAYMENT_TYPES.contains(p.get("paymentType"))) {
                    cart.payType = p.get("paymentType");
                } else {
                    throw new Refusal(400, "Forma de pagamento inválida.");
                }
                return cartJson(s.user, cart);
            case "bank-slip":
                return m("status", catalogue.paymentsEnabled.contains("BANK_SLIP"), "message", "");
            case "paypal-enabled":
                return m("status", catalogue.paymentsEnabled.contains("PAYPAL"), "message", "");
            case "card-contract":
                return user(s).cards;
            case "get-card-installment": {
                double total = totals(s.user, cart).total;
                return m("status", true, "message", "", "card", CARD_BRANDS.stream()
                        .map(b -> m("cardBrand", b, "installments", installments(b, total))).collect(Collectors.toList()));
            }
            case "get-card-expiration": {
                List<Object> months = new ArrayList<>(), years = new ArrayList<>();
                for (int i = 1; i <= 12; i++) {
                    months.add(m("month", String.format("%02d", i)));
                }
                for (int i = 0, y = LocalDate.now().getYear(); i < catalogue.expiryYears; i++) {
                    years.add(m("year", String.valueOf(y + i)));
                }
                return m("months", months, "years", years);
            }
            case "confirm-order":
                return confirmOrder(user(s), p);

            // addresses and places
            case "client-addresses":
                return user(s).addresses;
            case "address-add": {
                User u = user(s);
                Address a = new Address();
                a.id = (int) ++seq;
                a.contact = u.first;
                apply(a, p);
                resolve(a);
                if ("true".equals(p.get("main")) || u.addresses.isEmpty()) {
                    u.addresses.forEach(x -> x.main = false);
                    a.main = true;
                }
                u.addresses.add(a);
                return ok("Endereço salvo com sucesso.");
            }
            case "address-update": {
                User u = user(s);
                Address old = address(u, p.get("addressId"));
                if (old == null) {
                    throw refuse("Endereço não encontrado.");
                }
                Address a = gson.fromJson(gson.toJson(old), Address.class);
                apply(a, p);
                resolve(a);
                u.addresses.set(u.addresses.indexOf(old), a);
                return ok("Endereço atualizado com sucesso.");
            }
            case "address-remove": {
                User u = user(s);
                Address a = address(u, p.get("addressId"));
                if (a == null) {
                    throw refuse("Endereço não encontrado.");
                }
                u.addresses.remove(a);
                if (a.main && !u.addresses.isEmpty()) {
                    u.addresses.get(0).main = true;
                }
                if (u.cart.addressId == a.id) {
                    u.cart.addressId = 0;
                }
                return ok("Endereço removido.");
            }
            case "get-uf": {
                List<Object> ufs = new ArrayList<>();
                for (int i = 0; i < catalogue.ufs.size(); i++) {
                    ufs.add(m("ufId", i + 1, "uf", catalogue.ufs.get(i)[0]));
                }
                return m("status", true, "message", "", "ufs", ufs);
            }
            case "get-cities": {
                int uf = num(p.get("ufId"), 0);
                if (uf < 1 || uf > catalogue.ufs.size()) {
                    return m("status", false, "message", "Estado não encontrado.", "cities", List.of());
                }
                String[] row = catalogue.ufs.get(uf - 1);
                List<Object> cities = new ArrayList<>();
                for (int i = 1; i < row.length; i++) {
                    cities.add(m("cityId", uf * 100 + i, "city", row[i]));
                }
                return m("status", true, "message", "", "cities", cities);
            }
            case "cep": {
                int id = cepId(p.getOrDefault("zipcode", ""));
                if (id == 0) {
                    return m("id", 0);
                }
                String[] e = catalogue.ceps.get(id - 1);
                int uf = ufId(e[1]);
                return m("id", id, "zipcode", e[0], "state", e[1], "ufId", uf, "city", e[2], "cityId", cityId(uf, e[2]),
                        "addressPrefix", e[3], "addressShortPrefix", e[4], "address", e[5], "additional", "", "quarter", e[6]);
            }

            // favourites, orders, coupons
            case "favorites":
                return user(s).favs.stream().map(id -> prod(String.valueOf(id))).filter(Objects::nonNull)
                        .map(x -> product(x, false)).collect(Collectors.toList());
            case "add-favorite":
            case "remove-favorite": {
                User u = user(s);
                Prod x = prod(p.get("itemId"));
                if (x == null) {
                    throw refuse("Produto não encontrado.");
                }
                if (path.equals("add-favorite")) {
                    u.favs.add(x.id);
                } else {
                    u.favs.remove(x.id);
                }
                return ok("");
            }
            case "client-orders": {
                List<Order> orders = new ArrayList<>(user(s).orders);
                Collections.reverse(orders);
                int page = num(p.get("page"), 1), from = Math.max(0, (page - 1) * 10);
                return m("page", page, "message", "", "orders", orders.subList(Math.min(from, orders.size()),
                        Math.min(from + 10, orders.size())));
            }
            case "client-order-detail":
                return user(s).orders.stream().filter(o -> o.id.equals(p.get("orderId"))).findFirst()
                        .orElseThrow(() -> new Refusal(404, "Pedido não encontrado."));
            case "get-coupons":
                user(s);
                return catalogue.coupons.stream().map(cp -> m("couponCode", cp.code, "initialDate", cp.from + "T12:00:00Z",
                        "endDate", cp.to + "T12:00:00Z")).collect(Collectors.toList());
            default:
                throw new Refusal(404, "Recurso não encontrado.");
        }
    }

    // ---- sessions and users ----

    // An unknown token is taken as a new anonymous session (never a 403: the app token survives logout).
    private Session session(String token) {
        if (token == null) {
            return new Session();
        }
        return sessions.computeIfAbsent(token, t -> {
            Session s = new Session();
            s.token = t;
            return s;
        });
    }

    private Session newSession(User u) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.user = u;
        sessions.put(s.token, s);
        return s;
    }

    private static User user(Session s) {
        if (s.user == null) {
            throw new Refusal(403, "Sessão inválida.");
        }
        return s.user;
    }

    private User userByEmail(String email) {
        return catalogue.users.stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    // The anonymous cart of the calling token moves to the user.
    private Object login(Session s, User u) {
        if (s.user == null) {
            s.cart.lines.forEach((k, q) -> u.cart.lines.merge(k, q, Integer::sum));
            if (u.cart.couponCode == null) {
                u.cart.couponCode = s.cart.couponCode;
            }
            s.cart = new Cart();
        }
        return m("status", true, "message", "", "token", newSession(u).token);
    }

    private Object loginFacebook(Session s, String fb) {
        if (fb == null) {
            throw refuse("Não foi possível entrar com o Facebook.");
        }
        User u = catalogue.users.stream().filter(x -> fb.equals(x.fb)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.id = (int) ++seq;
            u.fb = fb;
            u.first = "Cliente";
            u.last = "Facebook";
            catalogue.users.add(u);
        }
        return login(s, u);
    }

    private Object userJson(User u) {
        return m("first_name", u.first, "last_name", u.last, "email", u.email, "gender", u.gender, "document", u.cpf,
                "phone", u.phone, "addresses", u.addresses, "birth", u.birth, "savedCards", u.cards,
                "favoriteItens", u.favs, "notificationEnabled", u.notificationEnabled);
    }

    // ---- addresses ----

    private static Address address(User u, Object id) {
        return u.addresses.stream().filter(a -> String.valueOf(a.id).equals(String.valueOf(id))).findFirst().orElse(null);
    }

    private static void apply(Address a, Map<String, String> p) {
        if (p.containsKey("zipcode")) {
            a.zipcode = p.get("zipcode").replaceAll("\\D", "");
            a.zipcodeId = a.ufId = a.cityId = 0;
        }
        a.title = p.getOrDefault("title", a.title);
        a.contact = p.getOrDefault("contact", a.contact);
        a.street = p.getOrDefault("street", a.street);
        a.number = p.getOrDefault("number", a.number);
        a.additional = p.getOrDefault("additional", a.additional);
        a.quarter = p.getOrDefault("quarter", a.quarter);
        a.zipcodeId = num(p.get("zipcodeId"), a.zipcodeId);
        a.ufId = num(p.get("ufId"), a.ufId);
        a.cityId = num(p.get("cityId"), a.cityId);
    }

    // Fills city and state from the ids or the CEP; refuses an incomplete address.
    private void resolve(Address a) {
        int cep = a.zipcodeId > 0 && a.zipcodeId <= catalogue.ceps.size() ? a.zipcodeId : cepId(a.zipcode == null ? "" : a.zipcode);
        if (cep > 0) {
            String[] e = catalogue.ceps.get(cep - 1);
            a.zipcodeId = cep;
            a.zipcode = e[0];
            if (a.ufId == 0) {
                a.ufId = ufId(e[1]);
                a.cityId = cityId(a.ufId, e[2]);
            }
            a.street = a.street != null ? a.street : e[3] + " " + e[5];
            a.quarter = a.quarter != null ? a.quarter : e[6];
        }
        if (a.ufId < 1 || a.ufId > catalogue.ufs.size() || a.zipcode == null || a.zipcode.length() != 8
                || a.street == null || a.number == null) {
            throw refuse("Preencha o endereço completo: CEP, rua, número, cidade e estado.");
        }
        String[] row = catalogue.ufs.get(a.ufId - 1);
        a.uf = row[0];
        a.city = a.cityId / 100 == a.ufId && a.cityId % 100 > 0 && a.cityId % 100 < row.length ? row[a.cityId % 100] : row[1];
        a.cityId = cityId(a.ufId, a.city);
        a.additional = a.additional != null ? a.additional : "";
        a.title = a.title != null ? a.title : "Endereço";
        a.name = a.title;
    }

    private int cepId(String zipcode) {
        String z = zipcode.replaceAll("\\D", "");
        for (int i = 0; i < catalogue.ceps.size(); i++) {
            if (catalogue.ceps.get(i)[0].equals(z)) {
                return i + 1;
            }
        }
        return 0;
    }

    private int ufId(String uf) {
        for (int i = 0; i < catalogue.ufs.size(); i++) {
            if (catalogue.ufs.get(i)[0].equals(uf)) {
                return i + 1;
            }
        }
        return 0;
    }

    private int cityId(int uf, String city) {
        int i = Arrays.asList(catalogue.ufs.get(uf - 1)).indexOf(city);
        return uf * 100 + Math.max(i, 1);
    }

    // ---- catalogue ----

    private Node node(String key) {
        return key == null ? null : nodes.get(norm(key));
    }

    private static boolean under(Node n, Node ancestor) {
        for (; n != null; n = n.parent) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    private long count(Node n, List<Prod> l) {
        return l.stream().filter(x -> under(nodes.get(x.cat), n)).count();
    }

    // The products a screen key stands for: a category (slug or name), "promocoes" or a brand.
    private List<Prod> base(String key) {
        if (key == null) {
            return catalogue.products;
        }
        String k = norm(key);
        Node n = nodes.get(k);
        return catalogue.products.stream().filter(x -> k.equals("promocoes") ? x.price[0] > x.price[1]
                : n != null ? under(nodes.get(x.cat), n) : slug(x.brand).equals(slug(k))).collect(Collectors.toList());
    }

    private Prod prod(String id) {
        return catalogue.products.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst().orElse(null);
    }

    private String haystack(Prod x) {
        StringBuilder h = new StringBuilder(x.name + " " + x.brand + " " + x.desc + " " + x.print + " " + x.season);
        for (Node n = nodes.get(x.cat); n != null; n = n.parent) {
            h.append(' ').append(n.name);
        }
        h.append(' ').append(String.join(" ", x.colors));
        return norm(h.toString());
    }

    // Filter lists arrive as "a--b--".
    private List<Prod> sortAndFilter(List<Prod> in, Map<String, String> p) {
        Set<String> brands = list(p.get("brand")), sizes = list(p.get("size")), colors = list(p.get("color")),
                cats = list(p.get("category")), prints = list(p.get("print")), seasons = list(p.get("season"));
        String[] prices = p.getOrDefault("prices", "").split("-");
        double min = prices.length == 2 ? dnum(prices[0], 0) : 0, max = prices.length == 2 ? dnum(prices[1], 1e9) : 1e9;
        List<Prod> l = in.stream().filter(x -> (brands == null || brands.contains(norm(x.brand)))
                && (sizes == null || x.skus.stream().anyMatch(k -> sizes.contains(norm(k.size))))
                && (colors == null || x.skus.stream().anyMatch(k -> colors.contains(norm(k.color))))
                && (cats == null || cats.stream().anyMatch(u -> under(nodes.get(x.cat), node(u))))
                && (prints == null || prints.contains(norm(x.print)))
                && (seasons == null || seasons.contains(norm(x.season)))
                && x.price[1] >= min && x.price[1] <= max
                && Arrays.asList("url1", "url2", "url3").stream().allMatch(u -> !p.containsKey(u)
                || under(nodes.get(x.cat), node(p.get(u))))).collect(Collectors.toList());
        Collator col = Collator.getInstance(new Locale("pt", "BR"));
        Comparator<Prod> byName = (a, b) -> col.compare(a.name, b.name);
        switch (num(p.get("order"), 6)) {
            case 1: l.sort(Comparator.comparingInt((Prod x) -> x.id).reversed()); break;
            case 2: l.sort(Comparator.comparingDouble(x -> x.price[1])); break;
            case 3: l.sort(Comparator.comparingDouble((Prod x) -> x.price[1]).reversed()); break;
            case 4: l.sort(byName); break;
            case 5: l.sort(byName.reversed()); break;
            default: break;
        }
        return l;
    }

    private static Set<String> list(String v) {
        if (v == null) {
            return null;
        }
        Set<String> set = Arrays.stream(v.split("--")).map(String::trim).filter(x -> !x.isEmpty())
                .map(ShopBackend::norm).collect(Collectors.toSet());
        return set.isEmpty() ? null : set;
    }

    private static <T> List<T> page(List<T> l, Map<String, String> p) {
        int qty = Math.max(1, num(p.get("quantity"), 18)), from = Math.max(0, (num(p.get("page"), 1) - 1) * qty);
        return l.subList(Math.min(from, l.size()), Math.min(from + qty, l.size()));
    }

    private Map<String, Object> product(Prod x, boolean search) {
        int n = noInterest(x.price[1]);
        Brand b = catalogue.brands.stream().filter(br -> br.brand.equals(x.brand)).findFirst().orElse(null);
        return m("id", x.id, "description", x.desc, "image", image(x, x.colors[0], 1), "name", x.name, "brand", x.brand,
                "brandDescription", b == null ? null : b.desc, "measurements", x.measure, "defaultPrice", x.price[0],
                "salePrice", x.price[1], "installmentNumber", n, "installmentValue", r2(x.price[1] / n),
                "colors", Arrays.stream(x.colors).map(co -> search ? m("iconImage", swatch(co)) : swatch(co))
                        .collect(Collectors.toList()));
    }

    private List<Object> tree(List<Node> list, List<Prod> l, boolean named) {
        List<Object> r = new ArrayList<>();
        for (Node n : list == null ? List.<Node>of() : list) {
            long q = count(n, l);
            if (q > 0) {
                r.add(m("name", named ? n.name : null, "category", n.name, "url", n.url, "level", n.level,
                        "quantityProducts", q, "childs", tree(n.childs, l, named)));
            }
        }
        return r;
    }

    private List<Object> filterBrands(List<Prod> l) {
        List<Object> r = new ArrayList<>();
        for (Brand b : catalogue.brands) {
            long q = l.stream().filter(x -> x.brand.equals(b.brand)).count();
            if (q > 0) {
                r.add(m("id", b.id, "brand", b.brand, "url", slug(b.brand), "quantityProducts", q));
            }
        }
        return r;
    }

    private List<Object> filterSizes(List<Prod> l) {
        return catalogue.sizes.stream().filter(sz -> l.stream().anyMatch(x -> Arrays.asList(x.sizes).contains(sz)))
                .map(sz -> m("size", sz)).collect(Collectors.toList());
    }

    private List<Object> filterColors(List<Prod> l) {
        return catalogue.colors.stream().filter(co -> l.stream().anyMatch(x -> Arrays.asList(x.colors).contains(co[0])))
                .map(co -> m("color", co[0], "icon", swatch(co[0]), "rgb", co[1], "iconImage", swatch(co[0])))
                .collect(Collectors.toList());
    }

    private static List<Object> banners(List<Map<String, String>> list) {
        List<Object> r = new ArrayList<>();
        for (Map<String, String> b : list) {
            Map<String, Object> o = new LinkedHashMap<>(b);
            o.put("image", IMG + b.get("image") + ".png");
            r.add(o);
        }
        return r;
    }

    static String swatch(String color) {
        return IMG + "cor-" + slug(color) + ".png";
    }

    static String image(Prod x, String color, int i) {
        return IMG + "p" + x.id + "-" + slug(color) + "-" + i + ".png";
    }

    // ---- cart, payment, orders ----

    private Coupon coupon(String code) {
        return code == null ? null : catalogue.coupons.stream().filter(cp -> cp.code.equalsIgnoreCase(code)).findFirst().orElse(null);
    }

    private Totals totals(User u, Cart cart) {
        Totals t = new Totals();
        cart.lines.forEach((k, q) -> t.sub += skus.get(k).p.price[1] * q);
        Coupon cp = coupon(cart.couponCode);
        if (cp != null) {
            t.coupon = r2(cp.percent > 0 ? t.sub * cp.percent / 100 : Math.min(cp.value, t.sub));
        }
        if (cart.payType != null) {
            t.disc = r2((t.sub - t.coupon) * catalogue.paymentDiscounts.getOrDefault(cart.payType, 0.0) / 100);
        }
        // Until the app picks one (get-freight), the cart goes to the user's main address.
        Address a = u == null ? null : address(u, cart.addressId != 0 ? cart.addressId
                : u.addresses.stream().filter(x -> x.main).map(x -> x.id).findFirst().orElse(0));
        if (a != null) {
            double[] f = catalogue.freight.getOrDefault(a.uf, catalogue.freight.get("*"));
            t.days = (int) f[1];
            t.free = t.sub - t.coupon >= catalogue.freeFreightAbove;
            t.freight = t.free ? 0 : f[0];
        }
        // A value coupon covers the freight too, up to the whole order.
        if (cp != null && cp.percent == 0) {
            t.coupon = r2(Math.min(cp.value, t.sub + t.freight));
        }
        t.sub = r2(t.sub);
        t.total = r2(Math.max(0, t.sub + t.freight - t.coupon - t.disc));
        return t;
    }

    private Object cartJson(User u, Cart cart) {
        Totals t = totals(u, cart);
        int n = noInterest(t.total);
        List<Object> items = new ArrayList<>();
        cart.lines.forEach((k, q) -> items.add(cartLine(skus.get(k), q)));
        return m("free_delivery", t.free, "subtotal", t.sub, "delivery", t.days, "freight", t.freight, "total", t.total,
                "n_installment", n, "v_installment", r2(t.total / n), "t_rate", 0, "item", items,
                "discountValuePaymentType", t.disc, "couponValue", t.coupon, "couponNumber", cart.couponCode);
    }

    private Object cartLine(Sku k, int q) {
        return m("line_sku", k.id, "line_sku_quantity", q, "line_price_unit", k.p.price[1],
                "line_Price_total", r2(k.p.price[1] * q), "iconColor", swatch(k.color), "product", product(k.p, false));
    }

    private int noInterest(double value) {
        return (int) Math.max(1, Math.min(catalogue.installments.noInterest, Math.floor(value / catalogue.installments.minValue)));
    }

    private List<Object> installments(String brand, double total) {
        List<Object> r = new ArrayList<>();
        for (int n = 1; n <= catalogue.installments.max.get(brand) && (n == 1 || total / n >= catalogue.installments.minValue); n++) {
            double rate = n <= catalogue.installments.noInterest ? 0 : catalogue.installments.rate, i = rate / 100;
            double value = rate == 0 ? total / n : total * i / (1 - Math.pow(1 + i, -n));
            r.add(m("installmentNumber", n, "installmentValue", r2(value), "installmentTaxRate", rate));
        }
        return r;
    }

    private Object confirmOrder(User u, Map<String, String> p) {
        Cart cart = u.cart;
        if (cart.lines.isEmpty()) {
            throw refuse("Seu carrinho está vazio.");
        }
        Address a = address(u, p.containsKey("addressId") ? p.get("addressId") : cart.addressId);
        if (a == null) {
            throw refuse("Selecione um endereço de entrega.");
        }
        cart.addressId = a.id;
        cart.lines.forEach((k, q) -> {
            Sku sku = skus.get(k);
            if (sku.stock < q) {
                throw refuse("Não há estoque suficiente de " + sku.p.name + " (" + sku.size + ", " + sku.color + ").");
            }
        });
        String type = p.getOrDefault("paymentType", ""), chosen = cart.payType;
        cart.payType = type.equals(chosen) ? chosen : null; // the discount counts only for the type paid with
        Totals t = totals(u, cart);
        cart.payType = chosen;
        String cvv = p.getOrDefault("cardSecurity", "");
        switch (type) {
            case "CREDIT_CARD": {
                String number = p.getOrDefault("cardNumber", "").replaceAll("\\D", ""), brand = p.get("cardBrand");
                if (!luhn(number)) {
                    throw refuse("Número do cartão inválido.");
                }
                if (!CARD_BRANDS.contains(brand)) {
                    throw refuse("Escolha a bandeira do cartão.");
                }
                if (!p.containsKey("cardName")) {
                    throw refuse("Informe o nome impresso no cartão.");
                }
                checkCard(cvv, p, brand, t.total, true);
                String last = number.substring(number.length() - 4);
                if ("true".equals(p.get("cardSave"))
                        && u.cards.stream().noneMatch(x -> x.brand.equals(brand) && x.last_digits.equals(last))) {
                    Card card = new Card();
                    card.contract = 900000 + ++seq;
                    card.brand = brand;
                    card.last_digits = last;
                    card.holder_name = p.get("cardName").toUpperCase(Locale.ROOT);
                    u.cards.add(card);
                }
                break;
            }
            case "ONE_CLICK_PAYMENT": {
                Card card = u.cards.stream().filter(x -> String.valueOf(x.contract).equals(p.get("contract")))
                        .findFirst().orElseThrow(() -> refuse("Cartão salvo não encontrado."));
                checkCard(cvv, p, card.brand, t.total, p.containsKey("cardMonth"));
                break;
            }
            case "BANK_SLIP":
            case "PAYPAL":
                if (!catalogue.paymentsEnabled.contains(type)) {
                    throw refuse("Forma de pagamento indisponível.");
                }
                break;
            case "FULL_DISCOUNT_COUPON":
                if (t.total > 0) {
                    throw refuse("O cupom não cobre o valor total do pedido.");
                }
                break;
            default:
                throw refuse("Escolha uma forma de pagamento.");
        }
        Order o = new Order();
        o.id = String.valueOf(100000 + ++seq);
        o.date = o.dateTrack1 = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        o.paymentType = type;
        o.statusOrder = "Em andamento";
        o.statusOrderDetail = "Pedido recebido";
        o.statusOrderDetailPlus = "Aguardando a confirmação do pagamento.";
        o.deliveryTime = t.days + " dias úteis";
        cart.lines.forEach((k, q) -> {
            skus.get(k).stock -= q;
            o.orderLines.add(orderLine(skus.get(k), q));
        });
        o.subtotal = t.sub;
        o.freight = t.freight;
        o.total = t.total;
        o.coupon = t.coupon > 0 ? t.coupon : null;
        o.couponCode = cart.couponCode;
        u.orders.add(o);
        u.cart = new Cart();
        return m("status", true, "message", "Pedido " + o.id + " realizado com sucesso!", "numberOrder", o.id);
    }

    private void checkCard(String cvv, Map<String, String> p, String brand, double total, boolean expiry) {
        if (!cvv.matches("\\d{3,4}")) {
            throw refuse("Código de segurança inválido.");
        }
        int month = num(p.get("cardMonth"), 0), year = num(p.get("cardYear"), 0);
        year = year < 100 ? year + 2000 : year;
        LocalDate now = LocalDate.now();
        if (expiry && (month < 1 || month > 12 || year * 12 + month < now.getYear() * 12 + now.getMonthValue())) {
            throw refuse("Cartão vencido ou validade inválida.");
        }
        int n = num(p.get("installment"), 1);
        if (n < 1 || n > installments(brand, total).size()) {
            throw refuse("Parcelamento inválido.");
        }
    }

    private static boolean luhn(String number) {
        if (number.length() < 13 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static OrderLine orderLine(Sku k, int q) {
        OrderLine l = new OrderLine();
        l.itemId = k.p.id;
        l.skuId = k.id;
        l.itemQuantity = q;
        l.itemPriceTotal = r2(k.p.price[1] * q);
        l.itemSize = k.size;
        l.itemName = k.p.name;
        l.iconColor = swatch(k.color);
        return l;
    }

    // ---- images ----

    // A solid PNG; the colour comes from the name: a known colour slug in it, else a hash.
    private byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0x7F7F7F | 0x808080;
        for (String[] co : catalogue.colors) {
            if (("-" + name + "-").contains("-" + slug(co[0]) + "-")) {
                rgb = Integer.parseInt(co[1].substring(1), 16);
            }
        }
        boolean banner = name.startsWith("banner") || name.startsWith("campanha"), icon = name.startsWith("cor-")
                || name.startsWith("estampa-");
        int w = banner ? 320 : icon ? 32 : 120, h = banner ? 160 : icon ? 32 : 160;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    static Map<String, Object> ok(String message) {
        return m("status", true, "message", message);
    }

    static Refusal refuse(String message) {
        return new Refusal(200, message);
    }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String slug(String s) {
        return norm(s).replaceAll("[^a-z0-9]+", "-");
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long lnum(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static double dnum(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
