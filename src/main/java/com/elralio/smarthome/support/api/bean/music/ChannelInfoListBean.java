/*
 * Holds the player's sound channels, each with its volume.
 */
package com.elralio.smarthome.support.api.bean.music;

import java.util.List;

public class ChannelInfoListBean {
    public List<ChannelInfoBean> channelInfos;
}
