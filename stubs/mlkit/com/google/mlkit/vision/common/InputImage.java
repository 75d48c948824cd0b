// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose detectors are native code
// that cannot run under Robolectric. It keeps what the app hands over: a bitmap or a camera frame's
// luminance (Y) plane, which the barcode scanner stand-in decodes with ZXing.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import java.nio.ByteBuffer;

public class InputImage {
    private final LuminanceSource source;

    private InputImage(LuminanceSource source) {
        this.source = source;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new InputImage(new RGBLuminanceSource(width, height, pixels));
    }

    /** The first plane of a YUV camera frame is its luminance, row by row with the plane's stride. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        int stride = plane.getRowStride();
        return new InputImage(new PlanarYUVLuminanceSource(luminance, stride, luminance.length / stride,
                0, 0, image.getWidth(), image.getHeight(), false));
    }

    public LuminanceSource luminance() {
        return source;
    }
}
