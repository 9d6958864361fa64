/*
 * Drives the playback screen for one music device, looked up by the "deviceId" intent extra in the
 * application's device cache. All player state lives in the device's cacheData as a MusicData,
 * which the click handlers, the progress timer and the event handlers all read and mutate. Most
 * controls call MusicApiUnit, and on success they patch the cached PlayerInfoBean and post
 * DeviceEvent(1, device). onEvent(DeviceEvent) receives that event on the main thread and calls
 * updateView to redraw. updateView also starts or stops a one-second Timer that advances playback
 * progress locally between server reads.
 */
package com.elralio.smarthome.ui.device.music;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.MusicApiUnit;
import com.elralio.smarthome.support.api.bean.music.ChannelInfoBean;
import com.elralio.smarthome.support.api.bean.music.ChannelInfoListBean;
import com.elralio.smarthome.support.api.bean.music.Music;
import com.elralio.smarthome.support.api.bean.music.PlayerInfoBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.music.MusicEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.device.music.data.MusicData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Clicks on tv_style and the iv_* controls arrive through onClickView, because initView registers
 * this fragment as their click listener.
 */
public class XWMusicPlayerFragment extends BaseSupportFragment {

    /**
     * Resolved in initData and re-read from the device cache on every DeviceEvent, so handlers
     * always read cacheData through the current instance.
     */
    private Device device;
    private View layout_content;
    private TextView tv_title;
    private TextView tv_description;
    private ImageView iv_background;
    private ImageView iv_disk;

    private TextView tv_time_progress;
    private TextView tv_time_total;
    private SeekBar seekBar;

    private TextView tv_style;
    private ImageView iv_volume;
    private ImageView iv_mode;
    private ImageView iv_last;
    private ImageView iv_play;
    private ImageView iv_next;
    private ImageView iv_like;

    /**
     * Sound-effect labels from R.array.xwmusic_style; updateView indexes into it with the player's
     * soundEffects value.
     */
    private String[] styleStringArray;

