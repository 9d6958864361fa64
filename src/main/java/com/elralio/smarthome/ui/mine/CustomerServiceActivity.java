/*
 * Hosts a bundled HTML chat page in a WebView and links it to native features through a JavaScript
 * bridge client. When the page asks for a gallery image or a camera photo, the handler keeps the
 * page's callback in a field and starts another activity; onActivityResult later answers that
 * callback with a file path and records the path in mPickedImagePaths. The page can then ask to
 * upload only a path from that set; uploadPic shrinks the image into a temp file, posts it and
 * answers with the server's retData or "false". Other handlers run an HTTP GET for the page, step
 * back in history or close the screen.
 */
package com.elralio.smarthome.ui.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DataApiUnit;
import com.elralio.smarthome.support.h5.NativeStorage;
import com.elralio.smarthome.support.h5.WVJBWebViewClient;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.BitmapUtil;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.NetworkUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceActivity extends BaseActivity {

    /**
     * Fixed file the camera writes the full-size photo to, so each new capture overwrites the
     * previous one.
     */
    private static final String IMAGE_CAPTURE_PATH =
            FileUtil.getTempDirectoryPath() + "/servicePhotoCache.jpg";

    /**
     * Request codes that tell the camera result apart from the gallery result in onActivityResult.
     */
    private static final int PORTRAIT_IMAGE_TAKE = 1;
    private static final int PORTRAIT_IMAGE_ALBUM = 2;
    /**
     * Content URI for IMAGE_CAPTURE_PATH; startCamera builds it on first use, and because it is
     * static it is kept across instances of the activity.
     */
    private static Uri CAPTURE_IMAGE_URI;

    /**
     * Permission request codes come back through onRequestPermissionsResult, not onActivityResult,
     * so sharing the value 1 with PORTRAIT_IMAGE_TAKE causes no mix-up.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    private static final String PERMISSION_CAMERA = android.Manifest.permission.CAMERA;

    private TitleView titleView;
    protected WVJBWebViewClient mWebViewClient;
    /**
     * Shows the page's JavaScript alert() in the app's own dialog instead of the WebView default.
     */
    protected WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            final CommonDialog dialog = DialogUtil.getCommonDialog(CustomerServiceActivity.this);
            dialog.content(message)
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // The JsResult is confirmed at once, so the script carries on without waiting for OK;
            // returning true tells the WebView that the alert was handled.
            result.confirm();
            return true;
        }
    };
    private NativeStorage mNativeStorage;
    private WebView mWebView;
    private View mViewLossNetwork;

    /**
     * Pending bridge callbacks for the photo handlers, answered in onActivityResult; a newer
     * request replaces the older callback.
     */
    private WVJBWebViewClient.WVJBResponseCallback takeCallback;
    private WVJBWebViewClient.WVJBResponseCallback selectCallback;
    /**
     * Paths produced by this activity's camera or gallery flow; uploadChatPic refuses any path not
     * in this set.
     */
    private final Set<String> mPickedImagePaths = new HashSet<>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    /**
     * Order matters: the bridge client must exist before registerHandler adds to it, and
     * initWebSettings installs it on the WebView before loadUrl starts the first load.
     */
    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.customer_service))
                .enableBack(this);

        mWebView = findViewById(R.id.webview);
        mViewLossNetwork = findViewById(R.id.bridge_loss_network);

        mNativeStorage = new NativeStorage();
        mWebViewClient = new MyWebViewClient(mWebView);

        // Only shows the offline view; the page is still loaded because it is a local asset.
        if (!NetworkUtil.isNetworkConnected(this)) mViewLossNetwork.setVisibility(View.VISIBLE);

        initWebSettings();
        registerHandler();
        loadUrl();
        // Static switch that turns off remote debugging for every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_customer_service;
    }

    private void loadUrl() {
        // Passes the stored app token and user id to the page as query parameters, joined without
        // URL encoding.
        mWebView.loadUrl("file:///android_asset/h5/chatWebSocket/mainChat.html?token=" +
                Preference.getPreferences().getAppToken() + "&uId=" + Preference.getPreferences().getUserID());
    }

    /**
     * Handler names are the strings the page's script calls, so renaming one here breaks the
     * matching call in the page.
     */
    private void registerHandler() {
        mWebViewClient.registerHandler("selectPhotoForCus", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                // The callback is answered later, from the PORTRAIT_IMAGE_ALBUM branch of
                // onActivityResult.
                selectCallback = callback;

                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );

                startActivityForResult(intent, PORTRAIT_IMAGE_ALBUM);
            }
        });
        mWebViewClient.registerHandler("takePhotoForCus", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                takeCallback = callback;
                // Opens the camera now if CAMERA is granted, otherwise after
                // onRequestPermissionsResult grants it; on denial takeCallback is not answered.
                checkCameraPermission();
            }
        });
        mWebViewClient.registerHandler("uploadChatPic", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                // Data must be a String or null; any other type throws ClassCastException.
                String path = (String) data;
                // Null paths and paths not produced here are answered with "false" without
                // touching the file.
                if (path == null || !mPickedImagePaths.contains(path)) {
                    callback.callback("false");
                    return;
                }
                uploadPic(path, callback);
            }
        });
        mWebViewClient.registerHandler("WLHttpGet", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                String url = (String) data;
                // The body is passed to the page as a JSONObject when it parses, else as the raw
                // text; for example {"a":1} arrives as an object and plain text arrives unchanged.
                DataApiUnit.getInstance().doH5HttpGet(url, new CommonApiListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        WLog.i(CustomerServiceActivity.this.TAG, "onSuccess: 获取到了历史 - " + result);
                        try {
                            JSONObject object = new JSONObject(result);
                            callback.callback(object);

                        } catch (JSONException e) {
                            callback.callback(result);
                        }
                    }

                    @Override
                    public void onFail(int errcode, String message) {

                    }
                });
            }
        });

    }

    /**
     * When CAMERA is not granted, both rationale branches issue the same request; when granted,
     * the camera starts directly.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                PERMISSION_CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_CAMERA)) {
                ActivityCompat.requestPermissions(CustomerServiceActivity.this,
                        new String[]{PERMISSION_CAMERA},
                        PERMISSION_CAMERA_REQUEST_CODE);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(CustomerServiceActivity.this,
                        new String[]{PERMISSION_CAMERA},
                        PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            startCamera();
        }
    }

    /* 开启相机 */
    private void startCamera() {
        // Built once and reused, because IMAGE_CAPTURE_PATH never changes.
        if (CAPTURE_IMAGE_URI == null) {
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes to the file, so the PORTRAIT_IMAGE_TAKE branch reads
        // IMAGE_CAPTURE_PATH rather than the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_TAKE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // An empty grantResults array, as when the request is interrupted, is handled like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    Toast.makeText(this, R.string.Toast_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or photo returns without answering the stored callback.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PORTRAIT_IMAGE_TAKE) {

            // FileUri 安全问题
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            if (Build.VERSION.SDK_INT >= 24) {
                builder.detectFileUriExposure();
            }

            // Starts as the raw capture path and becomes thumbPath only when compression finishes,
            // so after any exception the uncompressed file is reported.
            String imagePath = IMAGE_CAPTURE_PATH;

            File file = new File(imagePath);
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    // available() stands in for the file size in KB; integer division rounds down,
                    // so a 1,500-byte file gives 1.
                    int length = fis.available() / 1024;//Kb
                    fis.close();
                    WLog.i("User", "changeAvatarStart: " + length + "kb");

                    String portraitImagePath = imagePath.substring(0, imagePath.lastIndexOf('.')) + "_thumb";
                    String thumbPath = FileUtil.getTempDirectoryPath() + "/thumb.jpg";

                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    int quality = 90;
                    // Scale per side is 600 divided by the file size in KB: a 1200 KB file gives
                    // 0.5 and halves width and height, while files up to 600 KB give a ratio of at
                    // least 1 and are kept at full size; a length of 0 gives Infinity, which also
                    // skips scaling.
                    float ratio = 600f / (float) length; // 小于600kb不缩放

                    Bitmap tempBitmap = bitmap;
                    if (ratio < 1) {
                        Matrix matrix = new Matrix();

                        // 缩放原图
                        matrix.postScale(ratio, ratio);
                        tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        // After scaling, length holds the decoded pixel size (row bytes times
                        // height) rather than the file size, and is only logged.
                        length = (tempBitmap.getRowBytes() * tempBitmap.getHeight()) / 1024;
                        WLog.i("User", "changeAvatar: " + length + "kb");
                    }
                    File avatar = new File(thumbPath);
                    // Removes the old thumb.jpg before saving; uploadPic writes to the same temp
                    // file.
                    if (avatar.exists()) avatar.delete();

                    WLog.i("User", "changeAvatarStop: " + length + "kb");
                    BitmapUtil.saveBitmap(tempBitmap, quality, avatar);
                    bitmap.recycle();
                    tempBitmap.recycle();
                    imagePath = thumbPath;
                    WLog.i("User", "changeAvatar: " + imagePath);
                    WLog.i("User", "changeAvatar: " + length + "kb");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recorded so that a later uploadChatPic call for this path is accepted.
            mPickedImagePaths.add(imagePath);
            if (takeCallback != null) {
                takeCallback.callback(imagePath);
            }
        } else if (requestCode == PORTRAIT_IMAGE_ALBUM) {
            if (intent == null) return;
            Uri uri = intent.getData();
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            // Turns the picked content URI into a file path through the DATA column; a null cursor
            // or an empty result ends without answering selectCallback.
            Cursor c = getContentResolver().query(uri, filePathColumns, null, null, null);
            if (c == null) return;
            if (!c.moveToFirst()) {
                c.close();
                return;
            }
            int columnIndex = c.getColumnIndex(filePathColumns[0]);
            String imagePath = c.getString(columnIndex);
            c.close();

            // A null path is not recorded, but it is still passed to the page.
            if (imagePath != null) {
                mPickedImagePaths.add(imagePath);
            }
            if (selectCallback != null) {
                selectCallback.callback(imagePath);
            }
        }
    }

    /**
     * Shrinks the image into thumb.jpg and uploads it; when the file does not exist, nothing is
     * uploaded and the callback is never answered.
     */
    private void uploadPic(String imagePath, final WVJBWebViewClient.WVJBResponseCallback callback) {
        WLog.i(TAG, "uploadPic: " + imagePath);
        File file = new File(imagePath);
        if (file.exists()) {
            // falls back to the original file if compression fails
            String uploadPath = imagePath;
            try {
                FileInputStream fis = new FileInputStream(file);
                // Only the first loop check uses the file size; after one pass, length is the
                // decoded pixel size.
                int length = fis.available() / 1024;//Kb
                fis.close();
                WLog.i(TAG, "changeAvatarStart: " + length + "kb");

                String thumbPath = FileUtil.getTempDirectoryPath() + "/thumb.jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                Bitmap original = bitmap;
                Bitmap destination = bitmap;

                // Each pass scales the current bitmap by 0.8 per side, keeping 0.64 of the pixels;
                // at 4 bytes per pixel, a 2000×1500 bitmap (11,718 KB) becomes 1600×1200 (7,500
                // KB) and the loop continues until the result is under 800 KB.
                while (length >= 800) {
                    Matrix matrix = new Matrix();

                    // 缩放原图
                    matrix.postScale(0.8f, 0.8f);
                    //建立新的bitmap，其内容是对原bitmap的缩放后的图
                    destination = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

                    length = destination.getHeight() * destination.getRowBytes() / 1024;
                    // original moves forward only while the result is still too large, so after
                    // the loop destination holds the final bitmap and original the one it was
                    // scaled from.
                    if (length >= 800) {
                        original = destination;
                    }
                    WLog.i(TAG, "changeAvatar: " + length + "kb");
                }

                File avatar = new File(thumbPath);
                if (avatar.exists()) avatar.delete();

                WLog.i(TAG, "changeAvatarStop: " + length + "kb");

                // Saved with BitmapUtil's default settings, whereas the camera path passes quality
                // 90.
                BitmapUtil.saveBitmap(destination, avatar);
                // If the loop never ran, original and destination are the same bitmap.
                original.recycle();
                destination.recycle();

                // Reached only when compression finished; otherwise uploadPath stays the original
                // file.
                uploadPath = thumbPath;
                WLog.i(TAG, "changeAvatar: " + uploadPath);
                WLog.i(TAG, "changeAvatar: " + length + "kb");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Uploads whichever file was chosen, and both outcomes answer the page's callback.
            DataApiUnit.getInstance().uploadAvatar(uploadPath, new CommonApiListener<String>() {
                @Override
                public void onSuccess(String result) {
                    WLog.i(CustomerServiceActivity.this.TAG, "onSuccess: " + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        // optString returns "" when retData is absent. A body that is not JSON
                        // is answered with "false".
                        callback.callback(object.optString("retData"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.callback("false");
                    }

                }

                @Override
                public void onFail(int errcode, String message) {
                    // The page gets "false" so it can stop waiting, and the user sees the server
                    // message.
                    ToastUtil.show(message);
                    callback.callback("false");
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebSettings() {

        mWebView.setWebChromeClient(mWebChromeClient);

        // Drops any cached resources before the page loads.
        mWebView.clearCache(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The second call replaces the first, so the mode in effect is LOAD_CACHE_ELSE_NETWORK.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // DOM storage lets the page use localStorage and sessionStorage.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes mNativeStorage to page scripts under the global name "v6sysfunc".
        mWebView.addJavascriptInterface(mNativeStorage, "v6sysfunc");
        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * Bridge client that adds the navigation handlers and tells the page when it is ready.
     */
    private class MyWebViewClient extends WVJBWebViewClient {

        MyWebViewClient(WebView webView) {
            super(webView);
            // "back" always closes the activity, whereas "goBack" steps back in WebView history
            // first and closes only when there is none.
            registerHandler("back", new WVJBWebViewClient.WVJBHandler() {
                @Override
                public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                    WLog.i(CustomerServiceActivity.this.TAG, "返回 back");
                    CustomerServiceActivity.this.finish();
                }
            });
            registerHandler("goBack", new WVJBWebViewClient.WVJBHandler() {
                @Override
                public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                    WLog.i(CustomerServiceActivity.this.TAG, "返回 goBack");
                    if (CustomerServiceActivity.this.mWebView.canGoBack()) {
                        CustomerServiceActivity.this.mWebView.goBack();
                    } else {
                        CustomerServiceActivity.this.finish();
                    }
                }
            });

        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WLog.i(CustomerServiceActivity.this.TAG, "onPageFinished: " + url);
            // Calls the page's "onReady" handler after each finished load, so the page knows the
            // bridge is usable.
            CustomerServiceActivity.this.mWebViewClient.callHandler("onReady");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
