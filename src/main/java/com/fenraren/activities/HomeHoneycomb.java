/*
 * Hosts a browser fragment and a history fragment under an action bar whose tabs are "Anonymous"
 * plus one per Google account on the device. Selecting a tab records the choice in
 * "getshort.preferences": Anonymous removes the account and token and refreshes history, while an
 * account name starts the token flow. In that flow, gotAccount() invalidates the stored token, and
 * gotAccount(manager, account) requests a new one on a worker thread. Back on the UI thread, the
 * flow either launches the consent intent, answered in onActivityResult, or stores the token and
 * refreshes history. Refusal, and a fetch that throws, reselect tab 0.
 */
package com.fenraren.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.fenraren.R;
import com.fenraren.fragments.BrowserFragment;
import com.fenraren.fragments.HistoryFragment;

/**
 * Top Level Activity for Android 3.0 and Later Devices
 * 
 */
public class HomeHoneycomb extends Activity implements ActionBar.TabListener {
    private static final String TAG = "HomeHoneycomb";
    private static final String AUTH_TOKEN_TYPE = "urlshortener";
    /**
     * Request code for the consent intent started from the token thread, matched in
     * onActivityResult.
     */
    private final int REQUEST_AUTHENTICATE = 0;

    /**
     * Both fragments are looked up by id in onCreate; the menu, toBrowser and refreshHistory call
     * straight into them.
     */
    BrowserFragment mBrowser;
    HistoryFragment mHistory;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are told apart by title text: "About" loads a page in the browser fragment, and
        // any other item shows the tutorial.
        if (item.getTitle().toString().equals("About"))
        {
            toBrowser("http://www.maker.example");
        }
        else
        {
            // Show the tutorial
            mBrowser.showTutorial();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_honeycomb);

        mBrowser = (BrowserFragment)getFragmentManager().findFragmentById(R.id.fragment_browser);
        mHistory = (HistoryFragment)getFragmentManager().findFragmentById(R.id.fragment_history);

        SharedPreferences settings = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
        String account = settings.getString("accountName", null);
        // Index of the tab to select at the end; it stays 0 (Anonymous) unless the stored account
        // name is among the device's accounts.
        int toSelect = 0;

        ActionBar bar = getActionBar();

        // Set the Anonymous Tab
        bar.addTab(bar.newTab().setText("Anonymous").setTabListener(this));

        // Set the Google Accounts Tabs & Determine if a Tab Needs Selected
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");

        // For example, a stored name that matches accounts[1] makes toSelect 2, because
        // accounts[1] is added after Anonymous and accounts[0].
        for (int i = 0, j = accounts.length; i < j; i++)
        {
            bar.addTab(bar.newTab().setText(accounts[i].name).setTabListener(this));
            if (accounts[i].name.equals(account))
                toSelect = i + 1; // +1 for the Anonymous Tab
        }

