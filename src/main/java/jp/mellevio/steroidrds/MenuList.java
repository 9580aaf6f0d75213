/*
 * Shows two read-only rows built from the default shared preferences: the storage folder and the
 * storage switch, each as its label, a colon and the stored value.
 */
package jp.mellevio.steroidrds;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

/**
 * The settings list: each setting that steroidrds keeps, with its value.
 */
public class MenuList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key shows as an empty path or as false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String[] rows = {
				getString(R.string.storagepath) + ": " + prefs.getString("storagepath", ""),
				getString(R.string.storagesw) + ": " + prefs.getBoolean("storagesw", false)
		};
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
