// Stand-in for the shop's backend server: the state and rules of the in-process stub (see ShopServer),
// used by tests and the start. Every answer is built from this state; all access is synchronized on it.
package shopstub;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

/** Seed data (read by Gson from shop-data.json) plus the live state: stock, carts, orders, sessions. */
class ShopData {
    static class Category { int id; String title, slug; boolean images = true; List<Sub> sub = new ArrayList<>(); }
    static class Sub { int id; String name; }
    static class Colour { String name; int quantity; }
    static class Product {
        int id, category, images = 1;
        String name, brand, sub, discount_type, desc;
        double price, discount;
        boolean free_delivery;
        Double flash_hours;
        Integer stock;
        List<Colour> colors = new ArrayList<>();
        List<String> sizes = new ArrayList<>();
        double[] rating = {0, 0};
        transient String flashEnds;
        transient double ratingSum;
        transient int ratingCount;
    }
    static class User { int id; String name, phone, email, password, address, dob, location_type, category, customer_code; }
    static class OrderLine { int product, quantity, rating; String name, color, size; double price; }
    static class Order {
        String order_id, date, status, payment_type, transaction_id, coupon_code, order_note;
        int user, days_ago;
        double shipping, coupon_discount;
        List<OrderLine> items = new ArrayList<>();
        transient long created;
    }
    static class ShopItem { String name; int quantity; double unit_price, discount_amount; }
    static class ShopPurchase {
        String invoice_id; int user, days_ago;
        double invoice_discount, point_discount, points_redeemed_value, tax;
        List<ShopItem> items = new ArrayList<>();
        transient LocalDateTime time;
    }
    static class Banner { String id, platform, file; }
    static class Coupon { String code; double amount; }
    static class PaymentMethod { String name, number, type; }
    static class DeliveryOption { String id, title, description; }
    static class DeliveryRule { String area; double charge_inside, charge_outside; }
    static class CartLine { int productId, quantity; String color, size; }

    /** A request the shop refuses; the message is shown to the caller. */
    static class Refused extends RuntimeException { Refused(String m) { super(m); } }

    String currency = "BDT";
    DeliveryRule delivery_rule;
    List<Category> categories = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    List<Banner> banners = new ArrayList<>();
    List<Integer> weekend_deals = new ArrayList<>();
    List<Coupon> coupons = new ArrayList<>();
    List<PaymentMethod> payment_methods = new ArrayList<>();
    List<DeliveryOption> delivery_options = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    List<ShopPurchase> shop_purchases = new ArrayList<>();

    private transient String base;
    private transient Map<String, Integer> sessions;
    private transient Map<Integer, List<CartLine>> carts;
    private transient int nextOrderNo;

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** status code -> label shown, colour. */
    static final Map<String, String[]> STATUS = Map.of(
            "pending", new String[]{"Pending", "#F59E0B"}, "processing", new String[]{"Processing", "#3B82F6"},
            "shipped", new String[]{"Shipped", "#8B5CF6"}, "completed", new String[]{"Delivered", "#10B981"},
            "canceled", new String[]{"Canceled", "#EF4444"}, "returned", new String[]{"Returned", "#6B7280"});

    /** Completes the seed: image base URL, flash sale end times, ratings, dates. */
    synchronized void init(String baseUrl) {
        base = baseUrl;
        sessions = new HashMap<>();
        carts = new HashMap<>();
        LocalDateTime now = LocalDateTime.now();
        for (Product p : products) {
            if (p.flash_hours != null) p.flashEnds = now.plusMinutes(Math.round(p.flash_hours * 60)).format(STAMP);
            p.ratingCount = (int) p.rating[1];
            p.ratingSum = p.rating[0] * p.ratingCount;
        }
        nextOrderNo = 10001;
        for (Order o : orders) {
            LocalDateTime t = now.minusDays(o.days_ago).withHour(11).withMinute(30).withSecond(0);
            o.created = t.atZone(ZoneId.systemDefault()).toEpochSecond();
            o.date = t.format(STAMP);
            for (OrderLine l : o.items) {
                if (l.name == null) l.name = product(l.product).name;
                if (l.color == null) l.color = "";
                if (l.size == null) l.size = "";
            }
            nextOrderNo = Math.max(nextOrderNo, Integer.parseInt(o.order_id.replaceAll("\\D", "")) + 1);
        }
        for (ShopPurchase s : shop_purchases) s.time = now.minusDays(s.days_ago).withHour(17).withMinute(5).withSecond(0);
    }

