/*
 * Unit checks of UpdatePolicy's static helpers, run without Robolectric. They cover the check
 * timer, choosing a build by ABI order, offering and snoozing by version code, origin matching,
 * build completeness, and the formatting of sizes, percents and hex.
 */
package com.zentanex.app;

import static com.zentanex.app.UpdatePolicy.CHECK_INTERVAL_MS;
import static com.zentanex.app.UpdatePolicy.SNOOZE_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class UpdatePolicyTest {
    /**
     * 64 characters, the hex length of a SHA-256 digest.
     */
    private static final String SHA = "ab".repeat(32);
    private final UpdatePolicy.Build x86 = new UpdatePolicy.Build("x86_64", "https://app-feed.example/a", 10, SHA);
    private final UpdatePolicy.Build arm = new UpdatePolicy.Build("arm64-v8a", "https://app-feed.example/b", 10, SHA);
    private final UpdatePolicy.Release release = new UpdatePolicy.Release("0.5.0", 15, List.of(x86, arm));

    @Test
    public void checkIsDueAfterSixHoursOrWhenTheClockWentBack() {
        // checkDue(last, now) turns true once now - last reaches CHECK_INTERVAL_MS, and also
        // whenever now is earlier than last.
        assertFalse(UpdatePolicy.checkDue(1000, 1000 + CHECK_INTERVAL_MS - 1));
        assertTrue(UpdatePolicy.checkDue(1000, 1000 + CHECK_INTERVAL_MS));
        assertTrue(UpdatePolicy.checkDue(5000, 1000));
    }

    @Test
    public void pickFollowsTheDevicesAbiOrder() {
        // The first device ABI that has a build wins, not the release's list order: arm is listed
        // second yet is returned.
        assertSame(arm, UpdatePolicy.pick(release, new String[]{"arm64-v8a", "x86_64"}));
        assertNull(UpdatePolicy.pick(release, new String[]{"mips"}));
        assertNull(UpdatePolicy.pick(null, new String[]{"x86_64"}));
    }

    @Test
    public void offerOnlyNewerReleasesNotSnoozedForThreeDays() {
        long now = 10 * SNOOZE_MS;
        // Release code is 15, so a second argument of 15 blocks the offer and 14 allows it. The
        // third and fourth arguments block it only when the third is 15 and the fourth lies in
        // (now - SNOOZE_MS, now]; a third argument of 16, or a fourth argument later than now,
        // does not block it.
        assertFalse(UpdatePolicy.offer(release, 15, 0, 0, now));
        assertTrue(UpdatePolicy.offer(release, 14, 0, 0, now));
        assertFalse(UpdatePolicy.offer(release, 14, 15, now - SNOOZE_MS + 1, now));
        assertTrue(UpdatePolicy.offer(release, 14, 15, now - SNOOZE_MS, now));
        assertTrue(UpdatePolicy.offer(release, 14, 16, now, now));
        assertTrue(UpdatePolicy.offer(release, 14, 15, now + 1, now));
        assertFalse(UpdatePolicy.offer(null, 14, 0, 0, now));
    }

    @Test
    public void sameOriginComparesSchemeHostAndPortAsGiven() {
        // Host case is ignored, but the port must be written the same way, so an explicit :443
        // fails against an implied one; user info, a relative URL and null all fail.
        assertTrue(UpdatePolicy.sameOrigin("https://APP-FEED.example/x", "https://app-feed.example/api"));
        assertFalse(UpdatePolicy.sameOrigin("https://app-feed.example:443/x", "https://app-feed.example/api"));
        assertFalse(UpdatePolicy.sameOrigin("http://app-feed.example/x", "https://app-feed.example/api"));
        assertFalse(UpdatePolicy.sameOrigin("https://cdn.example/x", "https://app-feed.example/api"));
        assertFalse(UpdatePolicy.sameOrigin("https://u@app-feed.example/x", "https://app-feed.example/api"));
        assertFalse(UpdatePolicy.sameOrigin("/x", "https://app-feed.example/api"));
        assertFalse(UpdatePolicy.sameOrigin(null, "https://app-feed.example/api"));
    }

    @Test
    public void completeBuildsHaveAUrlASizeUnder2GiBAndAHexSha256() {
        assertTrue(UpdatePolicy.complete(arm));
        // The size limit is 2,147,483,647 inclusive and zero fails; a null URL or a non-hex
        // character fails, while upper-case hex passes.
        assertTrue(UpdatePolicy.complete(new UpdatePolicy.Build("x", "u", 2_147_483_647L, SHA.toUpperCase())));
        assertFalse(UpdatePolicy.complete(new UpdatePolicy.Build("x", "u", 2_147_483_648L, SHA)));
        assertFalse(UpdatePolicy.complete(new UpdatePolicy.Build("x", "u", 0, SHA)));
        assertFalse(UpdatePolicy.complete(new UpdatePolicy.Build("x", null, 10, SHA)));
        assertFalse(UpdatePolicy.complete(new UpdatePolicy.Build("x", "u", 10, SHA.substring(1) + "g")));
        assertFalse(UpdatePolicy.complete(null));
    }

    @Test
    public void sizesPercentsAndHex() {
        // Units are 1024-based: 15,728,640 = 15 * 1024 * 1024 gives 15 MB, 1,572,864 gives 1.5 MB,
        // and 100 bytes is shown as 1 KB.
        assertEquals("15 MB", UpdatePolicy.describeSize(15_728_640));
        assertEquals("1.5 MB", UpdatePolicy.describeSize(1_572_864));
        assertEquals("1 KB", UpdatePolicy.describeSize(100));
        assertEquals(25, UpdatePolicy.percent(512, 2048));
        // Works on long counts beyond int range, gives 0 for a zero total, and caps at 100 when
        // the count exceeds the total.
        assertEquals(50, UpdatePolicy.percent(5_000_000_000L, 10_000_000_000L));
        assertEquals(0, UpdatePolicy.percent(5, 0));
        assertEquals(100, UpdatePolicy.percent(300, 200));
        assertEquals("00ff10", UpdatePolicy.hex(new byte[]{0, -1, 16}));
    }
}
