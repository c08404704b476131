/*
 * Collects a car's brand, model and fuel capacity, asks the camera app for a photo, and hands that
 * photo to ProcessActivity. The button click stores the three fields in the "CAR_DATA" preferences
 * and then starts the camera. The camera's result comes back through onActivityResult, which saves
 * the bitmap as a PNG in private storage. It then starts ProcessActivity with only the file name,
 * so the car details stay in the preferences.
 */
package com.quanenix.hamza.guageometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";
    /**
     * Request code that onActivityResult matches, so other results are ignored.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * The same name is reused, so each capture overwrites the previous picture.
     */
    static final String IMAGE_FILE = "guage.png";
    SharedPreferences sharedPreferences ;
    SharedPreferences.Editor editor ;
    EditText brand_txt;
    EditText model_txt;
    EditText fuel_cap_txt;
    Button take_picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A load failure is only logged, and startup continues.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV not loaded");
        }
        sharedPreferences = this.getSharedPreferences("CAR_DATA",Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        brand_txt = findViewById(R.id.brand);
        model_txt = findViewById(R.id.model);
        fuel_cap_txt = findViewById(R.id.fuel_cap);
        take_picture = findViewById(R.id.take_picture);

        take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is stored as typed, empty strings included; the model goes under the
                // FANCY_TEXT key.
                editor.putString("BRAND", brand_txt.getText().toString());
                editor.putString("FANCY_TEXT", model_txt.getText().toString());
                editor.putString("FUEL_CAP", fuel_cap_txt.getText().toString());
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so later reads in this process see the values.
                editor.apply();
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, REQUEST_IMAGE_CAPTURE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The camera returns its picture as a bitmap in the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            try {
                FileOutputStream os = this.openFileOutput(IMAGE_FILE, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality argument of 100 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
                // Started only after the stream is closed, so the file is complete when
                // ProcessActivity opens it.
                Intent i = new Intent(MainActivity.this, ProcessActivity.class);
                i.putExtra("image", IMAGE_FILE);
                startActivity(i);
            }
            catch (Exception e) {
                // On any failure the trace is printed and ProcessActivity is not started.
                e.printStackTrace();
            }
        }
    }
}