    // ---------- helpers ----------

    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> answer(boolean success, String message) { return map("success", success, "message", message); }
    String url(String path) { return path == null ? null : base + path; }
    String image(Product p, int n) { return url("img/products/" + p.id + "-" + n + ".png"); }
    String catImage(Category c, String kind) { return kind.isEmpty() || c.images ? url("img/cat/" + c.slug + kind + ".png") : null; }
    Product product(int id) { for (Product p : products) if (p.id == id) return p; return null; }
    Category category(int id) { for (Category c : categories) if (c.id == id) return c; return null; }
    User user(int id) { for (User u : users) if (u.id == id) return u; return null; }
    static boolean same(String want, String... have) {
        for (String h : have) if (h != null && want != null && h.trim().equalsIgnoreCase(want.trim())) return true;
        return false;
    }

    static double currentPrice(Product p) {
        if ("percent".equals(p.discount_type)) return r2(p.price * (1 - p.discount / 100));
        if ("flat".equals(p.discount_type)) return r2(Math.max(0, p.price - p.discount));
        return p.price;
    }
    static int stockOf(Product p, String colour) {
        if (p.colors.isEmpty()) return p.stock == null ? 0 : p.stock;
        int n = 0;
        for (Colour k : p.colors) if (colour == null || k.name.equals(colour)) n += k.quantity;
        return n;
    }
    static boolean flashActive(Product p) { return p.flashEnds != null && p.flashEnds.compareTo(LocalDateTime.now().format(STAMP)) > 0; }
    static double average(Product p) { return p.ratingCount == 0 ? 0 : r2(p.ratingSum / p.ratingCount); }

    /** Checks colour and size against the product; returns {colour, size} as the shop spells them ("" when it has none). */
    static String[] variant(Product p, String color, String size) {
        String c = "", s = "";
        if (!p.colors.isEmpty()) {
            if (blank(color)) throw new Refused("Please select a color for " + p.name);
            for (Colour k : p.colors) if (same(color, k.name)) c = k.name;
            if (c.isEmpty()) throw new Refused("Color " + color.trim() + " is unavailable for " + p.name);
        }
        if (!p.sizes.isEmpty()) {
            if (blank(size)) throw new Refused("Please select a size for " + p.name);
            for (String k : p.sizes) if (same(size, k)) s = k;
            if (s.isEmpty()) throw new Refused("Size " + size.trim() + " is unavailable for " + p.name);
        }
        return new String[]{c, s};
    }
    static void checkStock(Product p, String colour, int wanted) {
        int have = stockOf(p, colour);
        String what = p.name + (colour.isEmpty() ? "" : " (" + colour + ")");
        if (have <= 0) throw new Refused(what + " is out of stock");
        if (wanted > have) throw new Refused("Only " + have + " in stock for " + what + ", requested " + wanted);
    }

    // ---------- catalogue ----------

    Map<String, Object> productView(Product p) {
        Category c = category(p.category);
        double cur = currentPrice(p);
        List<Object> gallery = new ArrayList<>(), colours = new ArrayList<>();
        for (int i = 1; i <= p.images; i++) gallery.add(map("url", image(p, i), "is_main", i == 1));
        for (Colour k : p.colors) colours.add(map("name", k.name, "quantity", k.quantity));
        int qty = stockOf(p, null);
        return map("id", p.id, "product_code", String.format("RB-%04d", p.id), "product_name", p.name, "brand", p.brand,
                "company_name", p.brand, "category", c.title,
                "category_details", map("name", c.title, "logo", catImage(c, "-logo"), "banner", catImage(c, "-banner")),
                "pricing", map("original_price", p.price, "current_price", cur, "has_discount", cur < p.price,
                        "currency", currency, "discount_amount", r2(p.price - cur),
                        "discount_type", cur < p.price ? p.discount_type : "none"),
                "stock", map("is_free_delivery", p.free_delivery, "is_in_stock", qty > 0, "quantity_available", qty),
                "media", map("main_image", image(p, 1), "gallery", gallery),
                "attributes", map("sizes", new ArrayList<>(p.sizes), "colors", colours),
                "flash_sale", map("is_active", flashActive(p), "ends_at", p.flashEnds),
                "rating", map("average", average(p), "count", p.ratingCount),
                "short_description", p.desc == null ? null : p.desc.replaceAll("<[^>]*>", ""), "description", p.desc);
    }

