/*
 * Robolectric tests of the account chooser that AuthorizeActivity opens, where row 0 is Anonymous
 * and later rows are the device's Google accounts. Picking an account fetches its token in the
 * background, stores the name and token in the getshort.preferences file, and finishes. Picking
 * Anonymous clears both and finishes. The second test covers a token request that first needs the
 * user's consent, driven through an activity started for result.
 */
package com.fenraren;

import static com.fenraren.TestSupport.await;
import static com.fenraren.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;

import com.fenraren.activities.AuthorizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeActivityTest {

    @Test
    public void chooserStoresTheAccountAndItsTokenAndAnonymousClearsThem() {
        TestSupport.addAccount("carol@example.com", "token-c");
        AuthorizeActivity authorize =
                Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Anonymous", "carol@example.com"},
                shadowOf(chooser).getItems());

        shadowOf(chooser).clickOnItem(1);
        // The token arrives from a background thread, so the test pumps the main looper until the
        // activity finishes before it reads the preferences.
        await(authorize::isFinishing);
        assertEquals("carol@example.com", prefs().getString("accountName", null));
        assertEquals("token-c", prefs().getString("authToken", null));

        // A stale name is stored first, so that the Anonymous choice has something to remove.
        prefs().edit().putString("accountName", "gone@example.com").commit();
        AuthorizeActivity again = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // No await here: the test expects the Anonymous row to finish the activity at once.
        assertTrue(again.isFinishing());
        assertNull(prefs().getString("accountName", null));
        assertNull(prefs().getString("authToken", null));
    }

    @Test
    public void consentScreenIsAskedForAndItsAnswerFollowed() {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("dave@example.com", "com.google");
        shadowOf(manager).addAccount(account);
        prefs().edit().putString("accountName", account.name).commit();

        AuthorizeActivity authorize =
                Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
        // no authenticator answers yet: the token request fails and the chooser is shown
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(authorize.isFinishing());
        // From here on, a token request for this account leads to the consent activity instead of
        // failing.
        shadowOf(manager).addAuthenticator("com.google");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(authorize);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(0, consent.requestCode);

        // A cancelled consent leaves the activity open with its chooser showing, so the user can
        // pick again.
        shadow.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(authorize.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The token is set before the OK result, so that the retried request succeeds and stores
        // token-d.
        manager.setAuthToken(account, "urlshortener", "token-d");
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        await(() -> "token-d".equals(prefs().getString("authToken", null)));
    }
}
