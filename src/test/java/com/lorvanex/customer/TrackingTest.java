/*
 * Robolectric tests of the Track and Saved pages against the stub API: number validation, drawing
 * a found shipment, the not-found reply and the saved-number list. Tracking replies come back on
 * worker threads, so their results are awaited by text. Checks made before any reply are read
 * right after settle.
 */
package com.lorvanex.customer;

import static com.lorvanex.customer.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Test public void malformedNumberIsRefusedAndAGoodOneDrawsTheShipmentThatSurvivesRecreation() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get(); tab(activity, "Track");
        // This number is one digit short of the pattern. It is refused with an error on the field,
        // and the button stays enabled.
        type(activity, "e.g. ZR-CN260001", "ZR-CN26001"); tap(activity, "Track shipment  →");
        assertEquals("Use a number like ZR-CN260001", field(activity, "e.g. ZR-CN260001").getError().toString());
        assertTrue(labelled(activity, "Track shipment  →").isEnabled());
        // Surrounding spaces and lowercase are accepted, and the keyboard's search action submits
        // the number just like the button.
        EditText number = field(activity, "e.g. ZR-CN260001"); number.setText(" zr-cn260001 ");
        number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(activity, "LIVE SHIPMENT");
        assertNotNull(labelled(activity, "In transit to Zambia"));
        assertNotNull(described(activity, "Shipment route map from China to Zambia"));
        assertNotNull(labelled(activity, "China → Zambia"));
        // The step already reached is bold, and the later step is not.
        assertTrue(labelled(activity, "✈  Departed China").getTypeface().isBold());
        assertFalse(labelled(activity, "⌖  Arrived at Dar es Salaam port").getTypeface().isBold());
        // The shown result must survive recreation with only a settle, and no new lookup awaited.
        activity = controller.recreate().get(); settle();
        assertNotNull(labelled(activity, "ZR-CN260001"));
        assertNotNull(labelled(activity, "In transit to Zambia"));
    }

    @Test public void unknownNumberShowsNotFound() {
        MainActivity activity = open(); tab(activity, "Track");
        type(activity, "e.g. ZR-CN260001", "ZR-TZ999999"); tap(activity, "Track shipment  →");
        await(activity, "Shipment not found. Check your tracking number.");
        // The button must be enabled again after the failed lookup.
        assertTrue(labelled(activity, "Track shipment  →").isEnabled());
    }

    @Test public void savedNumberIsListedTrackedSharedFlaggedOnChangeAndRemoved() {
        MainActivity activity = open(); tab(activity, "Track");
        type(activity, "e.g. ZR-CN260001", "ZR-TZ260002"); tap(activity, "Track shipment  →"); await(activity, "LIVE SHIPMENT");
        tap(activity, "Save tracking number");
        tab(activity, "Saved");
        assertNotNull(labelled(activity, "ZR-TZ260002"));
        tap(activity, "Share tracking number");
        // Sharing goes through a chooser, and the actual share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Track my Lorvanex shipment: ZR-TZ260002", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(activity, "Track latest status"); await(activity, "Dar es Salaam → Zambia");
        tab(activity, "Saved");
        // While the stored status matches the latest lookup, the card shows the plain hint.
        assertTrue(text(activity).contains("Keep this number ready for a quick status check."));
        // Stores a different status under status_ plus the number. After the next lookup, the card
        // must show that an update is available.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("status_ZR-TZ260002", 2).apply();
        tap(activity, "Track latest status"); await(activity, "Dar es Salaam → Zambia");
        tab(activity, "Saved");
        assertTrue(text(activity).contains("●  Shipment update available"));
        tap(activity, "View shipment update"); await(activity, "LIVE SHIPMENT");
        tab(activity, "Saved");
        tap(activity, "Remove saved shipment");
        assertTrue(text(activity).contains("No saved shipments yet."));
    }
}