        // Customize Action Bar
        bar.setTitle("GetShort");
        bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowHomeEnabled(true);
        // Selecting a tab calls onTabSelected, so a remembered account goes through the token flow
        // again whenever the activity is created.
        bar.getTabAt(toSelect).select();
    }

    /**
     * Helper Method for adding the url to clipboard
     * 
     * @param text
     */
    public void toClipboard(String text)
    {
        ClipboardManager cbManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // One plain-text item with no label; the toast then confirms the copy.
        ClipData data = new ClipData(null, new String[] {
            "text/plain"
        }, new ClipData.Item(text));

        cbManager.setPrimaryClip(data);

        Toast.makeText(this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads a url into the browser
     * 
     * @param url
     */
    public void toBrowser(String url)
    {
        mBrowser.loadUrlIntoBrowser(url);
    }

    /**
     * Refresh the History Fragment
     */
    public void refreshHistory()
    {
        mHistory.refresh();
    }

    /**
     * Tab Reselected
     */
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Nothing Yet
    }

    /**
     * Tab Selected
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // The tab label is the key: "Anonymous" clears state, and any other label is taken as an
        // account name.
        String account = tab.getText().toString();
        Log.i(TAG, account + " tab");
        SharedPreferences.Editor e = getSharedPreferences("getshort.preferences", MODE_PRIVATE)
                .edit();

        if (account.equals("Anonymous"))
        {
            // Null removes both keys, so HomeActivity's checks and gotAccount both see no account
            // afterwards.
            e.putString("accountName", null);
            e.putString("authToken", null);
            e.commit();
            refreshHistory();
        }
        else
        {
            // Only the name is written here; gotAccount reads it back along with the old token to
            // invalidate.
            e.putString("accountName", account);
            e.commit();
            gotAccount();
        }
    }

    /**
     * Tab Unselected
     */
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Nothing Yet
    }

    /**
     * Find the Stored Account & Invalidate Its Old Auth Token
     */
    private void gotAccount()
    {
        SharedPreferences settings = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
        final String accountName = settings.getString("accountName", null);
        final String authToken = settings.getString("authToken", null);
        Log.i(TAG, "Account Name:" + accountName);
        if (accountName == null)
            return;

        AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccountsByType("com.google");
        final int size = accounts.length;

        // If no device account matches the stored name, nothing is fetched and the account tab
        // simply stays selected.
        for (int i = 0; i < size; i++)
        {
            Account account = accounts[i];

            Log.i(TAG, "account name: " + account.name);
            if (accountName.equals(account.name))
            {
                // Invalidate the old token first
                manager.invalidateAuthToken("com.google", authToken);
                // Invalidating first keeps getAuthToken from handing back the same cached token.
                gotAccount(manager, account);
                return;
            }
        }
    }

    /**
     * Retrieve Token & Launch Authenticate Activity if Needed
     * 
     * @param manager
     *            Account Manager
     * @param account
     *            The Associated Account
     */
    private void gotAccount(final AccountManager manager, final Account account)
    {
        SharedPreferences settings = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Re-stores the name that gotAccount() has just read and matched.
        editor.putString("accountName", account.name);
        editor.commit();
        Log.i(TAG, "SharedPrefs Commited: " + account.name);

        new Thread() {

            @Override
            public void run()
            {
                try
                {
                    // getResult() blocks until the account manager answers, which is why this runs
                    // on its own thread. When user consent is needed, the bundle carries
                    // KEY_INTENT instead of a token.
                    final Bundle bundle = manager.getAuthToken(account, AUTH_TOKEN_TYPE, true, null,
                            null).getResult();
                    Log.i(TAG, "bundle fetched:" + bundle.keySet());

                    /**
                     * When the token is fetched, a new Runnable is launched to
                     * the UI Thread, Because UI Interaction Stuff Needs to be
                     * Done on UI Thread
                     */
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            try
                            {
                                if (bundle.containsKey(AccountManager.KEY_INTENT))
                                {
                                    // Authorization Needed
                                    Log.i(TAG, "launching request authenicate intent");
                                    Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                    int flags = intent.getFlags();
                                    // FLAG_ACTIVITY_NEW_TASK is cleared because
                                    // startActivityForResult only delivers a real result to a
                                    // launch in the same task; a new-task launch returns a
                                    // cancelled result at once.
                                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.setFlags(flags);
                                    startActivityForResult(intent, REQUEST_AUTHENTICATE);
                                }
                                else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN))
                                {
                                    // We Have the Key, Authenciated!
                                    Log.i(TAG, "have token, authenicating");
                                    authenticatedClientLogin(bundle
                                            .getString(AccountManager.KEY_AUTHTOKEN));
                                }
                            }
                            catch (Exception e)
                            {
                                // Exceptions on the UI side are only logged, leaving the account
                                // tab selected with no new token stored.
                                Log.i(TAG, "RunnableException: " + e.getMessage());
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.i(TAG, "ThreadException: " + e.getMessage());
                    // No token came back: back to Anonymous, as after a refused consent.
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            getActionBar().getTabAt(0).select();
                        }
                    });
                }
            }
        }.start();
        Log.i(TAG, "after Thread declaration");
    }

    /**
     * Receive Response From AccountManager
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // RESULT_OK runs gotAccount() again, so the second pass can collect the granted token.
            // Any other result selects Anonymous, whose onTabSelected removes the stored account.
            case REQUEST_AUTHENTICATE:
                if (resultCode == Activity.RESULT_OK)
                    gotAccount();
                else
                    // Forces Anonymous Tab Selection
                    getActionBar().getTabAt(0).select();

                break;
        }
    }

    /**
     * Sets the OAuth Token to Shared Pref. Calls for the History Fragment to
     * Refresh
     * 
     * @param authToken
     *            The OAuth Token
     */
    private void authenticatedClientLogin(final String authToken)
    {
        SharedPreferences settings = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // This is the "authToken" that HomeActivity's menu checks and that the next gotAccount()
        // invalidates.
        editor.putString("authToken", authToken);
        editor.commit();

        refreshHistory();
    }
}
