/*
 * Shows the music device's home screen: online and offline panels, the current track's cover, name
 * and artist-album text, like and play/pause icons and a seek bar, with a manager fragment loaded
 * into a child container. initData takes the deviceId from the activity intent and looks the
 * device up in the application cache, finishing the activity if it is absent. It then draws from
 * the cached MusicData and requests fresh player info. API successes write into device.cacheData
 * and post a DeviceEvent with action 1, whose subscriber re-reads the device and calls updateView,
 * so the screen is redrawn through the event bus rather than directly. While a track plays, a
 * Timer moves the cached progress forward locally once a second, and when the estimate passes the
 * track length it re-fetches player info three seconds later.
 */
package com.elralio.smarthome.ui.device.music;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.MusicApiUnit;
import com.elralio.smarthome.support.api.bean.music.Music;
import com.elralio.smarthome.support.api.bean.music.PlayerInfoBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.music.MusicEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.device.music.data.MusicData;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 音乐首页
 */
public class XWMusicMainFragment extends BaseSupportFragment {

    private Device device;  //设备对象
    private Timer progressTimer;    //进度定时器
    /**
     * The timer adds elapsed milliseconds to this value, so play progress and musicTime are
     * handled as milliseconds throughout.
     */
    public int initMusicProgress;   //开始计时的播放进度值
    public int mMusicTime;  //音乐总时长
    /**
     * Wall-clock start of the current timer run; the task measures elapsed time from here rather
     * than counting ticks, so late ticks do not make the bar drift.
     */
    private long startTime; //计时开始的时间戳

