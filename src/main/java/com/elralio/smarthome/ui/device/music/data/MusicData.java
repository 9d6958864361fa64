package com.elralio.smarthome.ui.device.music.data;

import com.elralio.smarthome.support.api.bean.music.ChannelInfoListBean;
import com.elralio.smarthome.support.api.bean.music.PlayerInfoBean;

/**
 * The music player's state kept in Device.cacheData: the last player info and channel volumes
 * fetched from the cloud. Both stay null until fetched.
 */
public class MusicData {
    // 播放器信息
    public PlayerInfoBean playerInfo;

    // 各声道音量
    public ChannelInfoListBean channelInfoListBean;
}
