// Stand-in for the shop's backend server (the real one cannot be had), used by tests and the start.
// Serves the REST and GraphQL endpoints of the app's ApiService from in-memory state seeded by shop-data.json.
package shopstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process shop server on the JDK's HttpServer. Paths are those of ApiService, relative to the root
 * (a trailing slash is optional). A caller is known by the header {@code Authorization: Bearer <token>}
 * with the token (or session_id) that login or register returned; sessions live as long as the server.
 * Image URLs in answers point at http://localhost:&lt;port&gt;/img/..., which serves one placeholder PNG.
 */
public class ShopServer {
    private static final Gson IN = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final ShopData data;
    private final GraphQL graphql;
    private final byte[] png;

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        try (InputStream in = resource("/shop-data.json")) {
            data = IN.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ShopData.class);
        }
        data.init("http://localhost:" + http.getAddress().getPort() + "/");
        graphql = buildGraphQL();
        png = placeholderPng();
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "shop-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        routes();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 picks a free one). */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop stub listening on http://localhost:" + s.port() + "/ (demo login 01700000000 / demo1234)");
        Thread.currentThread().join();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = ShopServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException(name + " not found on the classpath");
        return in;
    }

    // ---------- GraphQL ----------

    private GraphQL buildGraphQL() throws IOException {
        String sdl;
        try (InputStream in = resource("/schema.graphqls")) { sdl = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", t -> t
                        .dataFetcher("products", e -> data.products(e.getArgument("limit"), e.getArgument("offset"),
                                e.getArgument("search"), e.getArgument("category"), e.getArgument("brand"),
                                e.getArgument("only_with_category_images")))
                        .dataFetcher("product", e -> data.productById(e.<Integer>getArgument("id")))
                        .dataFetcher("categories", e -> data.categoryViews())
                        .dataFetcher("banners", e -> data.bannerViews(e.getArgument("platform")))
                        .dataFetcher("weekendDeals", e -> data.weekendDealViews())
                        .dataFetcher("orders", e -> data.ordersOf(caller(e), e.getArgument("status"))))
                .type("Mutation", t -> t
                        .dataFetcher("placeOrder", e -> data.placeOrder(caller(e), e.getArgument("items"),
                                e.getArgument("payment_type"), e.getArgument("transaction_id"),
                                e.getArgument("coupon_code"), e.getArgument("order_note")))
                        .dataFetcher("submitRating", e -> data.submitRating(caller(e), e.getArgument("product_name"),
                                e.<Integer>getArgument("rating"))))
                .type("Product", t -> t.dataFetcher("related_products",
                        (DataFetcher<Object>) e -> data.related((Integer) e.<Map<String, Object>>getSource().get("id"))))
                .build();
        GraphQLSchema schema = new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(sdl), wiring);
        return GraphQL.newGraphQL(schema)
                .defaultDataFetcherExceptionHandler(p -> CompletableFuture.completedFuture(
                        DataFetcherExceptionHandlerResult.newResult(GraphqlErrorBuilder.newError(p.getDataFetchingEnvironment())
                                .message("%s", String.valueOf(p.getException().getMessage())).build()).build()))
                .build();
    }

    private static int caller(DataFetchingEnvironment e) {
        Integer uid = e.getGraphQlContext().get("uid");
        if (uid == null) throw new ShopData.Refused("Please login first: your session is missing or expired");
        return uid;
    }

    private Object graphql(String body, Integer uid) {
        Map<String, Object> req;
        try {
            req = IN.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (JsonSyntaxException e) {
            req = null;
        }
        if (req == null || !(req.get("query") instanceof String)) throw new BadRequest("Body must be JSON with a query string");
        @SuppressWarnings("unchecked")
        Map<String, Object> vars = req.get("variables") instanceof Map ? (Map<String, Object>) req.get("variables") : Map.of();
        ExecutionInput input = ExecutionInput.newExecutionInput().query((String) req.get("query")).variables(vars)
                .operationName(req.get("operationName") instanceof String ? (String) req.get("operationName") : null)
                .graphQLContext(b -> { if (uid != null) b.of("uid", uid); })
                .build();
        return graphql.execute(input).toSpecification();
    }

    // ---------- HTTP ----------

    /** Answers a request body for a caller (null when not signed in). */
    private interface Route { Object answer(String body, Integer uid); }

    /** Keyed by "METHOD /path"; closed routes answer 401 without a valid token. */
    private final Map<String, Route> open = new HashMap<>(), closed = new HashMap<>();

    private void routes() {
        open.put("POST /api/graphql/login", (b, u) -> data.login(json(b).get("phone"), json(b).get("password")));
        open.put("POST /api/v1/register", (b, u) -> data.register(json(b)));
        open.put("POST /api/v1/user/forget", (b, u) -> data.forgot(json(b).get("email")));
        open.put("GET /api/v1/checkout/delivery.php", (b, u) -> data.deliveryOptions());
        open.put("POST /api/v1/checkout/coupon.php", (b, u) -> data.applyCoupon(json(b).get("coupon_code")));
        for (String name : List.of("product", "category", "banner", "weekend_deals", "orders", "checkout"))
            open.put("POST /api/graphql/" + name, this::graphql);
        closed.put("GET /api/v1/user", (b, u) -> data.profile(u, "Profile loaded"));
        closed.put("POST /api/v1/user", (b, u) -> data.updateProfile(u, form(b)));
        closed.put("GET /api/v1/user/cart/get.php", (b, u) -> data.cart(u));
        closed.put("POST /api/v1/user/cart/add.php", (b, u) -> {
            Map<String, String> f = form(b);
            Integer id = number(f.get("product_id")), qty = number(f.get("quantity"));
            return id == null || qty == null ? ShopData.answer(false, "product_id and quantity are required")
                    : data.addToCart(u, id, qty, f.get("color"), f.get("size"));
        });
        closed.put("POST /api/v1/user/cart/remove.php", (b, u) -> {
            Integer id = number(form(b).get("product_id"));
            return id == null ? ShopData.answer(false, "product_id is required") : data.removeFromCart(u, id);
        });
        closed.put("GET /api/v1/checkout/shipping.php", (b, u) -> data.shipping(u));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", ""), key = ex.getRequestMethod() + " " + path;
            if (path.startsWith("/img/")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Integer uid = data.userForToken(token(ex));
            Route route = open.containsKey(key) ? open.get(key) : closed.get(key);
            if (route == null) {
                boolean known = false;
                for (String k : open.keySet()) known |= k.endsWith(" " + path);
                for (String k : closed.keySet()) known |= k.endsWith(" " + path);
                send(ex, known ? 405 : 404, ShopData.answer(false, (known ? "Method not allowed: " : "No such endpoint: ") + key));
            } else if (uid == null && closed.containsKey(key)) {
                send(ex, 401, ShopData.answer(false, "Unauthorized: please login"));
            } else {
                send(ex, 200, route.answer(body, uid));
            }
        } catch (BadRequest e) {
            send(ex, 400, Map.of("errors", List.of(Map.of("message", e.getMessage()))));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, ShopData.answer(false, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static class BadRequest extends RuntimeException { BadRequest(String m) { super(m); } }

    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : auth.replaceFirst("(?i)^Bearer\\s+", "").trim();
    }

    private static Map<String, String> json(String body) {
        Map<String, String> out = new HashMap<>();
        try {
            Map<String, Object> m = IN.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
            if (m != null) m.forEach((k, v) -> { if (v != null) out.put(k, String.valueOf(v)); });
        } catch (JsonSyntaxException ignored) {
            // an unreadable body counts as an empty one
        }
        return out;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = OUT.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE5, 0xE7, 0xEB));
        g.fillRect(0, 0, 300, 300);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