    private View layout_offline;
    private View layout_device;
    private ImageView iv_music_image;
    private TextView tv_music_name; //歌名
    private TextView tv_music_description;  //歌曲描述  歌手-专辑
    private ImageView iv_play;  //播放 暂停按钮
    private ImageView iv_like;  //喜欢 按钮
    private View layout_bottom;
    private SeekBar seekBar;    //播放进度
    /**
     * Bound to the main looper so the delayed re-fetch posted from the Timer thread runs on the UI
     * thread; onDestroy clears it.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_main;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void initView() {
        layout_offline = rootView.findViewById(R.id.layout_offline);
        layout_device = rootView.findViewById(R.id.layout_device);
        iv_music_image = rootView.findViewById(R.id.iv_music_image);
        tv_music_name = rootView.findViewById(R.id.tv_music_name);
        tv_music_description = rootView.findViewById(R.id.tv_music_description);
        iv_play = rootView.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);
        iv_like = rootView.findViewById(R.id.iv_like);
        iv_like.setOnClickListener(this);
        layout_bottom = rootView.findViewById(R.id.layout_bottom);
        layout_bottom.setOnClickListener(this);
        seekBar = rootView.findViewById(R.id.seekBar);
        // The bar works in thousandths of the track length, so positions convert the same way for
        // any musicTime.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the finished drag is sent; the device is told the new position, and on
                // success the cache is updated and an event posted, which makes updateView restart
                // the timer from that position if the track is playing.
                final MusicData musicData = (MusicData) device.cacheData;
                if (musicData == null) {
                    return;
                }
                final PlayerInfoBean playerInfo = musicData.playerInfo;
                if (playerInfo == null || playerInfo.music == null) {
                    return;
                }
                int musicTime = playerInfo.music.musicTime;
                int progress = seekBar.getProgress();
                // Example: thumb at 250 of 1000 on a 240000 ms track gives 250 * 240000 / 1000 =
                // 60000.
                final int playProgress = progress * musicTime / 1000;
                MusicApiUnit.getInstance().modifyPlayerPlayProgress(device.deviceId, playProgress, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        playerInfo.playProgress = playProgress;
                        EventBus.getDefault().post(new DeviceEvent(1, device));
                    }

                    @Override
                    public void onFail(int errcode, String errmsg) {

                    }
                });
            }
        });
        // One-shot layout pass: the bottom margin puts the seek bar's vertical centre on the top
        // edge of layout_bottom, e.g. a 120 px bar area and a 40 px seek bar give a margin of 100.
        layout_bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
                layoutParams.bottomMargin = layout_bottom.getHeight() - seekBar.getHeight() / 2;
                seekBar.setLayoutParams(layoutParams);
                // Removed after the first pass so the margin is not recomputed on every layout.
                layout_bottom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // After a restore the manager fragment already exists as a child, so it is reused instead
        // of loading a second copy.
        BaseSupportFragment fragment = findChildFragment(XWMusicManagerFragment.class);
        if (fragment == null) {
            fragment = new XWMusicManagerFragment();
        }
        loadRootFragment(R.id.layout_container, fragment);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getArguments();
        String deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        this.device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (this.device == null) {
            //异常情况
            _mActivity.finish();
            return;
        }
        //更新界面
        updateView();
        //请求数据
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {
        if (v == layout_bottom) {
            //进入播放页
            BaseSupportFragment fragment = findFragment(XWMusicPlayerFragment.class);
            if (fragment == null)
                fragment = new XWMusicPlayerFragment();
            start(fragment, 2);
        } else if (v == iv_play) {
            //播放暂停 按钮
            final MusicData musicData = (MusicData) device.cacheData;
            if (musicData == null) {
                return;
            }
            final PlayerInfoBean playerInfo = musicData.playerInfo;
            if (playerInfo == null) {
                return;
            }
            // Status 0 or 2 counts as paused or unknown; any other value is treated as playing and
            // sends a pause.
            if (playerInfo.playStatus == 0 || playerInfo.playStatus == 2) {
                //当前暂停或者未知状态，进行播放
                MusicApiUnit.getInstance().musicPlay(device.deviceId, null, new CommonApiListener<PlayerInfoBean>() {
                    @Override
                    public void onSuccess(PlayerInfoBean result) {
                        MusicData musicData = (MusicData) device.cacheData;
                        if (musicData == null) {
                            musicData = new MusicData();
                            device.cacheData = musicData;
                        }
                        // A reply that carries a track replaces the player info; otherwise only
                        // the existing status is set to playing, and if no player info exists
                        // nothing changes although the event is still posted.
                        if (result.music != null) {
                            musicData.playerInfo = result;
                        } else {
                            if (musicData.playerInfo != null) {
                                musicData.playerInfo.playStatus = 1;
                            }
                        }
                        EventBus.getDefault().post(new DeviceEvent(1, device));
                    }

                    @Override
                    public void onFail(int errcode, String errmsg) {
                        ToastUtil.show(errmsg);
                    }
                });
            } else {
                //当前在播放，进行暂停
                MusicApiUnit.getInstance().musicPause(device.deviceId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // The timer is stopped as soon as the pause succeeds, even when there is
                        // no cached track to mark as paused.
                        stopMusicProgressTimer();
                        MusicData musicData = (MusicData) device.cacheData;
                        if (musicData == null) {
                            return;
                        }
                        if (musicData.playerInfo != null && musicData.playerInfo.music != null) {
                            musicData.playerInfo.playStatus = 0;
                            EventBus.getDefault().post(new DeviceEvent(1, device));
                        }
                    }

                    @Override
                    public void onFail(int errcode, String errmsg) {
                        ToastUtil.show(errmsg);
                    }
                });
            }
        } else if (v == iv_like) {
            //喜欢 按钮
            Music music = getCurrentMusic();
            if (music == null) {
                return;
            }
            // The old flag is captured before the request: 0 asks to unlike and 1 to like, and the
            // cached flag flips only on success.
            final boolean lastLike = music.favorite;
            MusicApiUnit.getInstance().musicLike(device.deviceId, music.musicId, lastLike ? 0 : 1, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object result) {
                    music.favorite = !lastLike;
                    // The MusicEvent reaches this fragment's own subscriber as well, which redraws
                    // the like icon.
                    EventBus.getDefault().post(new MusicEvent(0, music));
                }

                @Override
                public void onFail(int errcode, String errmsg) {
                    ToastUtil.show(errmsg);
                }
            });
        }
    }

    /**
     * 当前音乐对象
     *
     * @return
     */
    private Music getCurrentMusic() {
        // Returns null as soon as any level of the cache chain is missing.
        MusicData musicData = (MusicData) device.cacheData;
        if (musicData == null)
            return null;
        PlayerInfoBean playerInfo = musicData.playerInfo;
        if (playerInfo == null)
            return null;
        return playerInfo.music;
    }

