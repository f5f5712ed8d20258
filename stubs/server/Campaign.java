// A plain local stand-in for the commerce (billing), usage and notice servers, used by tests; not
// the real service. This file is the share campaign on the commerce host: invitations, bindings,
// parse and foreground events, and the campaign status.
package server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Commerce.Installation;
import server.StubServer.ApiError;

/** All state is read and changed under StubServer.LOCK. */
final class Campaign {
    static final String CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    static final String SHARE_URL = "https://viewer-site.example/3dm/invite?code=";
    static final long CAMPAIGN_MS = 30 * Commerce.DAY_MS;

    static final class Invitation {
        String code, ownerId;
        long createdAt;
    }

    static final class Binding {
        String token, code;
        long boundAt, foregroundSeconds;
        final Set<String> sessions = new HashSet<>();
    }

    /** invite code → invitation. */
    static final Map<String, Invitation> invitations = new HashMap<>();
    /** owner id + "\n" + idempotency key → invite code. */
    static final Map<String, String> inviteKeys = new HashMap<>();
    /** installation id → its binding to another installation's code. */
    static final Map<String, Binding> bindings = new HashMap<>();
    static final Set<String> eventIds = new HashSet<>();
    /** The stand-in campaign runs for 30 days from start (or reset). */
    static long campaignEndsAt = System.currentTimeMillis() + CAMPAIGN_MS;

    static void reset() {
        invitations.clear();
        inviteKeys.clear();
        bindings.clear();
        eventIds.clear();
        campaignEndsAt = System.currentTimeMillis() + CAMPAIGN_MS;
    }

    /** POST /share-campaign/{action}; the installation is already authenticated. */
    static JSONObject route(String action, Installation inst, JSONObject body, long now) throws Exception {
        Binding binding = bindings.get(inst.id);
        String bindingToken = StubServer.text(body, "binding_token");
        if (!bindingToken.isEmpty() && (binding == null || !binding.token.equals(bindingToken))) {
            throw new ApiError(403, "binding_invalid", "活动绑定凭证无效，请重新绑定邀请码");
        }
        switch (action) {
            case "invitations":
                return invite(inst, body, now);
            case "bindings":
                return bind(inst, binding, body, now);
            case "events":
                if (binding == null || bindingToken.isEmpty()) {
                    throw new ApiError(403, "binding_invalid", "活动绑定凭证无效，请重新绑定邀请码");
                }
                return events(binding, body);
            case "status":
                return status(inst, binding, now);
            default:
                throw StubServer.notFound();
        }
    }

    private static String idempotencyKey(JSONObject body) throws ApiError {
        String key = StubServer.text(body, "idempotency_key");
        if (!key.matches("[A-Za-z0-9_-]{8,100}")) {
            throw StubServer.badRequest("invalid_idempotency_key", "活动请求编号无效");
        }
        return key;
    }

    /** A new invitation per idempotency key; a repeated key gives the same invitation back. */
    static JSONObject invite(Installation inst, JSONObject body, long now) throws Exception {
        String key = inst.id + "\n" + idempotencyKey(body);
        Invitation inv = invitations.get(inviteKeys.get(key));
        if (inv == null) {
            inv = new Invitation();
            do {
                inv.code = "AZ3-" + StubServer.chars(CODE_ALPHABET, 16) + "-" + StubServer.chars(CODE_ALPHABET, 13);
            } while (invitations.containsKey(inv.code));
            inv.ownerId = inst.id;
            inv.createdAt = now;
            invitations.put(inv.code, inv);
            inviteKeys.put(key, inv.code);
        }
        return new JSONObject().put("server_verified", true).put("invite_code", inv.code)
                .put("share_url", SHARE_URL + inv.code).put("created_at", StubServer.iso(inv.createdAt));
    }

    /** Binds to another installation's code, once; binding the same code again returns the same token. */
    static JSONObject bind(Installation inst, Binding binding, JSONObject body, long now) throws Exception {
        idempotencyKey(body);
        String code = StubServer.text(body, "invite_code");
        if (!code.matches("AZ3-[A-Z2-7]{16}-[A-Z2-7]{13}")) {
            throw StubServer.badRequest("invalid_invite_code", "邀请码格式无效");
        }
        Invitation inv = invitations.get(code);
        if (inv == null) {
            throw new ApiError(404, "invite_code_not_found", "邀请码不存在");
        }
        if (inv.ownerId.equals(inst.id)) {
            throw new ApiError(409, "self_invitation", "不能绑定自己的邀请码");
        }
        if (binding != null && !binding.code.equals(code)) {
            throw new ApiError(409, "already_bound", "本机已绑定其他邀请码");
        }
        if (binding == null) {
            binding = new Binding();
            binding.token = "bnd_" + StubServer.token(32);
            binding.code = code;
            binding.boundAt = now;
            bindings.put(inst.id, binding);
        }
        return new JSONObject().put("server_verified", true).put("binding_token", binding.token)
                .put("invite_code", binding.code).put("bound_at", StubServer.iso(binding.boundAt));
    }

    /**
     * Accepts a batch of parse and foreground events (checked whole before any is kept). An event
     * id already received is skipped; foreground seconds count only for a parse session announced
     * to this binding.
     */
    static JSONObject events(Binding binding, JSONObject body) throws Exception {
        JSONArray events = body.optJSONArray("events");
        if (events == null || events.length() == 0 || events.length() > 100) {
            throw StubServer.badRequest("invalid_events", "活动事件无效");
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            String category = e == null ? "" : e.optString("category", "");
            boolean valid = e != null && !e.optString("event_id", "").isEmpty()
                    && !e.optString("session_id", "").isEmpty()
                    && ("real_3dm_parse_succeeded".equals(category)
                    || ("foreground_seconds".equals(category) && e.optLong("seconds", 0L) > 0L
                    && e.optLong("seconds", 0L) <= 86_400L));
            if (!valid) {
                throw StubServer.badRequest("invalid_events", "活动事件无效");
            }
        }
        int accepted = 0;
        int duplicates = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (!eventIds.add(e.getString("event_id"))) {
                duplicates++;
                continue;
            }
            accepted++;
            String session = e.getString("session_id");
            if ("real_3dm_parse_succeeded".equals(e.getString("category"))) {
                binding.sessions.add(session);
            } else if (binding.sessions.contains(session)) {
                binding.foregroundSeconds += e.getLong("seconds");
            }
        }
        return new JSONObject().put("server_verified", true).put("accepted", accepted)
                .put("duplicates", duplicates).put("parse_sessions", binding.sessions.size())
                .put("foreground_seconds", binding.foregroundSeconds);
    }

    /** The campaign clock and state; a promotion only once a reward was granted to the installation. */
    static JSONObject status(Installation inst, Binding binding, long now) throws Exception {
        JSONObject response = new JSONObject().put("server_verified", true).put("time_authority", "server")
                .put("evaluated_at", StubServer.iso(now))
                .put("campaign_status", now < campaignEndsAt ? "active" : "ended")
                .put("campaign_expires_at", StubServer.iso(campaignEndsAt))
                .put("bound", binding != null);
        JSONObject promotion = Commerce.promotion(inst, now);
        if (promotion != null) {
            response.put("promotion", promotion);
        }
        return response;
    }

    private Campaign() {
    }
}
