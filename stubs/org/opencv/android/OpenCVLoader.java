/*
 * Stand-in for OpenCV's Android loader, whose native part is built for Android only. It loads
 * the desktop OpenCV library of org.openpnp:opencv, which holds the org.opencv.core and imgproc
 * classes the app uses.
 */
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
