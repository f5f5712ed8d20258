// A plain local stand-in for the commerce (billing), usage and notice servers, used by tests; not
// the real service. This file is the commerce host: installations, catalog, entitlements, trial,
// phone verification, orders, membership restore and the current notice.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.ApiError;

/** All state is read and changed under StubServer.LOCK. */
final class Commerce {
    static final long DAY_MS = 86_400_000L;
    static final long CHALLENGE_MS = 10 * 60_000L;
    static final long TRIAL_MS = 7 * DAY_MS;
    static final long REWARD_MS = 7 * DAY_MS;
    static final String[] PLANS = {"field", "professional"};
    private static final Pattern ORDER_STATUS = Pattern.compile("/payments/orders/(A[0-9a-f]{31})/status");

    static final class Installation {
        String id, token, deviceHash, phone;
        long trialStartsAt, trialEndsAt, rewardStartsAt, rewardExpiresAt;
    }

    static final class Order {
        String id, installationId, phone, plan, cycle, provider, requestId, status = "pending";
        int amountFen;
        long createdAt, paidAt;
    }

    /** A paid period; expiresAt 0 is lifetime. holder is the installation it currently serves. */
    static final class Grant {
        String plan, holder, phone, source;
        long startsAt, expiresAt;
    }

    static final class Challenge {
        String id, installationId, phone, code, purpose;
        long expiresAt;
        int failures;
    }

    static final class RestoreToken {
        String installationId, phone;
        long expiresAt;
    }

    static final Map<String, Installation> installations = new HashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    /** installation id + "\n" + client_request_id → order id. */
    static final Map<String, String> orderRequests = new HashMap<>();
    static final List<Grant> grants = new ArrayList<>();
    static final Map<String, Challenge> challenges = new HashMap<>();
    /** Normalized phone → last SMS code sent to it. */
    static final Map<String, String> smsCodes = new HashMap<>();
    static final Map<String, RestoreToken> restoreTokens = new HashMap<>();
    /** Device binding hashes that have claimed a trial; a trial is once per device. */
    static final Set<String> trialDevices = new HashSet<>();
    static boolean allowTrial;

    static void reset() {
        installations.clear();
        orders.clear();
        orderRequests.clear();
        grants.clear();
        challenges.clear();
        smsCodes.clear();
        restoreTokens.clear();
        trialDevices.clear();
        allowTrial = false;
    }

    static JSONObject route(String method, String path, JSONObject body) throws Exception {
        long now = System.currentTimeMillis();
        if ("/catalog".equals(path)) {
            StubServer.requireMethod(method, "GET");
            return catalog();
        }
        if ("/notices/current".equals(path)) {
            StubServer.requireMethod(method, "GET");
            return notice();
        }
        if ("/installations/register".equals(path)) {
            StubServer.requireMethod(method, "POST");
            return register(body);
        }
        Matcher order = ORDER_STATUS.matcher(path);
        boolean known = order.matches() || path.startsWith("/share-campaign/") || List.of(
                "/entitlements/status", "/trials/basic/claim", "/phone-verifications/status",
                "/phone-verifications/request", "/phone-verifications/confirm", "/payments/orders",
                "/membership-restores/request", "/membership-restores/verify",
                "/membership-restores/commit").contains(path);
        if (!known) {
            throw StubServer.notFound();
        }
        StubServer.requireMethod(method, "POST");
        Installation inst = authenticate(body);
        if (order.matches()) {
            return orderStatus(inst, order.group(1), now);
        }
        if (path.startsWith("/share-campaign/")) {
            return Campaign.route(path.substring("/share-campaign/".length()), inst, body, now);
        }
        switch (path) {
            case "/entitlements/status":
                return entitlements(inst, deviceHash(inst, body), now);
            case "/trials/basic/claim":
                return claimTrial(inst, deviceHash(inst, body), now);
            case "/phone-verifications/status":
                return new JSONObject().put("verified", inst.phone != null)
                        .put("phone_masked", inst.phone == null ? "" : mask(inst.phone));
            case "/phone-verifications/request":
                return requestChallenge(inst, body, "phone_verification", "pvc_", now);
            case "/phone-verifications/confirm": {
                Challenge c = takeChallenge(inst, body, "phone_verification", now);
                inst.phone = c.phone;
                return new JSONObject().put("verified", true).put("phone_masked", mask(c.phone));
            }
            case "/payments/orders":
                return createOrder(inst, body, now);
            case "/membership-restores/request":
                return requestChallenge(inst, body, "membership_restore", "rsv_", now);
            case "/membership-restores/verify":
                return verifyRestore(inst, body, now);
            default:
                return commitRestore(inst, body, now);
        }
    }

