/*
 * Runs the app's update flow against an in-process HttpServer that serves the JSON feed and a
 * 200,000-byte APK. How each APK request is answered is taken from the modes queue, and its Range
 * header is recorded in ranges so that resumes can be asserted. Robolectric's package manager
 * shadow supplies the signatures of the installed package and the downloaded archive, and its
 * installer records sessions. Each test starts from App.browsing, waits for the offer, then taps
 * the card's buttons, read by reflection, and polls with until for the title or the updater's
 * downloading flag.
 */
package com.zentanex.app;

import static com.zentanex.app.App.idle;
import static com.zentanex.app.App.later;
import static com.zentanex.app.App.until;
import static com.zentanex.app.NavigationPolicy.HOME;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 14 to 16: the update feed and the APK come from a local server that
 * https://app-feed.example/ points at; Robolectric plays the package manager and installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = new byte[200_000];
    private static final String INCOMPLETE = "ယူလက်စ ပြတ်သွားသည်။ ပြန်စမ်းလျှင် ရပ်ခဲ့သည့်နေရာမှ ဆက်ယူပါမည်။";

    static {
        // A fixed pattern, so that feed() can publish the hash of exactly the bytes the server
        // later sends.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i % 251);
    }

    /**
     * Shared with server threads: each APK request polls one entry, and an empty queue means a
     * full 200 answer.
     */
    private final Queue<String> modes = new ConcurrentLinkedQueue<>();
    /**
     * Holds every APK request's Range header in arrival order, with the string null when the
     * header is absent.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Holds a stall response half-way; stop() releases it so that no server thread waits out its
     * 10 seconds after a test.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The name carries version code 15 and the ABI set in serve(); the tests check this exact path
     * for size and deletion.
     */
    private final File target = new File(context.getCacheDir(), "updates/ZentaNex-15-arm64-v8a.apk");
    /**
     * volatile because server threads read it while a test may swap it.
     */
    private volatile String feed = feed("arm64-v8a");
    private HttpServer server;
    private App app;

    private static String feed(String abi) {
        try {
            // Always the hash of the whole APK, so a half, extra or bad body cannot match it.
            String sha = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(APK));
            return "{\"version\":\"0.5.0\",\"versionCode\":15,\"builds\":[{\"abi\":\"" + abi
                    + "\",\"url\":\"https://app-feed.example/apk/15\",\"bytes\":" + APK.length
                    + ",\"sha256\":\"" + sha + "\"}]}";
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Before
    public void serve() throws IOException {
        // arm64-v8a is the only supported ABI, so a feed that offers only an x86 build has no
        // match.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // Port 0 takes a free port, whose number is published through the feed.port system
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/app/latest", exchange -> send(exchange, 200, feed.getBytes(UTF_8)));
        server.createContext("/apk/15", this::apk);
        server.start();
        System.setProperty("feed.port", String.valueOf(server.getAddress().getPort()));
        // The installed package gets certificate 1, so archiveSignedBy(1) matches it and
        // archiveSignedBy(2) does not.
        signedBy(shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()), 1);
    }

    @After
    public void stop() {
        resume.countDown();
        server.stop(0);
        System.clearProperty("feed.port");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers each APK request as the next queued mode says; "range" honours Range. */
    private void apk(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        String mode = modes.isEmpty() ? "full" : modes.poll();
        byte[] body = APK;
        if (mode.equals("416")) {
            // A length of -1 sends the 416 with no body.
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        } else if (mode.equals("range") && range != null) {
            // The start offset is the digits of the header: bytes=100000- gives 100000, and the
            // reply is the rest of the APK.
            send(exchange, 206, Arrays.copyOfRange(APK, Integer.parseInt(range.replaceAll("\\D", "")), APK.length));
            return;
        } else if (mode.equals("half")) {
            // The length header matches the shortened body, so the client sees a clean end 100,000
            // bytes short.
            body = Arrays.copyOf(APK, APK.length / 2);
        } else if (mode.equals("extra")) {
            body = Arrays.copyOf(APK, APK.length + 10);
        } else if (mode.equals("bad")) {
            body = APK.clone();
            // The size stays right but the hash no longer matches.
            body[0]++;
        } else if (mode.equals("stall")) {
            // Promises the full length and sends half, then waits for resume or 10 s before
            // sending the rest; a write error after the client has gone is ignored.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, 0, APK.length / 2);
                out.flush();
                resume.await(10, TimeUnit.SECONDS);
                out.write(APK, APK.length / 2, APK.length / 2);
            } catch (IOException | InterruptedException closed) {
                // The app stopped reading.
            }
            return;
        }
        send(exchange, 200, body);
    }

    /** Gives the package (the installed app, or the downloaded archive) one signing certificate. */
    private static void signedBy(PackageInfo info, int certificate) {
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo))
                .setSignatures(new Signature[]{new Signature(new byte[]{(byte) certificate})});
    }

    private void archiveSignedBy(int certificate) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(15);
        signedBy(archive, certificate);
        // Ties the archive info to the target path, so the package manager returns it when the app
        // inspects that file.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), archive);
    }

    private String text(String view) {
        TextView field = ReflectionHelpers.getField(app.chrome(), view);
        // A view that is not shown reads as empty, which is how the tests assert that a button is
        // absent.
        return field.isShown() ? field.getText().toString() : "";
    }

    private void tap(String button) {
        ReflectionHelpers.<View>getField(app.chrome(), button).performClick();
        idle();
    }

    private void waitFor(String title) throws InterruptedException {
        until(() -> text("updateTitle").equals(title));
        assertEquals(title, text("updateTitle"));
    }

    /** Taps the card's main button and waits until that download has ended. */
    private void attempt() throws InterruptedException {
        tap("updatePrimary");
        Object updater = ReflectionHelpers.getField(app.activity(), "updater");
        // Reads the updater's downloading flag by reflection and waits until it is false.
        until(() -> !ReflectionHelpers.<Boolean>getField(updater, "downloading"));
    }

    private void offerOnTheAppPage() throws InterruptedException {
        app.session().loadUri(HOME + "app");
        idle();
        waitFor("ZentaNex 0.5.0 ရပါပြီ");
    }

    @Test
    public void appPageOffersANewerBuildForThisDeviceOnly() throws Exception {
        // With no build for this ABI, the check still runs and stores updateCheckedAt, but the
        // card stays hidden.
        feed = feed("x86");
        app = App.browsing();
        app.session().loadUri(HOME + "app");
        until(() -> context.getSharedPreferences("browser", 0).contains("updateCheckedAt"));
        assertEquals(View.GONE, app.chrome().updateCard.getVisibility());

        feed = feed("arm64-v8a");
        offerOnTheAppPage();
        assertTrue(text("updateDetail").contains(UpdatePolicy.describeSize(APK.length)));
        assertEquals("Update လုပ်မည်", text("updatePrimary"));
    }

    @Test
    public void firstPaintChecksWhenDueKeepingANewerCachedUpdate() throws Exception {
        // The test expects the older cached build to be deleted, the 1,000-byte partial of version
        // 15 to be kept, and the detail to hold more than the size text.
        File older = new File(target.getParentFile(), "ZentaNex-14-arm64-v8a.apk");
        target.getParentFile().mkdirs();
        for (File file : new File[]{older, target}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(APK, 0, 1000);
            }
        }
        app = App.browsing();
        // Moves the clock past the delay before the check.
        later(4_000);
        waitFor("ZentaNex 0.5.0 ရပါပြီ");
        assertFalse(older.exists());
        assertEquals(1000, target.length());
        assertTrue(text("updateDetail").length() > UpdatePolicy.describeSize(APK.length).length());
    }

    @Test
    public void laterSnoozesTheVersionAndCloseHidesTheCard() throws Exception {
        app = App.browsing();
        offerOnTheAppPage();
        tap("updateSecondary");
        assertEquals(View.GONE, app.chrome().updateCard.getVisibility());
        // The secondary button stores code 15 as snoozed; removing it lets the same release be
        // offered again.
        assertEquals(15, context.getSharedPreferences("browser", 0).getInt("updateSnoozedCode", 0));
        context.getSharedPreferences("browser", 0).edit().remove("updateSnoozedCode").commit();

        // A bad hash deletes the target, so the next try starts from zero.
        modes.add("bad");
        offerOnTheAppPage();
        tap("updatePrimary");
        waitFor("Update မရပါ");
        assertEquals("ယူလာသော ဖိုင် မှားယွင်းနေသည်။ ပြန်စမ်းလျှင် အစမှ ယူပါမည်။", text("updateDetail"));
        assertFalse(target.exists());
        tap("updateSecondary");
        assertEquals(View.GONE, app.chrome().updateCard.getVisibility());
    }

    @Test
    public void downloadResumesWithRangeThenAsksForInstallPermission() throws Exception {
        archiveSignedBy(1);
        app = App.browsing();
        offerOnTheAppPage();
        modes.add("half");
        modes.add("range");
        tap("updatePrimary");
        waitFor("Update မရပါ");
        assertEquals(INCOMPLETE, text("updateDetail"));
        // The second tap resumes: the first request had no Range header, and the second asks from
        // byte 100,000, where the half body stopped.
        tap("updatePrimary");
        waitFor("တပ်ဆင်ခွင့် လိုအပ်သည်");
        assertEquals(List.of("null", "bytes=100000-"), ranges);
        assertEquals(APK.length, target.length());
    }

    @Test
    public void downloadRestartsOn200AndStartsCleanAfter416OrTooMuchData() throws Exception {
        archiveSignedBy(1);
        app = App.browsing();
        offerOnTheAppPage();
        // Trace of the five downloads: half leaves 100,000 bytes; the resumed request gets 416, so
        // the file is deleted; extra then writes 200,010 bytes and reports INCOMPLETE. Because
        // that file is over size, the next request carries no Range, and half leaves 100,000 bytes
        // again. The last resume gets a plain 200 with the whole archive, which must replace the
        // partial rather than extend it, ending at 200,000 bytes.
        modes.addAll(List.of("half", "416", "extra", "half", "full"));
        attempt();
        attempt();
        assertEquals("ချိတ်ဆက်မရပါ။ Internet ကို စစ်ပြီး ပြန်စမ်းပါ။", text("updateDetail"));
        assertFalse(target.exists());
        attempt();
        assertEquals(INCOMPLETE, text("updateDetail"));
        assertEquals(APK.length + 10, target.length());
        attempt();
        attempt();
        assertEquals("တပ်ဆင်ခွင့် လိုအပ်သည်", text("updateTitle"));
        assertEquals(List.of("null", "bytes=100000-", "null", "null", "bytes=100000-"), ranges);
        assertEquals(APK.length, target.length());
    }

    @Test
    public void cancelKeepsThePartialFileAndOffersAgain() throws Exception {
        app = App.browsing();
        offerOnTheAppPage();
        String fresh = text("updateDetail");
        modes.add("stall");
        tap("updatePrimary");
        // Waits for progress above 0%, so part of the stalled body is in the file before the
        // download is cancelled.
        until(() -> text("updateTitle").startsWith("Update ယူနေသည်… ") && !text("updateTitle").endsWith(" 0%"));
        tap("updateSecondary");
        // Releasing the stall after the cancel lets the server thread finish.
        resume.countDown();
        waitFor("ZentaNex 0.5.0 ရပါပြီ");
        assertTrue(target.length() > 0 && target.length() < APK.length);
        // After the cancel the offer returns with extra text ahead of the fresh detail, and the
        // partial file is kept.
        assertTrue(text("updateDetail").endsWith(fresh) && !text("updateDetail").equals(fresh));
    }

    @Test
    public void anotherSignatureIsRefusedWithoutRetry() throws Exception {
        // Certificate 2 differs from the installed 1: the file is deleted, no primary button
        // shows, and the detail points to the app page on the web.
        archiveSignedBy(2);
        app = App.browsing();
        offerOnTheAppPage();
        tap("updatePrimary");
        waitFor("Update မရပါ");
        assertTrue(text("updateDetail").contains("nimbus.example/app"));
        assertEquals("", text("updatePrimary"));
        assertFalse(target.exists());
    }

    @Test
    public void installWritesASessionAndFollowsItsStatus() throws Exception {
        archiveSignedBy(1);
        app = App.browsing();
        offerOnTheAppPage();
        tap("updatePrimary");
        waitFor("တပ်ဆင်ခွင့် လိုအပ်သည်");
        // Installs from unknown sources are not yet allowed, so this tap opens that settings
        // screen.
        tap("updatePrimary");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(app.activity()).getNextStartedActivity().getAction());
        List<Boolean> committed = new CopyOnWriteArrayList<>();
        context.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) {
                committed.add(success);
            }
        });
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // After the permission is granted, pausing and resuming makes the activity check again and
        // start the install session.
        app.controller.pause().resume();
        waitFor("တပ်ဆင်နေသည်…");
        // The shadow installer reports the committed session through the callback above; exactly
        // one successful commit is expected.
        until(() -> !committed.isEmpty());
        assertEquals(List.of(true), committed);

        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Status intents arrive through onNewIntent: pending user action starts the prompt intent
        // it carries, aborted changes the title, and success hides the card and deletes the file.
        app.controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, prompt));
        assertEquals(prompt.getAction(), shadowOf(app.activity()).getNextStartedActivity().getAction());
        app.controller.newIntent(status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("Update ကို ရပ်လိုက်သည်", text("updateTitle"));
        app.controller.newIntent(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals(View.GONE, app.chrome().updateCard.getVisibility());
        assertFalse(target.exists());

        // A status intent can also start a new activity; incompatible shows the status message and
        // no retry button.
        App relaunched = new App(status(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
                .setClass(context, MainActivity.class).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "too old"));
        app = relaunched;
        assertEquals("Android က တပ်ဆင်၍ မရပါ: too old", text("updateDetail"));
        assertEquals("", text("updatePrimary"));
    }

    private static Intent status(int status) {
        return new Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}
