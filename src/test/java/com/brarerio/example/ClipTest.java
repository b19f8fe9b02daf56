/*
 * Checks clipping. clipOneImage picks an image through the picker, opens TailorImageActivity at
 * the requested aspect ratio and answers the path of the written JPEG, or null when the user backs
 * out. A second test starts the clipper directly and checks that the dragged frame decides which
 * pixels reach the output. Test images are drawn with java.awt, written into the shadow file
 * system and read back with ImageIO.
 */
package com.brarerio.example;

import static com.brarerio.example.Host.MATISSE;
import static com.brarerio.example.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.brarerio.matisse_android_plugin.R;
import com.brarerio.matisse_android_plugin.clip.TailorImageActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ClipTest {

    /** A 400 x 200 image, red on the left half and blue on the right. */
    private static File halves(File file) throws IOException {
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, x < 200 ? 0xFF0000 : 0x0000FF);
            }
        }
        // The parent folder may not exist yet on a fresh shadow file system, so it is created
        // before ImageIO writes the file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Presses at (100, 100), moves only horizontally by dx and releases, then taps confirm. The
     * second test relies on a drag of -1000 leaving only red pixels in the clip, which puts the
     * frame over the left half.
     */
    private static void drag(TailorImageActivity clipper, float dx) {
        View clipView = clipper.findViewById(R.id.clipView);
        clipView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        clipView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        clipView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        clipper.findViewById(R.id.confirm).performClick();
    }

    /** Sends clipOneImage at 3:2, picks the image and opens the clipper on it. */
    private static TailorImageActivity clipperOnPickedImage(Host host) {
        // A 3:2 request on the 400 x 200 image gives the 300 x 200 result asserted below: full
        // height, with width 200 * 3 / 2.
        host.call(MATISSE, "clipOneImage", args("scaleX", 3, "scaleY", 2, "msg", Arrays.asList("相册", "用于裁剪")));
        MatisseActivity picker = host.startedActivity(MatisseActivity.class);
        ((GridView) picker.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        picker.findViewById(android.R.id.button1).performClick();
        // Returning the picker's result lets the host's handler start the clipper, which
        // startedActivity then waits for and builds.
        host.returnResult(picker);
        return host.startedActivity(TailorImageActivity.class);
    }

    @Test
    public void clipOneImageAnswersTheClippedJpegAtTheAskedRatio() throws Exception {
        Host host = new Host();
        // With every permission granted, the call goes straight to the picker with no request to
        // answer.
        host.grantAll();
        // Placed in DCIM so the picker lists it.
        halves(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "halves.png"));
        TailorImageActivity clipper = clipperOnPickedImage(host);
        drag(clipper, 10);
        // Confirm finished the clipper with a result, and handing that result back makes the call
        // answer the output path.
        host.returnResult(clipper);
        String path = (String) host.answers.get(0);
        BufferedImage clipped = ImageIO.read(new File(path));
        assertEquals(Arrays.asList(300, 200), Arrays.asList(clipped.getWidth(), clipped.getHeight()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "matisse_plugin/img_cut").getPath(), new File(path).getParent());
        // The second run is cancelled with back, so the answers hold the first path and then null.
        clipper = clipperOnPickedImage(host);
        clipper.onBackPressed();
        host.returnResult(clipper);
        assertEquals(Arrays.asList(path, null), host.answers);
    }

    @Test
    public void theDraggedFrameClipsTheRegionUnderIt() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File input = halves(new File(host.getFilesDir(), "halves.png"));
        File output = new File(host.getFilesDir(), "out/clip.jpg");
        // Asks for a 1:1 clip. start launches for result from the plain activity, so the clipper
        // is built from that started intent.
        TailorImageActivity.start(host, input.getPath(), output.getPath(), 1, 1);
        TailorImageActivity clipper = Robolectric.buildActivity(TailorImageActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        drag(clipper, -1000);
        assertEquals(Activity.RESULT_OK, shadowOf(clipper).getResultCode());
        BufferedImage clipped = ImageIO.read(output);
        // A 1:1 frame on the 200-pixel-high image is 200 wide.
        assertEquals(200, clipped.getWidth());
        // Samples near both edges of the clip on the middle row. Both being red puts the whole
        // frame over the image's left half, and the loose bounds allow for JPEG loss.
        for (int x : new int[]{10, 190}) {
            Color pixel = new Color(clipped.getRGB(x, 100));
            assertTrue(pixel.getRed() > 200 && pixel.getBlue() < 60);
        }
    }
}
