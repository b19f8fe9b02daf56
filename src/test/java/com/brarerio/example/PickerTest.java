/*
 * Exercises the picker methods of the MATISSE channel against four media files seeded into shadow
 * external storage: a 400 x 100 and a 100 x 100 PNG, and a 5000 ms and a 500 ms video whose
 * durations come from registered metadata. pick sends a call with limits, waits for
 * MatisseActivity and taps grid cells. confirm taps button1 and hands the result back, so the call
 * answers a list of paths. Toast texts and cell counts show which filters applied. The last test
 * denies permissions and follows the permission activity through to the settings page.
 */
package com.brarerio.example;

import static com.brarerio.example.Host.MATISSE;
import static com.brarerio.example.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.GridView;

import com.brarerio.matisse_android_plugin.matisse.MatissePhotoHelper;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private static final List<String> MSG = Arrays.asList("相册", "用于选择图片");
    private Host host;
    private File wide;
    private File square;
    private File longClip;
    private File shortClip;

    /**
     * Granting everything first sends each call straight to the picker. The files sit in DCIM,
     * Pictures and Movies, all of which the picker lists.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.grantAll();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        wide = image(new File(dcim, "a_wide.png"), 400, 100);
        square = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "b_square.png"), 100, 100);
        longClip = video(new File(dcim, "c_long.mp4"), 5000);
        shortClip = video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "d_short.mp4"), 500);
    }

    public static File image(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static File video(File file, long durationMs) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes only give the file a size; the duration the picker sees comes from the
            // metadata registered for this path, not from the content.
            out.write(new byte[2048]);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
        return file;
    }

    /** Sends the call, then taps the picker's cells in turn; the picker stays open. */
    private MatisseActivity pick(String method, int... cells) {
        // The 400 x 100 image has ratio 4.0, above imageRadioMaxLimit 2.0, so tapping it is
        // refused with the ratio toast, while the 100 x 100 image at 1.0 passes.
        // videoDurationMinLimit 1 refuses the 500 ms clip and keeps the 5000 ms one.
        host.call(MATISSE, method, args("msg", MSG, "maxSize", 2, "maxImageSize", 2, "maxVideoSize", 1,
                "videoDurationMinLimit", 1, "imageRadioMaxLimit", 2.0));
        MatisseActivity picker = host.startedActivity(MatisseActivity.class);
        for (int cell : cells) {
            ((GridView) picker.findViewById(android.R.id.list)).performItemClick(null, cell, cell);
        }
        return picker;
    }

    private void confirm(MatisseActivity picker) {
        picker.findViewById(android.R.id.button1).performClick();
        host.returnResult(picker);
    }

    private static int cells(MatisseActivity picker) {
        return ((GridView) picker.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void selectPhotoAnswersThePickedImagesWithinTheFilter() {
        // Three cells: the capture entry at 0 and the two images, with the videos filtered out.
        // One tap is refused, so only the square image is answered. The second call is backed out
        // of and answers null.
        MatisseActivity picker = pick("selectPhoto", 1, 2);
        assertEquals(3, cells(picker));
        assertEquals("宽高比不能大于2.0", ShadowToast.getTextOfLatestToast());
        confirm(picker);
        picker = pick("selectPhoto");
        picker.onBackPressed();
        host.returnResult(picker);
        assertEquals(Arrays.asList(Collections.singletonList(square.getPath()), null), host.answers);
    }

    @Test
    public void selectPhotoCameraEntryAnswersTheShot() throws IOException {
        // Cell 0 is the capture entry. It launches ACTION_IMAGE_CAPTURE with an output Uri on the
        // plugin's fileProvider, and an OK result with no data makes the picker take that file.
        MatisseActivity picker = pick("selectPhoto", 0);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.brarerio.matisse_android_plugin.fileProvider", output.getAuthority());
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        host.returnResult(picker);
        List<?> paths = (List<?>) host.answers.get(0);
        assertTrue(((String) paths.get(0)).endsWith(output.getLastPathSegment()));
    }

    @Test
    public void selectVideoRefusesTooShortClips() {
        // The 500 ms clip is refused with the too-short toast, so only the long clip is answered.
        MatisseActivity picker = pick("selectVideo", 1, 0);
        assertEquals(2, cells(picker));
        assertEquals("视频时长过短，无法上传", ShadowToast.getTextOfLatestToast());
        confirm(picker);
        assertEquals(Collections.singletonList(Collections.singletonList(longClip.getPath())), host.answers);
    }

    @Test
    public void withoutCameraThereIsNoCaptureCell() {
        // With no capture cell, positions index the media directly.
        confirm(pick("selectPhotoWithoutCamera", 1));
        confirm(pick("selectVideoWithoutCamera", 0));
        assertEquals(Arrays.asList(Collections.singletonList(square.getPath()), Collections.singletonList(longClip.getPath())),
                host.answers);
    }

    @Test
    public void selectAllKeepsOneMediaTypePerSelectionUnlessMixed() {
        // The second tap is refused with the no-mixing toast, and all four media show as cells.
        // Only the square image is answered.
        MatisseActivity picker = pick("selectAllWithoutCamera", 3, 1);
        assertEquals("不能同时选择图片和视频", ShadowToast.getTextOfLatestToast());
        assertEquals(4, cells(picker));
        confirm(picker);
        // With mixing allowed, the third tap is refused with the at-most-2 toast, and the two
        // answered paths are an image and a video.
        host.call(MATISSE, "selectAll", args("msg", MSG, "maxImageSize", 2, "maxVideoSize", 3, "isCanMixSelect", true));
        picker = host.startedActivity(MatisseActivity.class);
        GridView grid = picker.findViewById(android.R.id.list);
        grid.performItemClick(null, 4, 4);
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 1, 1);
        assertEquals("最多只能选择2个", ShadowToast.getTextOfLatestToast());
        confirm(picker);
        assertEquals(Arrays.asList(Collections.singletonList(square.getPath()), Arrays.asList(square.getPath(), longClip.getPath())),
                host.answers);
    }

    @Test
    public void selectFromAlbumOpensThePicker() {
        confirm(pick("selectFromAlbum", 1));
        assertEquals(Collections.singletonList(Collections.singletonList(square.getPath())), host.answers);
    }

    /** The first activity started from now on that is wanted, skipping the others. */
    private Intent awaitStarted(Predicate<Intent> wanted) {
        // A one-element array holds the match because the lambda cannot assign a local. Every
        // started intent that does not match is consumed and dropped, so a later search only sees
        // launches made after the match.
        Intent[] found = new Intent[1];
        Host.await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                found[0] = wanted.test(next) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void selectFromAlbumDeniedForGoodOpensTheSettingsPage() {
        // After the denial, the request runs through the permission library's BridgeActivity
        // started from the host activity. Its result is played on that activity as denied for
        // good.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MatissePhotoHelper.PERMISSIONS);
        host.call(MATISSE, "selectFromAlbum", null);
        Intent bridge = awaitStarted(intent -> intent.getComponent() != null
                && BridgeActivity.class.getName().equals(intent.getComponent().getClassName()));
        Host.answerPermissions(Robolectric.buildActivity(BridgeActivity.class, bridge).setup().get(), false, false);
        Intent settings = awaitStarted(intent -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction()));
        // The settings page opens on the test app's package.
        assertEquals("package:com.brarerio.matisse_android_plugin", settings.getDataString());
    }
}
