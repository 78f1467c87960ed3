/*
 * Robolectric tests of the signed-in customer flows against the stub API server that Screen
 * starts: signing in and out, setting a password with an SMS code, saving a review and printing a
 * parcel label. Replies arrive on worker threads, so every step that calls the server is followed
 * by an await on the text it should produce. The SMS code is taken from Screen.smsCode, which is
 * fed by the stub server's output. The printed label is read back from the PNG file that the
 * PdfDocument test shadow writes.
 */
package com.lorvanex.customer;

import static com.lorvanex.customer.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerAccountTest {
    @Test public void signInChecksFieldsAndPasswordListsShipmentsTracksRefreshesAndSignsOut() {
        MainActivity activity = open(); await(activity, "Welcome back");
        tap(activity, "Sign in  →");
        // An empty form is refused with a prompt before anything is sent.
        assertTrue(text(activity).contains("Enter your phone number and password."));
        type(activity, "0970 000 000", "0970 000 001"); type(activity, "At least 8 characters", "wrong-pass");
        tap(activity, "Sign in  →"); await(activity, "Wrong phone number or password.");
        type(activity, "At least 8 characters", "cargo-pass-1"); tap(activity, "Sign in  →");
        await(activity, "2 shipment(s)");
        // The phone number, typed with spaces and a leading zero, is shown in international form
        // with a + prefix.
        assertTrue(text(activity).contains("Signed in as +260970000001"));
        assertTrue(text(activity).contains("Item 2 · Kitchen appliances"));
        assertTrue(text(activity).contains("Item 1 · Car tyres"));
        // Refresh reloads the list from the server, and the count must still read 2.
        tap(activity, "Refresh parcels"); await(activity, "2 shipment(s)");
        tap(activity, "Track shipment"); await(activity, "LIVE SHIPMENT");
        // Tracking from the parcel list switches to the Track page with the item's number already
        // filled in.
        assertEquals("ZR-CN260001", field(activity, "e.g. ZR-CN260001").getText().toString());
        tab(activity, "My parcels"); await(activity, "2 shipment(s)");
        tap(activity, "Sign out"); await(activity, "Welcome back");
        // After sign-out, the page must stay signed out when it is left and then revisited.
        tab(activity, "Track"); tab(activity, "My parcels"); await(activity, "Welcome back");
    }

    @Test public void smsCodeSetsANewPasswordOnlyWithTheFormFilledAndTheRightCode() {
        MainActivity activity = open(); await(activity, "Welcome back");
        tap(activity, "Create password / Forgot password?");
        type(activity, "0970 000 000", "0970 000 002"); tap(activity, "Send verification code");
        await(activity, "Code sent. It expires in 10 minutes.");
        // Polls for up to five seconds for Screen's reader thread to pick up the code that the
        // stub prints. If none arrives, code stays null and the next line fails.
        for (long end = System.currentTimeMillis() + 5000; smsCode == null && System.currentTimeMillis() < end; ) settle();
        // wrong is any six-digit code that differs from the real one.
        String code = smsCode, wrong = code.equals("000000") ? "111111" : "000000";
        // Both password fields share one hint, so they are collected in view order: the new
        // password first, the confirmation second.
        List<EditText> passwords = views(activity).stream().filter(v -> v instanceof EditText && "At least 8 characters".equals(String.valueOf(((EditText) v).getHint()))).map(v -> (EditText) v).collect(Collectors.toList());
        // Each row is code, password and confirmation: passwords too short, passwords not
        // matching, and a five-digit code. Every row must be refused with the same message.
        String[][] refused = {{code, "short", "short"}, {code, "new-pass-2", "new-pass-3"}, {"12345", "new-pass-2", "new-pass-2"}};
        for (String[] form : refused) {
            type(activity, "6-digit code", form[0]); passwords.get(0).setText(form[1]); passwords.get(1).setText(form[2]);
            tap(activity, "Save password");
            assertTrue(text(activity).contains("Enter the 6-digit code and matching passwords of at least 8 characters."));
        }
        // Both password fields already hold new-pass-2 from the last refused row, so only the code
        // is wrong, and the server's rejection must show.
        type(activity, "6-digit code", wrong); passwords.get(1).setText("new-pass-2"); tap(activity, "Save password");
        await(activity, "The code is wrong or has expired.");
        type(activity, "6-digit code", code); tap(activity, "Save password");
        await(activity, "Password saved. Sign in with your new password.");
        // The number is given with the country code and without +, and it must still sign in to
        // the same account.
        signIn(activity, "260970000002", "new-pass-2");
        await(activity, "1 shipment(s)");
    }

    @Test public void reviewNeedsARatingThenIsListedOnTheReviewsPage() {
        MainActivity activity = open(); activity.show("Reviews");
        await(activity, "No reviews submitted yet.");
        signIn(activity, "0970000001", "cargo-pass-1"); await(activity, "2 shipment(s)");
        tap(activity, "Save review");
        assertTrue(text(activity).contains("Choose a rating first."));
        // Position 5 is shown later as five stars. With nothing chosen, the save above was
        // refused.
        Spinner rating = find(activity, v -> v instanceof Spinner); rating.setSelection(5); settle();
        type(activity, "Tell us about your shipment", "Quick and careful delivery"); tap(activity, "Save review");
        await(activity, "Review saved.");
        activity.show("Reviews"); await(activity, "1 review(s)");
        assertNotNull(labelled(activity, "★★★★★  ZR-CN260001"));
        assertNotNull(labelled(activity, "Quick and careful delivery"));
    }

    @Test public void printLabelWritesAQrCodeOfTheItemsLabel() throws Exception {
        MainActivity activity = open();
        signIn(activity, "0970000001", "cargo-pass-1"); await(activity, "2 shipment(s)");
        // Any file left from an earlier run is deleted first, so a stale copy cannot make the test
        // pass.
        File printed = new File("target/prints/Lorvanex-ZR-CN260001:2.png"); printed.delete();
        // The second Print label button on screen is expected to print item 2's label.
        views(activity).stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals("Print label")).skip(1).findFirst().get().performClick();
        BufferedImage page = ImageIO.read(printed);
        int[] pixels = page.getRGB(0, 0, page.getWidth(), page.getHeight(), null, 0, page.getWidth());
        // The whole page is decoded as a QR code, and it must read exactly the tracking number and
        // the item index.
        assertEquals("ZR-CN260001:2", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)))).getText());
    }
}
