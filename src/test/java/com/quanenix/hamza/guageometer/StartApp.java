package com.quanenix.hamza.guageometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app on its host here, Robolectric, and does the host's part: types the car into
 * MainActivity, clicks its button, answers the camera with a picture file, opens the
 * ProcessActivity that MainActivity asks for and prints what it shows. Not part of the test run:
 * mvn -q test -Dtest=StartApp -Dbrand=Toyota -Dmodel=corolla -Dgallons=12 -Dpicture=docs/gauge.png
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static ProcessActivity read(String brand, String model, String gallons, Bitmap picture) {
        // setup() runs create, start and resume, so the views exist before the text is typed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.brand)).setText(brand);
        ((EditText) main.findViewById(R.id.model)).setText(model);
        ((EditText) main.findViewById(R.id.fuel_cap)).setText(gallons);
        // The click stores CAR_DATA and calls startActivityForResult. Robolectric only records the
        // camera intent and launches nothing.
        main.findViewById(R.id.take_picture).performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        if (camera == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction())) {
            throw new IllegalStateException("MainActivity asked for no picture");
        }
        // The picture goes under "data" as a camera thumbnail would. onActivityResult then writes
        // the file and starts ProcessActivity.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // ProcessActivity is built from the intent MainActivity started, so it gets the "image"
        // extra.
        return Robolectric.buildActivity(ProcessActivity.class, shadow.getNextStartedActivity()).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        // Missing brand, model or gallons properties become empty strings.
        ProcessActivity process = read(System.getProperty("brand", ""), System.getProperty("model", ""),
                System.getProperty("gallons", ""), BitmapFactory.decodeFile(System.getProperty("picture")));
        System.out.println(text(process, R.id.car));
        System.out.println(text(process, R.id.result));
        System.out.println(text(process, R.id.reaction));
        System.out.println("Tweet " + (process.findViewById(R.id.tweet).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
