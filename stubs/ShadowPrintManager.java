/*
 * Stand-in for the system's print spooler and print dialog, which Robolectric does not have (its
 * PrintManager.print does nothing). print() drives the adapter as the dialog would: onStart,
 * onLayout on A4, onWrite of all pages into a file, onFinish. The file is named after the
 * document, with .png for .pdf (ShadowPdfDocument writes images), in the folder that the system
 * property lorvanex.print.dir names (default target/prints); a failed write leaves no file.
 */
package com.lorvanex.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File folder = new File(System.getProperty("lorvanex.print.dir", "target/prints"));
        folder.mkdirs();
        CancellationSignal signal = new CancellationSignal();
        PrintAttributes page = attributes != null ? attributes : new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("default", "default", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // Runs the adapter before returning; PrintManager returns at once and its dialog calls the
        // adapter later.
        adapter.onStart();
        adapter.onLayout(null, page, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                File file = new File(folder, info.getName().replaceAll("\\.pdf$", "") + ".png");
                try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, signal, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFailed(CharSequence error) { file.delete(); }
                        @Override public void onWriteCancelled() { file.delete(); }
                    });
                } catch (IOException error) {
                    file.delete();
                }
            }
        }, new Bundle());
        adapter.onFinish();
        // PrintManager returns a PrintJob here instead.
        return null;
    }
}
