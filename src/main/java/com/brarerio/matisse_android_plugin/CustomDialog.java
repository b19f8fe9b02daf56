/*
 * Shows a PermissionX rationale dialog with a caller-supplied message and one row for each
 * distinct permission group among the requested permissions. The constructor stores the message
 * and the list, then fills a fixed permission-to-group table. onCreate sets the default dialog
 * layout and fills in the message. It then walks the permission list, looks each mapped group up
 * through the package manager and adds a row labelled with that group's system label, using
 * groupSet so each group appears once. Finally the window is widened to 80% of the screen. The
 * base RationaleDialog reads the buttons and the permission list through the overridden getters.
 */
package com.brarerio.matisse_android_plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.permissionx.guolindev.dialog.RationaleDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//自定义Dialog
public class CustomDialog extends RationaleDialog {

    /**
     * Shown as given in the layout's messageText view, but only if the layout has that view.
     */
    private final String message;
    /**
     * Drives both the rows built in onCreate and what getPermissionsToRequest returns; entries
     * missing from permissionMap get no row but are still returned.
     */
    private final List<String> permissions;
    //定义权限与权限组的映射关系
    private final Map<String, String> permissionMap;
    /**
     * Groups that already have a row. It is a field rather than a local and is never cleared, so a
     * group stays marked for the life of this dialog object; a group is added only after its label
     * lookup succeeds.
     */
    private final Set<String> groupSet;

    /**
     * The map and the set are created here so they exist before onCreate reads them.
     */
    public CustomDialog(Context context, String message, List<String> permissions) {
        super(context, R.style.PermissionXDefaultDialog);
        this.message = message;
        this.permissions = permissions;
        permissionMap = new HashMap<>();
        groupSet = new HashSet<>();

        // Keys are exact permission strings, so a permission absent from this table gives no row.
        // Permissions that share a value collapse into one row: requesting READ_CONTACTS and
        // GET_ACCOUNTS shows a single CONTACTS entry.
        permissionMap.put("android.permission.READ_CALENDAR", "android.permission-group.CALENDAR");
        permissionMap.put("android.permission.WRITE_CALENDAR", "android.permission-group.CALENDAR");

        permissionMap.put("android.permission.READ_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionMap.put("android.permission.WRITE_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionMap.put("android.permission.PROCESS_OUTGOING_CALLS", "android.permission-group.CALL_LOG");

        permissionMap.put("android.permission.CAMERA", "android.permission-group.CAMERA");

        permissionMap.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
        permissionMap.put("android.permission.WRITE_CONTACTS", "android.permission-group.CONTACTS");
        permissionMap.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");

        permissionMap.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionMap.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        permissionMap.put("android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission-group.LOCATION");

        permissionMap.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");

        permissionMap.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionMap.put("android.permission.READ_PHONE_NUMBERS", "android.permission-group.PHONE");
        permissionMap.put("android.permission.CALL_PHONE", "android.permission-group.PHONE");
        permissionMap.put("android.permission.ANSWER_PHONE_CALLS", "android.permission-group.PHONE");
        permissionMap.put("com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission-group.PHONE");
        permissionMap.put("android.permission.USE_SIP", "android.permission-group.PHONE");
        permissionMap.put("android.permission.ACCEPT_HANDOVER", "android.permission-group.PHONE");

        permissionMap.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        permissionMap.put("android.permission.ACTIVITY_RECOGNITION", "android.permission-group.ACTIVITY_RECOGNITION");

        permissionMap.put("android.permission.SEND_SMS", "android.permission-group.SMS");
        permissionMap.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionMap.put("android.permission.READ_SMS", "android.permission-group.SMS");
        permissionMap.put("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS");
        permissionMap.put("android.permission.RECEIVE_MMS", "android.permission-group.SMS");

        // 这些权限属于存储组
        permissionMap.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        // READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE and ACCESS_MEDIA_LOCATION all share
        // STORAGE, so asking for any mix of them yields one storage row.
        permissionMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        permissionMap.put("android.permission.ACCESS_MEDIA_LOCATION", "android.permission-group.STORAGE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they find nothing.
        this.setContentView(R.layout.permissionx_default_dialog_layout);

        TextView messageText = findViewById(R.id.messageText);
        TextView negativeBtn = findViewById(R.id.negativeBtn);
        TextView positiveBtn = findViewById(R.id.positiveBtn);
        View permissionsLayout = findViewById(R.id.permissionsLayout);


        // Only the message view is null-checked; a null permissionsLayout fails the LinearLayout
        // check in buildPermissionsLayout, so no rows are added.
        if (messageText != null){
            messageText.setText(message);
        }

        //获取LayoutInflater
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //调用buildPermissionsLayout方法填充权限项布局
        buildPermissionsLayout(layoutInflater,permissionsLayout);

        // 调整对话框宽度
        if (getWindow() != null) {
            // Width is 80% of the display width, truncated to an int; for example, 1080 px gives
            // 864 px.
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8); // 设置为屏幕宽度的 80%
            // The current window height is reused, so only the width changes.
            getWindow().setLayout(width, getWindow().getAttributes().height);
        }
    }

    @Override
    public View getNegativeButton() {
        // The view is looked up on each call rather than cached, so it resolves only after
        // onCreate has set the content view.
        return findViewById(R.id.negativeBtn);
    }

    @Override
    public View getPositiveButton() {
        return findViewById(R.id.positiveBtn);
    }

    @Override
    public List<String> getPermissionsToRequest() {
        // Returns the constructor's list reference itself, including permissions that produced no
        // row.
        return permissions;
    }


    /**
     * 构建权限项布局，填充权限相关的UI元素
     * @param layoutInflater 用于加载布局文件的LayoutInflater
     * @param permissionsLayout 权限项布局的容器
     */
    private void buildPermissionsLayout(LayoutInflater layoutInflater,View permissionsLayout) {
        // 检查权限项布局容器是否为LinearLayout类型
        if (permissionsLayout instanceof LinearLayout) {
            // 将权限项布局容器转换为LinearLayout
            LinearLayout permissionsLayoutLL = (LinearLayout) permissionsLayout;
            // 遍历权限列表
            for (String permission : permissions) {
                // 获取当前权限对应的权限组
                String permissionGroup = this.permissionMap.get(permission);
                // 检查权限组是否存在且权限组集合中是否不包含该权限组
                if (permissionGroup != null && !groupSet.contains(permissionGroup)) {
                    // The label goes on the item's permissionText. The container is passed only
                    // for layout params and addView attaches the item. The group is
                    // marked only after a successful lookup, so if a lookup fails, a later
                    // permission of the same group tries it again.
                    try {
                        // 获取权限组信息
                        PermissionGroupInfo groupInfo = this.getContext().
                                getPackageManager().getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);
                        // 获取权限组的标签（名称）
                        String groupLabel = groupInfo.loadLabel(this.getContext().getPackageManager()).toString();
                        // 从布局加载器中加载权限项布局
                        View permissionItem = layoutInflater
                                .inflate(R.layout.permissionx_permission_item, permissionsLayoutLL, false);
                        // 设置权限项文本为权限组标签
                        ((TextView) permissionItem.findViewById(R.id.permissionText)).setText(groupLabel);
                        // 添加权限项到权限项布局容器中
                        permissionsLayoutLL.addView(permissionItem);
                        // 将权限组添加到权限组集合中
                        groupSet.add(permissionGroup);
                    } catch (PackageManager.NameNotFoundException e) {
                        // 打印异常堆栈跟踪
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
