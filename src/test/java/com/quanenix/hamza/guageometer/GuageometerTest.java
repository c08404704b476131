/*
 * Robolectric tests that drive the whole app through StartApp.read. Each test types in a car,
 * answers the camera with a bitmap, and inspects the ProcessActivity that opens. gauge paints a
 * synthetic dial: a white needle and nine white ticks on black. percent parses the shown result
 * and checks that its litres match the percent of 12 gallons. The tests cover needle angles,
 * reactions, photo shape, a blank model, zero capacity, a picture with no gauge, the share text
 * and starting over.
 */
package com.quanenix.hamza.guageometer;

import static com.quanenix.hamza.guageometer.StartApp.read;
import static com.quanenix.hamza.guageometer.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuageometerTest {

    /**
     * 12 × 3.78541 ≈ 45.42 litres, the capacity every test types as "12".
     */
    static final double LITRES_IN_12_GALLONS = 12 * 3.78541;

    /**
     * Square 312×312 picture.
     */
    static Bitmap gauge(double needleDegrees) {
        return gauge(needleDegrees, 312);
    }

    /** A gauge as a camera would see it, 312 wide: nine ticks from upper left (empty) to upper right (full). */
    static Bitmap gauge(double needleDegrees, int height) {
        // Row-major pixels: index i is row i / 312, column i % 312.
        int[] pixels = new int[312 * height];
        for (int i = 0; i < pixels.length; i++) {
            // dx and dy are measured from a pivot at column 156 and row height − 102, with dy
            // positive upward. For height 312 the pivot is row 210; for height 216 it is row 114.
            // The dial keeps the same pixel size either way.
            double dx = i % 312 - 156, dy = height - 102 - i / 312;
            // Needle from the pivot out to radius 100, 1 px either side.
            boolean white = near(dx, dy, needleDegrees, 0, 100, 1);
            for (int t = 0; t < 9; t++) {
                // Tick t sits at 135 − 11.25t degrees. That gives 135° for t = 0 (upper left), 90°
                // for t = 4 (straight up) and 45° for t = 8 (upper right), each spanning radii
                // 110–130.
                white |= near(dx, dy, 135 - 90 * t / 8.0, 110, 130, 3);
            }
            pixels[i] = white ? Color.WHITE : Color.BLACK;
        }
        return Bitmap.createBitmap(pixels, 312, height, Bitmap.Config.ARGB_8888);
    }

    /** Whether (dx, dy) lies on the bar from radius r0 to r1 at the angle, halfWidth either side. */
    static boolean near(double dx, double dy, double degrees, double r0, double r1, double halfWidth) {
        double a = Math.toRadians(degrees);
        // along is the projection onto the angle's unit vector, so points behind the pivot (along
        // < 0) are excluded.
        double along = dx * Math.cos(a) + dy * Math.sin(a);
        // The second term is the perpendicular distance from the bar's line. At 90°, the point (2,
        // 50) gives along 50 and distance 2.
        return along >= r0 && along <= r1 && Math.abs(dy * Math.cos(a) - dx * Math.sin(a)) <= halfWidth;
    }

    /** The percent shown, after checking that the litres shown are that share of 12 gallons. */
    static double percent(ProcessActivity process) {
        String result = text(process, R.id.result);
        // Expects a form such as "22.71L(50.00)%": two decimals on both numbers.
        assertTrue(result, result.matches("\\d+\\.\\d\\dL\\(\\d+\\.\\d\\d\\)%"));
        double litres = Double.parseDouble(result.substring(0, result.indexOf('L')));
        double percent = Double.parseDouble(result.substring(result.indexOf('(') + 1, result.indexOf(')')));
        // For 50.00 percent the litres must be 22.71 ± 0.01.
        assertEquals(percent / 100 * LITRES_IN_12_GALLONS, litres, 0.01);
        return percent;
    }

    @Test
    public void readsTheNeedleWithTheCarAndAReaction() {
        // On a linear scale from 135° (0%) to 45° (100%), 50° is about 94%.
        ProcessActivity full = read("Toyota", "corolla", "12", gauge(50));
        assertEquals("Your Toyota Corolla has", text(full, R.id.car));
        assertTrue(percent(full) > 85);
        assertEquals("Throttle On!", text(full, R.id.reaction));
        assertEquals(View.VISIBLE, full.findViewById(R.id.tweet).getVisibility());

        // 100° is (135 − 100) / 90 ≈ 39%.
        ProcessActivity low = read("Toyota", "corolla", "12", gauge(100));
        double lowPercent = percent(low);
        assertTrue(lowPercent >= 25 && lowPercent < 50);
        assertEquals("Running Low!", text(low, R.id.reaction));

        // 130° is about 6%.
        ProcessActivity empty = read("Toyota", "corolla", "12", gauge(130));
        assertTrue(percent(empty) < 15);
        assertEquals("Crap!", text(empty, R.id.reaction));
    }

    @Test
    public void uprightNeedleReadsHalfTheTank() {
        assertEquals(50, percent(read("Toyota", "corolla", "12", gauge(90))), 5);
    }

    @Test
    public void widePhotoReadsLikeASquareOne() {
        // 312×216 is wider than tall, yet it must read within 5 points of the square picture.
        assertEquals(percent(read("Toyota", "corolla", "12", gauge(110))),
                percent(read("Toyota", "corolla", "12", gauge(110, 216))), 5);
    }

    @Test
    public void readsWithoutAModel() {
        assertTrue(percent(read("Toyota", "", "12", gauge(50))) > 85);
    }

    @Test
    public void missingCapacityShowsNoReading() {
        // Capacity "0" must produce this message and hide the tweet button.
        ProcessActivity process = read("Toyota", "corolla", "0", gauge(50));
        assertEquals("Poor network connection", text(process, R.id.result));
        assertEquals(View.GONE, process.findViewById(R.id.tweet).getVisibility());
    }

    @Test
    public void pictureWithoutGaugeSaysSo() {
        // Every pixel is 0, so there is no needle and no tick.
        ProcessActivity process = read("Toyota", "corolla", "12",
                Bitmap.createBitmap(new int[312 * 312], 312, 312, Bitmap.Config.ARGB_8888));
        assertEquals("Could not read the gauge", text(process, R.id.result));
        assertEquals(View.GONE, process.findViewById(R.id.tweet).getVisibility());
    }

    @Test
    public void tweetSharesTheReading() {
        ProcessActivity process = read("Toyota", "corolla", "12", gauge(50));
        String result = text(process, R.id.result);
        process.findViewById(R.id.tweet).performClick();
        Intent share = shadowOf(process).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The result's "L(…)%" is rewritten as "(…%)" and placed between the reaction, the car and
        // the fixed suffix.
        assertEquals("Throttle On! My Toyota Corolla has " + result.replace("L(", "(").replace(")%", "%)")
                + " litres left | #DashBoard by @sampledev", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startOverForgetsTheCapacityAndClearsTheTask() {
        ProcessActivity process = read("Toyota", "corolla", "12", gauge(50));
        process.findViewById(R.id.start_over).performClick();
        // Resetting FUEL_CAP to "0" puts the next reading in the zero-capacity case.
        assertEquals("0", process.getSharedPreferences("CAR_DATA", Context.MODE_PRIVATE).getString("FUEL_CAP", null));
        Intent main = shadowOf(process).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Both flags are required exactly, so MainActivity starts in a fresh task with the old
        // activities cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }
}
