// Stand-in for ML Kit's BarcodeScannerOptions (play-services-mlkit-barcode-scanning): the formats a
// scanner looks for, as bit flags of Barcode.FORMAT_*.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public int getFormats() {
        return formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) formats |= more;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
