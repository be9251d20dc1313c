package com.fenraren.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenraren.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Adapter to control the display of the History Fragment.
 * 
 * 
 */
public class HistoryAdapter extends ArrayAdapter<JSONObject> {
	// the History entries to display
	private JSONArray mItems;
	// property to the Context
	private Context mContext;

	/**
	 * Create a HistoryAdapter with the relevant information
	 */
	public HistoryAdapter(Context context, int textViewResourceId,
			JSONArray items) {
		// The ArrayAdapter gets no backing list. getCount and getItem are overridden to read
		// mItems directly, so items must not be null.
		super(context, textViewResourceId);
		this.mItems = items;
		this.mContext = context;
	}

	/**
	 * Method to display a view of a given URL entry in the History
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// check if there is a view passed into this method to use, otherwise
		// create a new one
		if (convertView == null) {
			// Inflated with no parent, so the root layout params in the XML are not resolved
			// against the list.
			LayoutInflater vi = LayoutInflater.from(mContext);
			convertView = vi.inflate(R.layout.history_item, null);
		}
		// fetch all the information for the given URL entry
		TextView shortEntry = (TextView) convertView
				.findViewById(R.id.list_item_history_short);
		TextView longEntry = (TextView) convertView
				.findViewById(R.id.list_item_history_long);
		TextView status = (TextView) convertView
				.findViewById(R.id.list_item_history_status);

		// A missing "status", "id" or "longUrl" key throws here, and the row shows "Error" in both
		// URL fields.
		try {
			// fetches the items
			final JSONObject item = mItems.getJSONObject(position);

			// if there is a failed status, show it
			String statusString = item.getString("status");
			// Any status other than exactly "OK" is shown, and the match is case-sensitive.
			if (statusString.compareTo("OK") != 0) {
				status.setText(statusString);
				status.setVisibility(View.VISIBLE);
			} else {
				// a reused row may still show an earlier entry's status
				status.setVisibility(View.GONE);
			}

			// fetch shortURL and longURL and display them in TextView
			// listeners to copy URLs to Clipboard
			final String shortURL = item.getString("id");
			final String longURL = item.getString("longUrl");
			shortEntry.setText(shortURL);
			longEntry.setText(longURL);
			// Listeners are set again on every bind because convertView may be a reused row. Each
			// one holds this row's final URL.
			shortEntry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toClipboard(shortURL);
				}
			});

			longEntry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toClipboard(longURL);
				}
			});

		} catch (JSONException e) {
			// display an error
			shortEntry.setText("Error");
			longEntry.setText("Error");
		}
		// returns the convertView
		return convertView;
	}

	/**
	 * Returns the length of the items
	 * 
	 * @return int that is the length of the items
	 */
	@Override
	public int getCount() {
		// The count comes from mItems, because the superclass list is always empty here.
		return mItems.length();
	}

	/**
	 * Fetches an item at a given position
	 * 
	 * @param position position of item to get
	 * @return a JSONObject of the item at a given position
	 */
	@Override
	public JSONObject getItem(int position) {
		// Returns null when the position is out of range or holds no object, because the
		// JSONException is swallowed.
		JSONObject item = null;
		try {
			item = mItems.getJSONObject(position);
		} catch (JSONException e) {
		}
		return item;
	}

	/**
	 * Copies the passed in URL into the Clipboard
	 */
	private void toClipboard(String copy) {
		ClipboardManager cbManager = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// This replaces whatever text was on the clipboard.
		cbManager.setText(copy);
		Toast.makeText(mContext, "Copied to Clipboard", Toast.LENGTH_SHORT)
				.show();
	}
}
