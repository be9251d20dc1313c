package com.fenraren.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenraren.R;
import com.fenraren.activities.HomeHoneycomb;
import com.fenraren.adapter.HistoryAdapterHoneycomb;
import com.fenraren.net.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Fragment that shows a list of saved URLs from GetShort.
 * 
 * 
 */
public class HistoryFragment extends Fragment {

	View mContent;
	// references to the views of the fragment
	private TextView mEmpty;
	private ProgressBar mProgress;
	private ListView mList;
	// references to history content
	private JSONArray mHistory;

	/**
	 * Creation of the History Fragment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// boot up as per Fragment
		super.onActivityCreated(savedInstanceState);
		// refreshes the History
		refresh();
	}

	/**
	 * Generates the View for the HistoryFragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// generates the view for the overall Fragment
		mContent = inflater.inflate(R.layout.fragment_history, null);
		// sets the list to the fragment_history view
		mList = (ListView) mContent.findViewById(R.id.fragment_history_list);
		// sets the progress bar to the fragment_history_progress view
		mProgress = (ProgressBar) mContent
				.findViewById(R.id.fragment_history_progress);
		// sets the empty message to the fragment_history_empty_view view
		mEmpty = (TextView) mContent.findViewById(R.id.fragment_history_empty_view);
		// The views are assigned here before onActivityCreated calls refresh, which uses them.
		return mContent;
	}

	/**
	 * Refreshes the History: checks the stored account in the
	 * SharedPreferences and, if present, executes the HistoryTask
	 * 
	 */
	public void refresh() {
		Log.i("HistoryFragment", "refreshing");

		// History is fetched only when both "accountName" and "authToken" are stored with non-null
		// values.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"getshort.preferences", Context.MODE_PRIVATE);

		// Either key missing means no signed-in account.
		if (!prefs.contains("accountName") || !prefs.contains("authToken")) {
			// no account stored, show the anonymous message
			mEmpty.setText(getResources().getString(R.string.history_anon));
			mEmpty.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else if (prefs.getString("accountName", null) == null
				|| prefs.getString("authToken", null) == null) {
			// account stored without values, show the anonymous message
			mEmpty.setText(getResources().getString(R.string.history_anon));
			mEmpty.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			// executes the HistoryTask to generate the History from the User's
			// account
			new HistoryTask().execute(prefs.getString("authToken", null));
		}
	}

	/**
	 * Opens a given URL in the Browser tab.
	 * 
	 * @param url
	 *            the URL to open the browser at
	 */
	public void previewURL(String url) {
		((HomeHoneycomb) getActivity()).toBrowser(url);
	}

	// Implementation of AsyncTask, to fetch and display the user's History
	// asynchronously with the UI thread.
	public class HistoryTask extends AsyncTask<String, String, Boolean> {

		/**
		 * Runs on the UI thread before the request starts.
		 */
		@Override
		protected void onPreExecute() {
			// show the progress bar and hide both the list and empty message
			mProgress.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
			mEmpty.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// hide the progress bar
			mProgress.setVisibility(View.GONE);
			// A fragment detached while the request ran (rotation, leaving) has no activity or
			// resources left to show the result with.
			if (getActivity() == null) {
				return;
			}

			// An empty "items" array still counts as success. It shows an empty list with no
			// message.
			if (result) {
				// if the history is successfully fetched set and display the
				// adapter
				mList.setAdapter(new HistoryAdapterHoneycomb(getActivity(),
						R.layout.history_item_honeycomb, mHistory));

				// hide the empty message and display the list
				mEmpty.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);

			} else {
				// show the empty message
				mEmpty.setText(getResources().getString(R.string.history_empty));
				mEmpty.setVisibility(View.VISIBLE);
				mList.setVisibility(View.GONE);
			}
		}

		/**
		 * Runs on a background thread. mHistory, written here, is read by onPostExecute only after
		 * this returns.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// fetch the history with the user's auth token
				String obj = APIManager.historyRequest(params[0]);

				Log.i("HistoryFragment", obj);
				// pass the History results to a JSONObject of the response
				JSONObject resultObj = new JSONObject(obj);
				// JSON Array for History
				mHistory = resultObj.getJSONArray("items");
			} catch (Exception ex) {
				// Any failure gives the same empty message: network error, malformed JSON or a
				// missing "items" key.
				return false;
			}
			return true;
		}
	};
}
