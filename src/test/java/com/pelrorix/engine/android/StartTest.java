/*
 * Tests the start-up and lifecycle wiring between MainActivity and the native engine: the order of
 * state calls on a cold start, the redirect to the splash, unlock and rating files read at the
 * next start, pause and resume forwarding, restart and exit, the name keyboard, asset and
 * expansion-file lookups, sensors, orientation, keys and renderer callbacks. Most tests start the
 * game, act through the activity or its static entry points, and compare calls(), the recorded
 * native calls, with expected strings. restart() tears the activity down through its controller
 * and resets process state, so the next start reads the persisted files as a fresh launch would.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telvator.bfglib.bfgpromodashboard.bfgMoreGamesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StartTest extends GameTestBase {

    /**
     * Checks that expected appears in calls as a subsequence: each search begins just after the
     * previous match, so other calls may sit in between. For example, with calls [a, x, b] and
     * expected a, b: a is found at 0 and from becomes 1, then b is found at 1 in the sublist and
     * from becomes 3.
     */
    private static void assertInOrder(List<String> calls, String... expected) {
        int from = 0;
        for (String call : expected) {
            int at = calls.subList(from, calls.size()).indexOf(call);
            assertTrue(call + " after position " + from + " in " + calls, at >= 0);
            // at is relative to the sublist, so it is added to from, plus one to skip the match.
            from += at + 1;
        }
    }

    private MainActivity restart() {
        main.pause().stop().destroy();
        resetProcess();
        return start(false);
    }

    @Test
    public void coldStartTellsTheEngineItsState() {
        start(false);
        // The engine must learn the rating, unlock and connection states before nativeInitApp, in
        // this order.
        assertInOrder(calls(), "nativeRate(0)", "nativeIsUnlocked(0)", "nativeInternetConnection(1)", "nativeInitApp()");
    }

    @Test
    public void mainActivityStartedWithoutTheSplashOnlyStartsTheSplash() {
        // Only create runs; for a MainActivity launched directly, that is enough to make it finish
        // and start the splash.
        ActivityController<MainActivity> lost = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(lost.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(lost.get()).getNextStartedActivity().getComponent().getClassName());
        // The engine must not be called at all on this path.
        assertEquals(List.of(), calls());
        lost.destroy();
        start(false);
        // A later normal start still initializes the app exactly once.
        assertEquals(1, calls().stream().filter("nativeInitApp()"::equals).count());
    }

    @Test
    public void unlockAndRatingFilesAreReadAtTheNextStart() {
        MainActivity game = start(false);
        // Writes both files through wtf at the paths MainActivity exposes; the restart must read
        // them and report both flags as set.
        MainActivity.wtf.write("unlocked", MainActivity.unlockFilePath);
        MainActivity.wtf.writeRate("game rated", MainActivity.rateFilePath);
        restart();
        assertTrue(calls().contains("nativeIsUnlocked(1)"));
        assertTrue(calls().contains("nativeRate(1)"));
    }

    @Test
    public void unlockFileOutlivesASystemUpdateButNotACopyToAnotherDevice() {
        start(false);
        String fingerprint = Build.FINGERPRINT;
        MainActivity.wtf.write("unlocked", MainActivity.unlockFilePath);
        // Only the fingerprint changes, as after a system update, and the unlock file must stay
        // valid.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "updated/system/fingerprint");
        restart();
        // Restored right after the restart, so later code sees the real fingerprint.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        assertTrue(calls().contains("nativeIsUnlocked(1)"));

        String model = Build.MODEL;
        // The file is written while MODEL differs, as if it had been made on another device; with
        // the model restored, the next start must report the game as locked.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Other Phone");
        MainActivity.wtf.write("unlocked", MainActivity.unlockFilePath);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        restart();
        assertTrue(calls().contains("nativeIsUnlocked(0)"));
        assertFalse(calls().contains("nativeIsUnlocked(1)"));
    }

    @Test
    public void pauseResumeAndFocusReachTheEngineOnce() {
        MainActivity game = start(false);
        // watch registers notification names, and postings of them collect in posted.
        watch("bfg_app_pause", "bfg_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        EngineStandIn.clear();
        main.pause();
        // The full cycle of pause, focus loss, stop, restart, resume and focus gain must reach the
        // engine as one pause and one resume, and must post each notification once, in order.
        game.onWindowFocusChanged(false);
        main.stop().restart().resume();
        game.onWindowFocusChanged(true);
        assertEquals(1, calls().stream().filter("nativePause()"::equals).count());
        assertEquals(1, calls().stream().filter("nativeResume()"::equals).count());
        assertEquals(List.of("bfg_app_pause", "bfg_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"), posted);

        EngineStandIn.clear();
        // While resumed, focus changes alone still pause and resume the engine, once each.
        game.onWindowFocusChanged(false);
        game.onWindowFocusChanged(true);
        assertEquals(List.of("nativePause()", "nativeResume()"), calls());
    }

    @Test
    public void theGamesOwnScreensAreNoTripToTheBackground() {
        start(false);
        watch("bfg_app_pause", "bfg_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        // Each screen is opened in the order Android uses for a screen on top (main pauses, the
        // new screen resumes, main stops) and then closed; none of these trips may post the app
        // pause or resume notifications.
        for (Class<? extends Activity> screen : List.of(Keyboard.class, bfgMoreGamesActivity.class)) {
            main.pause();
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen).setup();
            main.stop();
            opened.pause();
            main.restart().resume();
            opened.stop().destroy();
        }
        assertEquals(List.of(), posted);
    }

    @Test
    public void restartAndEndApp() {
        MainActivity game = start(false);
        // restartApp finishes the activity and launches the splash again.
        game.restartApp();
        assertTrue(game.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        SecurityManager previous = System.getSecurityManager();
        // The manager turns System.exit into a SecurityException that carries the status;
        // checkPermission is overridden to allow everything else, including putting the previous
        // manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) {}
        });
        try {
            MainActivity.endApp();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring the manager keeps exit blocking from leaking into other tests.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void keyboardSendsTheTypedNameOnDone() {
        start(false);
        // TextFieldJava starts the keyboard from the application context, so the application's
        // shadow holds the intent.
        AndroidRenderer.TextFieldJava();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Keyboard> keyboard = Robolectric.buildActivity(Keyboard.class, intent).setup();
        EditText field = keyboard.get().findViewById(R.id.editText1);
        field.setText("Ann");
        // The Done action must send the typed name to the engine and finish the keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(calls().contains("nativeProfileName(Ann)"));
        assertTrue(keyboard.get().isFinishing());

        field = Robolectric.buildActivity(Keyboard.class, intent).setup().get().findViewById(R.id.editText1);
        field.setText("Carla");
        // A second keyboard built from the same intent receives Enter as a down and an up event;
        // the count of one means only one of the two sends the name.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, calls().stream().filter("nativeProfileName(Carla)"::equals).count());
    }

    @Test
    public void assetsAndExpansionFilesReachTheEngine() throws Exception {
        start(false);
        EUtils.loadFileFromAssets("bfg_default_settings.json");
        EUtils.loadFileFromAssets("missing.json");
        String text = new String(RuntimeEnvironment.getApplication().getAssets().open("bfg_default_settings.json").readAllBytes(), StandardCharsets.UTF_8);
        // An existing asset reaches the engine as its text and UTF-8 byte length, and a missing
        // one as null and 0.
        assertTrue(calls().contains("nativeSetLoadFileInfo(" + text + ", " + text.getBytes(StandardCharsets.UTF_8).length + ")"));
        assertTrue(calls().contains("nativeSetLoadFileInfo(null, 0)"));

        String pkg = "com.telvator.mwchgoogfree";
        // The expansion file is named main.1.<package>.obb and kept under Android/obb/<package> on
        // external storage.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        byte[] sound = "RIFF-sound-bytes".getBytes(StandardCharsets.US_ASCII);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            ZipEntry entry = new ZipEntry("sounds/click.ogg");
            // A STORED entry needs its size and CRC set before it is written; it stays
            // uncompressed and so occupies a plain byte range in the file, while the second entry
            // uses the default DEFLATED method.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(sound.length);
            CRC32 crc = new CRC32();
            crc.update(sound);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(sound);
            zip.putNextEntry(new ZipEntry("sounds/deflated.ogg"));
            zip.write(sound);
        }
        EngineStandIn.clear();
        EUtils.getFdInfo("sounds/click.ogg");
        EUtils.getFdInfo("sounds/none.ogg");
        EUtils.getFdInfo("sounds/deflated.ogg");
        // Only the stored entry gets a range; the missing entry and the compressed entry both
        // report 0, 0.
        assertEquals(List.of("nativeGetFdInfo(0, 0)", "nativeGetFdInfo(0, 0)"), calls().subList(1, calls().size()));
        // The first call's arguments are parsed as offset and length, and reading that range
        // straight from the obb must give back the exact sound bytes.
        String[] fd = calls().get(0).replaceAll("nativeGetFdInfo\\((.*)\\)", "$1").split(", ");
        byte[] read = new byte[Integer.parseInt(fd[1])];
        try (RandomAccessFile file = new RandomAccessFile(obb, "r")) {
            file.seek(Long.parseLong(fd[0]));
            file.readFully(read);
        }
        assertEquals("RIFF-sound-bytes", new String(read, StandardCharsets.US_ASCII));

        // Counts the open file descriptors of this process; 200 lookups must add fewer than 20, so
        // a lookup must not leave a descriptor open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) {
            EUtils.getFdInfo("sounds/click.ogg");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void accelerometerOrientationAndKeys() {
        MainActivity game = start(false);
        ShadowDisplay display = shadowOf(game.getWindowManager().getDefaultDisplay());
        SensorManager sensors = (SensorManager) game.getSystemService(android.content.Context.SENSOR_SERVICE);
        SensorEventBuilder builder = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        EngineStandIn.clear();
        // The same reading (1, 2, 4) is sent under four rotations: the expected list passes it
        // unchanged at 90, negates all three at 270, and gives fixed listed values at 0 with their
        // negation at 180.
        for (int rotation : new int[] {Surface.ROTATION_90, Surface.ROTATION_270, Surface.ROTATION_0, Surface.ROTATION_180}) {
            display.setRotation(rotation);
            game.onSensorChanged(builder.setValues(new float[] {1f, 2f, 4f}).build());
        }
        assertEquals(List.of("nativeAcc(1.0, 2.0, 4.0)", "nativeAcc(-1.0, -2.0, -4.0)",
                "nativeAcc(0.7, -0.35, 1.4)", "nativeAcc(-0.7, 0.35, -1.4)"), calls());

        display.setRotation(Surface.ROTATION_270);
        // At rotation 270 the lock must request reverse landscape, and unlocking returns to sensor
        // landscape.
        MainActivity.lockScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        MainActivity.unlockScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        // The static stop and start calls remove and re-register the activity as the accelerometer
        // listener.
        MainActivity.stopAccStatic();
        assertFalse(shadowOf(sensors).hasListener(game));
        MainActivity.startAccStatic();
        assertTrue(shadowOf(sensors).hasListener(game));

        EngineStandIn.clear();
        // Back (key code 4) reaches the engine as a single AndroidKey call.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("AndroidKey(4, 0, 50)"), calls());

        // Destroying the activity must also unregister the sensor listener.
        main.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(game));
    }

    @Test
    public void rendererCallbacksReachTheEngine() throws Exception {
        start(false);
        final AndroidRenderer renderer = new AndroidRenderer();
        // The callbacks run on a separate thread, as on a GL thread, and join comes before calls
        // are read; the second onSurfaceCreated must call nativeInit again for a recreated
        // surface.
        Thread gl = new Thread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 800, 480);
            renderer.onDrawFrame(null);
            renderer.onSurfaceCreated(null, null);
        });
        EngineStandIn.clear();
        gl.start();
        gl.join();
        assertEquals(List.of("nativeInit()", "nativeResize(800, 480)", "nativeSpash(0)", "nativeRender()", "nativeInit()"), calls());
    }
}
