/*
 * Keeps a running count in the private SharedPreferences file KEYS under NUM_KEYS, reading 2 until
 * anything is saved. addKeys reads the count, adds to it and writes it back.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyCounter {

	private Context context;
	private int defaultCount = 2;
	
	public KeyCounter(Context context) {
		this.context = context;
	}
	
	private void saveKeyCount(int count) {
		SharedPreferences preferences = context.getSharedPreferences("KEYS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("NUM_KEYS", count);
		// commit writes to disk before returning.
		editor.commit();
	}
	
	public void addKeys(int numKeys) {
		// For example, with nothing stored, addKeys(3) saves 2 + 3 = 5; a negative argument lowers
		// the count.
		saveKeyCount(getKeyCount() + numKeys);
	}
	
	public int getKeyCount() {
		SharedPreferences preferences = context.getSharedPreferences("KEYS", Context.MODE_PRIVATE);
		return preferences.getInt("NUM_KEYS", defaultCount);
	}

}
