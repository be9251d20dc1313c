/*
 * Robolectric tests of HomeHoneycomb, which puts an action bar tab per account, with Anonymous
 * first, above three panes. The panes are the link box with its result and timer, the chosen
 * account's history list, and a browser pane that starts on a tutorial. A local ShortenerServer
 * runs for each test, but the activity is built only in open, so a test can add device accounts
 * before they are listed as tabs. Selecting a tab stores or clears the account in the preferences
 * and refreshes the history pane. Shortening, expanding and history loading finish on background
 * threads and are waited for with TestSupport.await.
 */
package com.fenraren;

import static com.fenraren.TestSupport.await;
import static com.fenraren.TestSupport.clipboardText;
import static com.fenraren.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenraren.activities.HomeHoneycomb;
import com.fenraren.adapter.HistoryAdapterHoneycomb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import urlshortener.ShortenerServer;

@RunWith(RobolectricTestRunner.class)
public class HomeHoneycombTest {
    private ShortenerServer api;
    private ActivityController<HomeHoneycomb> controller;
    private HomeHoneycomb home;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    private void open() {
        controller = Robolectric.buildActivity(HomeHoneycomb.class).setup();
        home = controller.get();
    }

    /** Opens with one device account and chooses its tab; waits until its token is stored. */
    private void openWithAccountTabChosen() {
        TestSupport.addAccount("alice@example.com", "token-a");
        open();
        // Tab 1 is the first device account because tab 0 is Anonymous; selecting it starts the
        // token fetch that the next line waits for.
        home.getActionBar().getTabAt(1).select();
        await(() -> "token-a".equals(prefs().getString("authToken", null)));
    }

    /**
     * Generic so that callers can assign the found view to any View subtype without a cast.
     */
    private <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    /** Types into the link box, presses the action button and waits for the answer. */
    private String submit(String text) {
        EditText url = view(R.id.fragment_home_url);
        url.setText(text);
        view(R.id.fragment_home_action_button).performClick();
        // The action button becomes visible again once the answer has been shown.
        await(() -> view(R.id.fragment_home_action_button).getVisibility() == View.VISIBLE);
        return ((TextView) view(R.id.fragment_home_result_url)).getText().toString();
    }

    @Test
    public void opensWithAnonymousAndAccountTabsAndAllThreePanes() {
        TestSupport.addAccount("alice@example.com", "token-a");
        open();

        ActionBar bar = home.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Anonymous", bar.getTabAt(0).getText());
        assertEquals("alice@example.com", bar.getTabAt(1).getText());
        assertTrue(view(R.id.fragment_home_action_button).isShown());
        TextView empty = view(R.id.fragment_history_empty_view);
        // With no account chosen, the history pane shows the history_anon text instead of a list.
        assertEquals(home.getString(R.string.history_anon), empty.getText().toString());
        assertTrue(view(R.id.fragment_browser_tutorial).isShown());
        assertFalse(view(R.id.fragment_browser_webview).isShown());
    }

    @Test
    public void accountTabStoresItsTokenAndAnonymousClearsIt() {
        openWithAccountTabChosen();
        assertEquals("alice@example.com", prefs().getString("accountName", null));

        // Switching back to Anonymous removes both preference entries and returns the history pane
        // to its anonymous message.
        home.getActionBar().getTabAt(0).select();
        assertNull(prefs().getString("accountName", null));
        assertNull(prefs().getString("authToken", null));
        TextView empty = view(R.id.fragment_history_empty_view);
        assertEquals(home.getString(R.string.history_anon), empty.getText().toString());
    }

    @Test
    public void shortensThenExpandsAndCopiesEachResult() {
        open();

        String shortUrl = submit("example.com/a/long/page");
        assertTrue(shortUrl, shortUrl.startsWith("http://goo.gl/"));
        assertEquals(shortUrl, clipboardText());
        assertTrue(((TextView) view(R.id.fragment_home_timer)).getText().toString()
                .matches("\\d+(\\.\\d+)? (milliseconds|seconds)"));

        // The full short link is passed back in, and the app expands it rather than shortening it
        // again.
        assertEquals("http://example.com/a/long/page", submit(shortUrl));
        assertEquals("http://example.com/a/long/page", clipboardText());
        // After a successful request, the link box is emptied.
        assertEquals("", ((EditText) view(R.id.fragment_home_url)).getText().toString());

        // An unknown short link makes the expand fail: the result reads Failed to Expand and the
        // timer is cleared to empty text.
        assertEquals("Failed to Expand", submit("goo.gl/unknown"));
        assertEquals("", ((TextView) view(R.id.fragment_home_timer)).getText().toString());
    }