    /** The stand-in's own catalog: both channels on, prices in fen. */
    static JSONObject catalog() throws Exception {
        JSONArray plans = new JSONArray()
                .put(plan("field", "现场协作版", 2990, 29900))
                .put(plan("professional", "行业专业版", 6990, 69900));
        JSONObject channels = new JSONObject()
                .put("alipay_wap", new JSONObject().put("enabled", true))
                .put("wechat_h5", new JSONObject().put("enabled", true));
        return new JSONObject().put("payments_enabled", true).put("currency", "CNY")
                .put("channels", channels).put("plans", plans);
    }

    private static JSONObject plan(String id, String name, int monthly, int yearly) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("purchasable", true)
                .put("prices_fen", new JSONObject().put("monthly", monthly).put("yearly", yearly));
    }

    private static JSONObject catalogPlan(String id) throws Exception {
        JSONArray plans = catalog().getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("id").equals(id) && plan.optBoolean("purchasable", false)) {
                return plan;
            }
        }
        return null;
    }

    /** {"notice": the object in the notice file}, or {"notice": null} when the file is missing or blank. */
    static JSONObject notice() throws Exception {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(StubServer.noticeFile)), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            text = "";
        }
        if (text.isBlank()) {
            return new JSONObject().put("notice", JSONObject.NULL);
        }
        try {
            return new JSONObject().put("notice", new JSONObject(text));
        } catch (Exception e) {
            throw new ApiError(500, "notice_unavailable", "在线公告暂时不可用");
        }
    }

    static JSONObject register(JSONObject body) throws Exception {
        if (StubServer.text(body, "platform").isEmpty() || StubServer.text(body, "app_package").isEmpty()) {
            throw StubServer.badRequest("invalid_request", "安装登记信息不完整");
        }
        Installation inst = new Installation();
        inst.id = "inst_" + StubServer.hex(16);
        inst.token = StubServer.token(32);
        installations.put(inst.id, inst);
        return new JSONObject().put("installation_id", inst.id).put("installation_token", inst.token);
    }

    /** installation_id and installation_token must match a registered installation. */
    static Installation authenticate(JSONObject body) throws ApiError {
        Installation inst = installations.get(StubServer.text(body, "installation_id"));
        byte[] given = StubServer.text(body, "installation_token").getBytes(StandardCharsets.UTF_8);
        if (inst == null || !MessageDigest.isEqual(given, inst.token.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, "installation_unauthorized", "安装凭证无效，请重新打开应用");
        }
        return inst;
    }

    /** The client sends a lowercase hex SHA-256; the latest one is kept for the installation. */
    private static String deviceHash(Installation inst, JSONObject body) throws ApiError {
        String hash = StubServer.text(body, "device_binding_hash");
        if (!hash.matches("[0-9a-f]{64}")) {
            throw StubServer.badRequest("invalid_device_binding", "设备标识无效");
        }
        inst.deviceHash = hash;
        return hash;
    }

    private static boolean current(long startsAt, long endsAt, long now) {
        return startsAt > 0 && startsAt <= now && endsAt - now >= 1000L;
    }

    /**
     * The verified, server-timed entitlement answer. Capabilities are derived from the same grants,
     * trial and promotion at the same evaluated_at, so they agree with what the client recomputes.
     */
    static JSONObject entitlements(Installation inst, String device, long now) throws Exception {
        JSONArray list = new JSONArray();
        boolean field = false;
        boolean professional = false;
        long lastExpired = 0;
        for (Grant g : grants) {
            if (!g.holder.equals(inst.id)) {
                continue;
            }
            list.put(new JSONObject().put("plan_id", g.plan).put("starts_at", StubServer.iso(g.startsAt))
                    .put("expires_at", g.expiresAt == 0 ? JSONObject.NULL : StubServer.iso(g.expiresAt))
                    .put("source", g.source));
            if (g.startsAt <= now && (g.expiresAt == 0 || g.expiresAt > now)) {
                field = true;
                professional |= "professional".equals(g.plan);
            } else if (g.expiresAt != 0 && g.expiresAt <= now) {
                lastExpired = Math.max(lastExpired, g.expiresAt);
            }
        }
        boolean trialActive = current(inst.trialStartsAt, inst.trialEndsAt, now);
        JSONObject trial = new JSONObject().put("server_verified", true).put("time_authority", "server")
                .put("trial_days", 7)
                .put("trial_status", inst.trialStartsAt == 0 ? "not_started" : trialActive ? "active" : "expired")
                .put("trial_active", trialActive)
                .put("trial_available", allowTrial && inst.trialStartsAt == 0 && !trialDevices.contains(device))
                .put("remaining_seconds", trialActive ? (inst.trialEndsAt - now) / 1000L : 0L);
        if (inst.trialStartsAt > 0) {
            trial.put("trial_starts_at", StubServer.iso(inst.trialStartsAt))
                    .put("trial_ends_at", StubServer.iso(inst.trialEndsAt));
        }
        JSONObject promotion = promotion(inst, now);
        boolean promotionActive = promotion != null && promotion.getBoolean("active");
        JSONObject response = new JSONObject().put("server_verified", true).put("time_authority", "server")
                .put("evaluated_at", StubServer.iso(now))
                .put("capabilities", new JSONObject()
                        .put("field_tools", field || trialActive || promotionActive)
                        .put("professional_tools", professional || trialActive))
                .put("trial", trial)
                .put("entitlements", list);
        if (promotion != null) {
            response.put("promotion", promotion);
        }
        if (!field && lastExpired > 0) {
            response.put("paid_entitlement_expired_at", StubServer.iso(lastExpired));
        }
        return response;
    }

    /** The campaign reward of the installation (field tools only, never paid), or null if none. */
    static JSONObject promotion(Installation inst, long now) throws Exception {
        if (inst.rewardExpiresAt == 0) {
            return null;
        }
        boolean active = current(inst.rewardStartsAt, inst.rewardExpiresAt, now);
        return new JSONObject().put("server_verified", true).put("time_authority", "server")
                .put("source", "campaign_reward").put("active", active).put("queued", false)
                .put("starts_at", StubServer.iso(inst.rewardStartsAt))
                .put("expires_at", StubServer.iso(inst.rewardExpiresAt))
                .put("remaining_seconds", active ? (inst.rewardExpiresAt - now) / 1000L : 0L)
                .put("capabilities", new JSONObject().put("field_tools", true).put("professional_tools", false))
                .put("paid_entitlement", false);
    }

    /** Refused until allow-trial; then once per installation and once per device. */
    static JSONObject claimTrial(Installation inst, String device, long now) throws Exception {
        if (!allowTrial) {
            throw new ApiError(403, "trial_not_open", "官网服务器暂未开放试用");
        }
        if (inst.trialStartsAt != 0 || trialDevices.contains(device)) {
            throw new ApiError(409, "trial_already_used", "本设备已领取过 7 天试用");
        }
        trialDevices.add(device);
        inst.trialStartsAt = now;
        inst.trialEndsAt = now + TRIAL_MS;
        return entitlements(inst, device, now);
    }

    /** Spaces and a leading +86 are dropped; the rest must be a mainland mobile number. */
    static String normalizePhone(String phone) {
        String p = phone == null ? "" : phone.replace(" ", "");
        if (p.startsWith("+86")) {
            p = p.substring(3);
        }
        return p.matches("1[3-9]\\d{9}") ? p : null;
    }

    static String mask(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** Sends a random 6-digit code to the phone (printed on stderr, as a developer SMS gateway). */
    private static JSONObject requestChallenge(Installation inst, JSONObject body, String purpose, String prefix, long now) throws Exception {
        String phone = normalizePhone(StubServer.text(body, "phone"));
        if (phone == null) {
            throw StubServer.badRequest("invalid_phone", "请输入正确的中国大陆手机号");
        }
        Challenge c = new Challenge();
        c.id = prefix + StubServer.hex(16);
        c.installationId = inst.id;
        c.phone = phone;
        c.purpose = purpose;
        c.code = String.format("%06d", StubServer.RANDOM.nextInt(1_000_000));
        c.expiresAt = now + CHALLENGE_MS;
        challenges.put(c.id, c);
        smsCodes.put(phone, c.code);
        System.err.println("SMS to " + phone + ": " + c.code);
        return new JSONObject().put("challenge_id", c.id).put("purpose", purpose)
                .put("phone_masked", mask(phone)).put("retry_after_seconds", 60)
                .put("expires_in_seconds", CHALLENGE_MS / 1000L);
    }

    /** A challenge of this installation and purpose, unexpired, with the right code; five wrong codes end it. */
    private static Challenge takeChallenge(Installation inst, JSONObject body, String purpose, long now) throws ApiError {
        String id = StubServer.text(body, "challenge_id");
        Challenge c = challenges.get(id);
        if (c == null || !c.installationId.equals(inst.id) || !c.purpose.equals(purpose) || c.expiresAt <= now) {
            throw StubServer.badRequest("challenge_invalid", "验证码已失效，请重新获取");
        }
        if (!c.code.equals(StubServer.text(body, "code"))) {
            if (++c.failures >= 5) {
                challenges.remove(id);
            }
            throw StubServer.badRequest("code_incorrect", "验证码错误");
        }
        challenges.remove(id);
        return c;
    }

    /** Needs a verified phone; the same client_request_id gives the same order back. */
    static JSONObject createOrder(Installation inst, JSONObject body, long now) throws Exception {
        if (inst.phone == null) {
            throw new ApiError(403, "phone_verification_required", "付款前请先验证手机号");
        }
        String planCode = StubServer.text(body, "plan_code");
        String cycle = StubServer.text(body, "billing_cycle");
        String provider = StubServer.text(body, "provider");
        String requestId = StubServer.text(body, "client_request_id");
        JSONObject plan = catalogPlan(planCode);
        if (plan == null) {
            throw StubServer.badRequest("invalid_plan", "购买套餐无效");
        }
        if (!"monthly".equals(cycle) && !"yearly".equals(cycle)) {
            throw StubServer.badRequest("invalid_billing_cycle", "计费周期无效");
        }
        String channel = "alipay".equals(provider) ? "alipay_wap" : "wechat".equals(provider) ? "wechat_h5" : null;
        if (channel == null) {
            throw StubServer.badRequest("invalid_provider", "支付方式无效");
        }
        JSONObject channelInfo = catalog().getJSONObject("channels").optJSONObject(channel);
        if (channelInfo == null || !channelInfo.optBoolean("enabled", false)) {
            throw new ApiError(409, "channel_unavailable", "该支付方式暂不可用");
        }
        if (!requestId.matches("[A-Za-z0-9_-]{16,80}")) {
            throw StubServer.badRequest("invalid_request_id", "订单请求编号无效");
        }
        String key = inst.id + "\n" + requestId;
        Order order = orders.get(orderRequests.get(key));
        if (order != null) {
            if (!order.plan.equals(planCode) || !order.cycle.equals(cycle) || !order.provider.equals(provider)) {
                throw new ApiError(409, "request_id_conflict", "订单请求编号已用于其他订单");
            }
        } else {
            order = new Order();
            order.id = "A" + StubServer.hex(16).substring(1);
            order.installationId = inst.id;
            order.phone = inst.phone;
            order.plan = planCode;
            order.cycle = cycle;
            order.provider = provider;
            order.requestId = requestId;
            order.amountFen = plan.getJSONObject("prices_fen").getInt(cycle);
            order.createdAt = now;
            orders.put(order.id, order);
            orderRequests.put(key, order.id);
        }
        String host = "alipay".equals(provider) ? "openapi.alipay.com" : "wx.tenpay.com";
        return new JSONObject().put("server_verified", true).put("order_id", order.id)
                .put("status", order.status).put("plan_id", order.plan).put("billing_cycle", order.cycle)
                .put("provider", order.provider)
                .put("channel", "alipay".equals(provider) ? "alipay_wap_pay" : "wechat_h5_pay")
                .put("amount_fen", order.amountFen).put("currency", "CNY")
                .put("payment_url", "https://" + host + "/stub-cashier?order_id=" + order.id)
                .put("created_at", StubServer.iso(order.createdAt));
    }

    /** Only the installation that created the order may read it; anything else is 404. */
    static JSONObject orderStatus(Installation inst, String orderId, long now) throws Exception {
        Order order = orders.get(orderId);
        if (order == null || !order.installationId.equals(inst.id)) {
            throw new ApiError(404, "order_not_found", "订单不存在");
        }
        JSONObject item = new JSONObject().put("id", order.id).put("plan_id", order.plan)
                .put("billing_cycle", order.cycle).put("provider", order.provider).put("status", order.status)
                .put("amount_fen", order.amountFen).put("currency", "CNY")
                .put("created_at", StubServer.iso(order.createdAt));
        if (order.paidAt > 0) {
            item.put("paid_at", StubServer.iso(order.paidAt));
        }
        return new JSONObject().put("server_verified", true).put("evaluated_at", StubServer.iso(now)).put("order", item);
    }

    /** Grants of the phone that have not run out. */
    private static List<Grant> restorable(String phone, long now) {
        List<Grant> found = new ArrayList<>();
        for (Grant g : grants) {
            if (phone.equals(g.phone) && (g.expiresAt == 0 || g.expiresAt > now)) {
                found.add(g);
            }
        }
        return found;
    }

    private static JSONArray planCodes(List<Grant> list) {
        JSONArray codes = new JSONArray();
        for (String plan : PLANS) {
            for (Grant g : list) {
                if (g.plan.equals(plan)) {
                    codes.put(plan);
                    break;
                }
            }
        }
        return codes;
    }

    /** Checks the restore code and previews what the phone's purchases would move here. */
    static JSONObject verifyRestore(Installation inst, JSONObject body, long now) throws Exception {
        Challenge c = takeChallenge(inst, body, "membership_restore", now);
        List<Grant> found = restorable(c.phone, now);
        if (found.isEmpty()) {
            throw new ApiError(404, "no_restorable_membership", "该手机号没有可恢复的会员权益");
        }
        boolean elsewhere = false;
        for (Grant g : found) {
            elsewhere |= !g.holder.equals(inst.id);
        }
        for (Installation other : installations.values()) {
            elsewhere |= other != inst && c.phone.equals(other.phone);
        }
        RestoreToken t = new RestoreToken();
        t.installationId = inst.id;
        t.phone = c.phone;
        t.expiresAt = now + CHALLENGE_MS;
        String token = "mrs_" + StubServer.token(32);
        restoreTokens.put(token, t);
        return new JSONObject().put("server_verified", true).put("verified", true).put("restorable", true)
                .put("confirmation_required", true).put("no_order_created", true)
                .put("restore_token", token).put("plan_codes", planCodes(found))
                .put("phone_masked", mask(c.phone))
                .put("old_device_will_be_unlinked", elsewhere)
                .put("target_binding_will_be_replaced", inst.phone != null && !inst.phone.equals(c.phone))
                .put("expires_in_seconds", CHALLENGE_MS / 1000L);
    }

    /** Moves the phone's grants and the phone binding to the calling installation. */
    static JSONObject commitRestore(Installation inst, JSONObject body, long now) throws Exception {
        String token = StubServer.text(body, "restore_token");
        RestoreToken t = restoreTokens.get(token);
        if (t == null || !t.installationId.equals(inst.id) || t.expiresAt <= now) {
            throw StubServer.badRequest("restore_token_invalid", "恢复凭证已失效，请重新验证");
        }
        restoreTokens.remove(token);
        boolean unlinked = false;
        for (Grant g : grants) {
            if (t.phone.equals(g.phone)) {
                unlinked |= !g.holder.equals(inst.id);
                g.holder = inst.id;
            }
        }
        for (Installation other : installations.values()) {
            if (other != inst && t.phone.equals(other.phone)) {
                other.phone = null;
                unlinked = true;
            }
        }
        inst.phone = t.phone;
        return new JSONObject().put("server_verified", true).put("restored", true).put("no_order_created", true)
                .put("entitlement_refresh_required", true).put("old_device_unlinked", unlinked)
                .put("plan_codes", planCodes(restorable(t.phone, now)));
    }

    // ---- control commands ----

    static String lastSms(String phone) {
        String p = normalizePhone(phone);
        String code = p == null ? null : smsCodes.get(p);
        return code == null ? "error no SMS code for " + phone : "ok " + code;
    }

    /** Marks the order paid and grants its period after any current period of the same plan. */
    static String pay(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return "error unknown order " + orderId;
        }
        if (!"pending".equals(order.status)) {
            return "error order is " + order.status;
        }
        long now = System.currentTimeMillis();
        order.status = "paid";
        order.paidAt = now;
        long start = now;
        for (boolean moved = true; moved; ) {
            moved = false;
            for (Grant g : grants) {
                if (g.holder.equals(order.installationId) && g.plan.equals(order.plan) && g.startsAt <= start && g.expiresAt > start) {
                    start = g.expiresAt;
                    moved = true;
                }
            }
        }
        Grant g = new Grant();
        g.plan = order.plan;
        g.holder = order.installationId;
        g.phone = order.phone;
        g.source = "order";
        g.startsAt = start;
        g.expiresAt = start + ("yearly".equals(order.cycle) ? 365 : 30) * DAY_MS;
        grants.add(g);
        return "ok";
    }

    static String grant(String installationId, String plan, long startsAt, long expiresAt) {
        Installation inst = installations.get(installationId);
        if (inst == null) {
            return "error unknown installation " + installationId;
        }
        if (!List.of(PLANS).contains(plan) || startsAt <= 0 || (expiresAt != 0 && expiresAt <= startsAt)) {
            return "error grant needs plan field|professional, starts_at_ms > 0, expires_at_ms 0 or after start";
        }
        Grant g = new Grant();
        g.plan = plan;
        g.holder = inst.id;
        g.phone = inst.phone;
        g.source = "grant";
        g.startsAt = startsAt;
        g.expiresAt = expiresAt;
        grants.add(g);
        return "ok";
    }

    static String reward(String installationId) {
        Installation inst = installations.get(installationId);
        if (inst == null) {
            return "error unknown installation " + installationId;
        }
        inst.rewardStartsAt = System.currentTimeMillis();
        inst.rewardExpiresAt = inst.rewardStartsAt + REWARD_MS;
        return "ok";
    }

    private Commerce() {
    }
}
