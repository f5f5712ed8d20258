/*
 * Calls three CommercialAccess helpers directly: the payment-page URL check, the expiry-reminder
 * cache with its remaining-time text, and hex digest parsing. Times are offsets from a fixed now
 * of 100 days, so each case is exact and does not depend on the real clock.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the purchase flow, the expiry reminder and the integrity gate rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void cashierPagesOnlyOfTheProvidersPaymentService() {
        assertTrue(CommercialAccess.isTrustedPaymentUrl("alipay", "https://openapi.alipay.com/gateway.do?x=1"));
        assertTrue(CommercialAccess.isTrustedPaymentUrl("wechat", "https://wx.tenpay.com/cgi-bin/pay?prepay_id=1"));
        // Each refused pair differs from an accepted one in a single point: the other provider's
        // host, plain http, an explicit port, user info, a fragment, a host that only begins with
        // the accepted one, an unknown provider, or a null URL.
        for (String[] refused : new String[][] {
                {"wechat", "https://openapi.alipay.com/gateway.do"},
                {"alipay", "http://openapi.alipay.com/gateway.do"},
                {"alipay", "https://openapi.alipay.com:8443/gateway.do"},
                {"alipay", "https://user@openapi.alipay.com/gateway.do"},
                {"alipay", "https://openapi.alipay.com/gateway.do#top"},
                {"alipay", "https://openapi.alipay.com.evil.example/"},
                {"card", "https://wx.tenpay.com/"},
                {"alipay", null}}) {
            assertFalse(Arrays.toString(refused), CommercialAccess.isTrustedPaymentUrl(refused[0], refused[1]));
        }
    }

    @Test
    public void reminderCacheKeepsTheCurrentSpanOfEachTimedPlan() {
        long now = 100 * DAY;
        ArrayList<TimedEntry> periods = new ArrayList<>(Arrays.asList(
                new TimedEntry("professional", now + DAY, now + 40 * DAY),
                new TimedEntry("professional", now - 30 * DAY, now + DAY),
                new TimedEntry("field", now - 400 * DAY, now - 35 * DAY),
                new TimedEntry("field", now - DAY, 0L)));
        // The field period that ended 35 days ago has expired, and the open-ended field period is
        // lifetime, so only professional remains.
        EntryList cache = CommercialAccess.createEntitlementCache(now, periods);
        assertEquals(now, cache.version);
        // A period that starts where the current one ends extends it; a lifetime plan gets no entry.
        assertEquals("professional:" + (now + 40 * DAY) + ";", cache.serialize());

        // The new field span ends in 3 days, and the replaced entry starts in 5. The two-day gap
        // keeps them apart, so field's current span ends at now + 3 days.
        periods.add(new TimedEntry("field", now - 10 * DAY, now + 3 * DAY));
        periods.set(3, new TimedEntry("field", now + 5 * DAY, now + 9 * DAY));
        List<?> entries = (List<?>) CommercialAccess.createEntitlementCache(now, periods).entries;
        assertEquals("field", ((KeyedTime) entries.get(0)).key);
        assertEquals(now + 3 * DAY, ((KeyedTime) entries.get(0)).time);
        // Two entries result: field first, with the sooner end, then professional.
        assertEquals(2, entries.size());
        // 51 hours from now reads as 2 days 3 hours.
        assertEquals("行业专业版剩余 2 天 3 小时",
                CommercialAccess.formatRemainingLease(new KeyedTime("professional", now + 51 * 3_600_000L), now));
    }

    @Test
    public void hexDigestsParseOrAreRefused() {
        // Mixed case is accepted: four hex characters give two bytes, and Ff becomes 0xff.
        assertEquals(2, CommercialAccess.hexToBytes("0aFf").length);
        assertEquals((byte) 0xff, CommercialAccess.hexToBytes("0aFf")[1]);
        // An odd length, a non-hex digit and null must each throw IllegalArgumentException.
        for (String bad : new String[] {"abc", "zz", null}) {
            try {
                CommercialAccess.hexToBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