    @Test
    public void tappingTheResultCopiesIt() {
        open();
        TextView result = view(R.id.fragment_home_result_url);
        result.setText("http://goo.gl/tapped");

        result.performClick();

        assertEquals("http://goo.gl/tapped", clipboardText());
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrNonLinkInputSendsNothing() {
        open();
        Button action = view(R.id.fragment_home_action_button);
        // Empty text and plain words both fail the link check, so the click sends nothing: the
        // button stays visible, the progress bar stays hidden and the typed text is kept.
        for (String text : new String[] {"", "not a link"}) {
            ((EditText) view(R.id.fragment_home_url)).setText(text);
            action.performClick();
            assertEquals(View.VISIBLE, action.getVisibility());
            assertEquals(View.GONE, view(R.id.fragment_home_progressbar).getVisibility());
            assertEquals(text, ((EditText) view(R.id.fragment_home_url)).getText().toString());
        }
    }

    @Test
    public void unreachableApiFailsToShorten() {
        api.stop(); // the app still points at it: nothing answers there
        open();

        // The connection failure comes out of APIManager as an IOException, which the screen
        // reports as Failed to Shorten.
        assertEquals("Failed to Shorten", submit("http://example.com/page"));
    }

    @Test
    public void linkShortenedWithAnAccountIsListedAndPreviewed() {
        openWithAccountTabChosen();

        String shortUrl = submit("http://example.com/history");
        ListView list = view(R.id.fragment_history_list);
        // History loads in the background after the shortening. The wait therefore covers three
        // things before getView is called: the list being shown, its adapter being set, and the
        // one entry being present.
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        TextView shortEntry = row.findViewById(R.id.list_item_history_short);
        assertEquals(shortUrl, shortEntry.getText().toString());
        assertEquals("http://example.com/history",
                ((TextView) row.findViewById(R.id.list_item_history_long)).getText().toString());
        // A link the service reports as fine shows no status line.
        assertEquals(View.GONE, row.findViewById(R.id.list_item_history_status).getVisibility());
        TestSupport.assertReusedRowHidesTheStatus(list, new HistoryAdapterHoneycomb(home,
                R.layout.history_item_honeycomb, TestSupport.failedEntry()));

        // The preview control loads the short link in the browser pane and hides the tutorial.
        row.findViewById(R.id.list_item_history_preview).performClick();
        WebView webView = view(R.id.fragment_browser_webview);
        assertEquals(shortUrl, shadowOf(webView).getLastLoadedUrl());
        assertFalse(view(R.id.fragment_browser_tutorial).isShown());
    }

    @Test
    public void requestsStillRunningWhenTheScreenRotatesEndQuietly() {
        openWithAccountTabChosen(); // its history request is running
        View historyProgress = view(R.id.fragment_history_progress);
        Button action = view(R.id.fragment_home_action_button);
        ((EditText) view(R.id.fragment_home_url)).setText("http://example.com/rotated");
        action.performClick();

        // recreate destroys the activity while both requests run, and the captured views belong to
        // the old instance. The wait checks that each request still completes there and resets its
        // progress views without failing the run.
        controller.recreate();
        await(() -> action.getVisibility() == View.VISIBLE
                && historyProgress.getVisibility() == View.GONE);
    }

    @Test
    public void browserPaneLoadsPagesAndShowsTheTutorialAgain() {
        open();
        WebView webView = view(R.id.fragment_browser_webview);

        // A tap on the tutorial opens a store page in the WebView, hides the tutorial and shows
        // the loading bar.
        view(R.id.fragment_browser_tutorial).performClick();
        String store = shadowOf(webView).getLastLoadedUrl();
        assertNotNull(store);
        assertTrue(store, store.startsWith("https://market.android.com/details?id="));
        assertEquals(View.GONE, view(R.id.fragment_browser_tutorial).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fragment_browser_loadingbar).getVisibility());

        RoboMenu menu = new RoboMenu(home);
        // The options menu is created by hand on a RoboMenu; its first item, About, loads the
        // maker's site in the same WebView.
        home.onCreateOptionsMenu(menu);
        assertEquals("About", menu.getItem(0).getTitle());
        home.onOptionsItemSelected(menu.getItem(0));
        assertEquals("http://www.maker.example", shadowOf(webView).getLastLoadedUrl());

        // A menu item with android.R.id.home plays the part of the action bar logo; selecting it
        // hides the WebView and shows the tutorial again.
        RoboMenuItem logo = new RoboMenuItem(android.R.id.home);
        logo.setTitle("Home");
        home.onOptionsItemSelected(logo);
        assertEquals(View.VISIBLE, view(R.id.fragment_browser_tutorial).getVisibility());
        assertEquals(View.GONE, view(R.id.fragment_browser_webview).getVisibility());
    }
}
