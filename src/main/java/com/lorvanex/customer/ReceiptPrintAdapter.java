/*
 * Turns a list of text lines into a multi-page PDF for the Android print framework. onLayout
 * reports the page count handed in by the caller. onWrite draws only the pages inside the
 * requested ranges, 40 lines each, streams the PDF to the print destination and reports exactly
 * the pages it made. Cancellation is checked before each page, and the PdfDocument is closed on
 * every exit path.
 */
package com.lorvanex.customer;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * lines is a list of strings laid out 40 to a page; pageCount comes from the caller and must
 * cover lines.size().
 */
class ReceiptPrintAdapter extends PrintDocumentAdapter {
    final MainActivity activity;
    final List<String> lines;
    final int pageCount;

    ReceiptPrintAdapter(MainActivity activity, int pages, List<String> lines) {
        this.activity = activity;
        pageCount = pages;
        this.lines = lines;
    }

    @Override
    public void onLayout(
        PrintAttributes oldAttrs,
        PrintAttributes newAttrs,
        CancellationSignal cancel,
        LayoutResultCallback result,
        Bundle metadata
    ) {
        // true tells the framework the layout has changed, so it may ask for a fresh write.
        if (cancel.isCanceled()) result.onLayoutCancelled();
        else result.onLayoutFinished(
            new PrintDocumentInfo.Builder("Lorvanex-receipt.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build(),
            true
        );
    }

    @Override
    public void onWrite(
        PageRange[] ranges,
        ParcelFileDescriptor destination,
        CancellationSignal cancel,
        WriteResultCallback result
    ) {
        PdfDocument pdf = new PdfDocument();
        List<PageRange> generated = new ArrayList<>();
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setTextSize(12);
            paint.setColor(activity.ink);
            for (int i = 0; i < pageCount; i++) {
                if (cancel.isCanceled()) {
                    result.onWriteCancelled();
                    return;
                }
                boolean wanted = false;
                // A page is wanted when any requested range contains its zero-based index;
                // PageRange.ALL_PAGES covers every index.
                for (PageRange range : ranges) {
                    if (i >= range.getStart() && i <= range.getEnd()) {
                        wanted = true;
                    }
                }
                if (!wanted) continue;
                // PDF page numbers start at 1, hence i + 1; the size is given in points.
                PdfDocument.Page page = pdf.startPage(
                    new PdfDocument.PageInfo.Builder(595, 842, i + 1).create()
                );
                // 40 lines per page
                int start = i * 40;
                int end = Math.min(lines.size(), start + 40);
                // y % 40 is the row within the page: line index 85 is row 5 of the third page,
                // drawn at baseline 48 + 5 × 18 = 138.
                for (int y = start; y < end; y++) {
                    page.getCanvas().drawText(
                        lines.get(y),
                        36,
                        48 + (y % 40) * 18,
                        paint
                    );
                }
                pdf.finishPage(page);
                // Records each page actually written, so onWriteFinished reports only what was
                // produced.
                generated.add(new PageRange(i, i));
            }
            try (FileOutputStream stream = new FileOutputStream(
                destination.getFileDescriptor()
            )) {
                pdf.writeTo(stream);
            }
            result.onWriteFinished(
                generated.toArray(new PageRange[0])
            );
        } catch (Exception warning) {
            // Any failure, including a write error on the destination, reports one fixed message
            // to the print framework.
            result.onWriteFailed("Could not create receipt PDF");
        } finally {
            // Also runs after a cancel, because the early return still passes through finally.
            pdf.close();
        }
    }
}
