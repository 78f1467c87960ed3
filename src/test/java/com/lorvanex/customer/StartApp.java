package com.lorvanex.customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start here (not a test): opens MainActivity against the stub API and prints its screen once the session call is answered. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Fails like any test if the welcome text does not show within 15 s.
     */
    @Test public void start() {
        MainActivity activity = Screen.open();
        Screen.await(activity, "Welcome back");
        System.out.println("API: " + MainActivity.API + "\n--- screen ---\n" + Screen.text(activity));
    }
}
