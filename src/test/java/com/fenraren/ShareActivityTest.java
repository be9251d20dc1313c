/*
 * Robolectric tests of ShareActivity receiving a text/plain ACTION_SEND. The activity finishes at
 * once, and the link is shortened on a background thread. The outcome is posted as notification 1
 * with a success or failure icon, and a short link also goes to the clipboard. A local
 * ShortenerServer runs per test, and text that is no link, or missing text, must produce no
 * notification at all.
 */
package com.fenraren;

import static com.fenraren.TestSupport.await;
import static com.fenraren.TestSupport.clipboardText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenraren.activities.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import urlshortener.ShortenerServer;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private ShortenerServer api;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    private ShareActivity share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // With null, the intent carries no EXTRA_TEXT, which covers a share with nothing attached.
        if (text != null)
            send.putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(ShareActivity.class, send).setup().get();
    }

    /** The result notification, once the background shortening has ended. */
    private Notification result() {
        // Waits for notification 1, then expects notification 0 to be gone, so a finished share
        // leaves only the result.
        await(() -> notifications.getNotification(1) != null);
        assertNull(notifications.getNotification(0));
        return notifications.getNotification(1);
    }

    @Test
    public void sharedLinkIsShortenedIntoANotificationAndTheClipboard() {
        // The activity is already finishing right after setup, before the shortening completes.
        assertTrue(share("http://example.com/shared").isFinishing());

        Notification done = result();
        String shortUrl = shadowOf(done).getContentText().toString();
        assertTrue(shortUrl, shortUrl.startsWith("http://goo.gl/"));
        assertEquals(R.drawable.ic_notification_success, done.icon);
        assertEquals(shortUrl, clipboardText());
    }

    @Test
    public void unreachableApiEndsInTheFailureNotification() {
        api.stop(); // the app still points at it: nothing answers there
        share("http://example.com/shared");

        Notification failed = result();
        assertEquals(R.drawable.ic_notification_failure, failed.icon);
        // The failure notification's text is the notification_failure string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_failure),
                shadowOf(failed).getContentText().toString());
    }

    @Test
    public void textThatIsNoLinkStartsNothing() throws Exception {
        assertTrue(share("just some words").isFinishing());
        share(null);
        // Nothing observable marks that no work started, so the test gives any background thread
        // time to post before it drains the looper and counts.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
    }
}
