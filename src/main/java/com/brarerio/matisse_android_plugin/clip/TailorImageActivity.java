/*
 * Lets the user choose part of an image and saves that part. start packs the paths and the aspect
 * ratio into the intent, and onCreate reads them back through ClipOptions and loads the whole
 * image into ClipView. ClipView fits the image to the view, centres the largest frame of that
 * ratio, and moves the frame, measured in image pixels, as the user drags. On confirm the frame is
 * cut from the full bitmap and saved, and the original intent is returned as the result so the
 * caller can read the options. The activity then always finishes.
 */
package com.brarerio.matisse_android_plugin.clip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brarerio.matisse_android_plugin.R;
import com.brarerio.matisse_android_plugin.matisse.MetisseConstant;
import com.brarerio.matisse_android_plugin.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪：按比例的裁剪框，拖动选择区域，确定后以原图分辨率保存为 JPEG
 */
public class TailorImageActivity extends Activity {
    /**
     * start writes these keys and ClipOptions reads them, so both must use the same names.
     */
    private static final String EXTRA_INPUT_PATH = "input_path";
    private static final String EXTRA_OUTPUT_PATH = "output_path";
    private static final String EXTRA_ASPECT_X = "aspect_x";
    private static final String EXTRA_ASPECT_Y = "aspect_y";

    private ClipOptions options;
    private ClipView clipView;

    /**
     * Opens the clipper for result with request code REQUEST_CODE_CLIP.
     */
    public static void start(Activity activity, String inputPath, String outputPath, int aspectX, int aspectY) {
        Intent intent = new Intent(activity, TailorImageActivity.class)
                .putExtra(EXTRA_INPUT_PATH, inputPath)
                .putExtra(EXTRA_OUTPUT_PATH, outputPath)
                .putExtra(EXTRA_ASPECT_X, aspectX)
                .putExtra(EXTRA_ASPECT_Y, aspectY);
        // The caller gets REQUEST_CODE_CLIP back with RESULT_OK and these extras once the crop is
        // saved; otherwise it gets the default RESULT_CANCELED.
        activity.startActivityForResult(intent, MetisseConstant.REQUEST_CODE_CLIP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tailor_image);
        options = ClipOptions.createFromBundle(getIntent());
        clipView = findViewById(R.id.clipView);
        // decodeFile loads the image at full size with no downsampling, so the frame and the saved
        // crop use the original's pixels.
        clipView.setImage(BitmapFactory.decodeFile(options.inputPath), options.aspectX, options.aspectY);
        findViewById(R.id.confirm).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        File output = new File(options.outputPath);
        // Creates any missing folders first; the result is not checked, so a failure surfaces when
        // the stream is opened and is logged below.
        output.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(output)) {
            // Quality 90 of 100; the try closes the stream before finish runs.
            clipView.clip().compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The options travel back with the result, where createFromBundle reads them.
            setResult(RESULT_OK, getIntent());
        } catch (IOException e) {
            LogUtils.e("TailorImageActivity", "裁剪保存失败:" + e);
        }
        // Runs after both success and failure; only the success path set RESULT_OK.
        finish();
    }

    public static class ClipOptions {
        final String inputPath;
        final String outputPath;
        final int aspectX;
        final int aspectY;

        /**
         * Missing aspect extras default to 1, which gives a square frame; missing paths come back
         * null.
         */
        private ClipOptions(Intent intent) {
            inputPath = intent.getStringExtra(EXTRA_INPUT_PATH);
            outputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH);
            aspectX = intent.getIntExtra(EXTRA_ASPECT_X, 1);
            aspectY = intent.getIntExtra(EXTRA_ASPECT_Y, 1);
        }

        /**
         * Reads only the extras, so it works both on the intent that start built and on the one
         * returned as the result.
         */
        public static ClipOptions createFromBundle(Intent intent) {
            return new ClipOptions(intent);
        }

        public String getOutputPath() {
            return outputPath;
        }
    }

    /**
     * The image fitted to the view, under a clip frame that the user drags; the frame is kept in
     * the image's own pixels.
     */
    public static class ClipView extends View {
        private final Paint framePaint = new Paint();
        /**
         * Kept in bitmap pixels: onDraw scales the canvas by scale(), and touch movements are
         * divided by the same factor.
         */
        private final Rect frame = new Rect();
        private Bitmap bitmap;
        /**
         * Position of the previous touch event, in view pixels, used to turn each move into a
         * distance.
         */
        private float lastX;
        private float lastY;

        public ClipView(Context context, AttributeSet attrs) {
            super(context, attrs);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4);
            framePaint.setColor(Color.WHITE);
        }

        /**
         * The largest frame of aspectX:aspectY that fits the image, centred.
         */
        void setImage(Bitmap bitmap, int aspectX, int aspectY) {
            this.bitmap = bitmap;
            int width = bitmap.getWidth();
            // Tries the full width first, multiplying in long so that width * aspectY cannot
            // overflow int; if that needs more height than the image has, it fits the height
            // instead. Example: 4000x3000 at 1:1 needs height 4000 > 3000, so the frame is
            // 3000x3000 at left 500, top 0.
            int height = (int) ((long) width * aspectY / aspectX);
            if (height > bitmap.getHeight()) {
                height = bitmap.getHeight();
                width = (int) ((long) height * aspectX / aspectY);
            }
            int left = (bitmap.getWidth() - width) / 2;
            int top = (bitmap.getHeight() - height) / 2;
            frame.set(left, top, left + width, top + height);
        }

        private float scale() {
            // Fits the whole bitmap in the view while keeping its ratio; a 4000x3000 image in a
            // 1000x1000 view gives min(0.25, 0.333) = 0.25. The image is drawn from the top-left
            // corner.
            return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // The bitmap and the frame are drawn in image coordinates under the same scale, so
            // they line up; restore removes the scale again.
            canvas.scale(scale(), scale());
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawRect(frame, framePaint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only moves shift the frame. Down and up events just record the position below, so a
            // new touch starts from where the finger lands and the frame does not jump.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Converts view pixels to image pixels: a 10-pixel drag at scale 0.25 moves the
                // frame 40 image pixels.
                int left = frame.left + Math.round((event.getX() - lastX) / scale());
                int top = frame.top + Math.round((event.getY() - lastY) / scale());
                // Clamped so the frame stays inside the bitmap; only its position changes, never
                // its size.
                frame.offsetTo(Math.max(0, Math.min(left, bitmap.getWidth() - frame.width())),
                        Math.max(0, Math.min(top, bitmap.getHeight() - frame.height())));
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            // Returning true keeps the gesture, so the later move events come to this view.
            return true;
        }

        Bitmap clip() {
            // Cuts from the full-resolution bitmap using the frame's bounds, which the clamping
            // keeps inside the bitmap.
            return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        }
    }
}
