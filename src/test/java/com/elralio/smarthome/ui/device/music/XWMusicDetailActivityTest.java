/*
 * Drives the music player's detail page against the test cloud, which plays the player's part.
 * Each tap's effect is checked on the player state read back through MusicApiUnit, and on the page
 * or in the device cache the page shows from. The page is reopened from the first page's intent
 * after the song report and again before the album browse, each time as a fresh activity. Replies
 * and page updates arrive after the tap, so every check waits.
 */
package com.elralio.smarthome.ui.device.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.MusicApiUnit;
import com.elralio.smarthome.support.api.bean.music.ChannelInfoListBean;
import com.elralio.smarthome.support.api.bean.music.MusicListBean;
import com.elralio.smarthome.support.api.bean.music.PlayerInfoBean;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.DevicePage;
import com.elralio.smarthome.ui.device.music.view.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class XWMusicDetailActivityTest {

    /**
     * The device id shared by every cloud call here; DevicePage.open receives it together with the
     * account number.
     */
    private static final String ID = "XW13400000041";

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Builds one entry of the MusicList report. Name, author and album are what the page lists and
     * what the author and album pages group by; every song gets the same musicTime of 180000.
     */
    private static Map<String, Object> song(String id, String name, String author, String album) {
        Map<String, Object> s = new HashMap<>();
        s.put("musicId", id);
        s.put("musicName", name);
        s.put("authorName", author);
        s.put("albumName", album);
        s.put("musicTime", 180000);
        return s;
    }

    private static PlayerInfoBean player() {
        // Reads the player state as the cloud holds it, through the app's own API unit;
        // AppHost.call hands the call a listener and returns what that listener receives.
        return (PlayerInfoBean) AppHost.call(l -> MusicApiUnit.getInstance().getPlayerInfo(ID, l));
    }

    /** The player state the app holds (and shows). */
    private static PlayerInfoBean shown() {
        // Unlike player(), this reads the app's cached copy, so the two can disagree; the pause
        // check below relies on that.
        return ((com.elralio.smarthome.ui.device.music.data.MusicData) com.elralio.smarthome.base.MainApplication.getApplication()
                .getDeviceCache().get(ID).cacheData).playerInfo;
    }

    /** A page the music home shows inside itself. */
    private static androidx.fragment.app.Fragment child(XWMusicDetailActivity page, Class<?> type) {
        // Searches only the child fragments of the music home, not the activity's own fragments,
        // and returns null when none matches.
        for (androidx.fragment.app.Fragment f : page.findFragment(XWMusicMainFragment.class).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** Taps the shown text once it is there. */
    private static void tap(View root, String text) {
        // Lists fill in after their data arrives, so clicking at once could miss the row.
        AppHost.await(() -> AddFlow.find(root, text));
        AddFlow.clickText(root, text);
    }

    @Test
    public void playsBrowsesAndTunesThePlayer() {
        Activity first = DevicePage.open("13400000041", ID, "BM_XW", null);
        assertTrue(first instanceof XWMusicDetailActivity);
        AppHost.await(() -> first.findViewById(R.id.iv_play).isShown());
        AppHost.run(500);
        // Nothing to play yet: the cloud refuses, the app's message for it shows.
        first.findViewById(R.id.iv_play).performClick();
        // The refusal surfaces as the app's own message for result code 10001, taken from
        // resources.
        AppHost.await(() -> first.getString(R.string.http_result_code_10001).equals(ShadowToast.getTextOfLatestToast()));

        // The player reports its songs; the page, opened again, lists them.
        List<Object> musics = new ArrayList<>();
        musics.add(song("m1", "Morning", "Ada", "Dawn"));
        musics.add(song("m2", "Noon", "Ada", "Day"));
        musics.add(song("m3", "Night", "Bo", "Day"));
        Map<String, Object> list = new HashMap<>();
        list.put("musics", musics);
        AppHost.cloud().deviceReport(ID, "MusicList", list);
        first.finish();
        // A fresh page built from the same intent; from first, only the intent is used again.
        Activity page = AppHost.open(first.getIntent());
        View root = page.getWindow().getDecorView();

        tap(root, "Noon");
        // Tapping a row starts that song: the player must switch to m2 and report playStatus 1.
        AppHost.await(() -> "m2".equals(player().music.musicId) && player().playStatus == 1);
        AppHost.await(() -> AddFlow.find(page.findViewById(R.id.layout_bottom), "Noon"));
        page.findViewById(R.id.iv_play).performClick();
        // While the song plays, the first tap leaves the player at 2 and the cache at 0; the
        // second tap brings the player back to 1.
        AppHost.await(() -> player().playStatus == 2 && shown().playStatus == 0);
        page.findViewById(R.id.iv_play).performClick();
        AppHost.await(() -> player().playStatus == 1);

        // The player screen: its disk, next and last, volume, style, favourite.
        page.findViewById(R.id.layout_bottom).performClick();
        // await returns what its supplier yields once it is there: first the fragment, then its
        // view, which can appear only after the tap.
        XWMusicPlayerFragment playerPage = AppHost.await(() -> ((XWMusicDetailActivity) page).findFragment(XWMusicPlayerFragment.class));
        View p = AppHost.await(playerPage::getView);
        assertTrue(p.findViewById(R.id.iv_disk) instanceof CircleImageView);
        p.findViewById(R.id.iv_next).performClick();
        // From m2, next gives m3 and last returns to m2, following the order of the reported list.
        AppHost.await(() -> "m3".equals(player().music.musicId));
        AppHost.await(() -> AddFlow.find(p, "Night"));
        p.findViewById(R.id.iv_last).performClick();
        AppHost.await(() -> "m2".equals(player().music.musicId));

        p.findViewById(R.id.iv_volume).performClick();
        Dialog volume = AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof VolumeConfigDialog ? ShadowDialog.getLatestDialog() : null);
        SeekBar bar = volume.findViewById(R.id.seekBar1);
        bar.setProgress(70);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called as a
        // finished drag would call it; the cloud's first channel must then report 70.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.await(() -> ((ChannelInfoListBean) AppHost.call(l -> MusicApiUnit.getInstance().getChannelInfo(ID, l))).channelInfos.get(0).volume == 70);
        volume.dismiss();

        p.findViewById(R.id.tv_style).performClick();
        Dialog style = AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof XWMusicStyleSelectDialog ? ShadowDialog.getLatestDialog() : null);
        tap(style.getWindow().getDecorView(), "爵士");
        // Picking this style sets the player's soundEffects to 3, and the player screen then shows
        // the style's name.
        AppHost.await(() -> player().soundEffects == 3);
        AppHost.await(() -> AddFlow.find(p, "爵士"));

        p.findViewById(R.id.iv_like).performClick();
        AppHost.await(() -> player().music.favorite);
        // Leaves the player screen for the music home, whose tabs are tapped next on the same root
        // view.
        p.findViewById(R.id.iv_left).performClick();

        // The favourites; authors and albums.
        AppHost.await(() -> {
            // The listing call with these arguments must hold only m2, the song liked above.
            MusicListBean fav = (MusicListBean) AppHost.call(l -> MusicApiUnit.getInstance().getPlayMusicList(ID, 1, 20, 1, l));
            return fav.musics.size() == 1 && "m2".equals(fav.musics.get(0).musicId);
        });
        tap(root, "歌手");
        tap(root, "Bo");
        // the author's page, titled with the author
        AppHost.await(() -> AddFlow.find(child((XWMusicDetailActivity) page, XWMusicAuthorFragment.class).getView(), "Bo"));
        // Bo has only Night among the reported songs, and tapping it plays m3.
        tap(root, "Night");
        AppHost.await(() -> "m3".equals(player().music.musicId));
        page.finish();
        // Another fresh page from the same intent, kept typed so that child() can search it.
        XWMusicDetailActivity againPage = (XWMusicDetailActivity) AppHost.open(first.getIntent());
        View again = againPage.getWindow().getDecorView();
        tap(again, "专辑");
        tap(again, "Dawn");
        AppHost.await(() -> AddFlow.find(child(againPage, XWMusicAlbumFragment.class).getView(), "Dawn"));
        // Dawn holds only Morning, so its album page leads to m1.
        tap(again, "Morning");
        AppHost.await(() -> "m1".equals(player().music.musicId));
        assertEquals("m1", player().music.musicId);
    }
}
