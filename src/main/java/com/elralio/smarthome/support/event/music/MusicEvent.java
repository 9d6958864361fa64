/*
 * Carries a music change to listeners as an action code and the Music it concerns, both set by the
 * constructor.
 */
package com.elralio.smarthome.support.event.music;

import com.elralio.smarthome.support.api.bean.music.Music;

/**
 * Music change. action 0: music started playing.
 */
public class MusicEvent {
    public int action;
    public Music music;

    public MusicEvent(int action, Music music) {
        this.action = action;
        this.music = music;
    }
}
