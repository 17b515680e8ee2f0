// Stand-in for the online-audio content SDK (no server): answers every request from the small catalog.json beside this package.
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.os.Handler;
import android.os.Looper;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.category.Category;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.live.provinces.Province;
import com.ximalaya.ting.android.opensdk.model.live.provinces.ProvinceList;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;
import com.ximalaya.ting.android.opensdk.model.tag.Tag;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.model.word.AlbumResult;
import com.ximalaya.ting.android.opensdk.model.word.HotWord;
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;
import com.ximalaya.ting.android.opensdk.model.word.QueryResult;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

/**
 * Filters, keyword matches and pages are computed from each request's parameters, and the answer
 * is posted to the main thread. Pages start at 1 and hold "count" items, 20 when it is missing; a
 * page past the end is empty. An unknown album or category id answers onError(404, ...), a
 * malformed parameter onError(400, ...). A search matches case-insensitively anywhere in the text;
 * a suggestion is a title or word that starts with the typed text. While {@link #error} is not 0,
 * every request answers onError(error, ...), as without a network.
 */
public class CommonRequest {

    private static final String CATALOG = "/com/ximalaya/ting/android/opensdk/catalog.json";
    private static final int DEFAULT_COUNT = 20;
    private static final int BAD_REQUEST = 400;
    private static final int NOT_FOUND = 404;

    private static JSONObject catalog;
    /** The code every request fails with, or 0: a test's switch. */
    public static int error;

    public static void getCategories(Map<String, String> params, IDataCallBack<CategoryList> callBack) {
        List<Category> categories = new ArrayList<>();
        for (JSONObject c : list("categories")) {
            categories.add(new Category(c.optLong("id"), c.optString("name"), media("category/", c.optLong("id"), ".jpg")));
        }
        deliver(callBack, new CategoryList(categories));
    }

    /** The tags of a category are those of its albums, in catalog order. */
    public static void getTags(Map<String, String> params, IDataCallBack<TagList> callBack) {
        try {
            long categoryId = find("categories", number(params, "category_id", 0), "category").optLong("id");
            Set<String> names = new LinkedHashSet<>();
            for (JSONObject a : list("albums")) {
                if (a.optLong("cat") == categoryId) {
                    names.addAll(Arrays.asList(a.optString("tags").split(",")));
                }
            }
            List<Tag> tags = new ArrayList<>();
            for (String name : names) {
                tags.add(new Tag(name, "album"));
            }
            deliver(callBack, new TagList(tags));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            fail(callBack, e);
        }
    }

    /** Albums of category_id, only those tagged tag_name when it is given. */
    public static void getAlbums(Map<String, String> params, IDataCallBack<AlbumList> callBack) {
        try {
            long categoryId = find("categories", number(params, "category_id", 0), "category").optLong("id");
            String tagName = value(params, "tag_name");
            List<Album> albums = new ArrayList<>();
            for (JSONObject a : list("albums")) {
                if (a.optLong("cat") == categoryId
                        && (tagName == null || Arrays.asList(a.optString("tags").split(",")).contains(tagName))) {
                    albums.add(album(a));
                }
            }
            deliver(callBack, new AlbumList(page(albums, params), totalPage(albums, params)));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            fail(callBack, e);
        }
    }

    /** Tracks of album_id in album order, reversed for sort "desc". */
    public static void getTracks(Map<String, String> params, IDataCallBack<TrackList> callBack) {
        try {
            JSONObject a = find("albums", number(params, "album_id", 0), "album");
            List<Track> tracks = tracks(a);
            if ("desc".equals(value(params, "sort"))) {
                Collections.reverse(tracks);
            }
            deliver(callBack, new TrackList(page(tracks, params), totalPage(tracks, params), tracks.size(),
                    a.optString("title"), a.optString("intro"), media("album/", a.optLong("id"), ".jpg")));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            fail(callBack, e);
        }
    }

    public static void getProvinces(Map<String, String> params, IDataCallBack<ProvinceList> callBack) {
        List<Province> provinces = new ArrayList<>();
        for (JSONObject p : list("provinces")) {
            provinces.add(new Province(p.optLong("code"), p.optString("name")));
        }
        deliver(callBack, new ProvinceList(provinces));
    }

