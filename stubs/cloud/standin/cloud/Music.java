/*
 * Stand-in cloud (not the maker's cloud): the music players, driven over HTTP. A player's songs
 * are those the device itself reported (deviceReport "MusicList"); the cloud keeps what it plays,
 * its play list, mode, effects, channel volumes and favourites.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Music {

    private final StandInCloud cloud;
    private final Devices devices;

    private Music(StandInCloud cloud, Devices devices) {
        this.cloud = cloud;
        this.devices = devices;
    }

    static void register(StandInCloud cloud, Devices devices) {
        Music m = new Music(cloud, devices);
        cloud.route("app/music/playerInfo", r -> m.player(m.player(r)));
        cloud.route("app/music/modifyPlayerInfo", m::modifyPlayer);
        cloud.route("app/music/channelInfo", r -> m.channels(m.player(r)));
        cloud.route("app/music/modifyChannelVolume", m::modifyVolume);
        cloud.route("app/music/musicList", r -> {
            Model.Thing t = m.player(r);
            return m.page(r, t, "musics", m.songs(t, t.songs));
        });
        cloud.route("app/music/sheetMusicList", r -> {
            Model.Thing t = m.player(r);
            return m.page(r, t, "musics", m.songs(t, m.sheet(t, r.intParam("sheetCata", 0))));
        });
        cloud.route("app/music/albumMusicList", r -> {
            Model.Thing t = m.player(r);
            return m.page(r, t, "musics", m.songs(t, m.filter(t, "albumName", r.need("albumName"))));
        });
        cloud.route("app/music/authorMusicList", r -> {
            Model.Thing t = m.player(r);
            return m.page(r, t, "musics", m.songs(t, m.filter(t, "authorName", r.need("authorName"))));
        });
        cloud.route("app/music/authorList", r -> {
            Model.Thing t = m.player(r);
            return m.page(r, t, "authors", m.groups(t, "authorName", "authorImage"));
        });
        cloud.route("app/music/albumList", r -> {
            Model.Thing t = m.player(r);
            return m.page(r, t, "albums", m.groups(t, "albumName", "albumImage"));
        });
        cloud.route("app/music/play", m::play);
        cloud.route("app/music/playByCata", m::playByCata);
        cloud.route("app/music/pause", r -> {
            Model.Thing t = m.player(r);
            if (t.playing != null) {
                t.playStatus = 2;
            }
            return null;
        });
        cloud.route("app/music/playNextOrLast", m::nextOrLast);
        cloud.route("app/music/favoriteMusic", r -> {
            Model.Thing t = m.player(r);
            String id = r.need("musicId");
            m.song(t, id);
            if (r.intParam("operate", 1) == 1) {
                t.favourites.add(id);
            } else {
                t.favourites.remove(id);
            }
            return null;
        });
    }

    private Model.Thing player(Http.Req r) {
        Model.Thing t = devices.accessible(cloud.accounts.auth(r), r.need("thingId"));
        if (!Products.isMusic(t.type)) {
            throw new Http.CloudError("10001", "不是音乐设备");
        }
        return t;
    }

    private JSONObject song(Model.Thing t, String musicId) {
        for (JSONObject s : t.songs) {
            if (musicId.equals(s.getString("musicId"))) {
                return s;
            }
        }
        throw new Http.CloudError("10001", "歌曲不存在");
    }

    private JSONObject songJson(Model.Thing t, JSONObject s) {
        JSONObject o = new JSONObject(true);
        for (String f : new String[]{"musicId", "musicName", "albumName", "authorName", "musicImage", "musicTime"}) {
            o.put(f, s.get(f));
        }
        o.put("favorite", t.favourites.contains(s.getString("musicId")));
        return o;
    }

    private List<JSONObject> songs(Model.Thing t, List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list) {
            out.add(songJson(t, s));
        }
        return out;
    }

    private List<JSONObject> filter(Model.Thing t, String field, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : t.songs) {
            if (value.equals(s.getString(field))) {
                out.add(s);
            }
        }
        return out;
    }

    /** sheetCata 1: the favourites; otherwise the play list (all songs until one is chosen). */
    private List<JSONObject> sheet(Model.Thing t, int cata) {
        List<JSONObject> out = new ArrayList<>();
        if (cata == 1) {
            for (String id : t.favourites) {
                out.add(song(t, id));
            }
        } else if (t.queue.isEmpty()) {
            out.addAll(t.songs);
        } else {
            for (String id : t.queue) {
                out.add(song(t, id));
            }
        }
        return out;
    }

    private List<JSONObject> groups(Model.Thing t, String nameField, String imageField) {
        Map<String, JSONObject> g = new LinkedHashMap<>();
        for (JSONObject s : t.songs) {
            String name = s.getString(nameField);
            if (name == null) {
                continue;
            }
            JSONObject e = g.get(name);
            if (e == null) {
                e = new JSONObject(true);
                e.put(nameField, name);
                e.put(imageField, s.getString("musicImage"));
                e.put("musicNum", 0);
                g.put(name, e);
            }
            e.put("musicNum", e.getIntValue("musicNum") + 1);
        }
        return new ArrayList<>(g.values());
    }

    private JSONObject page(Http.Req r, Model.Thing t, String key, List<JSONObject> all) {
        int size = Math.max(1, r.intParam("pageSize", 20));
        int page = Math.max(1, r.intParam("pageNum", 1));
        JSONArray arr = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            arr.add(all.get(i));
        }
        JSONObject d = new JSONObject();
        d.put("pageNum", page);
        d.put(key, arr);
        return d;
    }

    private JSONObject player(Model.Thing t) {
        JSONObject d = new JSONObject(true);
        d.put("music", t.playing == null ? null : songJson(t, song(t, t.playing)));
        d.put("playStatus", t.playStatus);
        d.put("playMode", t.playMode);
        d.put("playProgress", t.playProgress);
        d.put("soundEffects", t.soundEffects);
        return d;
    }

    private JSONObject channels(Model.Thing t) {
        JSONArray arr = new JSONArray();
        for (int v : t.volumes) {
            JSONObject c = new JSONObject();
            c.put("volume", v);
            arr.add(c);
        }
        JSONObject d = new JSONObject();
        d.put("channelInfos", arr);
        return d;
    }

    private Object modifyPlayer(Http.Req r) {
        Model.Thing t = player(r);
        JSONObject b = r.json();
        if (b.get("playMode") != null) {
            int mode = b.getIntValue("playMode");
            if (mode < 1 || mode > 4) {
                throw new Http.CloudError("10001", "播放模式错误");
            }
            t.playMode = mode;
        }
        if (b.get("soundEffects") != null) {
            t.soundEffects = b.getIntValue("soundEffects");
        }
        if (b.get("volume") != null) {
            t.volumes.set(0, clamp(b.getIntValue("volume")));
        }
        if (b.get("playProgress") != null) {
            t.playProgress = Math.max(0, b.getIntValue("playProgress"));
        }
        return null;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }

    private Object modifyVolume(Http.Req r) {
        Model.Thing t = player(r);
        int channel = r.intParam("channelId", 1);
        if (channel < 1 || channel > t.volumes.size()) {
            throw new Http.CloudError("10001", "声道不存在");
        }
        t.volumes.set(channel - 1, clamp(r.intParam("volume", 50)));
        return null;
    }

    private void start(Model.Thing t, String musicId) {
        t.playing = musicId;
        t.playProgress = 0;
        t.playStatus = 1;
    }

    private Object play(Http.Req r) {
        Model.Thing t = player(r);
        String id = r.param("musicId");
        if (id != null && !id.isEmpty()) {
            song(t, id);
            if (!t.queue.contains(id)) {
                t.queue.clear();
                for (JSONObject s : t.songs) {
                    t.queue.add(s.getString("musicId"));
                }
            }
            start(t, id);
        } else if (t.playing != null) {
            t.playStatus = 1;
        } else if (!t.songs.isEmpty()) {
            start(t, t.songs.get(0).getString("musicId"));
        } else {
            throw new Http.CloudError("10001", "没有可播放的歌曲");
        }
        return player(t);
    }

    private Object playByCata(Http.Req r) {
        Model.Thing t = player(r);
        List<JSONObject> list;
        if (r.param("authorName") != null) {
            list = filter(t, "authorName", r.param("authorName"));
        } else if (r.param("albumName") != null) {
            list = filter(t, "albumName", r.param("albumName"));
        } else {
            list = r.param("sheetCata") != null ? sheet(t, r.intParam("sheetCata", 0)) : new ArrayList<>(t.songs);
        }
        if (list.isEmpty()) {
            throw new Http.CloudError("10001", "没有可播放的歌曲");
        }
        t.queue.clear();
        for (JSONObject s : list) {
            t.queue.add(s.getString("musicId"));
        }
        String id = r.param("musicId");
        start(t, id != null && t.queue.contains(id) ? id : t.queue.get(0));
        return player(t);
    }

    private Object nextOrLast(Http.Req r) {
        Model.Thing t = player(r);
        if (t.playing == null) {
            throw new Http.CloudError("10001", "没有正在播放的歌曲");
        }
        List<String> q = t.queue.isEmpty() ? new ArrayList<>() : t.queue;
        if (q.isEmpty()) {
            for (JSONObject s : t.songs) {
                q.add(s.getString("musicId"));
            }
        }
        int i = Math.max(0, q.indexOf(t.playing));
        // 1: next, 0: last
        int step = r.intParam("nextOrLast", 1) == 1 ? 1 : -1;
        start(t, q.get(((i + step) % q.size() + q.size()) % q.size()));
        return player(t);
    }
}
