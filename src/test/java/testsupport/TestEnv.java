/*
 * Test harness that runs one content server process per JVM and resets the SDK against it.
 * server() starts that process on a free port with a new temp data folder, or, while it is still
 * alive, empties the folder so each test begins with no files. put writes files for the server to
 * serve, and events reads what it logged. initApp calls server(), clears the static SDK instances,
 * points the server_base_url preference at the server, calls init and waits through waitFor. The
 * static fields are shared by all of these, so url, put and events only give useful results after
 * server() has run.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.camera.Camera1Container;
import app.camera.CameraCapabilities;
import app.core.ui.dialog.DialogHelper;
import app.sdk.marker.analytics.Analytics;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.utils.MotionDetector;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;
import com.brilanex.sdk.Brilanex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * The stub content server (stubs/cms-server), started once per test run with a data folder that
 * each test fills, and the SDK started against it as the app starts it.
 */
public final class TestEnv {
    /**
     * Null until the first server() call; then the running process, replaced only after it has
     * died.
     */
    public static Process server;
    public static int port;
    public static File dataDir;

    /**
     * Synchronized so two callers cannot start two processes or clear the folder while it is being
     * recreated.
     */
    public static synchronized String server() throws Exception {
        if (server == null || !server.isAlive()) {
            dataDir = Files.createTempDirectory("cms").toFile();
            // Binding to port 0 makes the OS pick a free port. The socket is closed again so the
            // server process can bind that port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + "/bin/java";
            // Runs the server source file with the JDK running the tests (single-file source
            // launch), with a path relative to the working directory. Tests must therefore run
            // from the project root.
            server = new ProcessBuilder(java, "stubs/cms-server/CmsServer.java", String.valueOf(port), dataDir.getPath())
                    .redirectErrorStream(true).start();
            // Blocks until the process prints its first line, the listening message printed after
            // the server has started. stderr is merged in, so a usage error also unblocks.
            new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            final Process started = server;
            // started pins this process, so a later restart does not change what the hook destroys
            // at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        } else {
            try (Stream<java.nio.file.Path> files = Files.walk(dataDir.toPath())) {
                // Reverse order puts children before their parents, e.g.
                // apps/1001/appMarkers.json, then apps/1001, then apps, so each directory is
                // already empty when it is deleted. dataDir itself is kept.
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .filter(f -> !f.equals(dataDir)).forEach(File::delete);
            }
        }
        return url();
    }

    public static String url() {
        // Uses the port of the last start, so it is port 0 before server() has run.
        return "http://127.0.0.1:" + port;
    }

    /**
     * path is relative to dataDir, e.g. "apps/1001/appMarkers.json" for the app data route.
     * Missing parent folders are created, and an existing file is overwritten.
     */
    public static void put(String path, String content) throws Exception {
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String events() throws Exception {
        File file = new File(dataDir, "events.log");
        // Empty when nothing has been logged since the folder was last cleared.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * A fresh SDK: the singletons of an earlier test are dropped, the server setting points at
     * the stub, and Brilanex.init runs as MainActivity runs it. Returns once the first data load
     * and the first settings load are over.
     */
    public static Application initApp() throws Exception {
        String url = server();
        // Clears the static instances left by an earlier test, and forces the Camera1 path, before
        // init runs.
        DataManager.mInstance = null;
        SettingsHelper.instance = null;
        RecentScansContainer.mInstance = null;
        Analytics.instance = null;
        DialogHelper.instance = null;
        CameraContainer.instance = null;
        CameraContainer.apiType = CameraContainer.ApiType.Camera1;
        Camera1Container.sharedInstance = null;
        CameraCapabilities.instance = null;
        MotionDetector.instance = null;
        SensorOrientationChecker.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // Written before init so the SDK reads the current server URL, not one from an earlier
        // test.
        app.getSharedPreferences(SettingsHelper.PREFERENCES_NAME, 0).edit().putString("server_base_url", url).commit();
        // App id 1001 and token "mimo-token" match the ApplicationID and ApplicationToken in
        // appMarkers().
        Brilanex.init(app, 1001, "mimo-token", null);
        waitFor(() -> DataManager.getInstance().getState() == DataManager.State.Idle
                && SettingsHelper.getInstance().getStatePreferences().contains("settings_info"));
        return app;
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms. Each round idles the looper, then checks, then sleeps 20 ms,
        // so main-thread callbacks are delivered before every check. fail throws an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /**
     * The application data of app 1001: marker set 12 ("Beta", a demo interactive ad with an
     * image) and marker set 7 ("alpha").
     */
    public static String appMarkers() {
        // The image URL is built from url(), so this must be called after server() to carry the
        // live port.
        return "{\"app\":{\"ApplicationID\":\"1001\",\"ApplicationToken\":\"mimo-token\"},"
                + "\"marker12\":[{\"AppPlugMarkerID\":\"a1\",\"MarkerID\":\"12\",\"MarkerName\":\"Beta\",\"IsDemoMarker\":\"1\","
                + "\"marker\":{\"MarkerName\":\"Beta\",\"MarkerValue\":\"1111\"},"
                + "\"ActionSets\":[{\"ActionSetID\":\"s1\",\"ActionSetType\":1,\"ActionSetOrder\":0,\"ActionSetImage\":\"" + url() + "/img/beta.png\"}]}],"
                + "\"marker7\":[{\"AppPlugMarkerID\":\"b1\",\"MarkerID\":\"7\",\"MarkerName\":\"alpha\","
                + "\"marker\":{\"MarkerName\":\"alpha\",\"MarkerValue\":\"2222\"}}]}";
    }
}