    /** Radios of radio_type (1 national, 2 provincial, 3 network), of province_code when it is given. */
    public static void getRadios(Map<String, String> params, IDataCallBack<RadioList> callBack) {
        try {
            long type = number(params, "radio_type", 0);
            if (type < 1 || type > 3) {
                throw new IllegalArgumentException("radio_type must be 1, 2 or 3");
            }
            long province = number(params, "province_code", -1);
            List<Radio> radios = new ArrayList<>();
            for (JSONObject r : list("radios")) {
                if (r.optLong("type") == type && (province == -1 || r.optLong("province") == province)) {
                    long id = r.optLong("id");
                    radios.add(new Radio(r.optString("name"), r.optString("program"), r.optInt("plays"),
                            media("radio/", id, ".jpg"), media("radio/", id, "")));
                }
            }
            deliver(callBack, new RadioList(page(radios, params), totalPage(radios, params), radios.size()));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            fail(callBack, e);
        }
    }

    /** Albums whose title, tags or announcer hold q, in category_id when it is given. */
    public static void getSearchedAlbums(Map<String, String> params, IDataCallBack<SearchAlbumList> callBack) {
        try {
            String q = value(params, "q");
            long categoryId = number(params, "category_id", -1);
            List<Album> albums = new ArrayList<>();
            for (JSONObject a : list("albums")) {
                if ((categoryId == -1 || a.optLong("cat") == categoryId) && (contains(a.optString("title"), q)
                        || contains(a.optString("tags"), q) || contains(a.optString("by"), q))) {
                    albums.add(album(a));
                }
            }
            deliver(callBack, new SearchAlbumList(page(albums, params), totalPage(albums, params), albums.size()));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            fail(callBack, e);
        }
    }

    /** Tracks whose title holds q, in category_id when it is given. */
    public static void getSearchedTracks(Map<String, String> params, IDataCallBack<SearchTrackList> callBack) {
        try {
            String q = value(params, "q");
            long categoryId = number(params, "category_id", -1);
            List<Track> tracks = new ArrayList<>();
            for (JSONObject a : list("albums")) {
                if (categoryId == -1 || a.optLong("cat") == categoryId) {
                    for (Track track : tracks(a)) {
                        if (contains(track.getTrackTitle(), q)) {
                            tracks.add(track);
                        }
                    }
                }
            }
            deliver(callBack, new SearchTrackList(page(tracks, params), totalPage(tracks, params), tracks.size()));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            fail(callBack, e);
        }
    }

    /** The first "top" hot words, 20 when it is missing. */
    public static void getHotWords(Map<String, String> params, IDataCallBack<HotWordList> callBack) {
        try {
            long top = number(params, "top", DEFAULT_COUNT);
            JSONArray words = catalog().optJSONArray("hotWords");
            List<HotWord> hotWords = new ArrayList<>();
            for (int i = 0; i < words.length() && i < top; i++) {
                hotWords.add(new HotWord(words.optString(i)));
            }
            deliver(callBack, new HotWordList(hotWords));
        } catch (IllegalArgumentException e) {
            fail(callBack, e);
        }
    }

    /** Album titles, and hot words or tags, that start with q. */
    public static void getSuggestWord(Map<String, String> params, IDataCallBack<SuggestWords> callBack) {
        String q = value(params, "q");
        List<AlbumResult> albums = new ArrayList<>();
        Set<String> words = new LinkedHashSet<>();
        JSONArray hotWords = catalog().optJSONArray("hotWords");
        for (int i = 0; i < hotWords.length(); i++) {
            words.add(hotWords.optString(i));
        }
        for (JSONObject a : list("albums")) {
            String title = a.optString("title");
            if (startsWith(title, q)) {
                String category = find("categories", a.optLong("cat"), "category").optString("name");
                albums.add(new AlbumResult(title, highlight(title, q), category, media("album/", a.optLong("id"), ".jpg")));
            }
            words.addAll(Arrays.asList(a.optString("tags").split(",")));
        }
        List<QueryResult> keywords = new ArrayList<>();
        for (String word : words) {
            if (startsWith(word, q)) {
                keywords.add(new QueryResult(word, highlight(word, q)));
            }
        }
        deliver(callBack, new SuggestWords(albums, keywords));
    }

