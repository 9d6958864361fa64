/*
 * Tests the customer-service chat page's bridge between its WebView and native handlers, using
 * helpers from CommonWebActivityTest. pageLoads marks the page as loaded. pageCalls invokes a
 * named native handler with data and a callback id. lastMessageToPage returns the latest message
 * sent to the page, and answer polls until the reply carrying a given responseId arrives. After
 * checking the URL, the test drives an HTTP GET, a camera photo, two uploads and back.
 */
package com.elralio.smarthome.ui.mine;

import static com.elralio.smarthome.support.h5.CommonWebActivityTest.lastMessageToPage;
import static com.elralio.smarthome.support.h5.CommonWebActivityTest.pageCalls;
import static com.elralio.smarthome.support.h5.CommonWebActivityTest.pageLoads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FileUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(AppTestRunner.class)
public class CustomerServiceActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    private static JSONObject answer(WebView webView, String callbackId) {
        return AppHost.await(() -> {
            JSONObject m = lastMessageToPage(webView);
            // Matching on responseId ties each reply to its call, so an earlier reply that is
            // still the last message is not taken for the new one.
            return m != null && callbackId.equals(m.optString("responseId")) ? m : null;
        });
    }

    @Test
    public void theChatPageUsesTheNativeHandlers() throws Exception {
        Activity main = AppHost.signedIn("13100000090");
        Activity service = SettingsActivityTest.fromMine(main, R.id.item_customer_service);
        WebView webView = service.findViewById(R.id.webview);
        Preference p = Preference.getPreferences();
        // The page URL carries the stored token and user id as query parameters.
        assertEquals("file:///android_asset/h5/chatWebSocket/mainChat.html?token=" + p.getAppToken() + "&uId=" + p.getUserID(),
                shadowOf(webView).getLastLoadedUrl());

        // Once the page has loaded it is told the native side is ready.
        pageLoads(webView);
        assertEquals("onReady", lastMessageToPage(webView).getString("handlerName"));

        // An HTTP GET for the page, answered with the parsed body.
        pageCalls(webView, "WLHttpGet", AppHost.cloud().baseUrl() + "api/user/info", "cb_1");
        // The reply's responseData holds the parsed body, and its data.phone is the signed-in
        // number.
        assertEquals("13100000090", answer(webView, "cb_1").getJSONObject("responseData").getJSONObject("data").getString("phone"));

        // A photo for the chat: taken, shrunk, handed to the page, uploaded.
        shadowOf(MainApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pageCalls(webView, "takePhotoForCus", null, "cb_2");
        ShadowActivity.IntentForResult shot = shadowOf(service).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The test writes the captured photo itself, to the cache file name the handler is
        // expected to read from the temp directory.
        File photo = new File(FileUtil.getTempDirectoryPath(), "servicePhotoCache.jpg");
        // Random colours from a fixed seed give a 1200 by 1200 JPEG that compresses poorly, so the
        // file passes 600 KB and any shrinking shows. The seed keeps the size the same on every
        // run.
        BufferedImage image = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1200; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        ImageIO.write(image, "jpg", photo);
        assertTrue(photo.length() > 600 * 1024);
        shadowOf(service).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String path = answer(webView, "cb_2").getString("responseData");
        // The path handed to the page must name an existing file that is smaller than the original
        // photo.
        assertTrue(path, new File(path).exists() && new File(path).length() < photo.length());

        // Only paths the app handed out are uploaded.
        pageCalls(webView, "uploadChatPic", photo.getParent() + "/../shared_prefs/smarthome_preference.xml", "cb_3");
        assertEquals("false", answer(webView, "cb_3").getString("responseData"));
        pageCalls(webView, "uploadChatPic", path, "cb_4");
        String url = answer(webView, "cb_4").getString("responseData");
        // The path the app handed out uploads, and the reply is a URL under the cloud's files/
        // prefix.
        assertTrue(url, url.startsWith(AppHost.cloud().baseUrl() + "files/"));

        // The back handler needs no data or callback and finishes the activity.
        pageCalls(webView, "back", null, null);
        assertTrue(service.isFinishing());
    }
}
