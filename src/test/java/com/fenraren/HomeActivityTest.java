/*
 * Robolectric tests of HomeActivity and the screens it leads to, each run against a local
 * ShortenerServer that setUp starts and tearDown stops. Requests finish on background threads, so
 * every check that depends on one goes through TestSupport.await. Robolectric records the intents
 * an activity starts without starting them. chooseInAuthorize and openHistoryChoosing therefore
 * build the next activity from the recorded intent and feed results back by hand, following the
 * order HomeActivity, AuthorizeActivity, HistoryActivity.
 */
package com.fenraren;

import static com.fenraren.TestSupport.await;
import static com.fenraren.TestSupport.clipboardText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenraren.activities.AuthorizeActivity;
import com.fenraren.activities.HistoryActivity;
import com.fenraren.activities.HomeActivity;
import com.fenraren.adapter.HistoryAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import urlshortener.ShortenerServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ShortenerServer api;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Returns the result text once the action button is visible again, which the test takes as the
     * end of the request; a button that never hid would return at once with the old text.
     */
    private String submit(String text) {
        ((EditText) home.findViewById(R.id.home_url)).setText(text);
        Button action = home.findViewById(R.id.home_action_button);
        action.performClick();
        await(() -> action.getVisibility() == View.VISIBLE);
        return ((TextView) home.findViewById(R.id.home_result_url)).getText().toString();
    }

    /** Follows the intent that an activity started into AuthorizeActivity and picks a chooser row. */
    private AuthorizeActivity chooseInAuthorize(Activity starter, int row) {
        // getNextStartedActivity removes the intent from the recorded queue, so each call consumes
        // one start.
        Intent intent = shadowOf(starter).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), intent.getComponent().getClassName());
        AuthorizeActivity authorize =
                Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
        // Row 0 is Anonymous and row 1 is the first account added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        await(authorize::isFinishing);
        return authorize;
    }

    @Test
    public void shortensThenExpandsAndCopiesEachResult() {
        String shortUrl = submit("example.com/home");
        assertTrue(shortUrl, shortUrl.startsWith("http://goo.gl/"));
        assertEquals(shortUrl, clipboardText());
        assertTrue(((TextView) home.findViewById(R.id.home_timer)).getText().toString()
                .endsWith("seconds"));

        assertEquals("http://example.com/home", submit(shortUrl.substring("http://".length())));
        assertEquals("http://example.com/home", clipboardText());
    }

    @Test
    public void aboutButtonShowsTheAboutDialog() {
        home.findViewById(R.id.home_qf_button).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.home_dialog_title), shadowOf(dialog).getTitle());
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().length() > 0);
    }

    @Test
    public void accountButtonReturnsHomeShowingTheChosenAccount() {
        TestSupport.addAccount("bob@example.com", "token-b");
        assertEquals("Anonymous", ((Button) home.findViewById(R.id.home_account_button)).getText());

        home.findViewById(R.id.home_account_button).performClick();
        AuthorizeActivity authorize = chooseInAuthorize(home, 1);

        // Opened from the account button, AuthorizeActivity only finishes and starts no further
        // screen.
        assertNull(shadowOf(authorize).getNextStartedActivity());
        // The button text is checked only after a pause and resume, where HomeActivity shows the
        // newly stored account name.
        controller.pause().resume();
        assertEquals("bob@example.com",
                ((Button) home.findViewById(R.id.home_account_button)).getText());
    }

    @Test
    public void historyButtonChoosesAnAccountThenListsItsLinks() {
        TestSupport.addAccount("bob@example.com", "token-b");
        home.findViewById(R.id.home_history_button).performClick();
        AuthorizeActivity authorize = chooseInAuthorize(home, 1);
        // Opened from the history button, the same chooser goes on to start HistoryActivity once
        // an account is picked.
        Intent toHistory = shadowOf(authorize).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), toHistory.getComponent().getClassName());

        // The link is shortened after bob's token is stored, so it lands in bob's history and is
        // the single entry listed below.
        String shortUrl = submit("http://example.com/bob");
        HistoryActivity history =
                Robolectric.buildActivity(HistoryActivity.class, toHistory).setup().get();
        // its own authorization step returns with bob's token still stored
        shadowOf(history).receiveResult(
                shadowOf(history).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        ListView list = history.findViewById(R.id.history_list);
        await(() -> list.getVisibility() == View.VISIBLE);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Tapping either text copies that link, so the short and long entries are checked one
        // after the other.
        row.findViewById(R.id.list_item_history_short).performClick();
        assertEquals(shortUrl, clipboardText());
        row.findViewById(R.id.list_item_history_long).performClick();
        assertEquals("http://example.com/bob", clipboardText());

        // A separate adapter holding one REMOVED entry produces a row with the status shown; that
        // row is then recycled through the list's own adapter.
        TestSupport.assertReusedRowHidesTheStatus(list,
                new HistoryAdapter(history, R.layout.history_item, TestSupport.failedEntry()));
    }

    /** Opens the history screen and answers the authorization step it starts first. */
    private HistoryActivity openHistoryChoosing(int row) {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // peek leaves the intent queued so that chooseInAuthorize can consume it, while keeping a
        // copy for receiveResult below.
        Intent toAuthorize = shadowOf(history).peekNextStartedActivity();
        chooseInAuthorize(history, row);
        // The result code is RESULT_CANCELED in both uses; what the history request depends on is
        // the token the chooser left in the preferences.
        shadowOf(history).receiveResult(toAuthorize, Activity.RESULT_CANCELED, null);
        return history;
    }

    @Test
    public void historyIsFetchedWithTheTokenThatAuthorizationStores() {
        // Choosing Anonymous stores no token, so the history screen shows its empty view with the
        // history_empty text and hides the list.
        HistoryActivity anonymous = openHistoryChoosing(0);
        TextView empty = anonymous.findViewById(R.id.history_empty_view);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.history_empty), empty.getText().toString());
        assertEquals(View.GONE, anonymous.findViewById(R.id.history_list).getVisibility());

        TestSupport.addAccount("erin@example.com", "token-e");
        // erin has a token but no links yet, so the list itself is shown, holding zero entries.
        ListView list = openHistoryChoosing(1).findViewById(R.id.history_list);
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }
}
