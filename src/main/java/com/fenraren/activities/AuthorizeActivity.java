/*
 * Picks a Google account, gets an auth token of type "urlshortener" for it, and stores the account
 * name and token in the "getshort.preferences" shared preferences. onCreate reads which screen to
 * open afterwards and calls gotAccount(), which reuses a stored account name if the device still
 * has that account, or else shows the account picker. The token request runs on a worker thread
 * and reports back on the UI thread. It either starts a consent screen, whose result re-enters
 * through onActivityResult, or hands the token to authenticatedClientLogin, which saves it, may
 * open HistoryActivity, and finishes.
 */
package com.fenraren.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public final class AuthorizeActivity extends Activity {
  private static final String TAG = "AuthorizeActivity";
  /**
   * Request code for the consent screen, matched again in onActivityResult.
   */
  private final int REQUEST_AUTHENTICATE = 0;
  /**
   * Dialog id passed to showDialog and built by onCreateDialog.
   */
  private final int DIALOG_ACCOUNTS = 1;
  private static final String AUTH_TOKEN_TYPE = "urlshortener";
  private SharedPreferences sp;
  public static final String EXTRA_TO_LAUNCH = "com.fenraren.authorize.EXTRA_TO_LAUNCH";
  public static final int EXTRA_PAST = 0;
  public static final int EXTRA_HOME = 1;
  /**
   * Stays 0, which equals EXTRA_PAST, when the launching intent has no EXTRA_TO_LAUNCH, so history
   * opens after success in that case.
   */
  private int extra;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent i;
    if ((i = getIntent()) != null && i.hasExtra(EXTRA_TO_LAUNCH)) {
      extra = i.getIntExtra(EXTRA_TO_LAUNCH, -1);
    }
    // Must be loaded before gotAccount(), which reads the stored name and token from it.
    sp = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
    gotAccount();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_ACCOUNTS:
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Google account");
        final AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccountsByType("com.google");
        final int size = accounts.length;
        // One extra slot puts "Anonymous" at index 0, so account k sits at index k+1. For example,
        // two accounts give ["Anonymous", a0, a1], and which = 2 maps to accounts[1].
        String[] names = new String[size + 1];
        names[0] = "Anonymous";
        for (int i = 1; i < size + 1; i++) {
          names[i] = accounts[i - 1].name;
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            final SharedPreferences.Editor editor = sp.edit();
            if (which != 0) {
              editor.putString("accountName", accounts[which -1].name);
              editor.commit();
              gotAccount(manager, accounts[which - 1]);
            } else {
              // Clearing both keys makes later reads of accountName and authToken return null.
              editor.putString("accountName", null);
              editor.putString("authToken", null);
              editor.commit();
              finish();
            }
          }
        });
        // Backing out of the picker closes the activity without writing any preference.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
                  finish();
          }
        });
        return builder.create();
    }
    return null;
  }
  
  /**
   * Invalidating the stored token before asking again makes the account manager return a new token
   * instead of the cached one. If no name is stored, or no device account matches it, the picker
   * is shown.
   */
  private void gotAccount() {
    final String accountName = sp.getString("accountName", null);
    final String authToken = sp.getString("authToken", null);
    Log.i(TAG, "Account Name:" + accountName);
    if (accountName != null) {
      final AccountManager manager = AccountManager.get(this);
      final Account[] accounts = manager.getAccountsByType("com.google");
      final int size = accounts.length;
      for (int i = 0; i < size; i++) {
        Account account = accounts[i];
        if (accountName.equals(account.name)) {
          Log.i(TAG, "invalidating: " + account.name);
          manager.invalidateAuthToken("com.google", authToken);
          gotAccount(manager, account);
          return;
        }
      }
    }
    showDialog(DIALOG_ACCOUNTS);
  }

  private void gotAccount(final AccountManager manager, final Account account) {
    // getResult() blocks until the account manager answers, so the call runs off the UI thread.
    // Every UI step is posted back with runOnUiThread.
    new Thread() {
      @Override
      public void run() {
        try {
          final Bundle bundle = manager.getAuthToken(account, AUTH_TOKEN_TYPE, true, null, null).getResult();
          runOnUiThread(new Runnable() {
            public void run() {
              try {
                // A KEY_INTENT entry means the user must still grant access; its result comes back
                // through onActivityResult as REQUEST_AUTHENTICATE.
                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                  Log.i(TAG, "launching request authenicate intent");
                  final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                  // Clear the new-task flag so the result is delivered back here.
                  intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivityForResult(intent, REQUEST_AUTHENTICATE);
                } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                  authenticatedClientLogin(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                }
              } catch (Exception e) {
                Log.i(TAG, "RunnableException: " + e.getMessage());
              }
            }
          });
        } catch (Exception e) {
          Log.i(TAG, "ThreadException: " + e.getMessage());
          // No token came back, so the user chooses again, as after a refused consent.
          runOnUiThread(new Runnable() {
            public void run() {
              showDialog(DIALOG_ACCOUNTS);
            }
          });
        }
      }
    }.start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_AUTHENTICATE:
        if (resultCode == RESULT_OK) {
          // After consent, gotAccount() finds the stored account again and repeats the request,
          // which can now return the token directly.
          gotAccount();
        } else {
          // A refused or cancelled consent sends the user back to the picker.
          showDialog(DIALOG_ACCOUNTS);
        }
        break;
    }
  }

  private void authenticatedClientLogin(String authToken) {
    final SharedPreferences.Editor editor = sp.edit();
    editor.putString("authToken", authToken);
    editor.commit();
    // Only EXTRA_PAST opens the history screen. EXTRA_HOME and -1 just finish.
    if (extra == EXTRA_PAST) {
      final Intent i = new Intent(this, HistoryActivity.class);
      startActivity(i);
    }
    finish();
  }
}
