/*
 * Shows the license text from eula.txt in an AlertDialog titled with the app name and version
 * name. show checks a preference flag keyed by versionCode: if this version was already accepted,
 * it tells Main to initialise the service; otherwise Agree saves the flag and asks Main to display
 * help, and Disagree finishes Main. reshow shows the same text with only a close button and writes
 * no flag.
 */
package com.belsatia.voicedial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.belsatia.fluentsdklibrary.AssetCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Shows the license agreement in an alert dialog with buttons
 * to accept it or close the application.
 */
public class Eula
{
	private Main main;
	/**
	 * Set to true whenever a dialog is shown; only the Agree handler sets it back to false.
	 */
	public boolean isShowing = false;

	public Eula(Main context)
	{
		this.main = context;
	}

	/**
	 * Returns null if the package manager cannot find this app's own package.
	 */
	private PackageInfo getPackageInfo() 
	{
		PackageInfo pi = null;
		try 
		{ 
			pi = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace(); 
		} 

		return pi;
	}

	private String getText()
	{
		StringBuilder message = new StringBuilder();
		// On IOException the text read so far, which may be empty, is returned.
		AssetCache ac = new AssetCache(main,"");
		try 
		{
			InputStream is = ac.getStream("eula.txt");
			InputStreamReader r = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(r);
			String line;
			while ((line = br.readLine()) != null) 
			{
				message.append(line);
				message.append('\n');
			}
			br.close();
			r.close();
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return message.toString();
	}

	public void reshow()
	{
		PackageInfo versionInfo = getPackageInfo();
		String title = main.getString(R.string.app_name) + " v" + versionInfo.versionName;

		final AlertDialog.Builder builder = new AlertDialog.Builder(main)
		.setTitle(title)
		.setMessage(getText())
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		isShowing = true;
		builder.create().show();
	}

	public void show()
	{
		PackageInfo versionInfo = getPackageInfo();
		// The key includes versionCode, so version 12 uses eula_12 and each new release asks
		// again.
		final String eulaKey = "eula_" + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		if(hasBeenShown == true)
		{
			// Already accepted for this version: skip the dialog and start the service.
			main.sendMessage(Main.MainHandler.MSG_INIT_SERVICE,null);
		}
		else
		{
			String title = main.getString(R.string.app_name) + " v" + versionInfo.versionName;
			final AlertDialog.Builder builder = new AlertDialog.Builder(main)
			.setTitle(title)
			.setMessage(getText())
			.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialogInterface, int i) 
				{
					SharedPreferences.Editor edit = prefs.edit(); 
					edit.putBoolean(eulaKey, true);
					// commit writes synchronously, so the flag is saved before main gets
					// MSG_DISPLAY_HELP.
					edit.commit();
					dialogInterface.dismiss();
					isShowing = false;
					main.sendMessage(Main.MainHandler.MSG_DISPLAY_HELP,null);
				}
			}).setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Disagreeing closes the main activity, so the app cannot be used without
					// accepting.
					main.finish();
				}
			});
			isShowing = true;
			builder.create().show();
		}
	}
}
