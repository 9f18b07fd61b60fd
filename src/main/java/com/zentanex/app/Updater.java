/*
 * Checks a JSON update feed, downloads the build that fits this device, verifies it and hands it
 * to the system installer, reporting each stage to a Listener. Network, file and install work runs
 * one job at a time on a single worker thread, and results come back to the main looper through
 * the handler. The flags checking, downloading, verified and awaitingPermission are changed by the
 * public methods and by those posted callbacks, while cancelled is volatile because the worker's
 * download loop reads it. The install result arrives as an intent to MainActivity and must be
 * passed to onStatus(), and onResumed() must be called when the activity resumes. destroy() ends
 * all work: it stops the worker, and post() then drops pending callbacks.
 */
package com.zentanex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds, downloads, verifies and installs In-App Updates.
 */
final class Updater {
    /** Intent action carrying the install result back to MainActivity. */
    static final String ACTION_STATUS = "com.zentanex.app.UPDATE_STATUS";

    /**
     * The feed address is used both to fetch the release and, in consider(), as the origin that
     * every build URL must share.
     */
    private static final String FEED = BuildConfig.UPDATE_FEED;
    private static final String TAG = "BntUpdater";
    /**
     * Both timeouts are applied to every connection by open(), for the feed and for the APK
     * download alike.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /** Minimum interval between progress updates. */
    private static final long PROGRESS_EVERY_MS = 250;

    /**
     * Callbacks are either posted to the main looper or called directly from the public methods,
     * so they run on the thread that calls those methods.
     */
    interface Listener {
        /** A release newer than this build exists for this device and is not snoozed. */
        void offered(UpdatePolicy.Release release, UpdatePolicy.Build build, boolean metered, boolean partial);

        /** The update UI should go away. */
        void hidden();

        /**
         * bytes includes any part resumed from disk, and total is the build's announced size. The
         * first call is always (0, total), even when resuming, and later calls come at most every
         * 250 ms.
         */
        void progress(long bytes, long total);

        /**
         * Posted once the download has the full byte count, before the SHA-256 and certificate
         * checks run on the worker.
         */
        void verifying();

        /**
         * Called on the calling thread just before the install session is queued on the worker.
         */
        void installing();

        /**
         * The install-unknown-apps permission is missing; openInstallSettings() asks for it.
         */
        void needsInstallPermission();

        /**
         * canRetry is false for SIGNATURE, for a missing settings page and for
         * STATUS_FAILURE_INCOMPATIBLE. Every other failure can be retried.
         */
        void failed(Failure reason, String detail, boolean canRetry);
    }

    enum Failure {
        /** Download failed before any bytes arrived. */
        NETWORK,
        /** Download stopped partway; the next attempt resumes with a Range request. */
        INCOMPLETE,
        /** Bytes did not match the promised sha256 — the file was deleted. */
        DAMAGED,
        /** Wrong package, versionCode or signing key — the file was deleted. */
        SIGNATURE,
        /**
         * Covers a session that could not be written or committed, a prompt or settings page that
         * could not be opened, and any installer status other than success, pending user action or
         * aborted.
         */
        INSTALL,
        /** Confirmation cancelled or the system aborted the session. */
        ABORTED,
    }

    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences preferences;
    /**
     * Bound to the main looper, so posted results run on the UI thread regardless of which thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Jobs run in the order they were submitted, so the cache drain queued by checkIfDue()
     * finishes before a download queued later begins.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * release and build are set only in consider(), once the release has passed every check and is
     * offered.
     */
    private UpdatePolicy.Release release;
    private UpdatePolicy.Build build;
    /**
     * Holds the APK that passed both the checksum and the signature check. It is cleared on a new
     * download and on a successful install.
     */
    private File verified;
    private boolean checking;
    private boolean downloading;
    /**
     * The worker reads this flag between blocks, so the volatile modifier makes a cancel() from
     * the UI thread visible to it.
     */
    private volatile boolean cancelled;
    /**
     * Set while the system settings page is open, so onResumed() knows whether to retry the
     * install.
     */
    private boolean awaitingPermission;
    private boolean destroyed;

    Updater(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // Keeps the last check time and the snoozed version and time under the keys
        // updateCheckedAt, updateSnoozedCode and updateSnoozedAt.
        this.preferences = activity.getSharedPreferences("browser", Activity.MODE_PRIVATE);
    }

