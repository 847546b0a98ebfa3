/*
 * Lists ten coverage map presets, lets the user pick the active one and rename it. The names are
 * stored in the "prefs" SharedPreferences under the keys presetsCoverMap0 to presetsCoverMap9, and
 * the active index is stored under presetsCoverMapPointer. initListView loads them into mapsArray,
 * which backs the list adapter. The rename button shows a dark overlay and a text field. Pressing
 * Enter saves the name for the active index, reloads the array and refreshes the adapter. Tapping
 * the overlay cancels the rename. The click and scroll listeners repaint the row colours so that
 * only the active row is blue.
 */
package tech.i4m.spreaderv2;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PresetCoverageMapsScreen extends AppCompatActivity {
	private static boolean logging = false;
	/**
	 * Used by onResume to hide the navigation bar again after a short delay.
	 */
	Handler handler = new Handler();
	int activeCoverMap;
	/**
	 * Fixed at ten entries and shared with the adapter, so it is refilled in place and then the
	 * adapter is notified; it is never replaced.
	 */
	String[] mapsArray = new String[10];
	ArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preset_coverage_maps_screen);
		hideNavBar();

		findViewById(R.id.pcmsHomeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.pcmsRenameBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//bring up rename box
				findViewById(R.id.darkOverlay).setVisibility(View.VISIBLE);
				TextView textView = findViewById(R.id.remameCoverMap);
				textView.setText("");
				textView.setVisibility(View.VISIBLE);
				textView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		findViewById(R.id.darkOverlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//fall back from rename box
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				findViewById(R.id.darkOverlay).setVisibility(View.INVISIBLE);
				findViewById(R.id.remameCoverMap).setVisibility(View.INVISIBLE);
			}
		});

		findViewById(R.id.remameCoverMap).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					//store new name for the active map
					TextView textView = findViewById(R.id.remameCoverMap);
					String newMapName = textView.getText().toString();
					// A blank entry falls back to the default name. For example, active index 2
					// gives "Coverage Map 3".
					if (newMapName.length() == 0) {
						newMapName = "Coverage Map " + (activeCoverMap + 1);
					}
					String prefsActiveMap = "presetsCoverMap" + activeCoverMap;
					SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(prefsActiveMap, newMapName);
					// apply updates the in-memory preferences at once, so the reload below already
					// reads the new name.
					editor.apply();
					//close keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					//hide rename box
					findViewById(R.id.darkOverlay).setVisibility(View.INVISIBLE);
					textView.setVisibility(View.INVISIBLE);
					// Reloads all ten names so the list shows the rename without building a new
					// adapter.
					for (int i = 0; i < 10; i++) {
						mapsArray[i] = prefs.getString("presetsCoverMap" + i, "Coverage Map " + (i + 1));
					}
					adapter.notifyDataSetChanged();
				}
				// Returning false leaves every key event, Enter included, to the default handling.
				return false;
			}
		});
		initListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the navigation bar again 100 ms after resuming.
		handler.postDelayed(new Runnable() {
			public void run() {
				hideNavBar();
			}
		}, 100);
	}

	public void hideNavBar() {
		try {
			View decorView = getWindow().getDecorView();
			// Immersive sticky mode hides the status and navigation bars. A swipe shows them only
			// for a while.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		} catch (Exception e) {
			// Errors are swallowed. They are logged only if the static logging flag is true, and
			// it starts as false.
			if (logging) {Log.d("console", "error at hideNavBar", e);}
		}
	}

	void initListView() {
		try {
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			for (int i = 0; i < 10; i++) {
				mapsArray[i] = prefs.getString("presetsCoverMap" + i, "Coverage Map " + (i + 1));
			}
			// With nothing saved, the first preset (index 0) is active.
			activeCoverMap = prefs.getInt("presetsCoverMapPointer", 0);
			adapter = new ArrayAdapter<String>(this, R.layout.listview_row_style, mapsArray);
			ListView listView = findViewById(R.id.presetCoverageListView);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Single-choice mode marks the saved active row when the screen opens.
			listView.setItemChecked(activeCoverMap, true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					int visibleCount = listView.getChildCount();
					int firstVisible = listView.getFirstVisiblePosition();
					//pre-clear all font colors
					for (int y = 0; y < visibleCount; y++) {
						TextView textView = (TextView) listView.getChildAt(y);
						textView.setTextColor(Color.rgb(140, 140, 140));
					}
					//show active preset
					int chosenPosition = position - firstVisible;
					TextView txtView = (TextView) listView.getChildAt(chosenPosition);
					txtView.setTextColor(Color.rgb(60, 60, 255));
					activeCoverMap = position;
					SharedPreferences.Editor editor = prefs.edit();
					// The choice is saved at once, so it survives leaving the screen.
					editor.putInt("presetsCoverMapPointer", activeCoverMap);
					editor.apply();
				}
			});
			//this keeps highlight always on the active map when scrolling occurs
			listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View view, int i, int i1, int i2, int i3) {
					int visibleCount = listView.getChildCount();
					int firstVisible = listView.getFirstVisiblePosition();
					int lastVisible = listView.getLastVisiblePosition();

					//pre-clear all font colors
					for (int j = 0; j < visibleCount; j++) {
						TextView textView = (TextView) listView.getChildAt(j);
						textView.setTextColor(Color.rgb(140, 140, 140));
					}

					// The active row is coloured only when it is on screen. For example, with
					// active index 1 and rows 4 to 9 visible, every visible row stays grey.
					if (activeCoverMap >= firstVisible && activeCoverMap <= lastVisible) {
						//show active preset
						int chosenPosition = activeCoverMap - firstVisible;
						TextView txtView = (TextView) listView.getChildAt(chosenPosition);
						txtView.setTextColor(Color.rgb(60, 60, 255));
					}
				}
			});
		} catch (Exception e) {
			if (logging) {Log.d("console", "error at initListView", e);}
		}
	}
}