    /** In id order; category matches a category title or sub-category, brand a brand, search name/brand/category. */
    synchronized List<Map<String, Object>> products(Integer limit, Integer offset, String search, String category,
                                                    String brand, Boolean withCategoryImages) {
        int lim = limit == null ? 20 : Math.max(0, Math.min(limit, 100)), skip = offset == null ? 0 : Math.max(0, offset);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Product p : products) {
            Category c = category(p.category);
            String text = (p.name + " " + p.brand + " " + c.title + " " + p.sub).toLowerCase();
            if (!blank(category) && !same(category, c.title, p.sub) || !blank(brand) && !same(brand, p.brand)
                    || !blank(search) && !text.contains(search.trim().toLowerCase())
                    || Boolean.TRUE.equals(withCategoryImages) && !c.images) continue;
            if (skip-- > 0) continue;
            if (out.size() >= lim) break;
            out.add(productView(p));
        }
        return out;
    }

    synchronized Map<String, Object> productById(int id) {
        Product p = product(id);
        return p == null ? null : productView(p);
    }

    /** Other products of the same category, at most six. */
    synchronized List<Map<String, Object>> related(int id) {
        Product me = product(id);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Product p : products) if (me != null && p.id != id && p.category == me.category && out.size() < 6) out.add(productView(p));
        return out;
    }

    synchronized List<Map<String, Object>> categoryViews() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Category c : categories) {
            List<Object> subs = new ArrayList<>();
            for (Sub s : c.sub) subs.add(map("id", s.id, "name", s.name));
            out.add(map("id", c.id, "title", c.title, "image", catImage(c, ""), "link_url", "/category/" + c.slug, "Categories", subs));
        }
        return out;
    }

    synchronized List<Map<String, Object>> bannerViews(String platform) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Banner b : banners)
            if (blank(platform) || same(platform, b.platform))
                out.add(map("id", b.id, "platform", b.platform, "image_url", url("img/banners/" + b.file), "filename", b.file));
        return out;
    }

    synchronized List<Map<String, Object>> weekendDealViews() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int id : weekend_deals) {
            Product p = product(id);
            if (p == null) continue;
            double cur = currentPrice(p);
            out.add(map("id", p.id, "product_name", p.name, "brand", p.brand, "original_price", p.price,
                    "display_price", cur, "discount_amount", r2(p.price - cur),
                    "discount_percentage", (int) Math.round((p.price - cur) / p.price * 100), "has_discount", cur < p.price,
                    "rating", average(p), "image", image(p, 1), "free_delivery", p.free_delivery));
        }
        return out;
    }

    // ---------- users and sessions ----------

    synchronized Integer userForToken(String token) { return blank(token) ? null : sessions.get(token.trim()); }

    private Map<String, Object> signedIn(User u, String message) {
        String token = UUID.randomUUID().toString().replace("-", ""), sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        sessions.put(sid, u.id);
        return map("success", true, "message", message, "data", map("token", token, "session_id", sid, "name", u.name,
                "phone", u.phone, "email", u.email, "user_id", u.id, "customer_code", u.customer_code));
    }
    private User byPhone(String phone) { for (User u : users) if (same(phone, u.phone)) return u; return null; }
    private User byEmail(String email) { for (User u : users) if (same(email, u.email)) return u; return null; }

    synchronized Map<String, Object> login(String phone, String password) {
        if (blank(phone) || blank(password)) return answer(false, "Phone and password are required");
        User u = byPhone(phone);
        if (u == null || !u.password.equals(password)) return answer(false, "Invalid phone number or password");
        return signedIn(u, "Login successful");
    }

    synchronized Map<String, Object> register(Map<String, String> f) {
        for (String k : new String[]{"name", "phone", "email", "password", "address", "dob"})
            if (blank(f.get(k))) return answer(false, "Missing required field: " + k);
        if (byPhone(f.get("phone")) != null) return answer(false, "This phone number is already registered");
        if (byEmail(f.get("email")) != null) return answer(false, "This email is already registered");
        if (f.get("password").length() < 6) return answer(false, "Password must be at least 6 characters");
        User u = new User();
        u.id = users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.name = f.get("name").trim(); u.phone = f.get("phone").trim(); u.email = f.get("email").trim();
        u.password = f.get("password"); u.address = f.get("address").trim(); u.dob = f.get("dob").trim();
        u.location_type = "home"; u.category = "Member"; u.customer_code = String.format("RBC-%04d", u.id);
        users.add(u);
        return signedIn(u, "Registration successful");
    }

    synchronized Map<String, Object> forgot(String email) {
        if (blank(email)) return answer(false, "Email is required");
        if (byEmail(email) == null) return answer(false, "No account found for " + email.trim());
        return answer(true, "Password reset instructions have been sent to " + email.trim());
    }

    synchronized Map<String, Object> profile(int uid, String message) {
        User u = user(uid);
        Map<String, Object> m = answer(true, message);
        m.put("data", map("profile", map("id", u.id, "category", u.category, "name", u.name, "phone", u.phone,
                "email", u.email, "address", u.address, "dob", u.dob, "location_type", u.location_type)));
        return m;
    }

    /** Fields left out of the form keep their value. */
    synchronized Map<String, Object> updateProfile(int uid, Map<String, String> f) {
        User u = user(uid);
        String name = f.get("name"), phone = f.get("phone"), email = f.get("email"), loc = f.get("location_type");
        if (name != null && blank(name)) return answer(false, "Name is required");
        if (phone != null && blank(phone)) return answer(false, "Phone is required");
        if (phone != null && byPhone(phone) != null && byPhone(phone) != u) return answer(false, "This phone number is used by another account");
        if (!blank(email) && byEmail(email) != null && byEmail(email) != u) return answer(false, "This email is used by another account");
        if (loc != null && !same(loc, "home", "office")) return answer(false, "location_type must be home or office");
        if (name != null) u.name = name.trim();
        if (phone != null) u.phone = phone.trim();
        if (email != null) u.email = email.trim();
        if (f.get("dob") != null) u.dob = f.get("dob").trim();
        if (f.get("address") != null) u.address = f.get("address").trim();
        if (loc != null) u.location_type = loc.trim().toLowerCase();
        return profile(uid, "Profile updated successfully");
    }

    // ---------- cart ----------

    synchronized Map<String, Object> addToCart(int uid, int productId, int quantity, String color, String size) {
        Product p = product(productId);
        if (p == null) return answer(false, "Product not found");
        if (quantity < 1) return answer(false, "Quantity must be at least 1");
        try {
            String[] v = variant(p, color, size);
            List<CartLine> cart = carts.computeIfAbsent(uid, k -> new ArrayList<>());
            int inCart = 0;
            CartLine line = null;
            for (CartLine l : cart) {
                if (l.productId != p.id || !l.color.equals(v[0])) continue;
                inCart += l.quantity;
                if (l.size.equals(v[1])) line = l;
            }
            checkStock(p, v[0], inCart + quantity);
            if (line == null) {
                line = new CartLine();
                line.productId = p.id; line.color = v[0]; line.size = v[1];
                cart.add(line);
            }
            line.quantity += quantity;
            return answer(true, "Added to cart: " + p.name + " x" + quantity);
        } catch (Refused e) {
            return answer(false, e.getMessage());
        }
    }

    synchronized Map<String, Object> cart(int uid) {
        List<Object> items = new ArrayList<>();
        double total = 0;
        for (CartLine l : carts.getOrDefault(uid, List.of())) {
            Product p = product(l.productId);
            double price = currentPrice(p);
            total += price * l.quantity;
            items.add(map("product_id", p.id, "product_name", p.name, "price", price, "quantity", l.quantity,
                    "color", l.color, "size", l.size, "image_url", image(p, 1)));
        }
        Map<String, Object> m = answer(true, items.isEmpty() ? "Your cart is empty" : items.size() + " item(s) in cart");
        m.put("items", items);
        m.put("cart_total", r2(total));
        return m;
    }

    /** Removes every line of the product (the app sends only its id). */
    synchronized Map<String, Object> removeFromCart(int uid, int productId) {
        boolean removed = carts.getOrDefault(uid, new ArrayList<>()).removeIf(l -> l.productId == productId);
        return removed ? answer(true, "Item removed from cart") : answer(false, "This product is not in your cart");
    }

    // ---------- checkout ----------

    boolean inArea(User u) { return u.address != null && u.address.toLowerCase().contains(delivery_rule.area.toLowerCase()); }
    double deliveryCharge(User u) { return inArea(u) ? delivery_rule.charge_inside : delivery_rule.charge_outside; }

    synchronized Map<String, Object> shipping(int uid) {
        User u = user(uid);
        return map("success", true, "data", map("name", u.name, "phone", u.phone, "address", u.address,
                "is_area_matched", inArea(u), "delivery_charge", deliveryCharge(u), "delivery_status_text",
                (inArea(u) ? "Inside " : "Outside ") + delivery_rule.area + ": delivery charge " + deliveryCharge(u)));
    }

    /** Payment methods lists the online gateways; cash on delivery is a delivery option. */
    synchronized Map<String, Object> deliveryOptions() {
        List<Object> opts = new ArrayList<>(), methods = new ArrayList<>();
        for (DeliveryOption d : delivery_options) opts.add(map("id", d.id, "title", d.title, "description", d.description));
        for (PaymentMethod m : payment_methods) if ("online".equals(m.type)) methods.add(map("name", m.name, "number", m.number));
        return map("success", true, "data", map("delivery_options", opts, "payment_methods", methods));
    }

    Coupon coupon(String code) {
        for (Coupon c : coupons) if (same(code, c.code)) return c;
        return null;
    }

    synchronized Map<String, Object> applyCoupon(String code) {
        Coupon c = coupon(code);
        if (c == null) return answer(false, blank(code) ? "Coupon code is required" : "Invalid coupon code: " + code.trim());
        Map<String, Object> m = answer(true, "Coupon applied: " + c.amount + " off");
        m.put("data", map("code", c.code, "discount_amount", c.amount));
        return m;
    }

    /** Validates everything first, then stores the order, lowers stock and clears the bought lines from the cart. */
    synchronized Map<String, Object> placeOrder(int uid, List<Map<String, Object>> items, String paymentType,
                                                String trxId, String couponCode, String note) {
        try {
            if (items == null || items.isEmpty()) throw new Refused("No items to order");
            String pay = same(paymentType, "cod", "cash on delivery") ? "COD" : same(paymentType, "online") ? "Online" : null;
            if (pay == null) throw new Refused("Unknown payment type: " + paymentType);
            if (pay.equals("Online") && (blank(trxId) || same(trxId, "COD")))
                throw new Refused("Transaction ID is required for online payment");
            Coupon coupon = coupon(couponCode);
            if (!blank(couponCode) && coupon == null) throw new Refused("Invalid coupon code: " + couponCode.trim());
            Order o = new Order();
            Map<String, Integer> wanted = new HashMap<>();
            double subtotal = 0, discount = 0;
            int count = 0;
            for (Map<String, Object> it : items) {
                Product p = product(((Number) it.get("id")).intValue());
                if (p == null) throw new Refused("Product #" + it.get("id") + " is unavailable");
                int q = ((Number) it.get("quantity")).intValue();
                if (q < 1) throw new Refused("Quantity for " + p.name + " must be at least 1");
                String[] v = variant(p, (String) it.get("color"), (String) it.get("size"));
                checkStock(p, v[0], wanted.merge(p.id + "/" + v[0], q, Integer::sum));
                OrderLine l = new OrderLine();
                l.product = p.id; l.name = p.name; l.quantity = q; l.color = v[0]; l.size = v[1]; l.price = currentPrice(p);
                o.items.add(l);
                subtotal += l.price * q;
                discount += (p.price - l.price) * q;
                count += q;
            }
            User u = user(uid);
            double couponOff = coupon == null ? 0 : Math.min(coupon.amount, subtotal), ship = deliveryCharge(u);
            for (OrderLine l : o.items) {
                Product p = product(l.product);
                if (p.colors.isEmpty()) p.stock -= l.quantity;
                else for (Colour k : p.colors) if (k.name.equals(l.color)) k.quantity -= l.quantity;
            }
            o.order_id = "RB-" + nextOrderNo++;
            o.user = uid; o.status = "pending"; o.payment_type = pay; o.transaction_id = blank(trxId) ? pay : trxId.trim();
            o.coupon_code = coupon == null ? null : coupon.code; o.coupon_discount = couponOff;
            o.order_note = blank(note) ? null : note.trim(); o.shipping = ship;
            o.date = LocalDateTime.now().format(STAMP); o.created = System.currentTimeMillis() / 1000;
            orders.add(o);
            for (OrderLine l : o.items)
                carts.getOrDefault(uid, new ArrayList<>())
                        .removeIf(c -> c.productId == l.product && c.color.equals(l.color) && c.size.equals(l.size));
            return map("success", true, "message", "Order placed successfully", "order_id", o.order_id,
                    "summary", map("item_count", count, "subtotal", r2(subtotal), "discount", r2(discount),
                            "coupon_discount", r2(couponOff), "shipping", ship, "total", r2(subtotal - couponOff + ship)));
        } catch (Refused e) {
            return map("success", false, "message", e.getMessage(), "order_id", null, "summary", null);
        }
    }

    // ---------- orders and ratings ----------

    /** Items of a delivered order can be rated; the app's filters call that status "completed". */
    static boolean delivered(Order o) { return o.status.equals("completed") || o.status.equals("delivered"); }

    synchronized Map<String, Object> ordersOf(int uid, String status) {
        List<Order> mine = new ArrayList<>();
        for (Order o : orders) if (o.user == uid && (blank(status) || same(status, o.status))) mine.add(o);
        mine.sort((a, b) -> Long.compare(b.created, a.created));
        List<Object> online = new ArrayList<>(), purchases = new ArrayList<>();
        for (Order o : mine) {
            List<Object> lines = new ArrayList<>();
            double subtotal = 0;
            for (OrderLine l : o.items) {
                subtotal += l.price * l.quantity;
                Product p = product(l.product);
                String msg = delivered(o) ? (l.rating > 0 ? "You rated this " + l.rating + "/5" : "Delivered - tap the stars to rate")
                        : o.status.equals("canceled") ? "This order was canceled" : o.status.equals("returned") ? "Returned and refunded" : null;
                lines.add(map("product_id", l.product, "product_name", l.name, "quantity", l.quantity, "color", l.color,
                        "size", l.size, "price", l.price, "image_url", p == null ? null : image(p, 1),
                        "can_rate", delivered(o), "rating", l.rating, "message", msg));
            }
            String[] st = STATUS.getOrDefault(o.status, new String[]{o.status, "#6B7280"});
            online.add(map("order_id", o.order_id, "date", o.date, "total_amount", r2(subtotal + o.shipping - o.coupon_discount),
                    "status", st[0], "status_code", o.status, "status_color", st[1], "items", lines));
        }
        List<ShopPurchase> shop = new ArrayList<>();
        for (ShopPurchase s : shop_purchases) if (s.user == uid) shop.add(s);
        shop.sort((a, b) -> b.time.compareTo(a.time));
        for (ShopPurchase s : shop) {
            double subtotal = 0, productDiscount = 0;
            List<Object> lines = new ArrayList<>();
            for (ShopItem i : s.items) {
                subtotal += i.unit_price * i.quantity;
                productDiscount += i.discount_amount;
                lines.add(map("name", i.name, "quantity", i.quantity, "unit_price", i.unit_price,
                        "line_total", r2(i.unit_price * i.quantity - i.discount_amount), "discount_amount", i.discount_amount));
            }
            purchases.add(map("invoice_id", s.invoice_id, "datetime", s.time.format(STAMP), "date", s.time.format(DAY),
                    "subtotal", r2(subtotal), "product_discount", r2(productDiscount), "invoice_discount", s.invoice_discount,
                    "point_discount", s.point_discount, "points_redeemed_value", s.points_redeemed_value, "tax", s.tax,
                    "total_payable", r2(subtotal - productDiscount - s.invoice_discount - s.point_discount + s.tax), "items", lines));
        }
        return map("shop_purchases", purchases, "online_orders", online);
    }

    /** A caller may rate a product of one of their delivered orders; rating again replaces their earlier rating. */
    synchronized Map<String, Object> submitRating(int uid, String productName, int rating) {
        if (rating < 1 || rating > 5) throw new Refused("Rating must be between 1 and 5");
        Product p = null;
        for (Product k : products) if (same(productName, k.name)) p = k;
        if (p == null) throw new Refused("Product not found: " + productName);
        List<OrderLine> lines = new ArrayList<>();
        for (Order o : orders)
            if (o.user == uid && delivered(o)) for (OrderLine l : o.items) if (l.product == p.id) lines.add(l);
        if (lines.isEmpty()) throw new Refused("You can rate only products from your delivered orders");
        int old = lines.stream().mapToInt(l -> l.rating).max().orElse(0);
        p.ratingSum += rating - old;
        if (old == 0) p.ratingCount++;
        for (OrderLine l : lines) l.rating = rating;
        return map("new_avg_rating", average(p), "total_ratings", p.ratingCount);
    }
}
