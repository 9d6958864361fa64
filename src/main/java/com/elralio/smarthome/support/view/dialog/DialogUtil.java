/*
 * Shows and hides loading dialogs per activity and tag, and builds notice and edit dialogs.
 * Loading dialogs and their pending delayed show tasks are kept in two static maps, keyed by the
 * activity's simple class name followed by the tag. For that reason, showLoadingDialog and
 * dismissDialog must be given the same activity class and tag to pair up. A show with a delay
 * posts a task to the main-thread handler, and a dismiss that arrives before the delay ends
 * removes the task so the dialog never appears.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;

public class DialogUtil {
    public static final HashMap<String, Dialog> dialogMap = new HashMap<>();
    public static final HashMap<String, Runnable> taskMap = new HashMap<>(); // 延时任务
    private static final long DELAY_TIME = 600;
    /**
     * Bound to the main looper, so delayed show tasks run on the UI thread whichever thread posted
     * them.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    public static void showLoadingDialog(Activity activity, String tag) {
        showLoadingDialog(activity, tag, DELAY_TIME);
    }
    public static void showLoadingDialog(final Activity activity, final String tag, long delayTime) {
        // For example, an activity of class HomeActivity with tag "scan" gives the key
        // "HomeActivityscan".
        final String key = activity.getClass().getSimpleName() + tag;

        if (delayTime == 0) {
            // 延时时间为0，立即显示

            Dialog dialog = dialogMap.get(key);
            // A dialog still stored under this key is shown again instead of creating a new one.
            if (dialog == null) {
                dialog = new LoadingDialog(activity);
            }
            dialog.show();
            dialogMap.put(key, dialog);

        } else {
            // 创建延时任务，定时结束后才显示

            if (!taskMap.containsKey(key)) {
                // A key that already has a task is skipped. The task stays in taskMap after it
                // runs, so later delayed calls for this key do nothing until dismissDialog removes
                // the entry.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = dialogMap.get(key);
                        if (dialog == null) {
                            dialog = new LoadingDialog(activity);
                        }
                        dialog.show();
                        dialogMap.put(key, dialog);
                    }
                };
                taskMap.put(key, task);
                handler.postDelayed(task, delayTime);
            }
        }

    }
    public static void dismissDialog(Activity activity, String tag) {
        String key = activity.getClass().getSimpleName() + tag;

        // 先关闭延时任务
        Runnable task = taskMap.get(key);
        if (task != null) {
            taskMap.remove(key);
            handler.removeCallbacks(task);
        }

        // 再关闭对话框
        Dialog dialog = dialogMap.get(key);
        if (dialog != null) {
            // Dismissing is skipped for a destroyed activity, but the entry is still
            // removed.
            if (dialog.isShowing() && !activity.isDestroyed()) {
                dialog.dismiss();
            }
            dialogMap.remove(key);
        }
    }

    public static CommonDialog getCommonDialog(final Activity activity) {
        return new CommonDialog(activity);
    }

    public static CommonDialog showNoticeDialog(final Activity activity, String title, String content, String confirmBtn) {
        return showNoticeDialog(activity, title, content, confirmBtn, null);
    }
    public static CommonDialog showNoticeDialog(final Activity activity, String title, String content, String confirmBtn, final View.OnClickListener listener) {
        final CommonDialog dialog = new CommonDialog(activity);
        // The confirm listener dismisses the notice before calling the caller's optional listener.
        // The dialog is shown before it is returned.
        dialog.title(title).content(content).activeButton(confirmBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        }).show();
        return dialog;
    }

    public static EditDialog getEditDialog(final Activity activity, String title, String content, String hint, EditDialog.OkCallback callback) {
        final EditDialog dialog = new EditDialog(activity);
        // Unlike showNoticeDialog, the edit dialog is returned without being shown.
        dialog.title(title).content(content).hint(hint).setOkCallback(callback);
        return dialog;
    }

}
