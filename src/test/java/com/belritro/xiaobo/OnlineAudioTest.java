/*
 * Drives the app's online-audio screens end to end under Robolectric. Each test reaches a screen
 * in one of two ways: through the connected main screen (onlineMusic), or by building the activity
 * directly with its intent extras. It then waits with host.until for the asynchronous answers to
 * fill lists, clicks rows, and checks the next started activity or the speaker's current track.
 * heard ties a click to both the speaker's reported track and the screen's player bar. The tests
 * change process-wide statics, BuddhismActivity's album id arrays and CommonRequest.error, and
 * tearDown puts them back so each test starts from the same answers.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.ui.buddhismMusic.activity.BuddhismActivity;
import com.belritro.xiaobo.ui.buddhismMusic.activity.BuddhismAlbumActivity;
import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.ui.play.activity.PlayerActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.HimalayaIntroActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.TagsActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.TracksActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioCountryActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioNetworkActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioProvincesActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaMainActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.belritro.xiaobo.ui.ximalaya.fragment.SearchResultFragment;
import com.belritro.xiaobo.util.PreferenceStore;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.model.word.QueryResult;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import me.gujun.android.taggroup.TagGroup;
import standin.VendorApi;

/** Online audio (jobs 14 to 19): the content SDK stand-in's catalog, pushed to the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAudioTest {
    /**
     * A fresh Host per test, built in setUp and closed last in tearDown; it is used to wait, pump,
     * follow started activities and reach the speaker.
     */
    private Host host;
    /**
     * Set only by the Buddhist test, so it stays null in every other test and tearDown must check
     * before stopping it.
     */
    private VendorApi vendor;
    /** The Buddhist tiles' album ids, which the web API's answer replaces for the whole process. */
    private final String[][] albumIds = {BuddhismActivity.musicAlbumIds, BuddhismActivity.chantSutrasAlbumIds,
            BuddhismActivity.unscrambleAlbumIds, BuddhismActivity.askAlbumIds};

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stop the web API first, before the host closes, so nothing answers a screen that is
        // being torn down.
        if (vendor != null) {
            vendor.stop();
        }
        // The arrays were captured when this test instance was built; restoring them here means
        // the answer loaded in the Buddhist test does not leak into later tests.
        BuddhismActivity.musicAlbumIds = albumIds[0];
        BuddhismActivity.chantSutrasAlbumIds = albumIds[1];
        BuddhismActivity.unscrambleAlbumIds = albumIds[2];
        BuddhismActivity.askAlbumIds = albumIds[3];
        // failuresEndTheLoading sets 500. Every other test expects successful answers, so 0 is
        // restored here.
        CommonRequest.error = 0;
        host.close();
    }

    /** Job 14 and 15: category, tag tab, album, its introduction, a track pushed to the speaker. */
    @Test
    public void browseByCategoryAndPushATrack() throws Exception {
        XimalayaMainActivity main = onlineMusic();
        GridView categories = main.findViewById(R.id.gv_category);
        // Up to 10000 ms for the category adapter to exist and hold its four entries; the adapter
        // check comes first so the count is read only once answers arrived.
        host.until("the categories", 10000, () -> categories.getAdapter() != null && categories.getCount() == 4);
        // A null view is enough for performItemClick; the position selects the first category.
        categories.performItemClick(null, 0, 0);
        TagsActivity tags = host.next(main);
        ViewPager pager = tags.findViewById(R.id.pager);
        host.until("the tag tabs", 10000, () -> pager.getAdapter() != null);
        assertEquals("睡前 轻音乐 钢琴", titles(pager));
        // instantiateItem hands back the fragment already made for tab 0, so its view's album list
        // can be read without swiping.
        Fragment first = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 0);
        // list() unwraps a pull-to-refresh widget to its inner ListView, so positions below count
        // that list's header row.
        ListView albums = list(first.getView(), R.id.listView);
        host.until("the albums tagged 睡前", 10000, () -> Host.rows(albums) == 3);
        // Position 1 is the first album, because the pull-to-refresh list keeps its header at
        // position 0.
        albums.performItemClick(null, 1, 1);

        // host.next returns the activity that the given screen started, so each step follows the
        // click that came before.
        TracksActivity tracks = host.next(tags);
        ListView list = list(tracks.contentView, R.id.listView);
        // 20 rows is one full first page of the album's tracks.
        host.until("the album's tracks", 10000, () -> Host.rows(list) == 20);
        // getView(1) is the first track row; for this album its view_ply marker stays gone, unlike
        // the Buddhist album's tracks later.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.view_ply).getVisibility());
        tracks.findViewById(R.id.intro).performClick();
        HimalayaIntroActivity intro = host.next(tracks);
        assertEquals("助眠白噪音", text(intro, R.id.album_name));
        assertEquals("声音花园", text(intro, R.id.nick_name));
        assertEquals("雨声、海浪与风声，陪你入睡", text(intro, R.id.intro));

        // Position 2 is the second track; pushing it must set the speaker's playAlbumid to the
        // album id 1001 the list was opened with.
        list.performItemClick(null, 2, 2);
        heard(tracks, "海浪", "playAlbumid", "1001");
    }

    /** The album screen's rules: pull-up pages until the last page; the SDK's error shows its code; no title, no intro. */
    @Test
    public void albumPagingErrorsAndIntro() throws Exception {
        // Built directly with the album extras, skipping the browse path, to test paging and
        // errors alone.
        TracksActivity album = album(1001, "助眠白噪音");
        PullToRefreshListView refresh = album.findViewById(R.id.listView);
        host.until("page 1", 10000, () -> Host.rows(refresh.getRefreshableView()) == 20);
        // PULL_FROM_END while more pages remain; once the last page lands the mode is DISABLED.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, refresh.getMode());
        Host.pullUp(refresh);
        // The second page adds 5 rows to the first 20, and 25 is the whole album.
        host.until("page 2", 10000, () -> Host.rows(refresh.getRefreshableView()) == 25);
        assertEquals(PullToRefreshBase.Mode.DISABLED, refresh.getMode());

        // Id 9 is an album the SDK answers with error 404, and the title is left null on purpose.
        TracksActivity unknown = album(9, null);
        TextView remind = unknown.findViewById(R.id.tv_remind);
        // The reminder shows the fixed failure text followed by the SDK's error code.
        host.until("the error", 10000, () -> remind.isShown() && remind.getText().toString().equals("获取失败 404"));
        assertEquals(View.GONE, unknown.findViewById(R.id.loading).getVisibility());
        unknown.findViewById(R.id.intro).performClick();
        // With a null title the intro button starts nothing, so no activity is queued.
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    /** Job 16: national, provincial (a tab a province) and network stations push as radio. */
    @Test
    public void radioStationsPushAsRadio() throws Exception {
        XimalayaMainActivity main = onlineMusic();
        main.findViewById(R.id.layout_country).performClick();
        Activity country = host.next(main);
        // android.R.id.content is the root of the activity's own layout, where the station list
        // lives.
        ListView national = list(country.findViewById(android.R.id.content), R.id.list_view_radio_country);
        host.until("the national stations", 10000, () -> Host.rows(national) == 3);
        national.performItemClick(null, 1, 1);
        // National stations push with radio_type "1"; the network stations below push with "3".
        heard(country, "新闻和报纸摘要", "radio_type", "1");

        main.findViewById(R.id.layout_city).performClick();
        Activity provinces = host.next(main);
        ViewPager pager = provinces.findViewById(R.id.vp_view);
        host.until("the province tabs", 10000, () -> pager.getAdapter() != null);
        assertEquals("北京 上海 广东", titles(pager));
        // Select the second tab and let the looper run for 500 ms so that page's fragment exists
        // and starts loading.
        pager.setCurrentItem(1);
        host.pump(500);
        Fragment shanghai = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 1);
        ListView local = list(shanghai.getView(), R.id.list_view_radio);
        host.until("Shanghai's stations", 10000, () -> Host.rows(local) == 2);
        // Position 2 is Shanghai's second station; the push carries province_code from the
        // selected province tab.
        local.performItemClick(null, 2, 2);
        heard(provinces, "路况快报", "province_code", "310000");

        main.findViewById(R.id.layout_internet).performClick();
        Activity network = host.next(main);
        ListView stations = list(network.findViewById(android.R.id.content), R.id.list_view_net_radio);
        host.until("the network stations", 10000, () -> Host.rows(stations) == 3);
        // Position 3 is the third network station, with the header row at 0.
        stations.performItemClick(null, 3, 3);
        heard(network, "经典相声", "radio_type", "3");
    }

    /** Failed requests end the loading: Buddhist albums, tags, categories, provinces, the radio lists and a pull on them. */
    @Test
    public void failuresEndTheLoading() throws Exception {
        // A one-element id list holding 9, the album id that fails, so the screen must end its
        // loading on error.
        Activity buddhist = Robolectric.buildActivity(BuddhismAlbumActivity.class,
                new Intent().putExtra("albumIDArray", new String[]{"9"})).setup().get();
        host.until("the Buddhist album's reminder", 10000, () -> buddhist.findViewById(R.id.tv_remind).isShown());
        assertEquals(View.GONE, buddhist.findViewById(R.id.loading).getVisibility());
        // Category 99 has no tags, so the SDK answers 404.
        TagsActivity tags = Robolectric.buildActivity(TagsActivity.class, new Intent().putExtra("category_id", 99)).setup().get();
        host.until("the tags' error", 10000, () -> text(tags, R.id.tv_remind).equals("获取失败 404"));
        assertEquals(View.GONE, tags.findViewById(R.id.loading).getVisibility());

        // From here on the SDK requests fail with code 500; tearDown resets it for the next test.
        CommonRequest.error = 500;
        // The grid's parent is the root, because tv_remind and loading sit beside the grid rather
        // than inside it.
        View categories = (View) Robolectric.buildActivity(XimalayaMainActivity.class).setup().get()
                .findViewById(R.id.gv_category).getParent();
        host.until("the categories' error", 10000, () -> text(categories, R.id.tv_remind).equals("获取失败 500"));
        assertEquals(View.GONE, categories.findViewById(R.id.loading).getVisibility());
        Activity provinces = Robolectric.buildActivity(XMRadioProvincesActivity.class).setup().get();
        // The provinces screen shows no error text to check; its loading view must still be
        // hidden.
        host.until("the provinces' loading", 10000, () -> provinces.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Both radio screens run the same checks and differ only in their list's id.
        for (Class<? extends Activity> type : Arrays.asList(XMRadioCountryActivity.class, XMRadioNetworkActivity.class)) {
            Activity radio = Robolectric.buildActivity(type).setup().get();
            host.until(type.getSimpleName() + "'s loading", 10000, () -> radio.findViewById(R.id.loading).getVisibility() == View.GONE);
            PullToRefreshListView list = radio.findViewById(type == XMRadioCountryActivity.class
                    ? R.id.list_view_radio_country : R.id.list_view_net_radio);
            // A release at the list's end: the refreshing state, then the pull-up listener.
            list.setRefreshing(false);
            // The pull's request also fails, and the refreshing state must still end or the list
            // stays stuck refreshing.
            Host.pullUp(list);
            host.until(type.getSimpleName() + "'s pull", 10000, () -> !list.isRefreshing());
        }
    }

    /** Job 17: hot words, suggestions while typing, the three result tabs, a track plays, an album opens, no result, cancel. */
    @Test
    public void searchByKeyword() throws Exception {
        XimalayaMainActivity main = onlineMusic();
        main.findViewById(R.id.edit_search).performClick();
        XimalayaSearchActivity search = host.next(main);
        Button button = search.findViewById(R.id.btn_cancel);
        TagGroup hot = search.findViewById(R.id.tag_hot_search);
        // The hot words load on their own when the search screen opens; 8 are expected.
        host.until("the hot words", 10000, () -> hot.getTags().length == 8);

        // Any text turns the cancel button into the search button.
        search.searchEdit.setText("三");
        assertEquals("搜索", button.getText().toString());
        ListView suggestedAlbums = search.findViewById(R.id.list_album_result);
        // One album suggestion, while the word suggestions hold the keyword "三国".
        host.until("the suggestions", 10000, () -> suggestedAlbums.getAdapter() != null && suggestedAlbums.getCount() == 1);
        ListView suggestedWords = search.findViewById(R.id.list_query_result);
        assertEquals("三国", ((QueryResult) suggestedWords.getAdapter().getItem(0)).getKeyword());

        button.performClick();
        SearchResultFragment results = search.searchResultFragment;
        // The tracks tab's fragment and view must exist before the other tabs are read, which are
        // made before it.
        host.until("the result tabs", 10000, () -> results.searchTrackFragment != null
                && results.searchTrackFragment.getView() != null);
        View all = results.searchAllFragment.getView();
        ListView allAlbums = all.findViewById(R.id.list_album);
        ListView allTracks = all.findViewById(R.id.list_track);
        // The all tab combines 1 album and 2 tracks; both adapters are checked for null first.
        host.until("all results", 10000, () -> allAlbums.getAdapter() != null && allAlbums.getCount() == 1
                && allTracks.getAdapter() != null && allTracks.getCount() == 2);
        ListView albums = list(results.searchAlbumFragment.getView(), R.id.list_search_find_album);
        ListView tracks = list(results.searchTrackFragment.getView(), R.id.list_search_find_track);
        host.until("the album and track tabs", 10000, () -> Host.rows(albums) == 1 && Host.rows(tracks) == 2);
        // The searched word is saved as the history preference.
        assertEquals("三", PreferenceStore.getPreference("search_history", ""));

        // Position 2 is the second track, "三只小猪"; the click opens the player and pushes it to the
        // speaker.
        tracks.performItemClick(null, 2, 2);
        assertEquals(PlayerActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        host.until("the speaker", 10000, () -> speaker("playTrackTitle").equals("三只小猪"));
        // Position 1 is the only album, which opens its tracks screen with the title passed as an
        // extra.
        albums.performItemClick(null, 1, 1);
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(TracksActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("三国演义", album.getStringExtra("album_title"));

        search.searchEdit.setText("无此节目");
        button.performClick();
        View noData = all.findViewById(R.id.img_no_data);
        // A keyword without results shows the no-data image in the all tab, which is reused from
        // the earlier search.
        host.until("the no-data view", 10000, () -> noData.getVisibility() == View.VISIBLE);

        // Empty text turns the button back into cancel, which finishes the screen.
        search.searchEdit.setText("");
        assertEquals("取消", button.getText().toString());
        button.performClick();
        assertTrue(search.isFinishing());
    }

    /** Job 18 and the history's rules: newest first, six at most; a history or hot word fills the box; clear. */
    @Test
    public void searchHistory() throws Exception {
        XimalayaSearchActivity search = Robolectric.buildActivity(XimalayaSearchActivity.class).setup().get();
        Button button = search.findViewById(R.id.btn_cancel);
        // Seven searches, with 200 ms of pumping after each so every word is saved before the
        // next.
        for (String word : new String[]{"雨声", "钢琴", "三国", "儿歌", "相声", "西游记", "白噪音"}) {
            search.searchEdit.setText(word);
            button.performClick();
            host.pump(200);
        }
        TagGroup history = search.findViewById(R.id.tag_search_history);
        // Newest first and only six kept: "雨声", the first word searched, has dropped out.
        assertEquals("[白噪音, 西游记, 相声, 儿歌, 三国, 钢琴]", Arrays.toString(history.getTags()));

        search.searchEdit.setText("");
        // Child 2 is the third newest entry, "相声"; clicking it fills the search box.
        history.getChildAt(2).performClick();
        assertEquals("相声", search.searchEdit.getText().toString());
        TagGroup hot = search.findViewById(R.id.tag_hot_search);
        // Hot words load asynchronously, so they are awaited before the first is clicked.
        host.until("the hot words", 10000, () -> hot.getChildCount() == 8);
        hot.getChildAt(0).performClick();
        assertEquals("睡前故事", search.searchEdit.getText().toString());

        search.searchEdit.setText("");
        search.findViewById(R.id.btn_empty_history).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.layout_clear_history).getVisibility());
        // Clearing both hides the history block and empties the stored preference.
        assertEquals("", PreferenceStore.getPreference("search_history", ""));
    }

    /** The tracks tab pages to the last page; a new keyword pages again from its first. */
    @Test
    public void searchResultsPage() throws Exception {
        XimalayaSearchActivity search = Robolectric.buildActivity(XimalayaSearchActivity.class).setup().get();
        search.searchEdit.setText("相声");
        search.findViewById(R.id.btn_cancel).performClick();
        SearchResultFragment results = search.searchResultFragment;
        host.until("the tracks tab", 10000, () -> results.searchTrackFragment != null
                && results.searchTrackFragment.getView() != null);
        PullToRefreshListView tracks = results.searchTrackFragment.getView().findViewById(R.id.list_search_find_track);
        // A first page of 20 tracks for "相声"; one pull adds the last 2, and paging then stops.
        host.until("page 1", 10000, () -> Host.rows(tracks.getRefreshableView()) == 20);
        Host.pullUp(tracks);
        host.until("page 2", 10000, () -> Host.rows(tracks.getRefreshableView()) == 22);
        assertEquals(PullToRefreshBase.Mode.DISABLED, tracks.getMode());

        // "三" answers only 2 tracks, and "相声" again answers a full first page of 20, so paging
        // restarts from page 1 for each keyword.
        for (String word : new String[]{"三", "相声"}) {
            search.searchEdit.setText(word);
            search.findViewById(R.id.btn_cancel).performClick();
            int expected = word.equals("三") ? 2 : 20;
            host.until(word + "'s first page", 10000, () -> Host.rows(tracks.getRefreshableView()) == expected);
        }
        // A new keyword re-enables pull-up after the earlier search disabled it.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, tracks.getMode());
    }

    /** Job 19: type "0002" opens the Buddhist section, its album ids from the web API; a banner opens its album; a null id list toasts. */
    @Test
    public void buddhistSectionForDeviceType0002() throws Exception {
        // The web API is started only here. Its second device's albums get one more entry with an
        // empty value before it starts.
        vendor = new VendorApi();
        vendor.data.getJSONArray("devices").getJSONObject(1).getJSONObject("albums").put("516004", "");
        vendor.start();
        // With this device type the online-music button opens the Buddhist section instead of the
        // category screen.
        host.speaker.deviceType = "0002";
        PrimaryActivity primary = host.connect();
        primary.findViewById(R.id.button_online_music).performClick();
        BuddhismActivity buddhism = host.next(primary);
        // The banner's first child is the pager that holds its pages.
        ViewPager banner = (ViewPager) ((ViewGroup) buddhism.findViewById(R.id.banner)).getChildAt(0);
        // musicAlbumIds reaching length 2 shows that the web API's answer replaced the static
        // arrays.
        host.until("the banner and the album ids", 10000, () -> banner.getAdapter() != null
                && banner.getAdapter().getCount() == 20 && BuddhismActivity.musicAlbumIds.length == 2);
        ((View) banner.getAdapter().instantiateItem(banner, 10)).performClick();
        // The click starts the album only after an answer arrives, hence the wait on the
        // started-activity queue.
        host.until("the second banner's album", 10000, () -> shadowOf(buddhism).peekNextStartedActivity() != null);
        // Page 10 of 20 opens the album id its banner entry carries.
        assertEquals(207404L, host.next(buddhism).getIntent().getLongExtra("album_id", 0));

        buddhism.findViewById(R.id.view_buddhism_unscramble).performClick();
        host.next(buddhism);
        // The unscramble tile has no album ids, so it only toasts.
        assertEquals("专辑ID为空", ShadowToast.getTextOfLatestToast());

        buddhism.findViewById(R.id.view_buddhism_music).performClick();
        Activity albums = host.next(buddhism);
        ListView list = albums.findViewById(R.id.listView);
        host.until("the music albums", 10000, () -> list.getCount() == 2);
        // Rows arrive in answer order, so the album is found by its title rather than by a fixed
        // position.
        int quiet = index(list, "禅意古琴");
        list.performItemClick(null, quiet, quiet);
        TracksActivity tracks = host.next(albums);
        ListView trackList = list(tracks.contentView, R.id.listView);
        host.until("the tracks", 10000, () -> Host.rows(trackList) == 2);
        // In this album the first track row shows its view_ply marker, unlike the browse test's
        // album.
        assertEquals(View.VISIBLE, trackList.getAdapter().getView(1, null, trackList).findViewById(R.id.view_ply).getVisibility());
        trackList.performItemClick(null, 2, 2);
        heard(tracks, "观水", "playAlbumid", "3958598");
    }

    /**
     * Connects the speaker, then presses online music on the main screen; this requires a device
     * type that opens the category screen.
     */
    private XimalayaMainActivity onlineMusic() throws Exception {
        PrimaryActivity primary = host.connect();
        primary.findViewById(R.id.button_online_music).performClick();
        return host.next(primary);
    }

    /**
     * Builds the album screen straight from extras; a null title is allowed and changes how the
     * intro button behaves.
     */
    private TracksActivity album(long id, String title) {
        Intent intent = new Intent().putExtra("album_id", id).putExtra("album_title", title);
        return Robolectric.buildActivity(TracksActivity.class, intent).setup().get();
    }

    /** The speaker plays what was pushed, and the screen's player bar names it. */
    private void heard(Activity screen, String title, String field, String value) {
        // Both the field and the title must match together, because the speaker may report an
        // earlier track for a while.
        host.until("the speaker's " + field, 10000, () -> speaker(field).equals(value) && speaker("playTrackTitle").equals(title));
        TextView bar = screen.findViewById(R.id.tvMusicName);
        // The player bar must be shown and name the same track the speaker is playing.
        host.until("the player bar", 10000, () -> bar.isShown() && bar.getText().toString().equals(title));
    }

    private String speaker(String field) {
        try {
            // optString gives an empty string for a missing field, so a wait keeps polling instead
            // of failing early.
            return host.speaker.track().optString(field);
        } catch (JSONException e) {
            // Turned into an AssertionError so callers and their lambdas need not declare the
            // checked exception.
            throw new AssertionError(e);
        }
    }

    private static ListView list(View root, int id) {
        View view = root.findViewById(id);
        // A plain ListView is returned as it is, so callers work with either layout.
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
    }

    /** The position of the album row with this title (rows come in the order the answers arrive). */
    private static int index(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh from the adapter, so rows that are not on screen are found too.
            if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.album_name))) {
                return i;
            }
        }
        // Fails the test instead of returning a position that could click the wrong row.
        throw new AssertionError("no album " + title);
    }

    private static String titles(ViewPager pager) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Titles are joined by single spaces with no trailing space, e.g. "北京 上海 广东" for three
            // tabs.
            titles.append(i > 0 ? " " : "").append(pager.getAdapter().getPageTitle(i));
        }
        return titles.toString();
    }

    private static String text(Activity activity, int id) {
        // The decor view covers the whole window, so any view of the activity can be found from
        // it.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // The id must exist and be a TextView; otherwise the cast or the null lookup fails the
        // test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
