/*
 * Starts the game under Robolectric and prints what the engine stand-in received. Not a test:
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dstore=amazon]
 */
package com.pelrorix.engine.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        boolean amazon = "amazon".equalsIgnoreCase(System.getProperty("store", "google"));
        GameHost.registerStores();
        if (amazon) {
            GameHost.useAmazonStore();
        }
        System.out.println("Starting the " + (amazon ? "Amazon" : "Google Play") + " build");
        GameHost.start(amazon);
        System.out.println("The engine received, in order:");
        for (String call : EngineStandIn.calls()) {
            System.out.println("  " + call);
        }
    }
}
