/*
 * Shows the settings screen from R.xml.preferences and keeps list summaries showing the selected
 * entry. It fills the language-pack list from the recognition service's lpacks, hiding demo-only
 * packs from non-demo users. Call order matters: onCreate takes Main from the static Main.sMain
 * and obtains the shared preferences, onResume registers this fragment as change listener, and
 * onPause unregisters it. Between those two calls each change to a watched key refreshes its
 * summary and posts a message to Main's handler to apply it.
 */
package com.belsatia.voicedial;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Acts as its own preference-change listener, attached only while resumed.
 */
public class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Null until onCreate; localGetPref falls back to the default meanwhile.
	 */
	SharedPreferences sp = null;
	/**
	 * Taken from Main.sMain in onCreate rather than passed in.
	 */
	Main main = null;
	
	public ListPreference mAutodial;
	public CheckBoxPreference mDigits;
	public ListPreference mLpack;
	public ListPreference mBeam;
	public ListPreference mNbest;
	public ListPreference mTriggerLevel;
	/**
	 * Static, so they hold the checkboxes of the most recently created fragment.
	 */
	public static CheckBoxPreference mUpload, mBackground;
	
	// default constructor (needed)
	public PrefFragment() {
		// Android re-creates fragments through their public no-argument constructor, for example
		// after a configuration change.
		super();
		Main.mylog.d("VoiceDial","PrefFragment constructor");
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Opaque (alpha 0xff) background color applied to the inflated preference view.
        view.setBackgroundColor(0xff1a557c);
        return view;
    }
	
    /**
     * Returns defaultVal when sp is unset or the key is absent.
     */
    public String localGetPref(String tag, String defaultVal) {
		if(sp != null)
			return sp.getString(tag, defaultVal);
		else
			return defaultVal;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Main.mylog.d("VoiceDial","PrefFragment:onCreate()");
		
		super.onCreate(savedInstanceState);
		
		// Must be set before the lpack loop below, which reads main.mRecogService.
		main = Main.sMain;
				    
		Main.mylog.d("VoiceDial","PrefFragment: main="+main);
		
	    addPreferencesFromResource(R.xml.preferences);
	    // Read after addPreferencesFromResource so it is the manager's preferences.
	    sp = getPreferenceManager().getSharedPreferences();
	    
	    mDigits = (CheckBoxPreference)findPreference("pref_digits");
	    
	    mUpload = (CheckBoxPreference)findPreference("pref_upload");
	    
	    mBackground = (CheckBoxPreference)findPreference("pref_bg");
	    
	    mAutodial = (ListPreference)findPreference("pref_autodial");
	    if(mAutodial != null) {
	    	// getEntry maps the stored value to its label, or null if no entry matches.
	    	mAutodial.setSummary(mAutodial.getEntry());
	    }
	    
	    mLpack = (ListPreference)findPreference("pref_lpack");
	    if(mLpack != null) {
	    	int i;
		    	
		    	// Parallel lists; each value is the pack's index in lpacks, not its position in
		    	// the filtered list. Example: lpacks [A(demo), B, C] for a non-demo user gives
		    	// entries [B, C] and values ["1","2"].
		    	ArrayList<String> entry = new ArrayList<String>();
		    	ArrayList<String> value = new ArrayList<String>();
		    	for(i=0; i<main.mRecogService.lpacks.size(); i++) {
		    		
		    		// skip demo-only lpacks for non-demo users
		    		if(!main.mRecogService.getPref("pref_demo", false) && 
		    		   main.mRecogService.lpacks.get(i).getDemoMode()) 
		    		{
		    			Main.mylog.d("VoiceDial","lpack skip:"+main.mRecogService.lpacks.get(i).getName());
		    			continue;
		    		}
		    		
			    	entry.add(main.mRecogService.lpacks.get(i).getName());
			    	value.add(String.valueOf(i));
			    	Main.mylog.d("VoiceDial","lpack add:"+main.mRecogService.lpacks.get(i).getName());
		    	}
		    	String[] es = new String[entry.size()];
		    	String[] vs = new String[value.size()];
		    	for(i=0;i<entry.size();i++) {
		    		es[i] = entry.get(i);
		    		vs[i] = value.get(i);
		    	}
		        mLpack.setEntries(es);
		        mLpack.setEntryValues(vs);
		        
		        // Set after the new entries so the stored value resolves against the rebuilt list.
		        mLpack.setSummary(mLpack.getEntry());
	    }
	    
	    mTriggerLevel = (ListPreference)findPreference("pref_trigger_level");
	    if(mTriggerLevel != null)
	    	mTriggerLevel.setSummary(mTriggerLevel.getEntry());
	    
	    mNbest = (ListPreference)findPreference("pref_nbest");
	    if(mNbest != null)
	    	mNbest.setSummary(mNbest.getEntry());
	    
	    mBeam = (ListPreference)findPreference("pref_beam");
	    if(mBeam != null)
	    	mBeam.setSummary(mBeam.getEntry());
	}
	

	@Override
	public void onDestroy() {
		
		Main.mylog.d("VoiceDial","PrefFragment:onDestroy()");

		super.onDestroy();
	}


	@Override
	public void onResume() {
		Main.mylog.d("VoiceDial","PrefFragment:onResume()");

		super.onResume();
	
		if (sp != null)
	        sp.registerOnSharedPreferenceChangeListener(this);
		
		// Hides the background checkbox for non-demo users on each resume.
		if(main != null && !main.mRecogService.getPref("pref_demo", false)) {
			this.getPreferenceScreen().removePreference(mBackground);
		}
	}


	@Override
	public void onPause() {
		Main.mylog.d("VoiceDial","PrefFragment:onPause()");
		
		super.onPause();
		
		// Stops change callbacks while paused, so no messages reach Main then.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Let's do something when a preference value changes
		Main.mylog.d("VoiceDial", "+onSharedPreferenceChanged(), key: "+key);

		// check if it's the autodial setting
		if(mAutodial != null && key.equals("pref_autodial")) {
			
			// update the summary text
			mAutodial.setSummary(mAutodial.getEntry());
			// Tells Main to refresh the auto-dial status-bar indicator.
			main.sendMessage(Main.MainHandler.MSG_AUTO_DIAL_STATUS_BAR, null);
		}
		
		// see if it was the lpack list
		if(mLpack != null && key.equals("pref_lpack") && !main.mRecogService.mBuilding) {
			
			// While a build is running, lpack changes skip the summary update and do not start
			// another grammar update (MSG_REBUILD_STALE).
			mLpack.setSummary(mLpack.getEntry());
			
			// disable the digits checkbox
			mDigits.setEnabled(false);
			
			// and update grammar
			main.sendMessage(Main.MainHandler.MSG_REBUILD_STALE, null);
		}
		
		if(mTriggerLevel != null && key.equals("pref_trigger_level")) {
			mTriggerLevel.setSummary(mTriggerLevel.getEntry());
			// A new trigger level makes Main reload its searchers.
			main.sendMessage(Main.MainHandler.MSG_LOAD_SEARCHERS, "");
		}
		
		if(mNbest != null && key.equals("pref_nbest")) {
			mNbest.setSummary(mNbest.getEntry());
			// Forwards the new n-best setting via MSG_UPDATE_NBEST.
			main.sendMessage(Main.MainHandler.MSG_UPDATE_NBEST, "");	
		}
		
		if(mBeam != null && key.equals("pref_beam")) {
			mBeam.setSummary(mBeam.getEntry());
			// A beam change is applied through MSG_CONFIG_GRAMMAR.
			main.sendMessage(Main.MainHandler.MSG_CONFIG_GRAMMAR, "");	
		}
		
		// if the digit recognition setting changed
		if(key.equals("pref_digits") && !main.mRecogService.mBuilding) {
			
			// disable the digits checkbox
			mDigits.setEnabled(false);
			
			// and update grammar
			main.sendMessage(Main.MainHandler.MSG_REBUILD_STALE, null);
		}
	
		// Refreshes the autodial summary again, without another status-bar message.
		if(mAutodial != null && key.equals("pref_autodial")) {
			
			// update the summary text
			mAutodial.setSummary(mAutodial.getEntry());
		}
	}
}