    /** Clears outdated APKs and checks for an update when one is due. */
    void checkIfDue() {
        // Queued first on the worker, so old APKs are removed before any check result can lead to
        // a new download.
        drainDownloads();
        long now = System.currentTimeMillis();
        // A value of 0 means no check has succeeded yet. UpdatePolicy.checkDue decides how that
        // compares with now.
        long last = preferences.getLong("updateCheckedAt", 0);
        if (UpdatePolicy.checkDue(last, now)) {
            check();
        }
    }

    /**
     * Deletes cached APKs that are not newer than this build, or whose name is not recognised.
     */
    private void drainDownloads() {
        worker.execute(() -> {
            File[] files = new File(activity.getCacheDir(), "updates").listFiles();
            // listFiles() returns null when the updates directory does not exist yet.
            if (files == null) return;
            for (File file : files) {
                // For example, with VERSION_CODE 14, "ZentaNex-15-arm64-v8a.apk" is kept and
                // "ZentaNex-14-arm64-v8a.apk" is deleted.
                Matcher matcher = Pattern.compile("^ZentaNex-(\\d+)-").matcher(file.getName());
                // The same bound that consider() passes to UpdatePolicy.offer. Any name without a
                // leading number is deleted as well.
                if (!matcher.find() || Integer.parseInt(matcher.group(1)) <= BuildConfig.VERSION_CODE) {
                    // The delete result is ignored, so a file that cannot be removed stays until
                    // the next drain.
                    file.delete();
                }
            }
        });
    }

    /** Checks regardless of the schedule; snoozed releases still stay hidden. */
    void check() {
        // Only one check runs at a time, and none runs while a download is active, a verified APK
        // is waiting or after destroy().
        if (checking || downloading || verified != null || destroyed) return;
        checking = true;
        worker.execute(() -> {
            UpdatePolicy.Release found = null;
            try {
                // Parse errors and runtime errors are caught along with I/O errors, so a malformed
                // feed behaves like being offline.
                found = parse(fetchText(FEED));
            } catch (IOException | JSONException | RuntimeException exception) {
                // Offline or the feed is broken.
                Log.w(TAG, "Update check failed: " + exception);
            }
            final UpdatePolicy.Release result = found;
            // handler.post is used instead of post() so that checking is reset even after
            // destroy().
            handler.post(() -> {
                checking = false;
                if (destroyed) return;
                // Only a successful parse records the time, so a failed check is tried again at
                // the next checkIfDue().
                if (result != null) {
                    preferences.edit()
                        .putLong("updateCheckedAt", System.currentTimeMillis())
                        .apply();
                }
                consider(result);
            });
        });
    }

    private void consider(UpdatePolicy.Release candidate) {
        if (candidate == null) return;
        // UpdatePolicy.pick chooses among the release's builds using this device's ABIs in their
        // order of preference.
        UpdatePolicy.Build chosen = UpdatePolicy.pick(candidate, Build.SUPPORTED_ABIS);
        if (!UpdatePolicy.complete(chosen) || !UpdatePolicy.sameOrigin(chosen.url, FEED)) {
            // No complete build for this device, or it is served from another host than the feed.
            Log.w(TAG, "Release " + candidate.versionCode + " has no usable build for " + Arrays.toString(Build.SUPPORTED_ABIS));
            return;
        }
        // The release is offered only when UpdatePolicy.offer accepts it against this build's
        // versionCode and the stored snooze code and time.
        if (!UpdatePolicy.offer(
            candidate, BuildConfig.VERSION_CODE,
            preferences.getInt("updateSnoozedCode", 0),
            preferences.getLong("updateSnoozedAt", 0),
            System.currentTimeMillis())) {
            return;
        }
        release = candidate;
        build = chosen;
        // target() also deletes every other file in the updates directory, so this call discards
        // APKs left over for other versions or ABIs.
        boolean partial = target().length() > 0;
        listener.offered(release, build, metered(), partial);
    }

    /**
     * Records the offered versionCode and the current time, which UpdatePolicy.offer uses later to
     * keep this release hidden.
     */
    void later() {
        if (release != null) {
            preferences.edit()
                .putInt("updateSnoozedCode", release.versionCode)
                .putLong("updateSnoozedAt", System.currentTimeMillis())
                .apply();
        }
        listener.hidden();
    }

    /**
     * Hides the prompt without snoozing, so the next check can offer the same release again.
     */
    void dismiss() {
        listener.hidden();
    }

