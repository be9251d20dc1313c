/*
 * Helpers shared by the Robolectric tests. startApi and stopApi bracket each test: they start and
 * stop a ShortenerServer and set or clear the APIManager root property, so the app's requests
 * reach that server only in between. addAccount and prefs reach the device accounts and the
 * preferences file the app reads. await turns background work into a condition the tests can wait
 * on.
 */
package com.fenraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenraren.net.APIManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import urlshortener.ShortenerServer;

/** What the tests share: the API stand-in, the device's accounts, and waiting for background work. */
final class TestSupport {
    private TestSupport() {
    }

    /** Starts the API stand-in and points the app at it. */
    static ShortenerServer startApi() throws IOException {
        ShortenerServer server = ShortenerServer.start(0);
        // APIManager reads this property on every request, so setting it here redirects the app's
        // requests from now on.
        System.setProperty(APIManager.ROOT_PROPERTY, server.root());
        return server;
    }

    static void stopApi(ShortenerServer server) {
        server.stop();
        // Cleared after stopping, so that a later test never sends to a server that is gone.
        System.clearProperty(APIManager.ROOT_PROPERTY);
    }

    /** A Google account on the device, with the token its AccountManager hands out. */
    static Account addAccount(String name, String token) {
        AccountManager manager = AccountManager.get(context());
        Account account = new Account(name, "com.google");
        shadowOf(manager).addAccount(account);
        // Stored under the urlshortener token type, the type the authorization tests request.
        manager.setAuthToken(account, "urlshortener", token);
        return account;
    }

    static SharedPreferences prefs() {
        // The same file name that APIManager reads authToken from.
        return context().getSharedPreferences("getshort.preferences", Context.MODE_PRIVATE);
    }

    static String clipboardText() {
        ClipboardManager clipboard =
                (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getText().toString();
    }

    /** Runs the main looper until done holds: background threads post their results there. */
    static void await(BooleanSupplier done) {
        // Gives the app ten seconds; past that, the wait fails the test instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is drained before each check, because background threads deliver their
            // results by posting to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One history entry whose link the service reports as failed. */
    static JSONArray failedEntry() {
        try {
            // org.json accepts the single-quoted strings and unquoted names used here.
            return new JSONArray(
                    "[{id: 'http://goo.gl/x', longUrl: 'http://x.example', status: 'REMOVED'}]");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A list row that showed a failed entry, reused for the list's first (OK) entry, hides the status. */
    static void assertReusedRowHidesTheStatus(ListView list, ListAdapter failedAdapter) {
        View failedRow = failedAdapter.getView(0, null, list);
        // Checks first that the failed row really shows its status, so the next assertion tests a
        // reset rather than a row that never showed it.
        assertEquals(View.VISIBLE, failedRow.findViewById(R.id.list_item_history_status).getVisibility());
        View reused = list.getAdapter().getView(0, failedRow, list);
        assertEquals(View.GONE, reused.findViewById(R.id.list_item_history_status).getVisibility());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
