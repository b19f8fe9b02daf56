/*
 * Shows a title and message in an untitled, transparent dialog pinned near the top of the screen.
 * The Builder gathers the text and offset, and build() creates and lays out the dialog at once, so
 * later Builder changes have no effect. show() and dismiss() only act on a dialog that exists, and
 * show() also needs a live activity.
 */
package com.brarerio.matisse_android_plugin.matisse;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarerio.matisse_android_plugin.R;

import java.lang.ref.WeakReference;

public class TopFloatingDialog {
    private WeakReference<Activity> activityRef;
    private Dialog dialog;

    private TopFloatingDialog(Builder builder) {
        activityRef = new WeakReference<>(builder.activity);
        // When the activity is null or finishing, dialog stays null and show() and dismiss() do
        // nothing.
        if (builder.activity == null || builder.activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(builder.activity);
        // 设置无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置自定义布局文件
        dialog.setContentView(R.layout.dialog_top_floating);
        TextView title = dialog.findViewById(R.id.dialog_title);
        TextView message = dialog.findViewById(R.id.dialog_message);
        // 设置标题和消息
        title.setText(builder.title);
        message.setText(builder.message);
        // 获取Window对象
        Window window = dialog.getWindow();
        if (window != null) {
            // 设置背景为透明
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 获取布局参数
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 获取屏幕尺寸
            DisplayMetrics displayMetrics = new DisplayMetrics();
            builder.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            int screenWidth = displayMetrics.widthPixels;
            // 设置对话框在顶部显示
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.y = builder.yOffset;
            // 设置对话框的宽度和高度
            layoutParams.width = (int) (screenWidth * 0.8);
            layoutParams.height = (int) (screenHeight * 0.3);
            // 设置像素格式与窗口标志
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // Plain assignment replaces any earlier flags, and being not focusable keeps input
            // focus out of the dialog.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // 应用布局参数
            window.setAttributes(layoutParams);
        }
    }

    public void show() {
        Activity activity = activityRef.get();
        // Checking isShowing prevents a second show() call while the dialog is visible.
        if (activity != null && !activity.isFinishing()
                && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static class Builder {
        private Activity activity;
        private String title;
        private String message;
        /**
         * Offset from the top edge in pixels when setYOffset is not called.
         */
        private int yOffset = 100;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setYOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public TopFloatingDialog build() {
            return new TopFloatingDialog(this);
        }
    }
}