    @Override
    public void initView() {
        // Returned by getFullscreenPaddingLayout, so this view must be bound before the base class
        // asks for it.
        layout_content = rootView.findViewById(R.id.layout_content);

        tv_title = rootView.findViewById(R.id.tv_title);
        tv_description = rootView.findViewById(R.id.tv_description);

        rootView.findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });

        iv_background = rootView.findViewById(R.id.iv_background);
        iv_disk = rootView.findViewById(R.id.iv_disk);

        tv_time_progress = rootView.findViewById(R.id.tv_time_progress);
        tv_time_total = rootView.findViewById(R.id.tv_time_total);
        tv_style = rootView.findViewById(R.id.tv_style);
        tv_style.setOnClickListener(this);

        seekBar = rootView.findViewById(R.id.seekBar);
        // The seek bar uses a 0..1000 scale instead of milliseconds, so the same bar works for any
        // track length; positions are converted to and from musicTime.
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
                // The seek is sent only when the finger lifts, so dragging does not flood the
                // device with requests; with no cached player info or music it does nothing.
                MusicData musicData = (MusicData) device.cacheData;
                if (musicData == null) {
                    return;
                }
                final PlayerInfoBean playerInfoBean = musicData.playerInfo;
                if (playerInfoBean == null || playerInfoBean.music == null) {
                    return;
                }
                // Converts the 0..1000 position back to milliseconds; e.g. progress 250 on a
                // 200000 ms track gives 50000 ms. The long cast keeps the product from overflowing
                // int for tracks longer than about 35 minutes.
                final int playProgress = (int) ((long) seekBar.getProgress() * playerInfoBean.music.musicTime / 1000);
                MusicApiUnit.getInstance().modifyPlayerPlayProgress(device.deviceId, playProgress, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // The local bean is patched only after the device accepts the new
                        // position, and the DeviceEvent triggers updateView, which restarts the
                        // progress timer from the new value.
                        playerInfoBean.playProgress = playProgress;
                        EventBus.getDefault().post(new DeviceEvent(1, device));
                    }
                    @Override
                    public void onFail(int errCode, String message) { }
                });
            }
        });

        iv_volume = rootView.findViewById(R.id.iv_volume);
        iv_volume.setOnClickListener(this);
        iv_mode = rootView.findViewById(R.id.iv_mode);
        iv_mode.setOnClickListener(this);
        iv_last = rootView.findViewById(R.id.iv_last);
        iv_last.setOnClickListener(this);
        iv_play = rootView.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);
        iv_next = rootView.findViewById(R.id.iv_next);
        iv_next.setOnClickListener(this);
        iv_like = rootView.findViewById(R.id.iv_like);
        iv_like.setOnClickListener(this);

        // Pivots on the view's own centre (0.5, 0.5) so the disk image spins in place; 0 to 359
        // degrees avoids a repeated frame when the loop wraps.
        Animation rotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 24 seconds, repeating forever at constant speed because of the
        // linear interpolator; it starts here and no shown code ties it to the play state.
        rotateAnimation.setDuration(24000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        iv_disk.startAnimation(rotateAnimation);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return layout_content;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getArguments();

        // The device comes from the hosting activity's intent rather than the fragment arguments;
        // if the cache has no such device, the activity is closed and nothing else is initialised.
        String deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            _mActivity.finish();
            return;
        }
        styleStringArray = _mActivity.getResources().getStringArray(R.array.xwmusic_style);

        // Draws whatever is already cached first, so the screen shows the last known state while
        // getDeviceData fetches fresh player info.
        updateView();

        getDeviceData();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_player;
    }

    @Override
    public void onClickView(View view) {
        // Opens the sound-effect picker; the chosen id is sent to the device, and only on success
        // is it stored and the label set to the token the dialog supplied.
        if (view == tv_style) {
            XWMusicStyleSelectDialog styleSelectDialog = new XWMusicStyleSelectDialog(_mActivity);
            styleSelectDialog.setOnSelectListener(new XWMusicStyleSelectDialog.OnSelectListener() {
                @Override
                public void onItemSelect(final int efictId, final String token) {
                    MusicData musicData = (MusicData) device.cacheData;
                    if (musicData == null) {
                        return;
                    }
                    final PlayerInfoBean playerInfoBean = musicData.playerInfo;
                    if (playerInfoBean == null) {
                        return;
                    }
                    MusicApiUnit.getInstance().modifyPlayerSoundEffects(device.deviceId, efictId, new CommonApiListener<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            playerInfoBean.soundEffects = efictId;
                            tv_style.setText(token);
                        }
                        @Override
                        public void onFail(int errCode, String message) {
                            ToastUtil.show(message);
                        }
                    });
                }
            });
            styleSelectDialog.show();

        } else if (view == iv_volume) {
            // Channel volumes are fetched fresh on every open, stored in the cache (creating
            // MusicData if absent), and then used to preset each slider before the dialog is
            // shown.
            MusicApiUnit.getInstance().getChannelInfo(device.deviceId, new CommonApiListener<ChannelInfoListBean>() {
                @Override
                public void onSuccess(ChannelInfoListBean channelInfoListBean) {
                    MusicData musicData = (MusicData) device.cacheData;
                    if (musicData == null) {
                        musicData = new MusicData();
                        device.cacheData = musicData;
                    }
                    musicData.channelInfoListBean = channelInfoListBean;

                    VolumeConfigDialog volumeConfigDialog = new VolumeConfigDialog(_mActivity, new VolumeConfigDialog.OnVolumeChangedListener() {
                        @Override
                        public void onVolumeChanged(final int index, final int volume) {
                            // The dialog reports zero-based channel indexes, while the API is sent
                            // index + 1; on success the cached entry at the same zero-based index
                            // is updated only if the list is long enough.
                            MusicApiUnit.getInstance().modifyChannelVolume(device.deviceId, index + 1, volume, new CommonApiListener<Object>() {
                                @Override
                                public void onSuccess(Object o) {
                                    MusicData musicData = (MusicData) device.cacheData;
                                    if (musicData == null) {
                                        return;
                                    }
                                    ChannelInfoListBean channelInfoListBean = musicData.channelInfoListBean;
                                    if (channelInfoListBean == null || channelInfoListBean.channelInfos == null) {
                                        return;
                                    }
                                    List<ChannelInfoBean> channelInfoBeans = channelInfoListBean.channelInfos;
                                    if (index < channelInfoBeans.size()) {
                                        channelInfoBeans.get(index).volume = volume;
                                    }
                                }
                                @Override
                                public void onFail(int errCode, String message) {
                                    ToastUtil.show(message);
                                }
                            });
                        }
                    });
                    // Each slider i is preset from channelInfos[i]; if the server returned no
                    // list, the dialog opens with its own defaults.
                    if (musicData.channelInfoListBean != null && musicData.channelInfoListBean.channelInfos != null) {
                        List<ChannelInfoBean> channelInfoBeans = musicData.channelInfoListBean.channelInfos;
                        for (int i = 0; i < channelInfoBeans.size(); i++) {
                            ChannelInfoBean channelInfoBean = channelInfoBeans.get(i);
                            volumeConfigDialog.setVolume(i, channelInfoBean.volume);
                        }
                    }
                    volumeConfigDialog.show();
                }

                @Override
                public void onFail(int errCode, String message) {
                }
            });

        } else if (view == iv_mode) {
            MusicData musicData = (MusicData) device.cacheData;
            if (musicData == null) {
                return;
            }
            final PlayerInfoBean playerInfoBean = musicData.playerInfo;
            if (playerInfoBean == null) {
                return;
            }
            // Cycles the play mode through 1..4: 1 becomes 2, 3 becomes 4, 4 wraps to 1, and 0
            // also becomes 1. The new mode is cached only after the device confirms it.
            final int playMode = playerInfoBean.playMode % 4 + 1;
            MusicApiUnit.getInstance().modifyPlayerPlayMode(device.deviceId, playMode, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    playerInfoBean.playMode = playMode;
                    EventBus.getDefault().post(new DeviceEvent(1, device));
                }
                @Override
                public void onFail(int errCode, String message) {
                    ToastUtil.show(message);
                }
            });

        } else if (view == iv_last) {
            // Previous and next need a current track; the direction flag is 0 here and 1 for
            // iv_next, and the returned PlayerInfoBean replaces the cached one wholesale.
            if (getCurrentMusic() == null) {
                return;
            }
            MusicApiUnit.getInstance().musicPlayNextOrLast(device.deviceId, 0, new CommonApiListener<PlayerInfoBean>() {
                @Override
                public void onSuccess(PlayerInfoBean playerInfoBeans) {
                    MusicData musicData = (MusicData) device.cacheData;
                    if (musicData == null) {
                        musicData = new MusicData();
                        device.cacheData = musicData;
                    }
                    musicData.playerInfo = playerInfoBeans;
                    EventBus.getDefault().post(new DeviceEvent(1, device));
                }

                @Override
                public void onFail(int errCode, String message) {
                    ToastUtil.show(message);
                }
            });

        } else if (view == iv_play) {
            MusicData musicData = (MusicData) device.cacheData;
            if (musicData == null) {
                return;
            }
            final PlayerInfoBean playerInfoBean = musicData.playerInfo;
            if (playerInfoBean == null) {
                return;
            }
            // playStatus 0 or 2 is treated as not playing, so this tap starts playback; any other
            // value pauses. updateView uses the same split for the button icon.
            if (playerInfoBean.playStatus == 0 || playerInfoBean.playStatus == 2) {
                // Sends no track, so the device resumes its current one. If the reply carries a
                // track, it replaces the cache; otherwise only the cached status is switched to 1,
                // which makes updateView start the progress timer.
                MusicApiUnit.getInstance().musicPlay(device.deviceId, null, new CommonApiListener<PlayerInfoBean>() {
                    @Override
                    public void onSuccess(PlayerInfoBean playerInfoBeans) {
                        MusicData musicData = (MusicData) device.cacheData;
                        if (musicData == null) {
                            musicData = new MusicData();
                            device.cacheData = musicData;
                        }
                        if (playerInfoBeans.music != null) {
                            musicData.playerInfo = playerInfoBeans;
                        } else if (musicData.playerInfo != null){
                            musicData.playerInfo.playStatus = 1;
                        }

                        EventBus.getDefault().post(new DeviceEvent(1, device));
                    }

                    @Override
                    public void onFail(int errCode, String message) {
                        ToastUtil.show(message);
                    }
                });
            } else {
                MusicApiUnit.getInstance().musicPause(device.deviceId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // The timer is stopped before the cache is touched, so local progress
                        // freezes at once even if there is no cached track to mark as paused.
                        stopMusicProgressTimer();
                        MusicData musicData = (MusicData) device.cacheData;
                        if (musicData == null) {
                            return;
                        }
                        PlayerInfoBean playerInfoBean = musicData.playerInfo;
                        if (playerInfoBean == null || playerInfoBean.music == null) {
                            return;
                        }
                        playerInfoBean.playStatus = 0;
                        EventBus.getDefault().post(new DeviceEvent(1, device));
                    }

                    @Override
                    public void onFail(int errCode, String message) {
                        ToastUtil.show(message);
                    }
                });
            }

        } else if (view == iv_next) {
            if (getCurrentMusic() == null) {
                return;
            }
            MusicApiUnit.getInstance().musicPlayNextOrLast(device.deviceId, 1, new CommonApiListener<PlayerInfoBean>() {
                @Override
                public void onSuccess(PlayerInfoBean playerInfoBeans) {
                    MusicData musicData = (MusicData) device.cacheData;
                    if (musicData == null) {
                        musicData = new MusicData();
                        device.cacheData = musicData;
                    }
                    musicData.playerInfo = playerInfoBeans;
                    EventBus.getDefault().post(new DeviceEvent(1, device));
                }

                @Override
                public void onFail(int errCode, String message) {
                    ToastUtil.show(message);
                }
            });

        } else if (view == iv_like) {
            // The request asks for the opposite of the current flag (0 to unlike, 1 to like). On
            // success the flag is flipped and a MusicEvent is posted, and onEvent(MusicEvent)
            // redraws the heart icon from it.
            final Music music = getCurrentMusic();
            if (music == null) {
                return;
            }
            final boolean like = music.favorite;
            MusicApiUnit.getInstance().musicLike(device.deviceId, music.musicId, like ? 0 : 1, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    music.favorite = !like;
                    EventBus.getDefault().post(new MusicEvent(0, music));
                }

                @Override
                public void onFail(int errCode, String message) {
                    ToastUtil.show(message);
                }
            });
        }
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels the timer thread and drops any queued progress updates and the delayed
        // getDeviceData retry, so nothing touches the views after the fragment is gone.
        stopMusicProgressTimer();
        progressHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Walks cacheData, then playerInfo, then music, and returns null at the first missing link;
     * callers use null to mean there is no track to act on.
     */
    private Music getCurrentMusic() {
        MusicData musicData = (MusicData) device.cacheData;
        if (musicData == null) {
            return null;
        }
        PlayerInfoBean playerInfoBean = musicData.playerInfo;
        if (playerInfoBean == null) {
            return null;
        }
        return playerInfoBean.music;
    }

    /**
     * Fetches the full player state and replaces the cached PlayerInfoBean, creating MusicData if
     * needed. The posted DeviceEvent then redraws the screen; failures are ignored and the cache
     * is left as it was.
     */
    private void getDeviceData() {
        MusicApiUnit.getInstance().getPlayerInfo(device.deviceId, new CommonApiListener<PlayerInfoBean>() {
            @Override
            public void onSuccess(PlayerInfoBean playerInfoBeans) {
                MusicData musicData = (MusicData) device.cacheData;
                if (musicData == null) {
                    musicData = new MusicData();
                    device.cacheData = musicData;
                }
                musicData.playerInfo = playerInfoBeans;
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }

            @Override
            public void onFail(int errCode, String message) {
            }
        });
    }

    private void updateView() {
        // The alias is set first so the header has text even with no cached data; later it is
        // overwritten by the track name when a track exists.
        tv_title.setText(device.getAlias());
        MusicData musicData = (MusicData) device.cacheData;
        if (musicData == null) {
            return;
        }
        PlayerInfoBean playerInfoBean = musicData.playerInfo;
        if (playerInfoBean == null) {
            return;
        }

        // Maps playMode to its icon: 1 random, 2 recycle, 3 single, and any other value to the
        // list icon.
        if (playerInfoBean.playMode == 1) {
            iv_mode.setImageResource(R.mipmap.icon_xwmusic_playermode_random);
        } else if (playerInfoBean.playMode == 2) {
            iv_mode.setImageResource(R.mipmap.icon_xwmusic_playermode_recycle);
        } else if (playerInfoBean.playMode == 3) {
            iv_mode.setImageResource(R.mipmap.icon_xwmusic_playermode_one);
        } else {
            iv_mode.setImageResource(R.mipmap.icon_xwmusic_playermode_list);
        }

        // The modulo keeps the index inside the array; e.g. with 4 labels, soundEffects 5 shows
        // label 1.
        tv_style.setText(styleStringArray[playerInfoBean.soundEffects % styleStringArray.length]);

        Music music = playerInfoBean.music;
        if (music == null) {
            return;
        }

        // Without an image URL, bundled default artwork is shown; otherwise Glide loads a blurred
        // background and the disk image from the same URL.
        if (TextUtils.isEmpty(music.musicImage)) {
            iv_background.setImageResource(R.mipmap.image_player_default_bg);
            iv_disk.setImageResource(R.mipmap.image_player_default_disk);
        } else {
            GlideUtil.loadBlurImage(_mActivity, music.musicImage, iv_background);
            GlideUtil.loadMusicPlayerDiskImage(_mActivity, music.musicImage, iv_disk);
        }

        tv_title.setText(music.musicName);
        tv_description.setText(String.format("%s-%s", music.authorName, music.albumName));
        if (music.favorite) {
            iv_like.setImageResource(R.mipmap.icon_xwmusic_player_like_s);
        } else {
            iv_like.setImageResource(R.mipmap.icon_xwmusic_player_like);
        }

        // Time labels and the seek bar change only when musicTime is positive, which also keeps
        // the per-mille division below from dividing by zero. The shown progress is clamped so it
        // never exceeds the total.
        if (music.musicTime > 0) {
            tv_time_total.setText(msToString(music.musicTime));
            tv_time_progress.setText(msToString(Math.min(playerInfoBean.playProgress, music.musicTime)));
            // Maps milliseconds onto the 0..1000 bar; e.g. 50000 ms of a 200000 ms track gives
            // 250.
            seekBar.setProgress((int) ((long) playerInfoBean.playProgress * 1000 / music.musicTime));
        }
        // The timer runs only while playStatus is 1 and the length is known; each redraw restarts
        // it from the bean's current playProgress, so server values re-anchor the local clock.
        if (playerInfoBean.playStatus == 1 && music.musicTime > 0) {
            startMusicProgressTimer(playerInfoBean.playProgress, music.musicTime);
        } else {
            stopMusicProgressTimer();
        }
        if (playerInfoBean.playStatus == 0 || playerInfoBean.playStatus == 2) {
            iv_play.setImageResource(R.mipmap.icon_xwmusic_player_play);
        } else {
            iv_play.setImageResource(R.mipmap.icon_xwmusic_player_pause);
        }
    }

    /**
     * Null whenever no progress ticking is active; replaced on each start and cleared by
     * stopMusicProgressTimer.
     */
    private Timer progressTimer;
    /**
     * Bound to the main looper so the timer thread can hand view updates to the UI thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds at the moment the timer was last started; elapsed time is measured
     * from here.
     */
    private long startTime;
    public int initMusicProgress; //第一次接收到该歌曲的播放进度（ms）
    public int mMusicTime; //歌曲总时间（ms）
    /**
     * Runs on the Timer's own thread. View changes are posted to a main-thread handler so they run
     * on the main thread.
     */
    class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // Elapsed milliseconds since start rather than a tick count, so a late or skipped tick
            // still lands on the right position; e.g. initMusicProgress 30000 and 5 s elapsed
            // gives 35000.
            final int progress = (int) (System.currentTimeMillis() - startTime);
            MusicData musicData = (MusicData) device.cacheData;
            if (musicData == null) {
                return;
            }
            final PlayerInfoBean playerInfoBean = musicData.playerInfo;
            if (playerInfoBean == null || playerInfoBean.music == null) {
                return;
            }
            // Written from the Timer thread into the shared cached bean, so other readers of the
            // cache see the extrapolated position.
            playerInfoBean.playProgress = initMusicProgress + progress;
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On API 24 and later, the seek bar animates to the new position; older
                    // versions jump straight to it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress((int) ((long) playerInfoBean.playProgress * 1000 / playerInfoBean.music.musicTime), true);
                    } else {
                        seekBar.setProgress((int) ((long) playerInfoBean.playProgress * 1000 / playerInfoBean.music.musicTime));
                    }
                    tv_time_progress.setText(msToString(Math.min(playerInfoBean.playProgress, playerInfoBean.music.musicTime)));
                }
            });
            // Once progress passes the track length, this task stops ticking and player info is
            // re-fetched 4 s later. The resulting DeviceEvent lets updateView pick up the next
            // track and restart the timer if playback continues.
            if (playerInfoBean.playProgress > playerInfoBean.music.musicTime) {
                cancel();
                progressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDeviceData();
                    }
                }, 4 * 1000);
            }
        }
    }
    /**
     * Always stops any previous timer first, so at most one ticking thread exists. The first tick
     * runs immediately, and later ticks follow every 1000 ms.
     */
    private void startMusicProgressTimer(int playProgress, int musicTime) {
        stopMusicProgressTimer();

        progressTimer = new Timer();
        initMusicProgress = playProgress;
        mMusicTime = musicTime;
        startTime = System.currentTimeMillis();
        progressTimer.schedule(new ProgressTimerTask(), 0, 1000);
    }
    /**
     * cancel ends the Timer thread and its tasks, and purge drops the cancelled tasks; nulling the
     * field lets the next start create a fresh Timer.
     */
    private void stopMusicProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * Formats milliseconds as zero-padded mm:ss with whole seconds truncated; e.g. 125000 gives
     * "02:05" and 754000 gives "12:34". Minutes are not wrapped into hours, so 3723000 gives
     * "62:03".
     */
    private String msToString(int time) {
        String result = "";
        int secondNum = time / 1000;
        int minutesNum = secondNum / 60;
        int secondLeftNum = secondNum % 60;
        if (minutesNum > 9) {
            result = result + minutesNum;
        } else {
            result = result + "0" + minutesNum;
        }
        result = result + ":";

        if (secondLeftNum > 9) {
            result = result + secondLeftNum;
        } else {
            result = result + "0" + secondLeftNum;
        }

        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Re-reads the device from the cache because the cached instance may have been replaced;
        // if it has been removed, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            _mActivity.finish();
            return;
        }

        // Action 0 redraws for any device, while action 1 redraws only when the event is for this
        // device's id, matching the DeviceEvent(1, device) posts made in this fragment.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device == null) {
                return;
            }
            if (!TextUtils.equals(device.deviceId, event.device.deviceId)) {
                return;
            }
            updateView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MusicEvent event) {
        // Applies like changes only to the track now playing, matched by musicId. That covers both
        // this screen's own posts and any other MusicEvent(0, ...) posted on the bus.
        Music music = getCurrentMusic();
        if (music == null) {
            return;
        }

        if (event.music == null) {
            return;
        }
        if (!TextUtils.equals(music.musicId, event.music.musicId)) {
            return;
        }

        if (event.action == 0) {
            // Copies the flag, because the event may carry a different Music instance from the
            // cached one, and then redraws just the heart icon without a full updateView.
            music.favorite = event.music.favorite;
            if (music.favorite) {
                iv_like.setImageResource(R.mipmap.icon_xwmusic_player_like_s);
            } else {
                iv_like.setImageResource(R.mipmap.icon_xwmusic_player_like);
            }
        }
    }


}
