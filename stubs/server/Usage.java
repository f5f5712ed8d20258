// A plain local stand-in for the commerce (billing), usage and notice servers, used by tests; not
// the real service. This file is the usage host: anonymous usage batches and their counts.
package server;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Commerce.Installation;

/** All state is read and changed under StubServer.LOCK. */
final class Usage {
    /** "event_id|outcome|duration_bucket" → summed count. */
    static final TreeMap<String, Long> counts = new TreeMap<>();
    /** installation id + "\n" + batch_id of the batches already counted. */
    static final Set<String> batches = new HashSet<>();

    static void reset() {
        counts.clear();
        batches.clear();
    }

    /** The counts as one JSON object, for the "usage" control command. */
    static String counts() throws Exception {
        JSONObject json = new JSONObject();
        for (String key : counts.keySet()) {
            json.put(key, counts.get(key).longValue());
        }
        return json.toString();
    }

    /**
     * POST /anonymous-usage/events with installation credentials. The batch is checked whole before
     * any count is kept; a batch_id already counted for the installation is answered without
     * counting again, so a retried upload does not double the counts.
     */
    static JSONObject route(String method, String path, JSONObject body) throws Exception {
        if (!"/anonymous-usage/events".equals(path)) {
            throw StubServer.notFound();
        }
        StubServer.requireMethod(method, "POST");
        Installation inst = Commerce.authenticate(body);
        String batch = StubServer.text(body, "batch_id");
        boolean uuid;
        try {
            uuid = UUID.fromString(batch).toString().equals(batch);
        } catch (IllegalArgumentException e) {
            uuid = false;
        }
        JSONArray events = body.optJSONArray("events");
        if (body.optInt("schema_version", 0) != 1 || !uuid || events == null || events.length() > 96) {
            throw StubServer.badRequest("invalid_batch", "使用统计格式无效");
        }
        for (String field : new String[] {"consent_version", "app_version", "platform", "channel",
                "os_api_band", "memory_band", "screen_class"}) {
            if (StubServer.text(body, field).isEmpty()) {
                throw StubServer.badRequest("invalid_batch", "使用统计缺少字段 " + field);
            }
        }
        TreeMap<String, Long> received = new TreeMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e == null) {
                throw StubServer.badRequest("invalid_event", "使用统计事件无效");
            }
            String key = part(e, "event_id") + "|" + part(e, "outcome") + "|" + part(e, "duration_bucket");
            int count = e.optInt("count", 0);
            if (count < 1 || count > 1000) {
                throw StubServer.badRequest("invalid_event", "使用统计事件无效");
            }
            received.merge(key, (long) count, Long::sum);
        }
        boolean duplicate = !batches.add(inst.id + "\n" + batch);
        if (!duplicate) {
            received.forEach((key, count) -> counts.merge(key, count, Long::sum));
        }
        return new JSONObject().put("accepted", true).put("batch_id", batch).put("duplicate", duplicate)
                .put("events", events.length());
    }

    /** One part of the count key: present and free of the "|" separator. */
    private static String part(JSONObject event, String field) throws StubServer.ApiError {
        String value = event.optString(field, "");
        if (value.isEmpty() || value.contains("|")) {
            throw StubServer.badRequest("invalid_event", "使用统计事件无效");
        }
        return value;
    }

    private Usage() {
    }
}
