/*
 * Robolectric UI tests that drive MainActivity through the Screen helpers. They cover navigation,
 * the side menu, the price estimate, the warehouse and support contact buttons, the complaint mail
 * and the bottom bar icons. Each test opens a fresh activity and acts on it by tapping labelled
 * views, typing into fields found by hint, or clicking views found by content description. It then
 * asserts on visible text, started intents, toasts or drawn pixels. Started intents are read back
 * one at a time with getNextStartedActivity, so each assertion consumes the intent that the tap
 * just before it started.
 */
package com.lorvanex.customer;

import static com.lorvanex.customer.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The selected tab and the typed number must both survive recreate(). After recreation the old
     * activity reference is stale, so the new one is taken from the controller and settled before
     * its views are read.
     */
    @Test public void opensOnMyParcelsNavigatesAndKeepsPageAndNumberOnRecreation() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        await(activity, "Welcome back");
        assertNotNull(described(activity, "My parcels, selected"));
        // A tab's content description gains a ", selected" suffix while it is active, and that
        // suffix is how the selection is checked here.
        for (String page : new String[]{"Saved", "Estimate", "Contact", "Track"}) { tab(activity, page); assertNotNull(described(activity, page + ", selected")); }
        type(activity, "e.g. ZR-CN260001", "ZR-TZ260002");
        activity = controller.recreate().get(); settle();
        assertNotNull(described(activity, "Track, selected"));
        assertEquals("ZR-TZ260002", field(activity, "e.g. ZR-CN260001").getText().toString());
        tap(activity, "My parcels");
        await(activity, "Welcome back");
    }

    @Test public void sideMenuShowsLogoOpensEachPageAndCloses() {
        MainActivity activity = open();
        // Each pair is a menu label and a text that only the opened page shows. The menu is a
        // dialog, and every choice must dismiss it before the page shows.
        String[][] entries = {{"⌖   Track", "Track your package"}, {"★   Reviews", "Customer reviews"}, {"⚑   Complaint", "Submit a complaint"}, {"▦   Staff", "Staff · load scanning"}, {"⌂   Contact", "Our warehouses"}};
        for (String[] entry : entries) {
            tap(activity, "☰");
            // A non-null drawable proves the logo image actually loaded, not only that the view
            // exists.
            assertNotNull(((ImageView) described(activity, "Lorvanex logo")).getDrawable());
            tap(activity, entry[0]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            await(activity, entry[1]);
        }
        tap(activity, "☰");
        Dialog menu = ShadowDialog.getLatestDialog();
        // The close control is found by its description rather than its text, and tapping it must
        // dismiss the same dialog that was opened.
        described(activity, "Close menu").performClick(); settle();
        assertFalse(menu.isShowing());
    }

    @Test public void estimateRoundsHalfUpPerRouteAndPromptsOnBadInput() {
        MainActivity activity = open(); tab(activity, "Estimate");
        // 1.25 CBM at 80.333 per CBM is 100.41625, which rounds half up at two places to 100.42.
        type(activity, "Size in CBM", "1.25"); type(activity, "USD per CBM", "80.333"); tap(activity, "Calculate estimate");
        assertTrue(text(activity).contains("USD 100.42"));
        // Position 1 of the route spinner switches to the per-KG route, and the weight field is
        // expected to be empty right after the switch.
        Spinner route = find(activity, v -> v instanceof Spinner); route.setSelection(1); settle();
        assertEquals("", field(activity, "Weight in KG").getText().toString());
        // 12.5 KG at 3 per KG gives 37.5, which is shown with two decimals as 37.50.
        type(activity, "Weight in KG", "12.5"); type(activity, "K per KG", "3"); tap(activity, "Calculate estimate");
        assertTrue(text(activity).contains("K 37.50"));
        // Zero and non-numeric input both give the same prompt instead of a result.
        for (String bad : new String[]{"0", "abc"}) {
            type(activity, "Weight in KG", bad); tap(activity, "Calculate estimate");
            assertTrue(text(activity).contains("Enter positive values to calculate."));
        }
    }

    @Test public void warehousesShowThreeCardsChinaImageAndOpenCallMailDirections() {
        MainActivity activity = open(); tab(activity, "Contact");
        for (String city : new String[]{"China · Foshan", "Zambia · Lusaka", "Tanzania · Dar es Salaam"}) assertNotNull(labelled(activity, city));
        assertNotNull(((ImageView) described(activity, "China warehouse address card and map")).getDrawable());
        // The intent is a dial rather than a call, so it opens the dialer with the number filled
        // in.
        tap(activity, "Call +86 100 0000 0001");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction()); assertEquals("tel:+86 100 0000 0001", call.getDataString());
        tap(activity, "Email Li Ming");
        assertEquals("mailto:agent@warehouse.example", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, "Open directions  ↗");
        Intent directions = shadowOf(activity).getNextStartedActivity();
        // The directions link is a map search whose query is the URL-encoded warehouse address,
        // and only its beginning is compared.
        assertEquals(Intent.ACTION_VIEW, directions.getAction()); assertTrue(directions.getDataString().startsWith("https://www.google.com/maps/search/?api=1&query=No.%201%20Sample"));
    }

    @Test public void complaintNeedsNameAndTextThenWritesTheMail() {
        MainActivity activity = open(); activity.show("Complaint"); settle();
        tap(activity, "Send complaint");
        assertTrue(text(activity).contains("Enter your name and complaint details."));
        // With the form empty, the tap only shows a prompt and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        type(activity, "Full name", "Grace Banda"); type(activity, "Optional tracking number", "ZR-CN260001"); type(activity, "Describe the issue", "Box arrived wet");
        tap(activity, "Send complaint");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Subject and body are percent-encoded in the mailto URI. The subject carries the tracking
        // number, and the body starts with the name.
        assertTrue(mail.getData().toString().startsWith("mailto:sales@mail.example?subject=Lorvanex%20complaint%20%C2%B7%20ZR-CN260001&body=Name%3A%20Grace%20Banda"));
        // The issue text ends the body, after a blank line encoded as %0A%0A.
        assertTrue(mail.getDataString().endsWith("%0A%0ABox%20arrived%20wet"));
        // From here on, Robolectric starts only intents that an installed activity resolves. None
        // is registered, so the app's no-email-app message must show.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, "Send complaint");
        assertTrue(text(activity).contains("No email app available to send this complaint."));
    }

    @Test public void supportOpensWhatsAppCallsAndEmail() {
        MainActivity activity = open(); tab(activity, "Track"); tap(activity, "Ask Lorvanex for help");
        assertTrue(text(activity).contains("We are ready to help."));
        tap(activity, "Open WhatsApp");
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction()); assertEquals("https://wa.me/260900000001", whatsApp.getDataString());
        List<String> opened = new ArrayList<>();
        // Buttons are clicked in view order, so the expected list also fixes their order on
        // screen: two phone lines, then the email.
        for (android.view.View button : views(activity)) if (button instanceof android.widget.Button && ((android.widget.Button) button).getText().toString().matches("Call now|Write email")) { button.performClick(); Intent intent = shadowOf(activity).getNextStartedActivity(); opened.add(intent.getAction() + " " + intent.getDataString()); }
        assertEquals(List.of(Intent.ACTION_DIAL + " tel:+260900000001", Intent.ACTION_DIAL + " tel:+255700000002", Intent.ACTION_SENDTO + " mailto:sales@mail.example?subject=Customer%20support%20request"), opened);
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, "Write email");
        // When no handler is available, a support link falls back to a toast rather than an
        // in-screen message.
        assertEquals("No app available to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void bottomBarDrawsEachTabsFigureWhiteWhenSelected() {
        MainActivity activity = open(); tab(activity, "Estimate");
        // figures holds the expected icon kind for each tab, in the same order as tabs.
        String[] tabs = {"Track", "My parcels", "Saved", "Estimate, selected", "Contact"}; int[] figures = {0, 4, 1, 2, 3};
        for (int i = 0; i < tabs.length; i++) {
            // Each tab is a group whose first child's first child is the NavigationIcon, and its
            // private kind field chooses which figure it draws.
            NavigationIcon icon = (NavigationIcon) ((ViewGroup) ((ViewGroup) described(activity, tabs[i])).getChildAt(0)).getChildAt(0);
            assertEquals(figures[i], (int) ReflectionHelpers.getField(icon, "kind"));
            Bitmap drawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888); icon.draw(new Canvas(drawn));
            // Selected icons stroke in opaque white and the others in opaque grey. More than ten
            // pixels of that exact colour shows the figure was really drawn in it.
            int stroke = tabs[i].endsWith("selected") ? 0xffffffff : 0xff777777, strokes = 0;
            for (int x = 0; x < drawn.getWidth(); x++) for (int y = 0; y < drawn.getHeight(); y++) if (drawn.getPixel(x, y) == stroke) strokes++;
            assertTrue(tabs[i], strokes > 10);
        }
    }
}