    void accept() {
        if (build == null || downloading || destroyed) return;
        // A verified file of the announced length skips the download and goes straight to
        // installing.
        if (verified != null && verified.length() == build.bytes) {
            installOrAskPermission();
            return;
        }
        verified = null;
        cancelled = false;
        downloading = true;

        // These are captured on the calling thread so that the worker does not read fields that a
        // later consider() could replace.
        UpdatePolicy.Build offer = build;
        int expectedCode = release.versionCode;
        File file = target();

        worker.execute(() -> {
            Failure failure = null;
            String detail = null;
            try {
                download(offer, file);
                // After a cancel the partial file is kept and nothing is verified.
                if (cancelled) {
                    post(this::afterCancel);
                    return;
                }
                post(listener::verifying);
                // The checksum is checked first, and the package is parsed for its certificates
                // only when the bytes match.
                if (!checksumMatches(file, offer.sha256)) {
                    file.delete();
                    failure = Failure.DAMAGED;
                } else if (!signedLikeThisApp(file, expectedCode)) {
                    file.delete();
                    failure = Failure.SIGNATURE;
                }
            } catch (IOException | RuntimeException exception) {
                Log.w(TAG, "Update download failed: " + exception);
                detail = exception.getMessage();
                // Whatever had arrived stays: the next Range request resumes exactly there.
                failure = file.length() > 0 ? Failure.INCOMPLETE : Failure.NETWORK;
            }
            Failure result = failure;
            String message = detail;
            post(() -> {
                downloading = false;
                // A cancel that arrives while verification is running still wins: the file is not
                // kept as verified and the offer is shown again.
                if (cancelled) { afterCancel(); return; }
                if (result != null) {
                    // A signature mismatch is final, so it is the only download failure that
                    // cannot be retried.
                    listener.failed(result, message, result != Failure.SIGNATURE);
                    return;
                }
                verified = file;
                installOrAskPermission();
            });
        });
    }

    void cancel() {
        // The worker checks between blocks. Cancellation keeps the partial bytes on disk.
        cancelled = true;
    }

    /**
     * Shows the offer again, now marked partial if bytes remain on disk, or hides the UI if
     * nothing is offered.
     */
    private void afterCancel() {
        downloading = false;
        if (release == null || build == null) { listener.hidden(); return; }
        listener.offered(release, build, metered(), target().length() > 0);
    }

    /**
     * Opens the per-app "install unknown apps" page for this package. The answer is picked up in
     * onResumed().
     */
    void openInstallSettings() {
        awaitingPermission = true;
        try {
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException exception) {
            awaitingPermission = false;
            listener.failed(Failure.INSTALL, "Settings page not available", false);
        }
    }

    /**
     * Retries only if the permission has been granted in the meantime. If it is still missing,
     * nothing is reported.
     */
    void onResumed() {
        if (awaitingPermission) {
            awaitingPermission = false;
            if (verified != null && canInstall()) installOrAskPermission();
        }
    }

    private boolean canInstall() {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Called when a verified APK exists: it either asks for the install permission or queues the
     * session on the worker.
     */
    private void installOrAskPermission() {
        if (verified == null) return;
        if (!canInstall()) {
            listener.needsInstallPermission();
            return;
        }
        listener.installing();
        File file = verified;
        worker.execute(() -> {
            try {
                install(file);
            } catch (IOException | RuntimeException exception) {
                Log.w(TAG, "Install session failed: " + exception);
                String message = exception.getMessage();
                // The message is copied before posting, so the lambda does not keep the exception.
                post(() -> listener.failed(Failure.INSTALL, message, true));
            }
        });
    }

    /**
     * Handles the install session result delivered to MainActivity.
     */
    void onStatus(Intent intent) {
        // A missing status is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // The installed APK is no longer needed, so it is removed and no later accept()
                // can reuse it.
                if (verified != null) verified.delete();
                verified = null;
                listener.hidden();
                break;
            // The system needs a confirmation. Its result comes back through the same
            // PendingIntent, and so to onStatus() again.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // API 33 added the typed getParcelableExtra, and the untyped form is used on older
                // releases.
                Intent prompt = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // A null prompt leaves the update waiting with no callback.
                if (prompt != null) {
                    try {
                        activity.startActivity(prompt);
                    } catch (RuntimeException exception) {
                        listener.failed(Failure.INSTALL, exception.getMessage(), true);
                    }
                }
                // Stay put: a verified APK is already on disk.
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                listener.failed(Failure.ABORTED, null, true);
                break;
            default:
                Log.w(TAG, "Install failed, status " + status + ": " + message);
                // An incompatible package is reported as not retryable, and every other unknown
                // status is retryable.
                listener.failed(Failure.INSTALL, message, status != PackageInstaller.STATUS_FAILURE_INCOMPATIBLE);
        }
    }

