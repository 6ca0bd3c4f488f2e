/*
 * The host's part of a start under Robolectric: what Android's launcher and the two app stores
 * would do. Used by Launch and by the tests.
 */
package com.pelrorix.engine.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.StandInBillingService;
import com.telvator.bfglib.bfgSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Currency;

public final class GameHost {
    public static final String PRODUCT = "com.telvator.mwchgoogfree.ceunlock";

    private GameHost() {}

    /** Both stores sell the unlock, unpaid. */
    public static void registerStores() {
        StandInBillingService.register();
        StandInBillingService.addProduct(PRODUCT, "0.99", "USD", "Unlock", "Unlock the full game");
        PurchasingService.addProduct(new Product(PRODUCT, ProductType.ENTITLED,
                new Price(new BigDecimal("0.99"), Currency.getInstance("USD")), "Unlock", "Unlock the full game"));
    }

    /** The Amazon build: setting app_store "amazon", and GameVersion VERSION_AMAZON once the splash made the helper. */
    public static void useAmazonStore() {
        bfgSettings.initialize(RuntimeEnvironment.getApplication());
        bfgSettings.set("app_store", "amazon");
        bfgSettings.write();
    }

    /** Launches the splash as the launcher does, follows it into MainActivity and runs it to resumed. */
    public static ActivityController<MainActivity> start(boolean amazon) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        if (amazon) {
            VersionHelper.sharedInstance().GameVersion = VersionHelper.VERSION_AMAZON;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return main;
    }

    /** Lets the billing helper's background work and its answers on the main thread finish. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
