/*
 * Builds a PermissionX rationale dialog whose title, body, button texts and button colors come
 * from the caller, and lists one row for each distinct permission group among the requested
 * permissions. The constructor stores the inputs and fills a permission-to-group table whose
 * storage entries depend on the device's API level. onCreate runs in a fixed order: set the
 * layout, cache the views into fields, fill in text and colors, add the group rows, then size the
 * window. Each step after initViews reads the fields it sets, so that order matters. The base
 * RationaleDialog reads the buttons and the permission list through the overridden getters.
 */
package com.brarerio.matisse_android_plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.permissionx.guolindev.dialog.RationaleDialog;
import com.brarerio.matisse_android_plugin.util.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//默认Dialog
public class DefaultDialog extends RationaleDialog {

    /**
     * Each mapped permission here adds at most one row per group, and getPermissionsToRequest
     * returns the whole list.
     */
    private final List<String> permissions;//权限列表
    private final Map<String, String> permissionMap;//权限与权限组的映射关系
    private final String negativeText;//取消按钮文本
    private final String positiveText;//确认按钮文本
    /**
     * Must hold at least two entries: index 0 is the title prefix and index 1 the body text.
     */
    private final List<String> message;//权限申请说明文本
    /**
     * A value of -1 keeps the layout's button text color; any other value is applied to both
     * buttons when the device is not in night mode.
     */
    private final int lightColor;//亮色主题颜色
    /**
     * Applied when the configuration's night-mode bits equal UI_MODE_NIGHT_YES, again unless it is
     * -1.
     */
    private final int darkColor;//暗色主题颜色
    /**
     * These view fields are filled by initViews and stay null until onCreate has run.
     */
    private TextView positiveBtn;//确认按钮
    private TextView negativeBtn;//取消按钮
    private TextView messageText;//消息文本
    private TextView titleText;//标题文本
    private LinearLayout permissionsLayout;//权限列表布局


