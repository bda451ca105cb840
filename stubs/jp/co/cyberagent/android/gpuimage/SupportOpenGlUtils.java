// Stand-in for jp.co.cyberagent.android.gpuimage.SupportOpenGlUtils, which no served GPUImage
// build contains. Written from its caller (ScanFragment): rgbaToNv21() turns packed pixels into YUV 4:2:0
// bytes, the Y plane (what the decoder's luminance source reads) first, then interleaved V/U.
package jp.co.cyberagent.android.gpuimage;

public final class SupportOpenGlUtils {

    private SupportOpenGlUtils() {
    }

    /**
     * Pixels packed as the caller packs them: red in bits 0-7, green 8-15, blue 16-23, alpha
     * 24-31. Returns width*height luminance bytes, followed by one V and one U byte per 2x2 block
     * (NV21 order).
     */
    public static byte[] rgbaToNv21(int[] pixels, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] yuv = new byte[width * height + chromaWidth * chromaHeight * 2];
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = pixel & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = (pixel >> 16) & 0xFF;
                yuv[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b + 128) >> 8);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int index = uvStart + ((y / 2) * chromaWidth + x / 2) * 2;
                    yuv[index] = (byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128);
                    yuv[index + 1] = (byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
