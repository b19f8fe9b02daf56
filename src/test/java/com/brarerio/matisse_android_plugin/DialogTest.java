/*
 * Tests DefaultDialog and CustomDialog as rationale dialogs for the permission library. request
 * asks for camera and both location permissions on Host's activity and denies them while allowing
 * a rationale. That triggers onExplainRequestReason, which shows the given dialog built from the
 * denied list. rows reads the permission label of each child of permissionsLayout. The last test
 * builds a DefaultDialog directly and checks its merging, night colour and width.
 */
package com.brarerio.matisse_android_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarerio.example.Host;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.dialog.RationaleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * DefaultDialog's title is the first element followed by a fixed suffix, and its message is
     * the second element.
     */
    private static final List<String> MESSAGE = Arrays.asList("相机", "用于扫码");
    private final Host host = new Host();

    /**
     * One label per child of permissionsLayout, in layout order.
     */
    private List<String> rows(Dialog dialog) {
        List<String> labels = new ArrayList<>();
        ViewGroup layout = dialog.findViewById(R.id.permissionsLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            labels.add(((TextView) layout.getChildAt(i).findViewById(R.id.permissionText)).getText().toString());
        }
        return labels;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A host app's request that explains itself with the given dialog after the first denial. */
    private List<Boolean> request(Function<List<String>, RationaleDialog> dialog) {
        List<Boolean> results = new ArrayList<>();
        PermissionX.init(host.activity)
                .permissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(dialog.apply(deniedList)))
                .request((allGranted, grantedList, deniedList) -> results.add(allGranted));
        // Idling issues the request before answerPermissions reads it. The denial with askAgain
        // true then leads to the explain callback instead of ending the request.
        Host.idle();
        host.answerPermissions(false, true);
        return results;
    }

    @Test
    public void defaultDialogExplainsAndItsPositiveButtonAsksAgain() {
        // Both groups are registered so their rows get labels. Three permissions give two rows,
        // because both location permissions share one.
        host.registerPermissionGroups("android.permission-group.CAMERA", "android.permission-group.LOCATION");
        // 0xFF00AA00 is the positive button's colour in day mode, asserted below. The last
        // argument is the night colour, as the night test shows.
        List<Boolean> results = request(denied -> new DefaultDialog(host.activity, denied, MESSAGE, "允许", "拒绝", 0xFF00AA00, -1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("相机权限使用说明", text(dialog, R.id.titleText));
        assertEquals("用于扫码", text(dialog, R.id.messageText));
        assertEquals(Arrays.asList("Location", "Camera"), rows(dialog));
        assertEquals(0xFF00AA00, ((TextView) dialog.findViewById(R.id.positiveBtn)).getCurrentTextColor());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.negativeBtn).getVisibility());
        // The positive button asks again, and granting makes the single result true.
        dialog.findViewById(R.id.positiveBtn).performClick();
        Host.idle();
        host.answerPermissions(true, false);
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void customDialogExplainsAndItsNegativeButtonEndsTheRequest() {
        host.registerPermissionGroups("android.permission-group.CAMERA", "android.permission-group.LOCATION");
        List<Boolean> results = request(denied -> new CustomDialog(host.activity, "需要相机和位置", denied));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("需要相机和位置", text(dialog, R.id.messageText));
        assertEquals(Arrays.asList("Location", "Camera"), rows(dialog));
        assertEquals("允许", text(dialog, R.id.positiveBtn));
        assertEquals("拒绝", text(dialog, R.id.negativeBtn));
        // The negative button ends the request, so the single result is false.
        dialog.findViewById(R.id.negativeBtn).performClick();
        Host.idle();
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void defaultDialogGivesOneRowPerMappedGroup() {
        host.registerPermissionGroups("android.permission-group.STORAGE");
        // Night mode makes the dialog use its second colour, 0xFF0000AA.
        RuntimeEnvironment.setQualifiers("+night");
        // READ_MEDIA_IMAGES, which appears twice, READ_MEDIA_VIDEO and READ_EXTERNAL_STORAGE
        // collapse into one Files row. INTERNET and CAMERA together add only a single row labelled
        // unknown, since only the storage group is registered.
        DefaultDialog dialog = new DefaultDialog(host.activity, Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.CAMERA), MESSAGE, "允许", null, 0xFF00AA00, 0xFF0000AA);
        dialog.show();
        assertEquals(Arrays.asList("Files", "Unknown Permission Group"), rows(dialog));
        // A null negative text hides the negative button, and getNegativeButton returns null.
        assertEquals(View.GONE, dialog.findViewById(R.id.negativeBtn).getVisibility());
        assertNull(dialog.getNegativeButton());
        assertEquals(0xFF0000AA, ((TextView) dialog.getPositiveButton()).getCurrentTextColor());
        int width = host.activity.getResources().getDisplayMetrics().widthPixels;
        // The width is 86% of the screen width, truncated by the cast; a 1080-pixel screen would
        // give 928.
        assertEquals((int) (width * 0.86), dialog.getWindow().getAttributes().width);
    }
}