    /**
     * negativeText may be null, which hides the cancel button and makes getNegativeButton return
     * null.
     */
    public DefaultDialog(Context context,
                         List<String> permissions,
                         List<String> message,
                         String positiveText,
                         String negativeText,
                         int lightColor,
                         int darkColor) {
        super(context, R.style.PermissionXDefaultDialog);
        this.permissions = permissions;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        permissionMap = new HashMap<>();

        // 这些权限属于日历组
        permissionMap.put("android.permission.READ_CALENDAR", "android.permission-group.CALENDAR");
        // Permissions mapped to the same group share one row; for example, READ_CALENDAR plus
        // WRITE_CALENDAR shows a single calendar row.
        permissionMap.put("android.permission.WRITE_CALENDAR", "android.permission-group.CALENDAR");

        // 这些权限属于通话日志组
        permissionMap.put("android.permission.READ_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionMap.put("android.permission.WRITE_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionMap.put("android.permission.PROCESS_OUTGOING_CALLS", "android.permission-group.CALL_LOG");

        // 这些权限属于相机组
        permissionMap.put("android.permission.CAMERA", "android.permission-group.CAMERA");

        // 这些权限属于联系人组
        permissionMap.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
        permissionMap.put("android.permission.WRITE_CONTACTS", "android.permission-group.CONTACTS");
        permissionMap.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");

        // 这些权限属于位置组
        permissionMap.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionMap.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        permissionMap.put("android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission-group.LOCATION");

        // 这些权限属于麦克风
        permissionMap.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");

        // 这些权限属于电话组
        permissionMap.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionMap.put("android.permission.READ_PHONE_NUMBERS", "android.permission-group.PHONE");
        permissionMap.put("android.permission.CALL_PHONE", "android.permission-group.PHONE");
        permissionMap.put("android.permission.ANSWER_PHONE_CALLS", "android.permission-group.PHONE");
        permissionMap.put("com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission-group.PHONE");
        permissionMap.put("android.permission.USE_SIP", "android.permission-group.PHONE");
        permissionMap.put("android.permission.ACCEPT_HANDOVER", "android.permission-group.PHONE");

        // 这些权限属于传感器
        permissionMap.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        // ACTIVITY_RECOGNITION has its own group, so it gets a row separate from BODY_SENSORS.
        permissionMap.put("android.permission.ACTIVITY_RECOGNITION", "android.permission-group.ACTIVITY_RECOGNITION");

        // 这些权限属于短信组
        permissionMap.put("android.permission.SEND_SMS", "android.permission-group.SMS");
        permissionMap.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionMap.put("android.permission.READ_SMS", "android.permission-group.SMS");
        permissionMap.put("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS");
        permissionMap.put("android.permission.RECEIVE_MMS", "android.permission-group.SMS");


        // On API 33 (TIRAMISU) and above, the storage group is keyed by the two media permissions;
        // below it, by READ_EXTERNAL_STORAGE. So READ_EXTERNAL_STORAGE requested on API 33+ has no
        // mapping and gets no row, and WRITE_EXTERNAL_STORAGE is not mapped at any level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionMap.put("android.permission.READ_MEDIA_IMAGES", "android.permission-group.STORAGE");
            permissionMap.put("android.permission.READ_MEDIA_VIDEO", "android.permission-group.STORAGE");
        } else {
            permissionMap.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        }

        // 这些权限属于存储组
        permissionMap.put("android.permission.ACCESS_MEDIA_LOCATION", "android.permission-group.STORAGE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissionx_default_dialog_layout);
        // initViews must run before setupText and buildPermissionsLayout, which use the view
        // fields without null checks.
        initViews();
        setupText();
        buildPermissionsLayout();
        // Sizes the window last. When the screen width is below its height, the window is 86% of
        // the screen width; otherwise it is 60%. Both cases are centered with wrap-content height:
        // a 1080×2400 screen gives 928 px, and a 2400×1080 screen gives 1440 px.
        setupWindow();
    }

    //初始化视图
    private void initViews() {
        // These ids must exist in the inflated layout, because later steps use the fields
        // directly.
        messageText = findViewById(R.id.messageText);
        titleText = findViewById(R.id.titleText);
        positiveBtn = findViewById(R.id.positiveBtn);
        negativeBtn = findViewById(R.id.negativeBtn);
        permissionsLayout = findViewById(R.id.permissionsLayout);
    }

    @Override
    public View getPositiveButton() {
        // Returns the cached field, so this is null if called before onCreate.
        return positiveBtn;
    }

    /**
     * Matches setupText, which hides the button when there is no negative text; in that case null
     * is returned instead of the hidden view.
     */
    @Override
    public View getNegativeButton() {
        // 确保负面按钮只有在需要时才能返回
        return negativeText != null ? negativeBtn : null;
    }

    /**
     * 获取需要申请的权限列表
     *
     * @return 权限列表
     */
    @Override
    public List<String> getPermissionsToRequest() {
        // Returns the constructor's list reference itself, including permissions that produced no
        // row.
        return permissions;
    }

    //设置文本
    private void setupText() {
        //设置标题文本
        titleText.setText(message.get(0) + "权限使用说明");
        //设置消息文本
        messageText.setText(message.get(1));
        //设置确认按钮的文本
        positiveBtn.setText(this.positiveText);
        //判断取消文本是否为空
        if (negativeText != null) {
            //不空则设置取消文本
            negativeBtn.setText(this.negativeText);
            // Visibility is set in both branches, so the result does not depend on the layout's
            // default.
            negativeBtn.setVisibility(View.VISIBLE);
        } else {
            //空则隐藏取消按钮
            negativeBtn.setVisibility(View.GONE);
        }
        //判断是否为暗色主题
        if (isDarkTheme()) {
            //判断暗色主题颜色是否为默认值
            if (darkColor != -1) {
                // 如果暗色主题颜色不是默认值，则设置暗色主题的文本颜色
                positiveBtn.setTextColor(darkColor);
                // Both buttons always share one color; for example, a darkColor of 0xFF2196F3
                // tints both in night mode.
                negativeBtn.setTextColor(darkColor);
            }
        } else {
            //判断亮色主题颜色是否为默认值
            if (lightColor != -1) {
                // 如果亮色主题颜色不是默认值，则设置亮色主题的文本颜色
                positiveBtn.setTextColor(lightColor);
                negativeBtn.setTextColor(lightColor);
            }
        }
    }

    /**
     * 构建权限布局
     * 该方法根据权限列表动态构建权限布局，并添加到容器中
     */
    private void buildPermissionsLayout() {
        // 初始化一个集合，用于存储已经处理过的权限组
        Set<String> groupSet = new HashSet<>();
        // 获取布局填充器
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // 遍历权限列表
        for (String permission : permissions) {
            // 从权限映射表中获取权限对应的权限组
            String permissionGroup = this.permissionMap.get(permission);
            // Logs every lookup, including null for permissions outside the table.
            LogUtils.i("DefaultDialog", "permissionGroup: " + permissionGroup);
            // 检查权限组是否存在且是否已经被处理过
            if (permissionGroup != null && !groupSet.contains(permissionGroup)) {
                // 填充权限项布局
                View convertView = layoutInflater.inflate(R.layout.permissionx_permission_item, permissionsLayout, false);
                // 获取权限文本视图和权限图标视图
                TextView pName = convertView.findViewById(R.id.permissionText);
                // The item is inflated with attachToRoot false, so the container supplies layout
                // params while addView below attaches it.
                ImageView pIcon = convertView.findViewById(R.id.permissionIcon);
                // If the lookup fails, a row is still added with a fallback label and the layout's
                // default icon, and the group is still marked, so a later permission of that group
                // adds no second row.
                try {
                    // 获取权限组信息
                    PermissionGroupInfo groupInfo = this.getContext().getPackageManager().getPermissionGroupInfo(permissionGroup, 0);
                    // 设置权限名称和图标
                    pName.setText(groupInfo.loadLabel(this.getContext().getPackageManager()));
                    // The icon is the resource id carried by the group info.
                    pIcon.setImageResource(groupInfo.icon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // 如果权限组信息不存在，设置为未知权限组
                    pName.setText("Unknown Permission Group");
                }
                // 将权限项布局添加到权限布局容器中
                permissionsLayout.addView(convertView);
                // 将权限组添加到已处理集合中
                groupSet.add(permissionGroup);
            }
        }
    }

    /**
     * Treats its argument as a group name and returns that group's system label; if the lookup
     * fails, the argument itself comes back, so an unknown name is returned unchanged.
     */
    private String getPermissionLabel(String permission) {
        try {
            // Flag 0 asks for no extra metadata, only the label and icon fields that loadLabel
            // needs.
            PermissionGroupInfo groupInfo = getContext().getPackageManager().getPermissionGroupInfo(permission, 0);
            return groupInfo.loadLabel(getContext().getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to the raw name so callers always get a non-exception result.
            return permission;
        }
    }

    //设置Window
    private void setupWindow() {
        // 获取对话框的窗口对象
        Window window = getWindow();
        // 判断窗口对象是否不为空
        if (window != null) {
            // 获取屏幕宽度
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // 获取屏幕高度
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

            // 判断屏幕宽度是否小于屏幕高度
            if (screenWidth < screenHeight) {
                // 设置窗口居中显示
                window.setGravity(Gravity.CENTER);
                // 设置窗口宽度为屏幕宽度的86%，高度为自适应
                window.setLayout((int) (screenWidth * 0.86), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                // 设置窗口居中显示
                window.setGravity(Gravity.CENTER);
                // 设置窗口宽度为屏幕宽度的60%，高度为自适应
                window.setLayout((int) (screenWidth * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    //判断是否为暗色主题
    private boolean isDarkTheme() {
        // 获取当前设备上下文配置
        Configuration configuration = getContext().getResources().getConfiguration();
        // 判断当前界面模式是否为夜间模式
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }


}
