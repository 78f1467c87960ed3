/*
 * Robolectric tests of the staff load screen: parsing typed parcel labels, switching route,
 * printing a load receipt and adding labels through the camera scanner. The label field is found
 * by its hint, which is the sample label in LABELS. Each rule is checked by the message or count
 * it puts on screen. Printing is checked through the PNG that the PdfDocument shadow writes, and
 * scanning by feeding the shadow camera synthetic preview frames that carry a QR code.
 */
package com.lorvanex.customer;

import static com.lorvanex.customer.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StaffTest {
    /**
     * Serves both as the field's hint and as a valid label on the default route.
     */
    static final String LABELS = "ZR-CN260001:1";

    static MainActivity staff() { MainActivity activity = open(); activity.show("Staff"); settle(); return activity; }

    /**
     * Builds count distinct labels of one parcel, numbered from 1, one per line. labels(201) is
     * one item over the trip limit.
     */
    static String labels(int count) { StringBuilder text = new StringBuilder(); for (int i = 1; i <= count; i++) text.append("ZR-CN260001:").append(i).append('\n'); return text.toString(); }

    @Test public void labelsAreCountedOnTheChosenRouteAndEachFaultIsShown() {
        MainActivity activity = staff();
        // Lowercase is accepted, commas and spaces both separate labels, and the repeated item 1
        // counts once, which gives 2.
        type(activity, LABELS, "zr-cn260001:1, ZR-CN260001:2 ZR-CN260001:1");
        assertTrue(text(activity).contains("2 numbered items"));
        // Each row pairs an input with its expected message: a parcel of the other route, a number
        // too short to be a parcel label, and 201 items.
        String[][] faults = {{"ZR-TZ260002:1", "This parcel belongs to another route. Switch routes in Staff."}, {"ZR-CN26:1", "Scan a numbered parcel label, such as ZR-CN260001:1."}, {labels(201), "A trip can contain at most 200 items."}};
        for (String[] fault : faults) { type(activity, LABELS, fault[0]); assertTrue(fault[1], text(activity).contains(fault[1])); }
        // After the route is switched, labels with the other route's prefix are accepted.
        tap(activity, "Dar es Salaam → Zambia route");
        type(activity, LABELS, "ZR-TZ260002:1");
        assertTrue(text(activity).contains("1 numbered items"));
    }

    @Test public void receiptPrintsFortyLabelsAPageAndNothingForABadLoad() throws Exception {
        MainActivity activity = staff();
        File receipt = new File("target/prints/Lorvanex-receipt.png"); receipt.delete();
        type(activity, LABELS, "ZR-TZ260002:1"); tap(activity, "Print load receipt");
        // A load that holds a label of the wrong route prints nothing, so no file appears.
        assertFalse(receipt.exists());
        type(activity, LABELS, labels(41)); tap(activity, "Print load receipt");
        // 41 labels at forty a page make two pages. The shadow stacks the pages top to bottom in
        // one image, so the height is two page heights of 842.
        assertEquals(2 * 842, ImageIO.read(receipt).getHeight());
    }

    @Test public void cameraScanAsksPermissionThenAddsEachNewLabelOnce() throws Exception {
        MainActivity activity = staff();
        tap(activity, "Scan parcel labels");
        // The first tap only asks for the camera permission.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers a back-facing camera with the shadow so that one is available to open.
        Camera.CameraInfo back = new Camera.CameraInfo(); back.facing = Camera.CameraInfo.CAMERA_FACING_BACK; ShadowCamera.addCameraInfo(0, back);
        tap(activity, "Scan parcel labels");
        ParcelScanner scanner = (ParcelScanner) ShadowDialog.getLatestDialog();
        SurfaceHolder surface = ((SurfaceView) find(activity, v -> v instanceof SurfaceView)).getHolder();
        // The surface callback is called directly. The camera it opens is then read back from the
        // scanner's camera field.
        scanner.surfaceCreated(surface);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // The code holds lowercase text, and the label is expected to be added in uppercase.
        byte[] frame = frame(camera, "zr-cn260001:7");
        shadowOf(camera).invokePreviewCallback(frame);
        await(activity, "Added ZR-CN260001:7");
        assertEquals("ZR-CN260001:7", field(activity, LABELS).getText().toString());
        // Three seconds of main-looper time pass before the same frame is sent again. The repeat
        // must then be refused as a duplicate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(camera).invokePreviewCallback(frame);
        await(activity, "This item is already in this load.");
        // The app goes to the background and comes back with the scanner still open.
        scanner.surfaceDestroyed(surface);
        // Destroying the surface must release the camera. Creating the surface again opens a new
        // camera, so the field is read again.
        assertTrue(shadowOf(camera).isReleased());
        scanner.surfaceCreated(surface);
        camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "ZR-CN260001:8"));
        await(activity, "Added ZR-CN260001:8");
        tap(activity, "Done scanning");
        // Closing the scanner must release that new camera as well.
        assertTrue(shadowOf(camera).isReleased());
    }

    /** A preview frame of the camera's size that shows the QR code of text. */
    static byte[] frame(Camera camera, String text) throws Exception {
        // Frames use the preview size that the camera reports, so the whole image is filled by the
        // code.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // Width times height times 3/2 is the NV21 layout: a luma plane followed by interleaved
        // chroma bytes. Chroma at 128 means no colour.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; Arrays.fill(frame, (byte) 128);
        // Only the luma plane carries the code: 0 for dark modules and 255 for light ones.
        for (int y = 0; y < size.height; y++) for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        return frame;
    }
}
