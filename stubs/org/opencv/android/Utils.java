/*
 * Stand-in for OpenCV's Android Utils, whose native part is built for Android only. It copies
 * pixels between an Android Bitmap and a desktop OpenCV Mat of 8-bit channels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat with the bitmap's pixels as a CV_8UC4 RGBA Mat. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a 1-, 3- (RGB) or 4-channel (RGBA) Mat's pixels into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // Unlike OpenCV's Utils, this checks neither the Mat's type nor that its size matches the
        // bitmap.
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int r = data[ch * i] & 0xff;
            int g = ch == 1 ? r : data[ch * i + 1] & 0xff;
            int b = ch == 1 ? r : data[ch * i + 2] & 0xff;
            int a = ch == 4 ? data[ch * i + 3] & 0xff : 0xff;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
