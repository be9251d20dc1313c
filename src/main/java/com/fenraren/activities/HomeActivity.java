/*
 * Drives the home screen for devices older than 3.0. The action button adds a scheme to the typed
 * URL, checks it with APIManager.isValidUrl, and starts ExpandTask for goo.gl links or ShortenTask
 * for anything else. Each task swaps the button for the progress bar and stamps mTimeKeeper before
 * it runs. It then fetches and parses the service reply into mShortUrl and mLongUrl in the
 * background. Afterwards it restores the button, shows the elapsed time and copies the result.
 * Account state lives in "getshort.preferences" under "authToken" and "accountName"; the menu and
 * the account button read or clear these keys and hand off to AuthorizeActivity.
 */
package com.fenraren.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenraren.R;
import com.fenraren.net.APIManager;

import org.json.JSONObject;

/**
 * The Home Screen for Earlier than 3.0 Android Devices...
 * 
 */
public class HomeActivity extends Activity {
    private static final String TAG = "HomeActivity";
    /**
     * Bundle keys that pair onSaveInstanceState with the restore branch in onCreate; each one
     * holds the plain text of a single view.
     */
    private static final String STATE_URL = "HomeActivity.STATE_URL";
    private static final String STATE_RESULT = "HomeActivity.STATE_RESULT";
    private static final String STATE_TIME = "HomeActivity.STATE_TIME";

    /**
     * Static view references, assigned again in every onCreate; the listeners, tasks and helpers
     * below all reach the views through them.
     */
    private static Button mAction;
    private static Button mHistory;
    private static Button mQf;
    private static Button mAccount;
    private static EditText mUrl;
    private static TextView mResult;
    private static ProgressBar mProgress;
    private static TextView mTime;

    /**
     * Written by the running task's doInBackground from the service's "id" and "longUrl" fields,
     * then read by that task's onPostExecute.
     */
    private String mShortUrl;
    private String mLongUrl;

    /**
     * Start time in milliseconds, set by each task's onPreExecute; setTime subtracts it from the
     * current time.
     */
    private long mTimeKeeper;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Which item appears depends on a stored token: id 0 ("Change") when "authToken" exists,
        // id 1 ("Use") otherwise; onOptionsItemSelected branches on these ids.
        SharedPreferences settings = getSharedPreferences("getshort.preferences", MODE_PRIVATE);

        if (settings.contains("authToken"))
            menu.add(0, 0, 0, "Change Google Account");
        else
            menu.add(0, 1, 0, "Use Google Account");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Rebuilt each time the menu is shown, so that it follows the stored token.
        menu.clear();
        return onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both items end by launching AuthorizeActivity with EXTRA_HOME; only item 0 clears the
        // stored credentials first.
        switch (item.getItemId())
        {
            case 0:
                SharedPreferences settings = getSharedPreferences("getshort.preferences",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Passing null to putString removes the key, so settings.contains("authToken")
                // becomes false and the rebuilt menu shows item 1 next time.
                editor.putString("authToken", null);
                editor.putString("accountName", null);

                editor.commit();
                break;
            case 1:
                break;
        }

        Intent i = new Intent(this, AuthorizeActivity.class);
        i.putExtra(AuthorizeActivity.EXTRA_TO_LAUNCH, AuthorizeActivity.EXTRA_HOME);
        startActivity(i);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mAction = (Button)findViewById(R.id.home_action_button);
        mHistory = (Button)findViewById(R.id.home_history_button);
        mQf = (Button)findViewById(R.id.home_qf_button);
        mAccount = (Button)findViewById(R.id.home_account_button);
        mProgress = (ProgressBar)findViewById(R.id.home_progressbar);
        mTime = (TextView)findViewById(R.id.home_timer);
        mResult = (TextView)findViewById(R.id.home_result_url);
        mUrl = (EditText)findViewById(R.id.home_url);

        // A non-null bundle means the activity is being recreated, and the texts that
        // onSaveInstanceState stored are put back; on a first start, the timer and result are
        // blanked instead.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_URL))
                mUrl.setText(savedInstanceState.getString(STATE_URL));
            if (savedInstanceState.containsKey(STATE_RESULT))
                mResult.setText(savedInstanceState.getString(STATE_RESULT));
            if (savedInstanceState.containsKey(STATE_TIME))
                mTime.setText(savedInstanceState.getString(STATE_TIME));
        } else {
            mTime.setText("");
            mResult.setText("");
        }

        mAction.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                String url = mUrl.getText().toString();

                if (url != null && url.length() > 0
                        && !(url.startsWith("http://") || url.startsWith("https://")))
                    url = "http://" + url;

                Log.i(TAG, url);

                // Invalid input does nothing at all: no task starts, no message appears and the
                // keyboard stays up.
                if (APIManager.isValidUrl(url))
                {
                    // Hide Virtual Keyboard
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mUrl.getWindowToken(), 0);