    /**
     * The catalog is read from the class path on first use and kept for the process; a missing or
     * malformed file throws IllegalStateException to the caller instead of answering onError,
     * while the real SDK asks its server on every call.
     */
    private static synchronized JSONObject catalog() {
        if (catalog == null) {
            InputStream in = CommonRequest.class.getResourceAsStream(CATALOG);
            if (in == null) {
                throw new IllegalStateException(CATALOG + " is not on the class path");
            }
            Scanner scanner = new Scanner(in, "UTF-8");
            try {
                catalog = new JSONObject(scanner.useDelimiter("\\A").next());
            } catch (JSONException e) {
                throw new IllegalStateException(CATALOG, e);
            } finally {
                scanner.close();
            }
        }
        return catalog;
    }

    private static List<JSONObject> list(String key) {
        JSONArray array = catalog().optJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(String key, long id, String what) {
        for (JSONObject o : list(key)) {
            if (o.optLong("id") == id) {
                return o;
            }
        }
        throw new NoSuchElementException("no " + what + " " + id);
    }

    private static String media(String folder, long id, String suffix) {
        // Every image and play URL here is the catalog's media prefix, then the folder, the id and
        // the suffix, so the second track of album 7 plays from the prefix plus "track/7_2"; the
        // real SDK gives its server's URLs.
        return catalog().optString("media") + folder + id + suffix;
    }

    private static Album album(JSONObject a) {
        long plays = 0;
        List<Track> tracks = tracks(a);
        for (Track track : tracks) {
            plays += track.getPlayCount();
        }
        return new Album(a.optLong("id"), a.optString("title"), a.optString("tags"), a.optString("intro"),
                media("album/", a.optLong("id"), ".jpg"), announcer(a), plays, tracks.size());
    }

    private static Announcer announcer(JSONObject a) {
        return new Announcer(a.optString("by"), media("announcer/", a.optLong("id"), ".jpg"));
    }

    /** A catalog track is [title, seconds, plays]. */
    private static List<Track> tracks(JSONObject a) {
        long id = a.optLong("id");
        Announcer announcer = announcer(a);
        SubordinatedAlbum album = new SubordinatedAlbum(id, a.optString("title"));
        JSONArray array = a.optJSONArray("tracks");
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONArray t = array.optJSONArray(i);
            tracks.add(new Track(t.optString(0), a.optString("tags"), announcer, album, media("album/", id, ".jpg"),
                    t.optInt(1), t.optInt(2), media("track/", id, "_" + (i + 1))));
        }
        return tracks;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> params) {
        long page = number(params, "page", 1);
        if (page < 1) {
            throw new IllegalArgumentException("page starts at 1");
        }
        long count = count(params);
        int from = (int) Math.min(all.size(), (page - 1) * count);
        return new ArrayList<>(all.subList(from, (int) Math.min(all.size(), from + count)));
    }

    private static int totalPage(List<?> all, Map<String, String> params) {
        long count = count(params);
        return (int) ((all.size() + count - 1) / count);
    }

    private static long count(Map<String, String> params) {
        long count = number(params, "count", DEFAULT_COUNT);
        if (count < 1) {
            throw new IllegalArgumentException("count must be at least 1");
        }
        return count;
    }

    /** The trimmed parameter, or null when it is missing or blank. */
    private static String value(Map<String, String> params, String key) {
        String value = params == null ? null : params.get(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static long number(Map<String, String> params, String key, long otherwise) {
        String value = value(params, key);
        return value == null ? otherwise : Long.parseLong(value);
    }

    private static boolean contains(String text, String q) {
        return q != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    private static boolean startsWith(String text, String q) {
        return q != null && text.regionMatches(true, 0, q, 0, q.length());
    }

    private static String highlight(String text, String q) {
        return "<em>" + text.substring(0, q.length()) + "</em>" + text.substring(q.length());
    }

    private static <T> void deliver(final IDataCallBack<T> callBack, final T result) {
        if (error != 0) {
            fail(callBack, new IllegalStateException("no network"));
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(result);
            }
        });
    }

    private static void fail(final IDataCallBack<?> callBack, final RuntimeException e) {
        // Codes come only from this stub's own checks: error when it is set, 404 for an id not in
        // the catalog, otherwise 400. That 400 also covers a non-numeric parameter, since
        // NumberFormatException is an IllegalArgumentException.
        final int code = error != 0 ? error : e instanceof NoSuchElementException ? NOT_FOUND : BAD_REQUEST;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(code, e.getMessage());
            }
        });
    }
}
