/*
 * Shows the signed-in user's history of shortened URLs in a list. Each creation first launches
 * AuthorizeActivity for a result. On return, the stored token is read and HistoryTask fetches the
 * history through APIManager.historyRequest in the background, switching between the progress bar,
 * the list and the empty view. mHistory is shared by the task, the adapter and the saved instance
 * state, where it is kept as a JSON string.
 */
package com.fenraren.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenraren.R;
import com.fenraren.adapter.HistoryAdapter;
import com.fenraren.net.APIManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity {
  
  private String mToken;
  private ListView mList;
  private ProgressBar mProgress;
  private JSONArray mHistory;
  private TextView mEmpty;
  /**
   * Bundle key for the history array, stored as its JSON text.
   */
  private String STATE_HISTORY = "HISTORY";

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history);
    
    mList = (ListView) findViewById(R.id.history_list);
    mProgress = (ProgressBar) findViewById(R.id.history_progress);
    mEmpty = (TextView) findViewById(R.id.history_empty_view);
    
    // Shows the list saved before a restart immediately. The task started once authorization
    // returns still fetches it again.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(STATE_HISTORY)) {
        try {
          mHistory = new JSONArray(savedInstanceState.getString(STATE_HISTORY));
          mList.setAdapter(new HistoryAdapter(this, R.layout.history_item, mHistory));
          mProgress.setVisibility(View.GONE);
          mList.setVisibility(View.VISIBLE);
          mEmpty.setVisibility(View.GONE);
        } catch (JSONException e) {
          // Saved text that no longer parses leaves only the empty view showing.
          mList.setAdapter(null);
          mProgress.setVisibility(View.GONE);
          mList.setVisibility(View.GONE);
          mEmpty.setVisibility(View.VISIBLE);
        }
      }
    }
    
    // Extra -1 matches neither EXTRA_PAST nor EXTRA_HOME, so authorization finishes without
    // reopening this screen; onActivityResult then fetches the history with the token it stored.
    Intent i = new Intent(this, AuthorizeActivity.class);
    i.putExtra(AuthorizeActivity.EXTRA_TO_LAUNCH, -1);
    // Request code 0 is not checked in onActivityResult.
    startActivityForResult(i, 0);
  }
  
  /**
   * Runs for any request or result code. The token is null when none is stored, as after choosing
   * "Anonymous".
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    SharedPreferences prefs = getSharedPreferences("getshort.preferences", MODE_PRIVATE);
    mToken = prefs.getString("authToken", null);
    
    new HistoryTask().execute();
  }
  
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is saved until a fetch or a restore has produced an array.
    if (mHistory != null) {
      outState.putString(STATE_HISTORY, mHistory.toString());
    }
  }
  
  
  /**
   * execute() is called without arguments, and no progress is published, so only the Boolean
   * result is used.
   */
  public class HistoryTask extends AsyncTask<String, String, Boolean> {

    /**
     * Runs on a worker thread. Any failure returns false: the request, JSON that does not parse,
     * or a missing "items" array. mHistory is replaced only when "items" is read.
     */
    protected Boolean doInBackground(String... params) {
      try {
        String result = APIManager.historyRequest(mToken);
        Log.i("HistoryActivity", result);
        JSONObject resultObj = new JSONObject(result);
        mHistory = resultObj.getJSONArray("items");
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    protected void onPreExecute() {
      mProgress.setVisibility(View.VISIBLE);
      mList.setVisibility(View.GONE);
      mEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      mProgress.setVisibility(View.GONE);
      if (result) {
        mList.setAdapter(new HistoryAdapter(HistoryActivity.this, R.layout.history_item, mHistory));
        mEmpty.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
      } else {
        mEmpty.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
      }
    }
    
    
    
    
  }
  
}