    @Override
    public void onDestroy() {
        // Cancels the timer and any pending re-fetch so neither runs after the fragment is gone.
        stopMusicProgressTimer();
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 获取设备数据
     */
    private void getDeviceData() {
        // Replaces the cached player info with the reply; a failure leaves the cache and screen as
        // they were.
        MusicApiUnit.getInstance().getPlayerInfo(device.deviceId, new CommonApiListener<PlayerInfoBean>() {
            @Override
            public void onSuccess(PlayerInfoBean result) {
                MusicData musicData = (MusicData) device.cacheData;
                if (musicData == null) {
                    musicData = new MusicData();
                    device.cacheData = musicData;
                }
                musicData.playerInfo = result;
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                //获取不到不处理
            }
        });
    }

    /**
     * 刷新界面
     */
    private void updateView() {
        // Visibility is set first so it updates even when there is no cached data yet.
        if (device.isOnLine()) {
            //当前设备在线
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            //当前设备离线
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        MusicData musicData = (MusicData) device.cacheData;
        // With no cache or no player info the track views and play icon keep their previous state.
        if (musicData == null)
            return;
        PlayerInfoBean playerInfo = musicData.playerInfo;
        if (playerInfo == null)
            return;
        Music music = playerInfo.music;
        if (music != null) {
            GlideUtil.loadMusicPlayerDiskImage(_mActivity, music.musicImage, iv_music_image);
            tv_music_name.setText(music.musicName);
            tv_music_description.setText(String.format("%s-%s", music.authorName, music.albumName));
            if (music.favorite) {
                iv_like.setImageResource(R.mipmap.icon_xwmusic_like_s);
            } else {
                iv_like.setImageResource(R.mipmap.icon_xwmusic_like);
            }
            // The timer runs only for a playing track with a positive length; the task divides by
            // musicTime, so a zero length must never reach it.
            if (playerInfo.playStatus == 1 && music.musicTime > 0) {
                //开始计时进度条
                startMusicProgressTimer(playerInfo.playProgress, music.musicTime);
            } else {
                //停止计时进度条
                stopMusicProgressTimer();
            }
        }
        if (playerInfo.playStatus == 0 || playerInfo.playStatus == 2) {
            iv_play.setImageResource(R.mipmap.icon_xwmusic_play);
        } else {
            iv_play.setImageResource(R.mipmap.icon_xwmusic_pause);
        }
    }

    /**
     * 开启音乐播放进度刷新器
     *
     * @param progress
     * @param musicTime
     */
    private void startMusicProgressTimer(int progress, int musicTime) {
        // Stopping first keeps at most one timer running when updateView is called repeatedly.
        stopMusicProgressTimer();
        progressTimer = new Timer();
        initMusicProgress = progress;
        mMusicTime = musicTime;
        startTime = System.currentTimeMillis();
        // First tick immediately, then every 1000 ms.
        progressTimer.schedule(new ProgressTimerTask(), 0, 1000);
    }

    /**
     * 停止音乐播放进度刷新器
     */
    private void stopMusicProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * progressTimer执行的任务
     */
    class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread: it writes the estimated progress into the cache and posts
            // only the bar update to the UI thread.
            int offset = (int) (System.currentTimeMillis() - startTime);
            final MusicData musicData = (MusicData) device.cacheData;
            if (musicData == null) {
                return;
            }
            final PlayerInfoBean playerInfo = musicData.playerInfo;
            if (playerInfo == null || playerInfo.music == null) {
                return;
            }
            // Example: started at 30000 with 2500 ms elapsed gives 32500, and on a 240000 ms track
            // the bar goes to 32500 * 1000 / 240000 = 135.
            int progress = initMusicProgress + offset;
            playerInfo.playProgress = progress;
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 24) {
                        // The long cast keeps progress * 1000 from overflowing an int; API 24 and
                        // above animate the move.
                        seekBar.setProgress((int) ((long) playerInfo.playProgress * 1000 / playerInfo.music.musicTime), true);
                    } else {
                        seekBar.setProgress((int) ((long) playerInfo.playProgress * 1000 / playerInfo.music.musicTime));
                    }
                }
            });
            // Once the estimate exceeds the track length this task cancels itself, and player info
            // is requested again after three seconds to pick up the next track.
            if (progress > playerInfo.music.musicTime) {
                //当前计时的音乐已经超出音乐总时长，停止计时。三秒之后重新请求数据获取当前的音乐
                cancel();
                refreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDeviceData();
                    }
                }, 3000);
            }
        }
    }

    /**
     * The device is fetched again by id because the cache may hold a newer object; action 0
     * refreshes unconditionally and action 1 only when the event's device has the same id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            _mActivity.finish();
            return;
        }
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }


    /**
     * Applies only to the track currently shown, matched by musicId; action 0 copies the favourite
     * flag and redraws the like icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MusicEvent event) {
        Music music = getCurrentMusic();
        if (music == null || event.music == null)
            return;
        if (!TextUtils.equals(music.musicId, event.music.musicId))
            return;
        if (event.action == 0) {
            music.favorite = event.music.favorite;
            if (music.favorite) {
                iv_like.setImageResource(R.mipmap.icon_xwmusic_like_s);
            } else {
                iv_like.setImageResource(R.mipmap.icon_xwmusic_like);
            }
        }
    }
}
