/*
 * Stand-in for Android's PdfDocument, whose native document Robolectric does not have (startPage
 * throws "document is closed!"). Each page draws on a white bitmap of the page's size; writeTo
 * stacks the pages top to bottom and writes them as one PNG image. Needs graphicsMode=NATIVE.
 */
package com.lorvanex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pages.add(bitmap);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * This does nothing here. Android's finishPage throws when the page is not the one currently
     * started.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) {
        int width = 1, height = 0;
        for (Bitmap page : pages) { width = Math.max(width, page.getWidth()); height += page.getHeight(); }
        Bitmap sheet = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        int top = 0;
        for (Bitmap page : pages) { canvas.drawBitmap(page, 0, top, null); top += page.getHeight(); }
        sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    @Implementation
    protected void close() {
    }
}