                    if (url.contains("http://goo.gl/") || url.contains("goo.gl/"))
                        new ExpandTask().execute(url);
                    else
                        new ShortenTask().execute(url);
                }
            }
        });

        mResult.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Tapping the result copies whatever it currently shows, including a failure
                // message or empty text.
                toClipboard(mResult.getText().toString());
            }
        });

        mHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // History is reached through AuthorizeActivity with EXTRA_PAST rather than opened
                // directly.
                Intent toPast = new Intent(HomeActivity.this, AuthorizeActivity.class);
                toPast.putExtra(AuthorizeActivity.EXTRA_TO_LAUNCH, AuthorizeActivity.EXTRA_PAST);
                HomeActivity.this.startActivity(toPast);
            }
        });

        mQf.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // onCreateDialog ignores the id, so dialog 0 is always the about dialog built
                // there.
                HomeActivity.this.showDialog(0);
            }
        });

        mAccount.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Same reset as menu item 0: the stored account and token are removed, then
                // AuthorizeActivity is started with EXTRA_HOME.
                SharedPreferences settings = getSharedPreferences("getshort.preferences",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("authToken", null);
                editor.putString("accountName", null);

                editor.commit();
                Intent i = new Intent(HomeActivity.this, AuthorizeActivity.class);
                i.putExtra(AuthorizeActivity.EXTRA_TO_LAUNCH, AuthorizeActivity.EXTRA_HOME);
                HomeActivity.this.startActivity(i);
            }
        });

        // Run here and again in every onResume, so the button reflects any account chosen while
        // away from this screen.
        displayAccount();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        displayAccount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored as plain strings; the restore branch in onCreate reads each key back only if it
        // is present.
        outState.putString(STATE_URL, mUrl.getText().toString());
        outState.putString(STATE_RESULT, mResult.getText().toString());
        outState.putString(STATE_TIME, mTime.getText().toString());
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.home_dialog_title);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.about, null));

        return builder.create();
    }

    private void displayAccount()
    {
        SharedPreferences settings = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
        // Returns null both when no account was ever stored and after the key was removed with
        // putString(null); either case shows "Anonymous".
        String accountName = settings.getString("accountName", null);

        if (accountName == null)
            mAccount.setText("Anonymous");
        else
            mAccount.setText(accountName);
    }

    /**
     * Helper Method for adding the url to clipboard
     * 
     * @param text
     */
    private void toClipboard(String text)
    {
        ClipboardManager cbManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        cbManager.setText(text);
        Toast.makeText(this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Read Time and set the TextView
     */
    private void setTime()
    {
        // Below one second the value is shown in whole milliseconds, e.g. 850 gives "850
        // milliseconds". Otherwise it is shown as float seconds, e.g. 2340 gives "2.34 seconds".
        long time = System.currentTimeMillis() - mTimeKeeper;

        if (time < 1000)
            mTime.setText(time + " milliseconds");
        else
            mTime.setText(time / 1000.0f + " seconds");
    }

    /**
     * An Asynchronous Task that Expands a URL
     * 
     */
    public class ExpandTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute()
        {
            // With the button gone, no second request can be started until onPostExecute brings it
            // back.
            mProgress.setVisibility(View.VISIBLE);
            mAction.setVisibility(View.GONE);

            mTimeKeeper = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(String... passed)
        {
            try
            {
                // The short URL is the checked one, with the http:// prefix the button added.
                String resultObject = APIManager
                        .expandRequest("https://www.googleapis.com/urlshortener/v1/url?"
                                + "key=YOUR_API_KEY" + "&shortUrl="
                                + passed[0]);

                // Any failure, whether network, a non-JSON body, or a missing "id" or "longUrl",
                // lands in the catch and yields false.
                JSONObject response = new JSONObject(resultObject);
                mShortUrl = response.getString("id");
                mLongUrl = response.getString("longUrl");

                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The button comes back before the branch, so both outcomes leave the screen usable
            // again.
            mAction.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);

            if (result)
            {
                setTime();
                // On success the input is cleared, and the expanded URL is shown and copied.
                mUrl.setText("");
                mResult.setText(mLongUrl);
                toClipboard(mLongUrl);
            }
            else
            {
                // The old timer text is blanked so it is not read as the time of this failed
                // request.
                mTime.setText("");
                mResult.setText("Failed to Expand");
            }
        }
    }

    /**
     * An Asynchronous Task that Shortens a URL
     * 
     */
    public class ShortenTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute()
        {
            mProgress.setVisibility(View.VISIBLE);
            mAction.setVisibility(View.GONE);

            mTimeKeeper = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(String... passed)
        {
            try
            {
                // The request body is a JSON object with a single field, sent through shortRequest
                // with the activity as its context.
                JSONObject resource = new JSONObject();
                // The checked URL, with the http:// prefix the button added, is the long URL.
                resource.put("longUrl", passed[0]);

                String resultObject = APIManager.shortRequest(HomeActivity.this,
                        "https://www.googleapis.com/urlshortener/v1/url?" + "key=YOUR_API_KEY",
                        resource);

                // The reply also echoes longUrl; only the id is shown and copied in onPostExecute.
                JSONObject response = new JSONObject(resultObject);
                mShortUrl = response.getString("id");
                mLongUrl = response.getString("longUrl");

                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            mAction.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);

            if (result)
            {
                setTime();
                mUrl.setText("");
                mResult.setText(mShortUrl);
                toClipboard(mShortUrl);
            }
            else
            {
                // A failure leaves the typed URL in place, unlike success, which clears it.
                mTime.setText("");
                mResult.setText("Failed to Shorten");
            }
        }
    }
}