    void destroy() {
        destroyed = true;
        cancelled = true;
        // shutdownNow() interrupts the running job and drops queued ones, so no later work reaches
        // the listener.
        worker.shutdownNow();
    }

    // --- network ---

    private HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx reply surfaces as an HTTP error instead of fetching
        // from another host than the one sameOrigin() approved.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "ZentaNex/" + BuildConfig.VERSION_NAME
            + " (Android " + Build.VERSION.RELEASE + ")");
        return connection;
    }

    private String fetchText(String address) throws IOException {
        HttpURLConnection connection = open(address);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // Only 200 is accepted. Any other code, including a redirect, becomes an IOException
            // that check() logs.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream()) {
                // The feed is capped at 64 KiB and decoded as UTF-8.
                return new String(readAll(input, 65536), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The size is checked after each block, so up to limit plus one block is buffered before it
     * throws. A body of exactly limit bytes passes.
     */
    private static byte[] readAll(InputStream input, int limit) throws IOException {
        byte[] block = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = input.read(block)) > 0) {
            out.write(block, 0, read);
            if (out.size() > limit) throw new IOException("Feed too large");
        }
        return out.toByteArray();
    }

    /**
     * Every key is required: a missing or mistyped field throws JSONException, and check() treats
     * that as no update.
     */
    static UpdatePolicy.Release parse(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        JSONArray buildArray = root.getJSONArray("builds");
        List<UpdatePolicy.Build> builds = new ArrayList<>();
        for (int i = 0; i < buildArray.length(); i++) {
            JSONObject entry = buildArray.getJSONObject(i);
            builds.add(new UpdatePolicy.Build(
                entry.getString("abi"),
                entry.getString("url"),
                entry.getLong("bytes"),
                entry.getString("sha256")));
        }
        return new UpdatePolicy.Release(
            root.getString("version"),
            root.getInt("versionCode"),
            builds);
    }

    /**
     * Builds the one file name for the offered release and ABI, or "ZentaNex-0-none.apk" when
     * nothing is offered, and deletes every other file in the directory.
     */
    private File target() {
        File directory = new File(activity.getCacheDir(), "updates");
        // The result of mkdirs() is ignored. A missing directory shows up later as an I/O error.
        directory.mkdirs();
        // Names look like "ZentaNex-15-arm64-v8a.apk". drainDownloads() parses the number after
        // "ZentaNex-".
        String name = "ZentaNex-"
            + (release == null ? 0 : release.versionCode)
            + "-" + (build == null ? "none" : build.abi)
            + ".apk";
        // One file at a time: everything else in the directory is deleted.
        File[] existing = directory.listFiles();
        if (existing != null) {
            for (File file : existing) {
                if (!file.getName().equals(name)) file.delete();
            }
        }
        return new File(directory, name);
    }

    // --- download ---

    private void download(UpdatePolicy.Build offer, File file) throws IOException {
        long have = file.length();
        // A file longer than announced cannot be resumed, so it is restarted from zero.
        if (have > offer.bytes) { file.delete(); have = 0; }
        if (have == offer.bytes) return; // Already complete.

        HttpURLConnection connection = open(offer.url);
        // For example, 4194304 bytes already on disk sends "Range: bytes=4194304-".
        if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int status = connection.getResponseCode();
            // Bytes are appended only when a Range was sent and the server answered 206.
            boolean resumed = status == 206 && have > 0;
            if (!resumed) {
                // A 200 means the server sent the whole file, so counting restarts at zero and the
                // file is overwritten, because append is false.
                if (status == 200) have = 0;
                else if (status == 416) { file.delete(); throw new IOException("Range refused"); }
                else throw new IOException("HTTP " + status);
            }
            final long total = offer.bytes;
            post(() -> listener.progress(0L, total));

            byte[] block = new byte[65536];
            long done = have;
            // Starting at 0 makes the first block report progress at once, because now minus 0
            // exceeds 250 ms.
            long reported = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, resumed)) {
                int read;
                // Cancellation is checked before each read, and leaves whatever was written on
                // disk.
                while (!cancelled && (read = input.read(block)) > 0) {
                    out.write(block, 0, read);
                    done += read;
                    // Stops a server that sends more than the announced size before that data is
                    // relied on.
                    if (done > offer.bytes) throw new IOException("More data than announced");
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_EVERY_MS) {
                        reported = now;
                        // The count is copied into a local for the posted lambda, because done
                        // keeps changing.
                        long at = done;
                        post(() -> listener.progress(at, total));
                    }
                }
            }
            // A cancelled download ends silently here, and accept() handles it through
            // afterCancel().
            if (!cancelled && done != offer.bytes) {
                throw new IOException("Connection closed at " + done + " of " + offer.bytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Streams the file through SHA-256 and compares with the expected hex digest. */
    private static boolean checksumMatches(File file, String expected) throws IOException {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[65536];
            int read;
            try (InputStream input = new FileInputStream(file)) {
                while ((read = input.read(block)) > 0) digest.update(block, 0, read);
            }
            // UpdatePolicy.hex formats the digest, and the comparison ignores case, so an
            // upper-case digest in the feed also matches.
            return UpdatePolicy.hex(digest.digest()).equalsIgnoreCase(expected);
        } catch (NoSuchAlgorithmException unreachable) {
            throw new IOException(unreachable);
        }
    }

    /**
     * Checks that the APK is this package, has the expected versionCode and is signed with
     * the same certificates as the installed app.
     */
    @SuppressWarnings("deprecation")
    private boolean signedLikeThisApp(File file, int versionCode) {
        PackageManager manager = activity.getPackageManager();
        try {
            // API 28 and newer read signingInfo, and older releases use the deprecated signatures
            // array.
            int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
            PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and
            // that fails the check.
            if (archive == null || !activity.getPackageName().equals(archive.packageName)) return false;
            // The versionCode must equal the one the feed announced, not merely be newer.
            long archiveCode = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
            if (archiveCode != versionCode) return false;

            Set<String> wanted = signers(archive);
            Set<String> installed = signers(current);
            // Exact match of the certificate sets.
            return !installed.isEmpty() && installed.equals(wanted);
        } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            Log.w(TAG, "Signature check failed: " + exception);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) {
        android.content.pm.Signature[] history;
        if (Build.VERSION.SDK_INT >= 28) {
            // Without signing info the set is empty, and an empty installed set makes
            // signedLikeThisApp() return false.
            if (info.signingInfo == null) return new java.util.HashSet<>();
            history = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            history = info.signatures;
        }
        Set<String> fingerprints = new java.util.HashSet<>();
        if (history != null) {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                for (android.content.pm.Signature signature : history) {
                    fingerprints.add(UpdatePolicy.hex(digest.digest(signature.toByteArray())));
                }
            } catch (NoSuchAlgorithmException ignored) {}
        }
        return fingerprints;
    }

    // --- install ---

    private void install(File file) throws IOException {
        // Streams the verified file into a full-install session for this package. The outcome is
        // delivered asynchronously to MainActivity.
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        // The declared size is the file's length on disk, which is the same length written below.
        params.setSize(file.length());
        // Lets the update proceed without a prompt where the platform allows it.
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // The package comes from a downloaded file.
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
        }
        // The session id is also used as the PendingIntent request code, so each session gets its
        // own PendingIntent.
        int sessionId = installer.createSession(params);
        try {
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                try (InputStream input = new FileInputStream(file);
                     OutputStream out = session.openWrite("ZentaNex.apk", 0, file.length())) {
                    byte[] block = new byte[65536];
                    int read;
                    while ((read = input.read(block)) > 0) out.write(block, 0, read);
                    // fsync makes sure the written bytes are persisted before the stream closes
                    // and the session is committed.
                    session.fsync(out);
                }
                Intent result = new Intent(activity, MainActivity.class)
                    .setAction(ACTION_STATUS)
                    .putExtra("sessionId", sessionId);
                // The installer fills in the status extras, so the intent must be mutable.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // commit() returns at once. Success, a pending confirmation or a failure arrives
                // later as an ACTION_STATUS intent.
                session.commit(PendingIntent.getActivity(activity, sessionId, result, flags).getIntentSender());
            } finally {
                session.close();
            }
        } catch (IOException | RuntimeException exception) {
            // Drop the half-written session.
            try { installer.abandonSession(sessionId); } catch (RuntimeException ignored) {}
            // The rethrown error reaches installOrAskPermission(), which reports it as INSTALL.
            throw exception;
        }
    }

    private boolean metered() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no ConnectivityManager the network is reported as not metered.
        return connectivity != null && connectivity.isActiveNetworkMetered();
    }

    private void post(Runnable action) {
        // destroyed is checked when the action runs, not when it is posted, so callbacks queued
        // before destroy() are dropped too.
        handler.post(() -> { if (!destroyed) action.run(); });
    }
}
