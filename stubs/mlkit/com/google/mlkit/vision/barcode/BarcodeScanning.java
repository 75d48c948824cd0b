// Stand-in for ML Kit's BarcodeScanning (play-services-mlkit-barcode-scanning), whose detector is
// native code that cannot run under Robolectric. The scanner it gives decodes QR codes with ZXing
// (com.google.zxing:core): one QR code an image, an empty list when none is found, as ML Kit reports.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        boolean qr = options.getFormats() == Barcode.FORMAT_ALL_FORMATS || (options.getFormats() & Barcode.FORMAT_QR_CODE) != 0;
        return new BarcodeScanner() {
            private boolean closed;

            @Override
            public Task<List<Barcode>> process(InputImage image) {
                if (closed) return Tasks.forException(new IllegalStateException("BarcodeScanner closed"));
                if (!qr) return Tasks.forResult(Collections.emptyList());
                try {
                    String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image.luminance())),
                            Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
                    return Tasks.forResult(List.of(new Barcode(text, Barcode.FORMAT_QR_CODE)));
                } catch (ReaderException notFound) {
                    return Tasks.forResult(Collections.emptyList());
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
