/*
 * Calls a device's music player service over HTTP. It reads player state, changes play mode, sound
 * effects, volume and progress, lists songs, albums and authors page by page, starts, skips and
 * pauses playback, and sets favourites. Every method puts thingId into a HashMap, converts the map
 * with fastjson to a JSON string, and posts it through OkGo with a WApiCallback that also receives
 * that string. A successful body delivers its data field to listener.onSuccess, and an
 * unsuccessful body delivers -1 and resultDesc to onFail. An OkGo error delivers -1 and the
 * localized Service_Error text after the base callback's onError. The only state is the lazily
 * created shared instance.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.music.AlbumListBean;
import com.elralio.smarthome.support.api.bean.music.AuthorListBean;
import com.elralio.smarthome.support.api.bean.music.ChannelInfoListBean;
import com.elralio.smarthome.support.api.bean.music.Music;
import com.elralio.smarthome.support.api.bean.music.MusicListBean;
import com.elralio.smarthome.support.api.bean.music.PlayerInfoBean;

import java.util.HashMap;

public class MusicApiUnit {

    /**
     * Filled on the first getInstance call and never cleared in this class.
     */
    private static MusicApiUnit instance = null;

    /**
     * The unlocked check skips synchronization once the instance exists. The second check inside
     * the lock stops two first callers from each constructing one.
     */
    public static MusicApiUnit getInstance(){
        if (instance == null){
            synchronized (MusicApiUnit.class){
                if (instance == null){
                    instance = new MusicApiUnit();
                }
            }
        }
        return instance;
    }

    private MusicApiUnit(){

    }

    /**
     * Posts only thingId and returns the player's current state as a PlayerInfoBean.
     */
    public void getPlayerInfo(final String thingId,
                              final CommonApiListener<PlayerInfoBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        // fastjson's toJSON turns a Map into a JSONObject, which is why the cast holds;
        // toJSONString then renders the text that is posted.
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<PlayerInfoBean>>post(ApiConstant.url_music_player_info)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<PlayerInfoBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<PlayerInfoBean>> response) {
                        ResponseBean<PlayerInfoBean> bean = response.body();
                        // Only a parsed reply that reports success reaches onSuccess; a reply that
                        // reports failure goes to onFail with -1 and the server's resultDesc.
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<PlayerInfoBean>> response) {
                        super.onError(response);
                        // Errors that OkGo reports are surfaced with the localized Service_Error
                        // text, never with a server message.
                        listener.onFail(-1,MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Changes only the play mode. The other settings are passed to modifyPlayerInfo as null, which
     * leaves them out of the posted JSON.
     */
    public void modifyPlayerPlayMode(final String thingId,
                                 final Integer playMode,
                                 final CommonApiListener<Object> listener){
        modifyPlayerInfo(thingId, playMode, null, null, null, listener);
    }

    /**
     * Changes only the sound effect setting; play mode, volume and progress go through as null and
     * are dropped from the body.
     */
    public void modifyPlayerSoundEffects(final String thingId,
                                 final Integer soundEffects,
                                 final CommonApiListener<Object> listener){
        modifyPlayerInfo(thingId, null, soundEffects, null, null, listener);
    }

    /**
     * Changes only the playback position. The progress value is the fifth argument, after the null
     * volume, so the argument order matters if this call is edited.
     */
    public void modifyPlayerPlayProgress(final String thingId,
                                         final Integer playProgress,
                                         final CommonApiListener<Object> listener){
        modifyPlayerInfo(thingId, null, null, null, playProgress, listener);
    }

    /**
     * Shared by the three setters above; each non-null argument becomes a field of the same name.
     * For example, modifyPlayerPlayMode(id, 2, l) builds a map with thingId, playMode 2 and three
     * null entries. With fastjson's default settings, the posted text carries only thingId and
     * playMode. Volume has no dedicated wrapper, so a volume change calls this directly. Passing
     * every setting as null posts thingId alone.
     */
    public void modifyPlayerInfo(final String thingId,
                                 final Integer playMode,
                                 final Integer soundEffects,
                                 final Integer volume,
                                 final Integer playProgress,
                                 final CommonApiListener<Object> listener){
        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("playMode", playMode);
        params.put("soundEffects", soundEffects);
        params.put("volume", volume);
        params.put("playProgress", playProgress);
        // The same JSON text is both the request body and the callback's constructor argument.
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_music_modify_player_info)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        // The raw ResponseBean leaves data untyped, and it is forwarded to the
                        // Object listener unchanged.
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Fetches the device's channel list; only thingId is posted, and data arrives as a
     * ChannelInfoListBean.
     */
    public void getChannelInfo(final String thingId,
                               final CommonApiListener<ChannelInfoListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<ChannelInfoListBean>>post(ApiConstant.url_music_channel_info)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<ChannelInfoListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ChannelInfoListBean>> response) {
                        ResponseBean<ChannelInfoListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ChannelInfoListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * channelId and volume are primitives, so both are always present in the body, zero values
     * included; only thingId can be dropped, when it is null.
     */
    public void modifyChannelVolume(final String thingId, final int channelId,
                                    final int volume,
                                    final CommonApiListener<Object> listener){
        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("channelId", channelId);
        params.put("volume", volume);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_music_modify_channel_volume)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Pages through the device's music with pageSize and pageNum. Both are boxed, so a null one is
     * dropped from the body instead of being sent.
     */
    public void getMusicList(final String thingId,
                                  final Integer pageSize,
                                  final Integer pageNum,
                                  final CommonApiListener<MusicListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<MusicListBean>>post(ApiConstant.url_music_musiclist)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<MusicListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<MusicListBean>> response) {
                        ResponseBean<MusicListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<MusicListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Same paging as getMusicList but for a list chosen by sheetCata. That value is a primitive
     * int, so it is posted even when it is 0.
     */
    public void getPlayMusicList(final String thingId, final int sheetCata,
                             final Integer pageSize,
                             final Integer pageNum,
                             final CommonApiListener<MusicListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("sheetCata", sheetCata);
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<MusicListBean>>post(ApiConstant.url_music_play_musiclist)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<MusicListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<MusicListBean>> response) {
                        ResponseBean<MusicListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<MusicListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Lists the songs of one album, selected by its name rather than by an id; a null albumName is
     * dropped from the body.
     */
    public void getAlbumMusicList(final String thingId, final String albumName,
                                     final Integer pageSize,
                                     final Integer pageNum,
                                     final CommonApiListener<MusicListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("albumName", albumName);
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<MusicListBean>>post(ApiConstant.url_music_album_musiclist)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<MusicListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<MusicListBean>> response) {
                        ResponseBean<MusicListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<MusicListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Author counterpart of getAlbumMusicList: the author is selected by name, and the list is
     * paged with pageSize and pageNum.
     */
    public void getAuthorMusicList(final String thingId, final String authorName,
                                  final Integer pageSize,
                                  final Integer pageNum,
                                  final CommonApiListener<MusicListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("authorName", authorName);
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<MusicListBean>>post(ApiConstant.url_music_author_musiclist)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<MusicListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<MusicListBean>> response) {
                        ResponseBean<MusicListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<MusicListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Pages through authors rather than songs; the reply's data is an AuthorListBean.
     */
    public void getAuthorList(final String thingId,
                      final Integer pageSize,
                      final Integer pageNum,
                      final CommonApiListener<AuthorListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<AuthorListBean>>post(ApiConstant.url_music_authorlist)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<AuthorListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AuthorListBean>> response) {
                        ResponseBean<AuthorListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AuthorListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Pages through albums. The request has the same shape as getAuthorList; only the URL and the
     * reply type differ.
     */
    public void getAlbumList(final String thingId,
                              final Integer pageSize,
                              final Integer pageNum,
                              final CommonApiListener<AlbumListBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<AlbumListBean>>post(ApiConstant.url_music_albumlist)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<AlbumListBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AlbumListBean>> response) {
                        ResponseBean<AlbumListBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AlbumListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Starts playback on the device. With a null music only thingId is posted; with a Music object
     * only its musicId field is sent, not the whole object.
     */
    public void musicPlay(final String thingId, final Music music,
                                    final CommonApiListener<PlayerInfoBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        // The null check lets callers resume without naming a song, and it keeps map building from
        // dereferencing a null music.
        if (music != null) {
            params.put("musicId", music.musicId);
        }
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<PlayerInfoBean>>post(ApiConstant.url_music_play)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<PlayerInfoBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<PlayerInfoBean>> response) {
                        // Declared as a raw ResponseBean, so data is untyped here and is cast back
                        // to PlayerInfoBean below.
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            PlayerInfoBean playerInfoBean = (PlayerInfoBean) bean.data;
                            // When the reply names no current song, the requested Music object is
                            // attached, so the listener still sees what was asked to play. If
                            // music was also null, the field stays null.
                            if (playerInfoBean.music == null){
                                playerInfoBean.music = music;
                            }
                            listener.onSuccess(playerInfoBean);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<PlayerInfoBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Skips in the direction chosen by nextOrLast. As a primitive, that value is always sent, and
     * the new player state comes back as a PlayerInfoBean.
     */
    public void musicPlayNextOrLast(final String thingId, final int nextOrLast,
                                    final CommonApiListener<PlayerInfoBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("nextOrLast", nextOrLast);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<PlayerInfoBean>>post(ApiConstant.url_music_play_next_or_last)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<PlayerInfoBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<PlayerInfoBean>> response) {
                        ResponseBean<PlayerInfoBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<PlayerInfoBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Plays a whole category. Any of albumName, authorName, sheetCata and locale may be null, and
     * a null one is then dropped from the body, so a caller sets only the filters it needs. For
     * example, an album name with music and the other filters null posts thingId and albumName
     * only; a non-null music adds its musicId.
     */
    public void musicPlayAllByCata(final String thingId,
                                    final Music music,
                                    final String albumName,
                                    final String authorName,
                                    final Integer sheetCata,
                                    final Boolean locale,
                                    final CommonApiListener<PlayerInfoBean> listener){

        HashMap params = new HashMap();
        params.put("thingId", thingId);
        // As in musicPlay, only the song's musicId is sent, and a null music simply omits it.
        if (music != null) {
            params.put("musicId", music.musicId);
        }
        params.put("albumName", albumName);
        params.put("authorName", authorName);
        params.put("sheetCata", sheetCata);
        // locale is a Boolean: null leaves the field out, while false is posted as false.
        params.put("locale", locale);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<PlayerInfoBean>>post(ApiConstant.url_music_play_by_cata)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<PlayerInfoBean>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<PlayerInfoBean>> response) {
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            // Same fallback as musicPlay: a reply without a current song gets the
                            // requested Music filled in before the listener sees it.
                            PlayerInfoBean playerInfoBean = (PlayerInfoBean) bean.data;
                            if (playerInfoBean.music == null){
                                playerInfoBean.music = music;
                            }
                            listener.onSuccess(playerInfoBean);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<PlayerInfoBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Pauses playback; only thingId is posted, and the reply's data is forwarded untyped.
     */
    public void musicPause(final String thingId,
                                    final CommonApiListener<Object> listener){
        HashMap params = new HashMap();
        params.put("thingId", thingId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_music_pause)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Changes the favourite state of the song given by musicId. operate is a primitive int, so it
     * is always posted, and a null musicId is dropped from the body.
     */
    public void musicLike(final String thingId, String musicId, int operate,
                               final CommonApiListener<Object> listener){
        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("musicId", musicId);
        params.put("operate", operate);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_music_favorite)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

}
