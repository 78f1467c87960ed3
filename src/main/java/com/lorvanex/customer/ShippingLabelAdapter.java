/*
 * Prints a one-page shipping label for a single parcel item through the Android print framework.
 * onLayout declares one page named after the label. onWrite draws a header, the tracking number
 * and the item details read from the item JSON, then a QR code of label from the ZXing writer, and
 * streams the PDF to the destination. The single page is always drawn and reported as all pages.
 */
package com.lorvanex.customer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * label is both the QR content and part of the PDF file name; unit is printed after the weight
 * value.
 */
class ShippingLabelAdapter extends PrintDocumentAdapter {
    final MainActivity activity;
    final String label;
    final String tracking;
    final JSONObject item;
    final String unit;

    ShippingLabelAdapter(
        MainActivity activity,
        String label,
        String tracking,
        JSONObject item,
        String unit
    ) {
        this.activity = activity;
        this.label = label;
        this.tracking = tracking;
        this.item = item;
        this.unit = unit;
    }

    @Override
    public void onLayout(
        PrintAttributes oldAttrs,
        PrintAttributes newAttrs,
        CancellationSignal cancel,
        LayoutResultCallback callback,
        Bundle metadata
    ) {
        // The page count is fixed at 1, whatever attributes the framework passes.
        if (cancel.isCanceled()) callback.onLayoutCancelled();
        else callback.onLayoutFinished(
            new PrintDocumentInfo.Builder("Lorvanex-" + label + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build(),
            true
        );
    }

    @Override
    public void onWrite(
        PageRange[] pages,
        ParcelFileDescriptor destination,
        CancellationSignal cancel,
        WriteResultCallback callback
    ) {
        PdfDocument document = new PdfDocument();
        try {
            // Cancellation is checked once, before any drawing; finally still closes the document.
            if (cancel.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            // Sizes are in PDF points; the text column on the right starts at x = 210, beside the
            // QR square on the left.
            PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(420, 595, 1).create()
            );
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(activity.ink);
            paint.setTextSize(14);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText("LORVANEX CARGO & LOGISTICS", 28, 32, paint);

            paint.setTextSize(20);
            canvas.drawText(tracking, 210, 80, paint);
            paint.setTextSize(13);
            paint.setTypeface(Typeface.DEFAULT);
            // optInt and optString give 0 or an empty string for a missing key, so a sparse item
            // prints blank fields instead of failing.
            canvas.drawText("ITEM " + item.optInt("item_number"), 210, 106, paint);
            canvas.drawText(
                "TO: " + item.optString("receiver_name"),
                210,
                142,
                paint
            );
            canvas.drawText(
                "CONTENTS: " + item.optString("description"),
                210,
                168,
                paint
            );
            // The unit comes from the caller, so the weight is printed with whatever unit label it
            // passes.
            canvas.drawText(
                "SIZE / WEIGHT: " + item.optString("weight") + " " + unit,
                210,
                194,
                paint
            );
            canvas.drawText(
                "DESTINATION: " + item.optString("destination"),
                210,
                220,
                paint
            );

            int qrSize = 160;
            // ZXing encodes label as a matrix of on and off cells, asked for at 160 by 160.
            BitMatrix qr =
                new QRCodeWriter().encode(
                    label,
                    BarcodeFormat.QR_CODE,
                    qrSize,
                    qrSize
                );
            paint.setColor(android.graphics.Color.BLACK);
            // Scale from matrix cells to page points: a matrix 160 wide gives 1 point per cell,
            // and a wider one gives smaller cells, so the code always fills the 160-point square
            // whose top-left corner is at (28, 62).
            float pixel = qrSize / (float) qr.getWidth();
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        canvas.drawRect(
                            28 + x * pixel,
                            62 + y * pixel,
                            28 + (x + 1) * pixel,
                            62 + (y + 1) * pixel,
                            paint
                        );
                    }
                }
            }

            document.finishPage(page);
            try (FileOutputStream output = new FileOutputStream(
                destination.getFileDescriptor()
            )) {
                document.writeTo(output);
            }
            // Reports all pages, since the document has exactly one.
            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (Exception writeFailure) {
            // Any failure, including a QR encoding error, reports one fixed message to the print
            // framework.
            callback.onWriteFailed("Could not create shipping label PDF");
        } finally {
            document.close();
        }
    }
}
