/*
 * Receives shared text and, when APIManager.isValidUrl accepts it, shortens it in the background
 * while the activity finishes at once. ShortenTask posts an ongoing "shortening" notification,
 * calls the shortener, and keeps the returned id in mFetchedUrl. Its onPostExecute replaces that
 * notification with a success or failure one, copying the short URL to the clipboard on success.
 * The result notification opens whichever home screen suits the device's API level.
 */
package com.fenraren.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;

import com.fenraren.R;
import com.fenraren.net.APIManager;

import org.json.JSONObject;

/**
 * This Activity Is Launched When a User Wants to Shorten a Link From the Share
 * Menu
 * 
 */
public class ShareActivity extends Activity {
    /**
     * Separate ids let the start notice be cancelled on completion, and let each new run cancel
     * the previous result notice.
     */
    private static final int NOTIFICATION_START = 0;
    private static final int NOTIFICATION_RESULT = 1;
    String mFetchedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The shared text is used as the URL; when the extra is missing, the null value is passed
        // to isValidUrl unchanged.
        String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        if (APIManager.isValidUrl(url))
            new ShortenTask().execute(url);

        // Finishes right away so no screen is shown; the AsyncTask carries on and reports only
        // through notifications.
        finish();
    }

    /**
     * An Asynchronous Task that Shortens a URL & Sends It to Clipboard Upon
     * Completion. It Also Displays a Status Bar Notification
     * 
     */
    public class ShortenTask extends AsyncTask<String, String, Boolean> {

        /**
         * Called Upon Completion of Quick Share
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_START);

            Resources res = getResources();

            Notification resultNotification = new Notification();
            // Auto-cancel removes the result notice once it is tapped.
            resultNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            @SuppressWarnings("rawtypes")
            Class toLaunch;

            // Determine if its Honeycomb or Later, Set Proper Activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                toLaunch = HomeHoneycomb.class;
            else
                toLaunch = HomeActivity.class;

            if (result)
            {
                // Add to Clipboard
                ClipboardManager cbManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                cbManager.setText(mFetchedUrl);

                resultNotification.icon = R.drawable.ic_notification_success;
                resultNotification.tickerText = "Success! Copied to Clipboard!";

                // FLAG_ACTIVITY_NEW_TASK is added because the intent fires from the notification,
                // outside any task of this app.
                PendingIntent intent = PendingIntent.getActivity(ShareActivity.this, 0, new Intent(
                        ShareActivity.this, toLaunch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

                resultNotification.setLatestEventInfo(getApplicationContext(),
                        res.getString(R.string.app_name), mFetchedUrl, intent);
            }
            else
            {
                resultNotification.icon = R.drawable.ic_notification_failure;
                resultNotification.tickerText = res.getString(R.string.notification_failure);

                PendingIntent intent = PendingIntent.getActivity(ShareActivity.this, 0, new Intent(
                        ShareActivity.this, toLaunch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

                resultNotification.setLatestEventInfo(getApplicationContext(),
                        res.getString(R.string.app_name),
                        res.getString(R.string.notification_failure), intent);
            }

            nm.notify(NOTIFICATION_RESULT, resultNotification);
        }

        /**
         * Shortens the URL, Implemented as an Asynchronous Task
         */
        @Override
        protected Boolean doInBackground(String... urls)
        {
            try
            {
                /**
                 * Set a Notification to Let the User Know Shortening Has Begun
                 */
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_RESULT); // First Cancel Any Earlier
                                               // Result Notification

                Resources res = getResources();
                int icon = R.drawable.ic_processing_anim;
                String tickerText = res.getString(R.string.notification_shortening);
                String contentTitle = res.getString(R.string.app_name);
                String contentText = res.getString(R.string.notification_shortening);

                // Unlike the result notice, the start notice always opens HomeActivity, without
                // the version check.
                Intent notificationIntent = new Intent(ShareActivity.this, HomeActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(ShareActivity.this, 0,
                        notificationIntent, 0);

                Notification gettingShortNotification = new Notification(icon, tickerText,
                        System.currentTimeMillis());
                // FLAG_ONGOING_EVENT keeps the start notice from being swiped away; onPostExecute
                // cancels it on both success and failure.
                gettingShortNotification.flags = Notification.FLAG_ONGOING_EVENT;
                gettingShortNotification.setLatestEventInfo(getApplicationContext(), contentTitle,
                        contentText, contentIntent);

                nm.notify(NOTIFICATION_START, gettingShortNotification);

                JSONObject resource = new JSONObject();
                resource.put("longUrl", urls[0]);

                String resultObject = APIManager.shortRequest(ShareActivity.this,
                        "https://www.googleapis.com/urlshortener/v1/url?" + "key=YOUR_API_KEY",
                        resource);

                // Only "id" is kept. A bad body or a missing field throws into the catch, so the
                // failure notice is shown instead.
                JSONObject response = new JSONObject(resultObject);

                mFetchedUrl = response.getString("id");

                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }
}
