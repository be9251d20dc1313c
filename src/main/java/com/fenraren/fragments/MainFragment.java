package com.fenraren.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenraren.R;
import com.fenraren.activities.HomeHoneycomb;
import com.fenraren.net.APIManager;

import org.json.JSONObject;

/**
 * 
 * MainFragment is the driving fragment for GetShort.
 * 
 * 
 */

public class MainFragment extends Fragment {

	// references to properties the user has passed in
	private Button mAction;
	/**
	 * Each instance holds the views of its own onCreateView.
	 */
	private EditText mUrl;

	// progress bar for a given MainFragment
	private ProgressBar mProgress;

	// references to the resulting display for the end of the AsyncTask
	private TextView mTime;
	private TextView mResult;

	/**
	 * Set in onPreExecute and read by setTime to measure the request.
	 */
	private long mTimeKeeper;

	// variables to hold a temporary longUrl and shortUrl according to the
	// AsyncTask operations
	private String mShortUrl;
	private String mLongUrl;

	// state constants
	private static final String STATE_RESULT = "HomeActivity.STATE_RESULT";
	private static final String STATE_TIME = "HomeActivity.STATE_TIME";
	private static final String STATE_URL = "HomeActivity.STATE_URL";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// generates the view for the overall Fragment
		View content = inflater.inflate(R.layout.fragment_main, null);
		mAction = (Button) content.findViewById(R.id.fragment_home_action_button);
		mProgress = (ProgressBar) content.findViewById(R.id.fragment_home_progressbar);
		mUrl = (EditText) content.findViewById(R.id.fragment_home_url);
		mTime = (TextView) content.findViewById(R.id.fragment_home_timer);
		mResult = (TextView) content.findViewById(R.id.fragment_home_result_url);
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// clear the time and result fields
		mTime.setText("");
		mResult.setText("");

		// listen for an event on the Main Button
		mAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// fetch the text and add an http:// prefix if not present
				String thisUrl = mUrl.getText().toString();
				if (thisUrl != null && thisUrl.length() > 0
						&& !thisUrl.startsWith("http://")
						&& !thisUrl.startsWith("https://")) {
					thisUrl = "http://" + thisUrl;
				}
				// executes an AsyncTask for either shortening or lengthening
				// the URL
				if (APIManager.isValidUrl(thisUrl)) {
					// Any URL containing the short-link host is expanded, and all others are
					// shortened. An invalid URL does nothing and shows no message.
					if (thisUrl.contains("http://goo.gl/")
							|| thisUrl.contains("goo.gl/")) {
						new ExpandTask().execute(thisUrl);
					} else {
						new ShortenTask().execute(thisUrl);
					}
				}
			}
		});
		// listen for an event on the result url
		mResult.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeHoneycomb) getActivity()).toClipboard(mResult.getText()
						.toString());
			}
		});
	}

	/**
	 * Set the time for an AsyncTask's completion *
	 */
	private void setTime() {
		// For example, 850 ms shows "850 milliseconds" and 1500 ms shows "1.5 seconds".
		long time = System.currentTimeMillis() - mTimeKeeper;
		if (time < 1000) {
			mTime.setText(time + " milliseconds");
		} else {
			mTime.setText((float) time / 1000 + " seconds");
		}
	}

	// Implementation of AsyncTask, to fetch data from the API
	// asynchronously with the UI thread.

	public class ExpandTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mAction.setVisibility(View.GONE);
			// The timer starts just before the request goes to the background thread.
			mTimeKeeper = System.currentTimeMillis();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The button comes back on both success and failure.
			mAction.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			if (result) {
				setTime();
				// The input is cleared only on success, so a failed URL stays for editing.
				mUrl.setText("");
				// The expanded URL is shown and copied. Expanding adds no history entry, so the
				// history is not refreshed.
				mResult.setText(mLongUrl);
				// A fragment detached while the request ran (rotation, leaving) has no activity.
				if (getActivity() != null) {
					((HomeHoneycomb) getActivity()).toClipboard(mLongUrl);
				}
			} else {
				mTime.setText("");
				mResult.setText("Failed to Expand");
			}
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				// perform the expand request
				String obj = APIManager
						.expandRequest("https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY&shortUrl="
								+ urls[0]);

				// The response must carry both "id" and "longUrl". A missing key fails the whole
				// expand.
				JSONObject response = new JSONObject(obj);
				mShortUrl = response.getString("id");
				mLongUrl = response.getString("longUrl");
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
	}

	// Implementation of AsyncTask, to fetch data from the API
	// asynchronously with the UI thread.

	public class ShortenTask extends AsyncTask<String, String, Boolean> {

		// runs before anything is completed asynchronously
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mAction.setVisibility(View.GONE);
			mTimeKeeper = System.currentTimeMillis();
		}

		// runs when the AsyncTask has completed
		@Override
		protected void onPostExecute(final Boolean result) {

			mAction.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);

			// if successful set text results and call refresh history from
			// HomeHoneycomb
			if (result) {
				// On success the short URL is shown and copied, and the history is refreshed so
				// the new entry appears.
				setTime();
				mUrl.setText("");
				mResult.setText(mShortUrl);
				if (getActivity() != null) {
					((HomeHoneycomb) getActivity()).toClipboard(mShortUrl);
					((HomeHoneycomb) getActivity()).refreshHistory();
				}
			} else {
				mTime.setText("");
				mResult.setText("Failed to Shorten");
			}
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// perform the shorten request
			try {
				// The request body is a single "longUrl" field holding the checked URL, with the
				// http:// prefix the button added.
				JSONObject resource = new JSONObject();
				resource.put("longUrl", urls[0]);

				String obj = APIManager
						.shortRequest(
								getActivity(),
								"https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY",
								resource);

				// The response must carry both "id" and "longUrl". A missing key fails the whole
				// shorten.
				JSONObject response = new JSONObject(obj);
				mShortUrl = response.getString("id");
				mLongUrl = response.getString("longUrl");
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
	}
}
