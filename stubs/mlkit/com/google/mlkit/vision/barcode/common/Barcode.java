// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning-common): one decoded code and its
// raw text, as the ZXing-backed scanner stand-in reports it.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;

    public Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }
}
