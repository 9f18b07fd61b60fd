/*
 * Makes pure, stateless update decisions; callers pass the times and stored values. `checkDue`
 * limits checks to one per interval, `pick` chooses a download from a `Release`, and `offer`
 * decides whether to show it given the installed and dismissed versions. `complete` and
 * `sameOrigin` validate build metadata and URLs. `describeSize`, `percent` and `hex` format sizes,
 * progress and digests.
 */
package com.zentanex.app;

import java.net.URI;
import java.util.List;
import java.util.Locale;

final class UpdatePolicy {
    /**
     * 6 hours, which is 21,600,000 ms.
     */
    static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    /**
     * 3 days, which is 259,200,000 ms.
     */
    static final long SNOOZE_MS = 3 * 24 * 60 * 60 * 1000L;

    private UpdatePolicy() {
    }

    static final class Build {
        final String abi;
        final String url;
        final long bytes;
        final String sha256;

        Build(String abi, String url, long bytes, String sha256) {
            this.abi = abi;
            this.url = url;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    static final class Release {
        final String version;
        final int versionCode;
        final List<Build> builds;

        Release(String version, int versionCode, List<Build> builds) {
            this.version = version;
            this.versionCode = versionCode;
            this.builds = builds;
        }
    }

    static boolean checkDue(long lastAt, long now) {
        // A never-set `lastAt` of 0 is always due. A `lastAt` later than `now`, as when the clock
        // has moved back, also counts as due, so checks cannot stall.
        return now - lastAt >= CHECK_INTERVAL_MS || lastAt > now;
    }

    static Build pick(Release release, String[] supportedAbis) {
        if (release == null || supportedAbis == null) return null;
        // The device's ABI list drives the outer loop, so its preference order wins over the order
        // of builds in the release. The result is null when nothing matches.
        for (String abi : supportedAbis) {
            for (Build build : release.builds) {
                if (build.abi.equals(abi)) return build;
            }
        }
        return null;
    }

    static boolean offer(Release release, int installed, int dismissed, long dismissedAt, long now) {
        // Only a strictly higher `versionCode` than the installed one is offered.
        if (release == null || release.versionCode <= installed) return false;
        // The offer is suppressed only when this exact version was dismissed less than `SNOOZE_MS`
        // ago and the dismissal time is not in the future. For example, a dismissal 1 day ago
        // hides it, but one 4 days ago or a newer version shows it.
        return !(release.versionCode == dismissed
            && now - dismissedAt < SNOOZE_MS
            && dismissedAt <= now);
    }

    static boolean sameOrigin(String first, String second) {
        if (first == null || second == null) return false;
        try {
            URI firstUri = URI.create(first);
            URI secondUri = URI.create(second);
            // Ports must match literally, so an explicit 443 and an omitted port (-1) are
            // different origins.
            return firstUri.getScheme() != null
                && firstUri.getHost() != null
                && firstUri.getUserInfo() == null
                && firstUri.getScheme().equalsIgnoreCase(secondUri.getScheme())
                && firstUri.getHost().equalsIgnoreCase(secondUri.getHost())
                && firstUri.getPort() == secondUri.getPort();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static boolean complete(Build build) {
        // The size must be positive and below 2^31 so it fits an `int`. The digest must be exactly
        // 64 hex characters.
        return build != null
            && build.url != null
            && build.bytes > 0
            && build.bytes < 2_147_483_648L
            && build.sha256 != null
            && build.sha256.matches("[0-9a-fA-F]{64}");
    }

    static String describeSize(long bytes) {
        // For example, 15,728,640 bytes gives "15 MB" and 1,572,864 gives "1.5 MB". 500 bytes
        // rounds to 0 KB and is raised to "1 KB".
        double mb = bytes / 1_048_576.0;
        if (mb >= 10) return Math.round(mb) + " MB";
        if (mb >= 1) return String.format(Locale.ROOT, "%.1f MB", mb);
        return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
    }

    static int percent(long received, long total) {
        if (total <= 0) return 0;
        // The result is clamped to 0..100. For example, 512 of 2048 gives 25, and an unknown total
        // (zero or less) gives 0.
        return (int) Math.max(0, Math.min(100, received * 100 / total));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // `%02x` on a `byte` prints two lowercase digits, with negative bytes shown as unsigned. A
        // 32-byte SHA-256 digest therefore gives the 64 characters that `complete` expects.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
