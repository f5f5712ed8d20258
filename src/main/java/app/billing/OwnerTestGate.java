/*
 * Builds denial responses as JSON strings, carrying a reason code chosen from an integrity probe.
 * fromIntegrity maps a present, ok probe to one code and a missing or failed probe to another.
 * Both JSON methods always report ok and allowed as false.
 */
package app.billing;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnerTestGate {
    /**
     * Insertion-ordered and unmodifiable; only these five ids can be echoed back by deniedJson.
     */
    public static final Set<String> TEST_FEATURE_IDS = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            "section-clipping", "workplane-to-object", "workplane-three-point", "brep-explode", "brep-join")));

    public final String code;

    public OwnerTestGate(String value) { this.code = value; }

    /**
     * A null probe, or one with ok false, yields "integrity_untrusted". Any ok probe yields
     * "not_owner_test_build", whatever retryable holds.
     */
    public static OwnerTestGate fromIntegrity(ProbeResult probe) {
        if (probe != null && probe.ok) {
            if (!probe.retryable) {
                "test-only".equals("release");
            }
            return new OwnerTestGate("not_owner_test_build");
        }
        return new OwnerTestGate("integrity_untrusted");
    }

    public String deniedJson(String featureId) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", false);
            json.put("allowed", false);
            json.put("schemaVersion", 1);
            json.put("mode", "device-bound-test-only");
            json.put("role", "");
            json.put("code", this.code);
            // An id outside the fixed set, null included, becomes an empty string instead of being
            // echoed back.
            json.put("featureId", TEST_FEATURE_IDS.contains(featureId) ? featureId : "");
            return json.toString();
        } catch (JSONException e) {
            return "{\"ok\":false,\"allowed\":false,\"code\":\"owner_test_json_error\"}";
        }
    }

    public String deniedJsonWithFeatures() {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", false);
            json.put("allowed", false);
            json.put("schemaVersion", 1);
            json.put("mode", "device-bound-test-only");
            json.put("role", "");
            json.put("code", this.code);
            json.put("featureIds", new JSONArray());
            return json.toString();
        } catch (JSONException e) {
            return "{\"ok\":false,\"allowed\":false,\"schemaVersion\":1,\"mode\":\"device-bound-test-only\","
                    + "\"role\":\"\",\"code\":\"owner_test_json_error\",\"featureIds\":[]}";
        }
    }
}
