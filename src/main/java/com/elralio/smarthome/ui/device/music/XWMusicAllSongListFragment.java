package com.elralio.smarthome.ui.device.music;

/**
 * The "all songs" tab of the music manager: the song list with sheetCata 0, a class of its own so
 * that the manager can find it apart from the favourites tab.
 */
public class XWMusicAllSongListFragment extends XWMusicSongListFragment {
}
