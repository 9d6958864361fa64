/*
 * Scans a QR code from the back camera's preview. The camera opens only when the activity is
 * resumed, the surface exists and camera permission is granted; onResume, surfaceCreated and
 * onRequestPermissionsResult each check the other conditions before calling openCamera. Frames are
 * taken one at a time and each is decoded on a background HandlerThread. The answer comes back on
 * the main thread, and a failed decode asks for the next frame. The first decoded text closes the
 * camera and is returned as the result, and finishedScan then stops any further frames or
 * reopening.
 */
package com.elralio.smarthome.support.zxing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫描二维码：相机预览帧交给 zxing 识别，识别成功后 RESULT_OK 返回，
 * 文本在 extra "content" 中；启动时带的 extra "type" 原样带回。
 */
public class QRCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRCodeActivity";

    /**
     * 结果：识别出的文本
     */
    public static final String EXTRA_CONTENT = "content";
    /**
     * 调用方传入的设备类型，随结果带回
     */
    public static final String EXTRA_TYPE = "type";

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; the preview needs this surface to draw on.
     */
    private boolean surfaceReady;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Set once a code is decoded; it blocks reopening the camera and asking for more frames.
     */
    private boolean finishedScan;

    private Camera camera;
    /**
     * The preview size is read when the camera opens and is used to wrap each frame's bytes.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Created in each onResume and quit in each onPause, so decoding runs only while the activity
     * is resumed.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Decode results are posted here, so the camera and the fields are only used on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        TitleView titleView = findViewById(R.id.title_view);
        // Dark mode makes the title bar transparent with white text over the preview.
        titleView.setDarkMode(true).title("扫一扫").enableBack(this);
        surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        decodeThread = new HandlerThread("QRCodeDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // With permission granted, the surface may not exist yet; in that case surfaceCreated
        // opens the camera later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (surfaceReady) {
                openCamera();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so a permission result or surface callback arriving after this does not
        // open the camera.
        resumed = false;
        closeCamera();
        if (decodeThread != null) {
            // quit drops decode tasks that have not started; a task already running still posts
            // its result, which then finds the camera closed and requests no frame.
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty result, as when the request is cancelled, counts as a denial and closes the
        // activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If the activity is not yet resumed, the next onResume finds the permission granted
            // and opens the camera.
            if (surfaceReady && resumed) {
                openCamera();
            }
        } else {
            ToastUtil.show("没有相机权限，无法扫描二维码");
            finish();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        if (resumed && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared before closing, so a later permission result does not open a camera without a
        // surface.
        surfaceReady = false;
        closeCamera();
    }

    private void openCamera() {
        // Repeat calls from the three entry points do nothing, and the camera stays closed after a
        // successful scan.
        if (camera != null || finishedScan) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                // 没有后置相机
                ToastUtil.show("无法打开相机");
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Read after setParameters, so these are the dimensions the frames actually have.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // Only the display is turned for portrait; frames passed to onPreviewFrame keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            // Asks for the first frame; each later frame is asked for only after the previous one
            // fails to decode.
            requestPreviewFrame();
        } catch (Exception e) {
            WLog.e(TAG, "open camera failed", e);
            // Releases a half-opened camera, so the field is null again and a later openCamera can
            // retry.
            closeCamera();
            ToastUtil.show("无法打开相机");
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestPreviewFrame() {
        if (camera != null && !finishedScan) {
            // A one-shot callback delivers a single frame, so at most one frame is waiting to be
            // decoded at a time.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Copied to a local because onPause can null the field between the check and the post.
        final Handler handler = decodeHandler;
        if (data == null || handler == null) {
            requestPreviewFrame();
            return;
        }
        // The size is captured together with the frame, so the decode task uses the dimensions of
        // this buffer.
        final int width = previewWidth;
        final int height = previewHeight;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            onDecoded(text);
                        } else {
                            requestPreviewFrame();
                        }
                    }
                });
            }
        });
    }

    /**
     * 识别一帧 NV21/YUV 预览图（只用亮度平面），没有二维码时返回 null。
     */
    public static String decode(byte[] yuv, int width, int height) {
        // The luminance plane is the first width*height bytes, e.g. 640x480 needs at least 307200;
        // a shorter buffer returns null instead of throwing.
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height) {
            return null;
        }
        return decode(new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false));
    }

    private static String decode(LuminanceSource source) {
        // The hints limit the reader to QR codes and read the text as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // A new reader is built for each frame, so decoding shares no reader state between calls.
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // Not-found, checksum and format failures are all ReaderException, which here means
            // the frame held no readable code.
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * 返回识别结果
     */
    protected void onDecoded(String text) {
        // Two frames can both decode before the camera closes; only the first result is used.
        if (finishedScan) {
            return;
        }
        finishedScan = true;
        WLog.i(TAG, "decoded: " + text);
        closeCamera();
        Intent data = new Intent();
        data.putExtra(EXTRA_CONTENT, text);
        // The type is returned only when the caller sent one.
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        if (type != null) {
            data.putExtra(EXTRA_TYPE, type);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
