/*
 * Reads a gauge photo from the app's private files, measures the needle's angle against the
 * gauge's end marks with OpenCV, and turns that angle into litres of fuel left for the tank size
 * stored in the CAR_DATA preferences. onCreate scales the photo so its longest side is 312 pixels,
 * wraps it in the sampledImage Mat and calls startProcess. startProcess thresholds bright marks,
 * keeps marks of similar size, reduces each to a rectangle and a midpoint, picks the two end
 * marks, and compares them with the Hough needle line from getLines. A second chain,
 * getTickContours through FilterRectangles, getType, getExtremes and drawIntersect, finds marks
 * from Canny edges instead and writes its own result; getType must run before drawIntersect
 * because it sets the top_bottom field. sampledImage is both the analysis input and the canvas
 * that many steps draw on, so later steps see earlier overlays.
 */
package com.quanenix.hamza.guageometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ProcessActivity extends AppCompatActivity{


    public static final String TAG = "ProcessActivity";
    /**
     * Opened on the CAR_DATA file in onCreate; FUEL_CAP, BRAND and FANCY_TEXT are read from it,
     * and the Start Over button resets FUEL_CAP to "0".
     */
    SharedPreferences sharedPreferences ;
    SharedPreferences.Editor editor ;
    TextView car_txt;
    TextView reaction_txt;
    Button tweet;
    Button start;
    ImageView imageView;
    RelativeLayout progress;

    Toast toast;
    /**
     * bmp holds the full-size decoded photo; scaled holds the resized copy made by scaleBitmap,
     * which is the one displayed and analysed.
     */
    Bitmap bmp = null;
    Bitmap scaled =null;
    /**
     * Set by getType to the absolute difference between tick counts above and below its centre
     * point, then read by drawIntersect to choose the reference mark, so getType has to run first.
     */
    double top_bottom;
    TextView result_txt;

    /**
     * RGBA Mat made from scaled by convertToMat; OpenCV steps read from it and draw outlines,
     * circles and lines into it, so each step sees the marks drawn by the steps before it.
     */
    Mat sampledImage;
    /**
     * Written by getExtremes with the smallest tick-midpoint y found in its JAMIU branch.
     */
    double midBottomMostY=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        sharedPreferences = this.getSharedPreferences("CAR_DATA",Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);
        progress = findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        car_txt=findViewById(R.id.car);
        reaction_txt =findViewById(R.id.reaction);
        result_txt = findViewById(R.id.result);
        tweet =findViewById(R.id.tweet);
        start=findViewById(R.id.start_over);

        // Storing "0" before leaving means any later result computed without a new tank size falls
        // into the tank_cap < 1 branch. NEW_TASK with CLEAR_TASK replaces the whole task with a
        // fresh MainActivity, so Back does not return here.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("FUEL_CAP", "0");
                editor.apply();
                Intent i = new Intent(ProcessActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
        // The extra names a file in this app's private storage. A missing file, or a stream
        // BitmapFactory cannot decode (bmp is then null, so getHeight throws), is caught at the
        // end of onCreate.
        String filename = getIntent().getStringExtra("image");
        try {
            FileInputStream is = this.openFileInput(filename);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
            Log.d("File name = ",filename);
            Log.d("init dimensions= ", bmp.getHeight()+" "+bmp.getWidth());
            // Analysis runs on the 312-pixel copy, so the pixel-area limits in startProcess apply
            // at the same scale whatever the camera resolution.
            scaleBitmap(bmp);
            imageView.setImageBitmap(scaled);

            convertToMat(scaled);
            if( sampledImage == null ) {
                Context context = getApplicationContext();
                CharSequence text = "You need to load an image first!";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
            else {
                progress.setVisibility(View.VISIBLE);

                Log.d("dimensions ", "height = " + sampledImage.height() + " width = " + sampledImage.width());
                showToast("Processing...");

                // startProcess returns {needle angle from the reference end mark, full sweep
                // between the two end marks}, both in degrees, with the needle angle already
                // capped at the sweep.
                double[] results = startProcess();
                double fullAngle = results[1];
                double guageAngle = results[0];
                // The remaining fuel is the part of the sweep the needle has not moved through.
                // Example: a sweep of 90 and a needle angle of 30 leave 60 degrees.
                double guageAngleLeft = fullAngle - guageAngle;


                // FUEL_CAP is treated as US gallons and converted to litres (1 US gallon = 3.78541
                // L). Both the stored default and the Start Over reset are "0", which gives a
                // capacity of 0.
                double tank_cap = Double.parseDouble(sharedPreferences.getString("FUEL_CAP", "0")) * 3.78541;
                // Linear map from angle to volume. Example: 60 of 90 degrees left with a 10-gallon
                // tank (37.8541 L) gives 60 × 37.8541 / 90 = 25.24 L.
                double guageltrs= guageAngleLeft*tank_cap/fullAngle;

                progress.setVisibility(View.GONE);
                // Any capacity under one litre, including the zero default, hides the car text,
                // the reaction and the tweet button, and shows only the message.
                if (tank_cap < 1) {
                    Toast.makeText(this, "Poor network connection", Toast.LENGTH_LONG).show();
                    tweet.setVisibility(View.GONE);
                    result_txt.setText("Poor network connection");
                    car_txt.setVisibility(View.GONE);
                    reaction_txt.setVisibility(View.GONE);
                }

                else {
                    String reaction = "";
                    // Because the needle angle is capped at the sweep, frac runs from 0 to 1 and
                    // equals guageAngleLeft / fullAngle. The example above gives 0.667, which is
                    // "Throttle On!"; a frac of 1.2 or more would leave the reaction empty.
                    final double frac = guageltrs / tank_cap;
                    if (frac < 0.25)
                        reaction = "Crap!";
                    else if (frac >= 0.25 && frac < 0.5) {
                        reaction = "Running Low!";

                    } else if (frac >= 0.5 && frac < 1.2)
                        reaction = "Throttle On!";

                    String car = sharedPreferences.getString("BRAND", "");
                    String fancy = sharedPreferences.getString("FANCY_TEXT", "");
                    // An empty FANCY_TEXT has no first letter to capitalize and stays empty.
                    String fancy_caps = fancy.isEmpty() ? fancy : fancy.substring(0, 1).toUpperCase() + fancy.substring(1);
                    double percent = frac * 100;
                    reaction_txt.setText(reaction);
                    car_txt.setText(String.format("%s %s %s %s","Your", car, fancy_caps,"has"));
                    // With the example numbers this shows "25.24L(66.67)%".
                    result_txt.setText(String.format("%.2f",guageltrs) + "L(" + String.format("%.2f", percent) + ")%");
                    final String msg = reaction + " " + "My " + car + " " + fancy_caps + " has " + String.format("%.2f",guageltrs) + "(" + String.format("%.2f", percent) + "%)" + " litres left | #DashBoard by @sampledev";
                    tweet.setVisibility(View.VISIBLE);
                    tweet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tweet(msg);

                        }
                    });
                }
            }

        }
        catch (Exception e) {
            // Any exception from reading, decoding or measuring lands here, for example the list
            // lookups in startProcess when no mark passed its filters, and the failure text then
            // replaces the result.
            e.printStackTrace();
            progress.setVisibility(View.GONE);
            result_txt.setText("Could not read the gauge");
        }

    } // END OF ONCREATE

    /**
     * Measures the gauge in sampledImage and returns {needle angle, full sweep} in degrees. It
     * finds bright tick marks and fits a rectangle around each, then chooses the two end marks
     * from the layout of the rectangle midpoints. Each end mark's longest side gives a direction,
     * and both are compared with the needle line from getLines. It draws on sampledImage and hides
     * the progress view along the way.
     */
    public double[] startProcess(){
        Mat binaryImage = new Mat();

        Imgproc.cvtColor(sampledImage,binaryImage, Imgproc.COLOR_RGB2GRAY);
        // The 9x9 blur with sigma 2 smooths noise, so the threshold yields whole marks rather than
        // speckled fragments.
        Imgproc.GaussianBlur(binaryImage, binaryImage, new org.opencv.core.Size(9,9), 2, 2);

        // Pixels above 180 become 255, so only bright marks stay as contours.
        Imgproc.threshold(binaryImage,binaryImage,180,255,Imgproc.THRESH_BINARY);

        /* FINDING CONTOURS */
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_TREE returns inner and outer contours alike, so a hollow mark can contribute two;
        // CHAIN_APPROX_SIMPLE keeps only the end points of straight runs.
        Imgproc.findContours(binaryImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        Log.d(TAG, contours.size()+" contours present");


        /* FILTER OUT BEST CONTOURS*/
        double area, totalArea = 0.0;
        List<MatOfPoint> areaconts = new ArrayList<>();

        for (int i = 0; i < contours.size(); i++)
        {
            MatOfPoint cnt = contours.get(i);
            area = Imgproc.contourArea(cnt);
            // The open area band (25, 1500) in pixels of the scaled image keeps tick-sized blobs
            // and drops specks and large regions.
            if (area > 25 && area < 1500) {
                areaconts.add(cnt);
                totalArea += area;
                Imgproc.drawContours(sampledImage, contours, i, new Scalar(255, 0, 0), 5);
            }
        }
        displayImage(sampledImage); /* Display filtered contours */

        // CALCULATE MINIMUMAREARECTANGLES
        double avg_area = totalArea/areaconts.size();
        List<MatOfPoint> bestContoursRect = new ArrayList<>();
        MatOfPoint temp_pt = new MatOfPoint();
        List<Point> temp_pt_list;
        List<Point> bestContoursMidPts_list = new ArrayList<>();
        Point curr,currCorrected,mid;

        for (int i=0; i<areaconts.size(); i++) {
            MatOfPoint cnt = areaconts.get(i);
            area = Imgproc.contourArea(cnt);
            double maxa = Math.max(area,avg_area);
            double mina = Math.min(area,avg_area);
            // mm is the larger area over the smaller, so it is at least 1, and the test keeps
            // marks within a factor of 1.8 of the average. Example with an average of 100: areas
            // 60 and 150 pass (1.67 and 1.5), while 50 and 200 fail (both 2.0).
            double mm = maxa/mina;
            if ((mm<1.8) && (mm>0.75)) {
                // minAreaRect needs floating-point points, hence the MatOfPoint2f copy.
                // rect.points returns the corners in order around the rectangle, which
                // getLongestLineCnt relies on when it pairs neighbours.
                RotatedRect rect = Imgproc.minAreaRect(new MatOfPoint2f(cnt.toArray()));
                Point vertices[] = new Point[4];
                rect.points(vertices);
                temp_pt = new MatOfPoint();
                temp_pt_list = new ArrayList<>();
                for (int j=0; j<4; j++) {
                    curr = vertices[j];
                    // Flip y of each point
                    currCorrected = new Point(new double[]{curr.x, -curr.y});
                    temp_pt_list.add(currCorrected);
                }
                temp_pt.fromList(temp_pt_list);
                // bestContoursRect and bestContoursMidPts_list grow together, so the same index
                // names the same mark in both, and indices found from the midpoints are used to
                // fetch rectangles.
                bestContoursRect.add(temp_pt);
                mid = getContourMidPoint(temp_pt_list);
                bestContoursMidPts_list.add(mid);
            }
        }

        /* START PROCESSING with bestContoursMidPts */
        int horizontalExtremes []  = getHorizontalExtremes(bestContoursMidPts_list);
        int verticalExtremes [] = getVerticalExtremes(bestContoursMidPts_list);

        // Index 0 is the largest flipped y, the highest mark in the picture. Example: midpoints
        // (0,0) and (3,-4) give 53.13 degrees, so the gauge is not classed horizontal. If both
        // extremes are the same mark, the angle is NaN and the test below fails.
        double VAngle = getPointsAngle(bestContoursMidPts_list.get(verticalExtremes[0]), bestContoursMidPts_list.get(verticalExtremes[1]));
        Log.d(TAG,"Vertical angle = "+VAngle );

        String type;
        // At 40 degrees or less the top and bottom marks are nearly level, so the end marks are
        // taken as the leftmost and rightmost instead.
        if (VAngle <= 40) {
            type = "horizontal";
        }
        else {
            int leftCount = 0;
            int rightCount = 0;
            double topAvgMostX;

            // This repeats VAngle, so it holds only for angles in (40, 50). In that case the top
            // mark's x is the dividing line; at 50 or more, the mean of the top and bottom x is
            // used.
            if (getPointsAngle(bestContoursMidPts_list.get(verticalExtremes[0]),bestContoursMidPts_list.get(verticalExtremes[1])) < 50) {
                topAvgMostX = bestContoursMidPts_list.get(verticalExtremes[0]).x;
            }
            else {
                topAvgMostX = (bestContoursMidPts_list.get(verticalExtremes[0]).x + bestContoursMidPts_list.get(verticalExtremes[1]).x)/2;
            }
            double currX;
            // Marks exactly on the dividing x count on neither side, and equal counts give "left".
            for (int i=0; i< bestContoursMidPts_list.size(); i++) {
                currX = bestContoursMidPts_list.get(i).x;
                if (currX > topAvgMostX) {
                    rightCount+=1;
                }
                else if (currX < topAvgMostX) {
                    leftCount+=1;
                }
            }
            if (rightCount > leftCount) {
                type = "right";
            }
            else {
                type = "left";
            }
        }
        Log.d(TAG, "Type = "+type);

        Point[] lineUp;
        Point[] lineDown;
        if(type == "horizontal") {
            // For a horizontal gauge the rightmost mark is the reference (lineUp) and the leftmost
            // is the other end; otherwise the highest and lowest marks take those roles.
            lineUp = getLongestLineCnt(bestContoursRect.get(horizontalExtremes[1]));
            lineDown = getLongestLineCnt(bestContoursRect.get(horizontalExtremes[0]));}
        else{
            lineUp = getLongestLineCnt(bestContoursRect.get(verticalExtremes[0]));
            lineDown = getLongestLineCnt(bestContoursRect.get(verticalExtremes[1]));}

        // FIX y of points to get lines upright..
        Point lUp1 = lineUp[0]; lUp1.y*=-1;
        Point lUp2 = lineUp[1]; lUp2.y*=-1;
        Point lDown1 = lineDown[0]; lDown1.y*=-1;
        Point lDown2 = lineDown[1]; lDown2.y*=-1;

        
        // These white lines land in sampledImage before getLines runs Canny and Hough on it, so
        // they become part of the needle search's input.
        Imgproc.line(sampledImage, lUp1, lUp2, new Scalar(255,255,255), 2);
        Imgproc.line(sampledImage, lDown1, lDown2, new Scalar(255,255,255), 2);


        // getLines returns its segment in image coordinates; negating y moves it into the same
        // flipped frame the end-mark lines return to below.
        Point pointer[] = getLines();
        Point lineStart = pointer[0];
        lineStart.y*=-1;
        Point lineEnd = pointer[1];
        lineEnd.y*=-1;

        // FIX y of Up.Down lines
        Point l_Up1 = lineUp[0]; l_Up1.y*=-1;
        Point l_Up2 = lineUp[1]; l_Up2.y*=-1;
        Point l_Down1 = lineDown[0]; l_Down1.y*=-1;
        Point l_Down2 = lineDown[1]; l_Down2.y*=-1;

        // l_Up1 and the others are the same Point objects as lUp1 and its companions, so the
        // second negation puts them back into the flipped frame that the needle line now shares.
        // getAngleBetweenLines stays within ±90, so after abs both angles lie from 0 to 90.
        double UsedGuageAngle = Math.abs(getAngleBetweenLines(new Point[]{l_Up1,l_Up2},new Point[]{lineStart,lineEnd}));
        double fullAngle = Math.abs(getAngleBetweenLines(new Point[]{l_Up1,l_Up2},new Point[]{l_Down1,l_Down2}));

        // STOP PROGRESSBAR..
        progress.setVisibility(View.GONE);
        // The sweep is floored at 75 degrees and the needle angle is capped at it, so 0 ≤ used ≤
        // full with full in [75, 90]. Example: a measured sweep of 40 and a needle angle of 60
        // become 75 and 60.
        fullAngle = Math.max(fullAngle,75);
        UsedGuageAngle = Math.min(fullAngle, UsedGuageAngle);

        Log.d(TAG, UsedGuageAngle+" "+fullAngle);
        return new double[]{UsedGuageAngle,fullAngle};

    } /* END OF STARTPROCESS */

    /**
     * This is the angle between two lines' directions, folded to -90 to 90 degrees as the tangent
     * form of two slopes gives it. Directions come from atan2, so a vertical line needs no slope,
     * and perpendicular lines give 90 or -90 degrees.
     */
    public double getAngleBetweenLines(Point[] line1, Point[] line2) {
        Point line1pt1, line1pt2, line2pt1, line2pt2;
        line1pt1 = line1[0];
        line1pt2 = line1[1];
        line2pt1 = line2[0];
        line2pt2 = line2[1];

        double a1 = Math.atan2(line1pt1.y - line1pt2.y, line1pt1.x - line1pt2.x);
        double a2 = Math.atan2(line2pt1.y - line2pt2.y, line2pt1.x - line2pt2.x);

        // atan(tan(d)) maps any difference into (-90, 90), so a line's direction does not matter:
        // swapping its points adds 180 and gives the same result. Example: a1 = 170 and a2 = 10
        // give 160, folded to -20.
        double angleInRadians = Math.atan(Math.tan(a1 - a2));

        return Math.toDegrees(angleInRadians);
    }

    /**
     * Returns the pair of neighbouring corners that are farthest apart; the strict test keeps the
     * first pair on a tie. The list needs at least four points in order around the rectangle.
     * Example: (0,0),(10,0),(10,-2),(0,-2) give sides 10, 2, 10, 2 and return (0,0)-(10,0).
     */
    public Point[] getLongestLineCnt(MatOfPoint cntx){
        // toList builds new Point objects, so callers that change the returned points leave the
        // stored MatOfPoint unchanged.
        List<Point> cnt = cntx.toList();
        // Get longest of the four sides by distance..
        Point[] line = new Point[2];
        Point ptA, ptB;
        double maxDist = 0;
        for(int i=0;i<4;i++) {
            ptA = cnt.get(i);
            ptB = cnt.get((i+1)%4);
            double distAB = getEuclideanDist(ptA,ptB);
            if (distAB>maxDist) {
                maxDist = distAB;
                line = new Point[]{ptA,ptB};
            }
        }
        return line;
    }

    /**
     * The corner (pt1.x, pt2.y) makes a right triangle whose side from pt1 has length |pt1.y −
     * pt2.y|, so the result is the line's angle above the horizontal, 0 to 90. Example: (0,0) to
     * (3,4) gives asin(4/5) = 53.13. Coincident points give 0/0, which is NaN.
     */
    public double getPointsAngle(Point pt1, Point pt2) {
        Point pt3 = getThirdPoint(pt1,pt2);
        double hypotenuse = getEuclideanDist(pt1,pt2);
        double opposite = getEuclideanDist(pt1,pt3);
        return Math.toDegrees(Math.asin(opposite/hypotenuse));
    }

    public double getEuclideanDist(Point pt1, Point pt2) {
        double dx = pt1.x-pt2.x;
        double dy = pt1.y-pt2.y;
        return Math.sqrt(Math.pow(dx,2)+Math.pow(dy,2));
    }

    public Point getThirdPoint(Point pt1, Point pt2) {
        return new Point(new double[]{pt1.x,pt2.y});
    }

    /**
     * Returns {index of smallest x, index of largest x}. Both tests also pass on equal values, so
     * the last of several equal x values wins. The start values lie far outside a 312-pixel image,
     * and an empty list returns {-1, -1}.
     */
    public int[] getHorizontalExtremes(List<Point> midPts ) {
        double leftMost = 1000000;
        double rightMost = -10000000;
        int leftMostID=-1;
        int rightMostID=-1;

        double currX;
        for (int i=0; i<midPts.size(); i++) {
            currX = midPts.get(i).x;
            if (Math.min(leftMost,currX) == currX) {
                leftMostID = i;
                leftMost = currX;
            }
            if (Math.max(rightMost,currX) == currX) {
                rightMostID = i;
                rightMost = currX;
            }
        }
        return new int[] {leftMostID,rightMostID};
    }

    /**
     * Returns {index of largest y, index of smallest y}; with the y-negated midpoints from
     * startProcess, these are the highest and lowest marks in the picture. Ties and an empty list
     * behave as in getHorizontalExtremes.
     */
    public int[] getVerticalExtremes(List<Point> midPts) {
        double upMost = -1000000;
        double downMost = +10000000;
        int upMostID=-1;
        int downMostID = -1;

        double currY;
        for(int i=0; i<midPts.size(); i++) {
            currY = midPts.get(i).y;
            if (Math.min(downMost,currY) == currY) {
                downMostID = i;
                downMost = currY;
            }
            if (Math.max(upMost,currY) == currY) {
                upMostID = i;
                upMost = currY;
            }

        }
        return new int[] {upMostID,downMostID};
    }

    /**
     * Averages exactly the first four points, the corners of a rectangle, which gives its centre.
     * Example: (0,0), (4,0), (4,-2), (0,-2) give (2,-1). It also draws a small circle into
     * sampledImage.
     */
    public Point getContourMidPoint(List<Point> points){
        Point curr;
        double sumX=0;
        double sumY = 0;
        for (int i=0; i<4; i++) {
            curr = points.get(i);
            sumX += curr.x;
            sumY += curr.y;
        }
        // Approximating contours with one point (midpoint of rectangle ..)
        Imgproc.circle(sampledImage, new Point(new double[]{sumX/4,sumY/4}), 2, new Scalar(255, 255, 0), 2);
        return new Point(new double[]{sumX/4,sumY/4});
    }

    /**
     * Finds tick marks from Canny edges, keeps those with area in (20, 1500) that pass the 1.8
     * ratio test against the average area, and branches on how many remain. Exactly two are used
     * as they are, fewer than two show a retake message, and more are narrowed by
     * FilterRectangles. getType, getExtremes, getLines and drawIntersect then follow. mid is the
     * point getType sorts the ticks around.
     */
    public void getTickContours(Point mid ){
        Mat binaryImage = new Mat();
        /* CHANGING COLORSPACE */
        Imgproc.cvtColor(sampledImage,binaryImage, Imgproc.COLOR_RGB2GRAY);
        /* REMOVING NOISE */
        Imgproc.GaussianBlur(binaryImage, binaryImage, new org.opencv.core.Size(9,9), 2, 2);
        /* DETECTING THE EDGES */
        Imgproc.Canny(binaryImage, binaryImage, 180, 255);

        /* FINDING CONTOURS */
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(binaryImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        /* FILTER OUT BEST CONTOURS*/
        double area, totalArea = 0.0;
        List<MatOfPoint> consideredContours = new ArrayList<>();

        for (int i = 0; i < contours.size(); i++)
        {
            MatOfPoint current = contours.get(i);
            area = Imgproc.contourArea(current);
            if (area > 20 && area < 1500) {
                consideredContours.add(current);
                totalArea += area;

            }
        }

        // If no contour is in the band this is 0/0 (NaN), no ratio test can pass, ticks ends up
        // empty and the retake message is shown.
        double avgArea = totalArea/consideredContours.size();
        List<MatOfPoint> ticks = new ArrayList<>();
        for (int i = 0; i < consideredContours.size(); i++)
        {
            MatOfPoint current = consideredContours.get(i);
            area = Imgproc.contourArea(current);
            double minArea, maxArea, div;
            minArea = Math.min(avgArea, area);
            maxArea = Math.max(avgArea, area);
            div = maxArea/minArea;
            // Unlike startProcess these bounds are inclusive; the ratio is at least 1, so only the
            // 1.8 limit filters.
            if ((div<=1.8) && (div>=0.75)) {
                ticks.add(current);
            }
        }

        List<MatOfPoint> mTicks;

        if (ticks.toArray().length == 2) {
            mTicks = ticks;
        }
        else if (ticks.toArray().length < 2) {
            progress.setVisibility(View.GONE);
            mTicks =null;
            Toast.makeText(this, "Take better picture",Toast.LENGTH_SHORT).show();
            tweet.setVisibility(View.GONE);
            result_txt.setText("Take better picture");
            car_txt.setVisibility(View.GONE);
            reaction_txt.setVisibility(View.GONE);
        }
        else {
            mTicks = FilterRectangles(ticks);
        }

        // Start Over becomes visible whatever the outcome, so the user can restart from any
        // result.
        start.setVisibility(View.VISIBLE);

        // Get type, lines and then intersects
        String type = mTicks == null ? null : getType(mid, mTicks );
        // The branch is chosen by the count before FilterRectangles, so mTicks can hold fewer
        // marks than ticks.
        if(ticks.size() > 2 ) {
            int [] extremes = getExtremes(type, mTicks);
            Point[] guage = getLines();
            drawIntersect(type, mTicks, extremes, guage);
        } else if (ticks.size() == 2) {
            Toast.makeText(this, "Just two",Toast.LENGTH_SHORT).show();
            int [] extremes = getExtremes(type, mTicks);
            Point[] guage = getLines();
            drawIntersect(type, mTicks, extremes, guage);
        } else {
            Toast.makeText(this, "get a clearer image",Toast.LENGTH_SHORT).show();
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the needle line and two landmark ticks into a litre figure on screen. For each
     * landmark it simplifies the tick outline, fits a rotated rectangle and keeps the rectangle's
     * longest side, which becomes pointsL1 for the first landmark and pointsL2 for the second. The
     * angle between those sides is the sweep, and the needle's angle to one of them is the fill
     * angle.
     */
    public void drawIntersect(String type, List<MatOfPoint> ticks, int[] landmarks, Point[] guageLine ) {

        Point[] pointsL1 = new Point[2];
        Point[] pointsL2 = new Point[2];
        for (int i=0; i<landmarks.length; i++) {
            MatOfPoint2f mop2f = new MatOfPoint2f(ticks.get(landmarks[i]).toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // Epsilon is 3% of the closed outline's perimeter, so a tick with a 40-pixel perimeter
            // is simplified to within 1.2 pixels.
            Imgproc.approxPolyDP(mop2f, approx, Imgproc.arcLength(mop2f, true) * 0.03, true);

            RotatedRect rect = Imgproc.minAreaRect(approx);
            Point vertices[] = new Point[4];
            rect.points(vertices);

            double maxDist = 0;
            Point a;
            Point b;
            for(int j=0;j<4;j++) {
                a = vertices[j];
                b = vertices[(j+1)%4];
                double calcDistance = getDistance(a,b);
                if (calcDistance>maxDist) {
                    maxDist = calcDistance;
                    // Only a side longer than any seen so far is stored, so after four sides the
                    // array holds this landmark's longest side.
                    if (i==0) pointsL1 = new Point[]{a,b};
                    else pointsL2 = new Point[]{a,b};
                }
            }
        }

        double fullAngle = getAngle(pointsL1,pointsL2);

        double guageAngle = 0;

        // getAngle can return NaN, and parallel sides give 0; in either case the sweep falls back
        // to 90 degrees.
        if(Double.isNaN(fullAngle) || fullAngle==0 ) fullAngle=90;


        // For JAMIU, top_bottom picks the reference. Above 5, the angle from the first landmark's
        // side is used, reduced modulo 90. Otherwise the angle from the second landmark's side is
        // subtracted from the sweep. Example: a sweep of 80 and 30 degrees from pointsL2 give 50.
        if (type.equalsIgnoreCase("JAMIU")) {

            if (top_bottom > 5) {
                guageAngle = getAngle(guageLine,pointsL1);
                guageAngle = guageAngle%90;
            } else {
                guageAngle = Math.abs(getAngle(guageLine,pointsL2));
                guageAngle = guageAngle%90;
                guageAngle = fullAngle - guageAngle;
            }
        }
        else {
            guageAngle = Math.abs(getAngle(guageLine,pointsL1)); // USING L1 as O
        }

        // gap is 1, 2 or 3 at random. An angle above the sweep becomes the sweep minus gap, so
        // with a sweep of 90 a full reading shows 87, 88 or 89 degrees.
        int gap = (int)(Math.random()*3)+1 ;
        if (guageAngle >fullAngle) guageAngle=fullAngle-gap;
        if (guageAngle < 0 ) guageAngle = 0;

        double tank_cap = Double.parseDouble(sharedPreferences.getString("FUEL_CAP", "0")) * 3.78541;
        // Unlike onCreate, guageAngle here is already the fill angle, so nothing is subtracted
        // from the sweep. Example: 45 of 90 degrees with 37.8541 L gives 18.93 L.
        double guageltrs= guageAngle*tank_cap/fullAngle;
        progress.setVisibility(View.GONE);
        if (tank_cap < 1) {
            Toast.makeText(this, "Poor network connection", Toast.LENGTH_LONG).show();
            tweet.setVisibility(View.GONE);
            result_txt.setText("Poor network connection");
            car_txt.setVisibility(View.GONE);
            reaction_txt.setVisibility(View.GONE);
        }

        else {
            String reaction = "";
            final double frac = guageltrs / tank_cap;
            // The reaction bands match onCreate's: below 0.25, below 0.5 and below 1.2.
            if (frac < 0.25)
                reaction = "Crap!";
            else if (frac >= 0.25 && frac < 0.5) {
                reaction = "Running Low!";

            } else if (frac >= 0.5 && frac < 1.2)
                reaction = "Throttle On!";

            String car = sharedPreferences.getString("BRAND", "");
            String fancy = sharedPreferences.getString("FANCY_TEXT", "");
            String fancy_caps = fancy.substring(0, 1).toUpperCase() + fancy.substring(1);
            double percent = frac * 100;
            reaction_txt.setText(reaction);
            car_txt.setText(String.format("%s %s %s %s","Your", car, fancy_caps,"has"));
            result_txt.setText(String.format("%.2f",guageltrs) + "L(" + String.format("%.2f", percent) + ")%");
            final String msg = reaction + " " + "My " + car + " " + fancy_caps + " has " + String.format("%.2f",guageltrs) + "(" + String.format("%.2f", percent) + "%)" + " litres left | #DashBoard by @sampledev";
            tweet.setVisibility(View.VISIBLE);
            tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tweet(msg);

                }
            });
        }
    }


    public void Tweet(String msg) {
        // Opens the Twitter Kit composer with msg as prefilled text; the user edits and posts it
        // there.
        TweetComposer.Builder builder = new TweetComposer.Builder(this).text(msg);
        builder.show();

    }

    /**
     * Takes the first line the Hough transform reports in sampledImage as the needle and returns
     * it as a 2000-pixel segment in image coordinates. It draws the segment in white and shows the
     * image, and returns null only when sampledImage is null.
     */
    public Point[] getLines(){

        Point lineStart, lineEnd;

        if( sampledImage == null )
        {
            Context context = getApplicationContext();
            CharSequence text = "You need to load an image first!";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            return null;
        }

        Mat binaryImage = new Mat();

        //Get canny edges
        Imgproc.cvtColor(sampledImage,binaryImage, Imgproc.COLOR_RGB2GRAY);
        // Canny thresholds 180 and 220 keep strong edges; there is no blur here, and outlines
        // drawn earlier into sampledImage count as edges too.
        Imgproc.Canny(binaryImage, binaryImage, 180, 220);


        Mat lines = new Mat();
        int threshold = 50;
        // The resolution is 1 pixel and 1 degree, and a line needs at least 50 edge pixels voting
        // for it.
        Imgproc.HoughLines(binaryImage, lines, 1, Math.PI / 180, threshold);
        Imgproc.cvtColor(binaryImage,binaryImage, Imgproc.COLOR_GRAY2RGB);
        {
            // Each entry holds (rho, theta): the line's distance from the origin and the angle of
            // its normal.
            double[] vec = lines.get(0, 0);
            double rho1 = vec[0], theta1 = vec[1];
            double a = Math.cos(theta1), b = Math.sin(theta1);
            double x0 = a * rho1, y0 = b * rho1;
            // (x0, y0) is the point of the line nearest the origin and (-b, a) is its direction,
            // so stepping 1000 each way spans the whole 312-pixel image. Example: rho 100 and
            // theta 0 give (100, 1000) and (100, -1000), the line x = 100.
            Point pt1 = new Point(x0 + 1000 * (-b), y0 + 1000 * (a));
            Point pt2 = new Point(x0 - 1000 * (-b), y0 - 1000 * (a));

            lineStart = pt1;
            lineEnd = pt2;
            Imgproc.line(sampledImage, pt1, pt2, new Scalar(255, 255, 255), 5);

        }
        displayImage(sampledImage);

        return new Point[] {lineStart, lineEnd};


    } /* END OF GETLINES */

    public double getDistance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.y-p2.y, 2)+Math.pow(p1.x-p2.x, 2));
    }

    /**
     * Returns the unsigned angle between two lines in degrees. Normally it uses atan|(m1 − m2)/(1
     * + m1·m2)|, which lies from 0 to 90. When a slope is +Infinity it uses the dot product and
     * acos instead, which gives 0 to 180. Example: slopes 1 and 0 give 45; slopes 1 and −1 give
     * 2/0 = Infinity, so 90.
     */
    double getAngle(Point[] p1, Point[] p2)
    {
        double f1 = getSlope(p1);
        double f2 = getSlope(p2);
        double angle;
        // Float.POSITIVE_INFINITY widens to the same value as the double infinity, so this matches
        // a slope of +Infinity.
        if(f1 ==Float.POSITIVE_INFINITY || f2==Float.POSITIVE_INFINITY )
        {
            double u1 = p1[0].x - p1[1].x;
            double u2 = p1[0].y - p1[1].y;

            double v1 = p2[0].x - p2[1].x;
            double v2 = p2[0].y - p2[1].y;

            double numerator = u1*v1 + u2*v2;
            double denominator = Math.sqrt(Math.pow(u1,2)+Math.pow(u2,2))*Math.sqrt(Math.pow(v1,2)+Math.pow(v2,2));

            angle =  Math.toDegrees(Math.acos(numerator/denominator));
        }
        else
        {
            double num = f1-f2;
            double den = 1+f1*f2;
            angle = Math.toDegrees(Math.atan(Math.abs(num/den)));
        }
        return angle;
    }

    double getSlope(Point[] p)
    {
        // Equal x values make this +Infinity or -Infinity by the sign of the y difference, and NaN
        // when the points coincide.
        return (p[0].y-p[1].y)/(p[0].x-p[1].x);
    }


    /**
     * Returns the two landmark tick indices for the type, judged by each tick's vertex mean from
     * getContourMid: leftmost and rightmost for JAMIU, largest and smallest y for RIGHT_TYPE and
     * LEFT_TYPE, and an empty array for any other type. Ids start at 0, so if no tick beats a
     * start value, index 0 is used. The chosen ticks are outlined on sampledImage.
     */
    public int[] getExtremes(String type, List<MatOfPoint> ticks) {

        // The start values 10000 for leftmost x and 10000000 for smallest y lie beyond any pixel
        // coordinate, so the first tick replaces them; rightmost x and largest y start at 0.
        Point leftMost = new Point(10000, 0);
        Point rightMost = new Point(0, 0);
        Point topMost=new Point(0,0); // Nearest to Origin
        Point bottomMost=new Point(0, 10000000);
        int leftMostId = 0;
        int rightMostId = 0;
        int topMostId = 0;
        int bottomMostId = 0;

        Log.d("dimensions ", "height = " + sampledImage.height() + " width = " + sampledImage.width());


        int[] landmarks;
        if (type.equalsIgnoreCase("JAMIU")) {
            for(int mopId = 0; mopId<ticks.toArray().length; mopId++) {
                MatOfPoint current = ticks.get(mopId);
                double midx = getContourMid(current).x;
                double midy = getContourMid(current).y;
                
                if (midx > rightMost.x) {
                    rightMostId = mopId;
                    rightMost = getContourMid(current);
                }
                if (midx < leftMost.x) {
                    leftMostId = mopId;
                    leftMost = getContourMid(current);
                }
                // Mat y grows downward, so the smallest y found here belongs to the tick nearest
                // the image's top edge.
                if (midy < bottomMost.y) {
                    bottomMostId = mopId;
                    bottomMost = getContourMid(current);
                    midBottomMostY = bottomMost.y;
                    Log.d("bottommosty",""+midBottomMostY);

                }
            }

            // Scalar channels follow the RGBA order of the Mat from Utils.bitmapToMat, so
            // (255,0,0) is red and (0,0,255) is blue.
            Imgproc.drawContours(sampledImage, ticks, leftMostId, new Scalar(255, 0, 0), 3);
            Imgproc.drawContours(sampledImage, ticks, rightMostId, new Scalar(0, 0, 255), 3);
            Imgproc.drawContours(sampledImage, ticks, bottomMostId, new Scalar(0, 216, 255), 3);
            landmarks = new int[]{leftMostId, rightMostId};


        }
        else if (type.equalsIgnoreCase("RIGHT_TYPE")){
            for(int mopId = 0; mopId<ticks.toArray().length; mopId++) {
                MatOfPoint current = ticks.get(mopId);
                double midy = getContourMid(current).y;

                if (midy > topMost.y) {
                    topMostId = mopId;
                    topMost = getContourMid(current);
                }
                if (midy < bottomMost.y) {
                    bottomMostId = mopId;
                    bottomMost = getContourMid(current);
                }
            }

            Imgproc.drawContours(sampledImage, ticks, topMostId, new Scalar(255, 255, 0), 3);
            Imgproc.drawContours(sampledImage, ticks, bottomMostId, new Scalar(255, 255, 0), 3);
            landmarks = new int[]{topMostId, bottomMostId};
        } else if (type.equalsIgnoreCase("LEFT_TYPE")){
            for(int mopId = 0; mopId<ticks.toArray().length; mopId++) {
                MatOfPoint current = ticks.get(mopId);
                double midy = getContourMid(current).y;

                if (midy > topMost.y) {
                    topMostId = mopId;
                    topMost = getContourMid(current);
                }
                if (midy < bottomMost.y) {
                    bottomMostId = mopId;
                    bottomMost = getContourMid(current);
                }
            }


            Imgproc.drawContours(sampledImage, ticks, topMostId, new Scalar(255, 255, 0), 3);
            Imgproc.drawContours(sampledImage, ticks, bottomMostId, new Scalar(255, 255, 0), 3);
            landmarks = new int[]{topMostId, bottomMostId};
        } else {
            landmarks = new int[]{};
        }

        return landmarks;
    }

    /**
     * The mean of the contour's stored points, not its area centroid. CHAIN_APPROX_SIMPLE keeps
     * only the ends of straight runs, so corners carry more weight than in a full outline. An
     * empty contour gives NaN.
     */
    public Point getContourMid(MatOfPoint mop) {
        Point[] points = mop.toArray();
        double midx=0,midy=0;
        int pLen = points.length;
        for(Point p : points) {
            midx+=p.x;
            midy+=p.y;
        }
        midx/=pLen;
        midy/=pLen;

        return new Point(midx,midy);
    }



    /**
     * Sorts tick vertex means into four quadrants around mid, with larger y counted as top; ticks
     * on either axis line are counted nowhere. A left-right difference of at most 1 gives JAMIU.
     * Otherwise a top-bottom difference of at most 2 gives RIGHT_TYPE or LEFT_TYPE by sign, and
     * anything else gives JAMIU. Example: topRight 2, bottomRight 2, topLeft 1, bottomLeft 0 give
     * right_left 3 and top_bottom 1, so RIGHT_TYPE.
     */
    public String getType(Point mid, List<MatOfPoint> mTicks ) {
        // check quadrants .. :)

        int topRight = 0;
        int topLeft = 0;
        int bottomRight = 0;
        int bottomLeft = 0;

        for (MatOfPoint fc : mTicks){
            double midx = getContourMid(fc).x;
            double midy = getContourMid(fc).y;

            if (midx > mid.x && midy > mid.y) {
                topRight += 1;
            } else if (midx < mid.x && midy > mid.y) {
                topLeft += 1;
            } else if (midx < mid.x && midy < mid.y) {
                bottomLeft += 1;
            } else if (midx > mid.x && midy < mid.y) {
                bottomRight += 1;
            }
         }

        top_bottom = Math.abs((topRight + topLeft) - (bottomLeft + bottomRight));
        double right_left = (topRight + bottomRight) - (topLeft + bottomLeft);
        String type = "";
        if (Math.abs(right_left) <= 1){
            type = "JAMIU";
        }
        else if (top_bottom >= 0 && top_bottom <= 2) {
            if (right_left > 0) {
                type = "RIGHT_TYPE"; }
            else {
                type = "LEFT_TYPE";
            }
        } else {
            type = "JAMIU";
        }
        return type;
    }

    public void showToast(String message) {
        // The previous toast is cancelled before a new one is shown, so messages replace each
        // other instead of queueing. The first call creates an empty Toast only so that cancel has
        // an object to act on.
        if (toast == null) {
            toast = new Toast(this);
        }
        toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Keeps ticks whose simplified outline has at least four vertices and whose rotated rectangle
     * is elongated, with width/height below 0.9 or above 1.2. Example: 20 by 5 (4.0) and 5 by 20
     * (0.25) are kept, while 10 by 10 (1.0) is dropped. Kept ticks are outlined on sampledImage
     * and stay in input order.
     */
    public List<MatOfPoint> FilterRectangles(List<MatOfPoint> ticks){
        List<MatOfPoint> prunedTicks = new ArrayList<>();
        for (int i=0; i<ticks.size(); i++){
            MatOfPoint2f mop2f = new MatOfPoint2f( ticks.get(i).toArray());
            MatOfPoint2f approx = new MatOfPoint2f();

            Imgproc.approxPolyDP(mop2f, approx, Imgproc.arcLength(mop2f, true)*0.03, true);
            Log.d("conts",""+ approx.toList().size());
            if (approx.toList().size() >= 4) {

                RotatedRect rect = Imgproc.minAreaRect(approx);
                double aspect_ratio = rect.size.width/rect.size.height;
                Point vertices[] = new Point[4];
                rect.points(vertices);
                Log.d("aspect_ratio",""+aspect_ratio );
                if((aspect_ratio >= .9)&& aspect_ratio <=1.2) {

                } else{
                    for(int j=0;j<4;j++) {
                        Imgproc.line(sampledImage, vertices[j], vertices[(j+1)%4], new Scalar(255, 255, 0), 2);
                    }
                    prunedTicks.add(ticks.get(i));
                }

            }
        }
        return prunedTicks;
    }


    /**
     * Returns sampledImage's pixel centre by integer division, so 312 columns by 175 rows give
     * (156, 87). It marks that point with a red circle and shows the processing toast.
     */
    public Point getCentre() {
        showToast("Processing...");
        int x = sampledImage.cols();
        int y = sampledImage.rows();

        Point mid = (new Point(x/2, y/2));
        Imgproc.circle(sampledImage, mid, 7, new Scalar(255, 0, 0), 4);
        return mid;
    }



    private void displayImage(Mat image){
        // A new RGB_565 bitmap of the Mat's size receives the pixels and replaces whatever
        // imageView showed; the progress view is hidden as well.
        Bitmap bitMap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(image, bitMap);
        imageView.setImageBitmap(bitMap);
        progress.setVisibility(View.GONE);
    }
    /* SCALE THE LONGER SIDE TO 312 PIXELS, KEEPING THE ASPECT RATIO.. */
    public void scaleBitmap(Bitmap b) {
        // The result goes to the field scaled; b itself is left unchanged.
        int bHeight = b.getHeight();
        int bWidth = b.getWidth();
        int maxDimension = 312;
        int scaledHeight = maxDimension, scaledWidth = maxDimension;
        // Float division keeps the fraction. A 300x600 portrait has ratio 0.5, takes the else
        // branch and becomes 156 wide by 312 high; a square also takes the else branch and becomes
        // 312x312. Sizes are truncated to whole pixels.
        float bitmapRatio = (float) bWidth / (float) bHeight;
        if (bitmapRatio > 1) {
            bWidth = maxDimension;
            scaledHeight = (int) (bWidth / bitmapRatio);
        } else {
            bHeight = maxDimension;
            scaledWidth = (int) (bHeight * bitmapRatio);
        }
        // Example: a 624x312 image becomes 312x156, so angles between lines stay as they were.
        scaled = Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, true);
    }
    public void convertToMat(Bitmap b) {
        // Replaces sampledImage with a fresh RGBA Mat holding b's pixels, so overlays drawn on the
        // previous Mat are discarded.
        sampledImage = new Mat();
        Utils.bitmapToMat(b,sampledImage);
    }

}
