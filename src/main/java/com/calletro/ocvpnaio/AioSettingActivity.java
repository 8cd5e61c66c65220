/*
 * Shows the settings screen by placing PrefFragment in the activity content. The fragment loads
 * the preference XML, seeds four speed-test preferences from AppConfig, writes each change back to
 * it, and opens an about dialog when the about entry is clicked. That dialog always shows a
 * version row, and a burst of fast taps appends the session info rows once per opening.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

public class AioSettingActivity extends Activity {


	public static class PrefFragment extends PreferenceFragment implements
			Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		/**
		 * Tap-burst state for the about dialog; both are reset each time the dialog is shown, so a
		 * new dialog can add the session rows again.
		 */
		int clickCount = 0;
		boolean aboutExpanded=false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.preference_aio);
            ListPreference listPref = (ListPreference) findPreference("speed_test_accu");
            // ListPreference stores strings, so the int settings become text here and are parsed
            // back in onPreferenceChange.
            listPref.setValue(""+AppConfig.instance.getSpeedTestAccu());
            listPref.setOnPreferenceChangeListener(this);
            
            CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("speed_test_bypass_isp");
            checkPref.setChecked(AppConfig.instance.isSpeedTestBypassIsp());
            checkPref.setOnPreferenceChangeListener(this);
            
            checkPref = (CheckBoxPreference) findPreference("speed_test_anti_obstruction");
            checkPref.setChecked(AppConfig.instance.isSpeedTestAntiObstruction());
            checkPref.setOnPreferenceChangeListener(this);
            
            listPref = (ListPreference) findPreference("speed_test_threads_num");
            listPref.setValue(""+AppConfig.instance.getSpeedTestThreads());
            listPref.setOnPreferenceChangeListener(this);

            Preference aboutPref = findPreference("about");
            aboutPref.setOnPreferenceClickListener(this);
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// List values arrive as strings and checkbox values as Boolean; returning true lets
			// the preference persist the value, and keys not handled here are still accepted.
			if (preference.getKey().equals("speed_test_accu")) {
				AppConfig.instance.setSpeedTestAccu(Integer.parseInt(newValue.toString()));
			} else if (preference.getKey().equals("speed_test_bypass_isp")) {
				AppConfig.instance.setSpeedTestBypassIsp((Boolean) newValue);
			} else if (preference.getKey().equals("speed_test_anti_obstruction")) {
				AppConfig.instance.setSpeedTestAntiObstruction((Boolean) newValue);
			} else if (preference.getKey().equals("speed_test_threads_num")) {
				AppConfig.instance.setSpeedTestThreads(Integer.parseInt(newValue.toString()));
			}

            return true;
        }
		private void showAboutDialog() {
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.about);
	        View about = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);

            builder.setView(about);

            builder.setCancelable(true);
            // The listener does nothing; AlertDialog buttons dismiss the dialog on their own.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        	
                        }
                    });
            AlertDialog dialog = builder.show();
            final LinearLayout aboutMain = (LinearLayout) dialog.findViewById(R.id.about_main);
            addAboutRowRes(aboutMain, R.string.version, "211 1.6.11");

            aboutMain.setClickable(true);
            clickCount = 0;
            aboutExpanded=false;
            // several quick clicks show the session info
            aboutMain.setOnClickListener(new View.OnClickListener() {
            	// lastClick starts when the listener is created, so even the first tap counts if
            	// it comes within 800 ms of the dialog opening.
            	long lastClick = System.currentTimeMillis();
				@Override
				public void onClick(View v) {
					long now = System.currentTimeMillis();
					// A tap within 800 ms of the previous one raises clickCount and a slower one
					// resets it to 0; a slow tap followed by four fast ones reaches 4, passing the
					// > 3 check on the fifth tap.
					if (now-lastClick < 800) {
						clickCount++;
					} else {
						clickCount = 0;
					}
					lastClick = now;
					
					// aboutExpanded stops the rows from being appended twice; values are shown
					// through toString, so string values appear in JSON form with quotes.
					if (clickCount>3 && !aboutExpanded) {
			            InfoBuilder infoBuilder = new InfoBuilder(AppConfig.aioActivity).addSessionInfo(AppConfig.aioActivity);
			            Set<Map.Entry<String, JsonElement>> entries = infoBuilder.json.entrySet();
			            for (Map.Entry<String, JsonElement> entry : entries) {
			            	JsonElement val = entry.getValue();
			            	addAboutRow(aboutMain, entry.getKey(), val==null?"":val.toString());
			            }

			            aboutExpanded=true;		            	
					}
				}
            });
		}
		
		/**
		 * Inflates one key/value row, sets both texts in the Ubuntu typeface and appends it to
		 * layout.
		 */
		private void addAboutRow(LinearLayout layout, String key, String value) {
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_list, null);
			TextView keyText=(TextView)row.findViewById(R.id.key);
			keyText.setText(key);
			keyText.setTypeface(FontHelper.getUbuntuTypeface(getActivity()));
			TextView valueText=(TextView)row.findViewById(R.id.value);
			valueText.setText(value);		
			valueText.setTypeface(FontHelper.getUbuntuTypeface(getActivity()));
			layout.addView(row);
		}	
		/**
		 * Same as addAboutRow except that key is a string resource id, which setText(int)
		 * resolves.
		 */
		private void addAboutRowRes(LinearLayout layout, int key, String value) {
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_list, null);
			TextView keyText=(TextView)row.findViewById(R.id.key);
			keyText.setText(key);
			keyText.setTypeface(FontHelper.getUbuntuTypeface(getActivity()));			
			TextView valueText=(TextView)row.findViewById(R.id.value);
			valueText.setText(value);		
			valueText.setTypeface(FontHelper.getUbuntuTypeface(getActivity()));
			layout.addView(row);
		}		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Only the about entry opens the dialog; returning true marks every click as handled.
			if (preference.getKey().equals("about")) {
				showAboutDialog();
			} 
			return true;
		}		
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing android.R.id.content makes the fragment fill the screen without a layout file.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefFragment()).commit();
	}


}
