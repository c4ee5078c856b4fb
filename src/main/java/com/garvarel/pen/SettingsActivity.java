/*
 * Builds the settings screen from one of two preference XML files, chosen by whether AdSettings
 * marks a full version. It wires listeners for language, background music, purchase lock, restore,
 * translation help and the about dialog. Each listener sends an analytics event through the app
 * tracker before acting. The Market object from MarketFactory handles restore and store links and
 * is driven from the activity's lifecycle callbacks. Language and music changes restart the
 * activity with finish and startActivity(getIntent()), so onCreate rebuilds the screen.
 */
package com.garvarel.pen;

import app.billing.Market;
import app.billing.MarketFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

import princess.coloring.book.kids.R;

import units.AdSettings;
import units.AppState;
import units.BackgroundMusic;
import units.CategoriesDatabaseHelper;
import units.CrashReportHelper;
import units.OrientationHelper;

public class SettingsActivity extends PreferenceActivity{

	/**
	 * Billing backend from MarketFactory. It is started in onCreate and told of resume, stop and
	 * destroy from the matching callbacks.
	 */
	private Market billing;
 	private CategoriesDatabaseHelper settingsHelper;
    
 	private String appName="Coloring Book";
 	/**
 	 * Refers to this activity and serves as the context for the restore dialog and its strings.
 	 */
 	private Context context = this;
    private Tracker tracker;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState); 
	    
	    // The tracker must be set before any listener fires, because every listener sends events
	    // through it.
	    tracker = ((ColoringBook) getApplication()).getTracker(
	            ColoringBook.TrackerType.APP_TRACKER);

	    tracker.enableAdvertisingIdCollection(true);
	    tracker.setScreenName("com.garvarel.pen.SettingsActivity");
	    tracker.send(new HitBuilders.ScreenViewBuilder().build());
	      
	        
	    AppState.init(this);
	    settingsHelper = new CategoriesDatabaseHelper(this);       
	    SharedPreferences settings = getSharedPreferences("settings", 0);
	    SharedPreferences.Editor editor =settings.edit();
	    
	    
	    // Created and started before any preference listener is registered, so restoreListener and
	    // the about dialog buttons can use it.
	    billing = MarketFactory.create(this);
		billing.onStart();
	
		
		
		AppState.applyLocale(this);
		
		
		// The full version loads fullpref and the other build loads pref. Later lookups use null
		// checks, so the about, restore and lockpurchase entries may be absent.
		if(AdSettings.fullVersion == 1){
	    	addPreferencesFromResource(R.xml.fullpref);

	    }else{
	    	addPreferencesFromResource(R.xml.pref);
	    }
		
		Preference aboutKey;
		Preference restorePurchases;
	    aboutKey = (Preference)findPreference("about");
		restorePurchases = (Preference)findPreference("restore");
		ListPreference lang = (ListPreference)findPreference("language");
		Preference translatingText = (Preference)findPreference("translate");
		
		
		translatingText.setSummary(getResources().getString(R.string.cTRANSLATE_INFO, getResources().getString(R.string.app_name)));
		
		Preference lockPurchase = (Preference)findPreference("lockpurchase");
		if(lockPurchase!=null)
			lockPurchase.setOnPreferenceChangeListener(lockPurchaseListener);
		
		
	    Preference translationEmail = (Preference)findPreference("translate");
		// After a restart in the same process, Locale.getDefault reflects languageListener's
		// setDefault, so the translate row follows the chosen language. The row keeps its email
		// action only for English and is removed from the other category for any other language.
		String language = Locale.getDefault().getLanguage();
		if(language.equals("en")==true)translationEmail.setOnPreferenceClickListener(emailListener);
		else	{
			PreferenceCategory cat = (PreferenceCategory)findPreference("other");
			Preference pref = findPreference("translate");
			cat.removePreference(pref);			
		}
		
		findPreference("backgroundMusic").setOnPreferenceChangeListener(soundListener);
		
		int position = -1;
		if(lang!=null){		
			// On the first visit only, this preselects the list entry matching the device language
			// when the list contains it, and records that the visit happened. Later visits read
			// the index of the stored value.
			if(settings.getBoolean("firstTimeInSettings", true)==true){
			 	position = lang.findIndexOfValue(Locale.getDefault().getLanguage());
			 	editor.putBoolean("firstTimeInSettings", false);
			 	editor.commit();
			 	if(position >= 0) lang.setValueIndex(position);
			}else{
				position = lang.findIndexOfValue(lang.getValue());
			}
		}

		// A missing value yields index -1, so the summary falls back to the first entry of
		// languageOptions, which must line up with the list's values. For example, a stored value
		// at index 2 shows languageOptions[2].
		if(position < 0)position=0;
		lang.setSummary(getResources().getStringArray(R.array.languageOptions)[position]);
		
		
		lang.setOnPreferenceChangeListener(languageListener);
		
		if(aboutKey!=null)aboutKey.setOnPreferenceClickListener(aboutListener);
	
		 if(restorePurchases != null)restorePurchases.setOnPreferenceClickListener(restoreListener);
		 
		 
	}
	 
	
	 public Preference.OnPreferenceChangeListener lockPurchaseListener = new Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	            // Only records the new on or off state. Returning true lets the preference save
	            // it.
	            boolean on = (Boolean) newValue;
	            String res="off";
	            if(on)res = "on";
	            
	            Log.d("SettingsActivity", "purchase lock"+res);
	            
	            tracker.send(new HitBuilders.EventBuilder()
	                       .setCategory("Settings")
	                       .setAction("settings change")
	                       .setLabel("lockpurchase: "+res)
	                       .setValue(0L) 
	                       .build());
	            return true;
	        }
	 };
	 
	 public Preference.OnPreferenceClickListener emailListener =  new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference pref) {
	        	// Opens a chooser for an email prefilled with the support address and a subject
	        	// naming the app. Returning false reports the click as not consumed.
	        	Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts(
	        		    "mailto","support@developer.example", null));
	        		emailIntent.setType("plain/text");
	        		
	        		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.support_mail)});
	        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.translatesubject, getResources().getString(R.string.app_name)));
	        		emailIntent.putExtra("body", "I speak english and I can translate to:");
	        		startActivity(Intent.createChooser(emailIntent, ""));
	        		return false;
	        }
	    };
	 
	 
	 public Preference.OnPreferenceChangeListener soundListener =  new Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference preference, Object newValue) {

	         	String res="off";
	        	if((Boolean) (newValue))res = "on";
	            
	        	tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("settings change")
                        .setLabel("sound: "+res)
                        .setValue(0L) 
                        .build());
	            
	            // When AppState reports music off, the activity restarts. Otherwise playback is
	            // stopped. Returning true lets the preference store the new value.
	            if( AppState.isBackgroundMusic()==false){
	            	Log.d("BG MUSIC", "START");
		             finish();
		             startActivity(getIntent());
	            }else{
	            	Log.d("BG MUSIC", "STOP");
	            	BackgroundMusic.stopPlayback(true);
	            }
	            
	        	return true;
	        }
	    };
	 
	 
	 public Preference.OnPreferenceClickListener aboutListener =  new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	           
	           showAboutDialog();
	           
	        	 return true;
	        }
	    };
	 
	 
	   public Preference.OnPreferenceClickListener restoreListener =  new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	           
	        	Log.d("SettingsActivity", "restore");
	        	// Starts a purchase restore through the Market object.
	        	billing.restorePurchases(null);
	        	 return true;
	        }
	    };
	    
	    
	    
	    public Preference.OnPreferenceChangeListener languageListener = new Preference.OnPreferenceChangeListener() {
	        @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	            Log.d("SETTINGS", ""+newValue);
	            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("settings change")
                .setLabel("language: "+(String)newValue )
                .setValue(0L) 
                .build());
	            
	            // Saves the chosen code under the locale key in the settings preferences and makes
	            // it the JVM default. It then restarts the activity so onCreate builds the screen
	            // again under it.
	            Locale locale =  new Locale((String)newValue);
	            Locale.setDefault(locale);
	            Configuration config = new Configuration();
	            config.locale = locale;
	            
	    		SharedPreferences settings = getSharedPreferences("settings", 0);
	    		SharedPreferences.Editor editor = settings.edit(); 
	    		editor.putString("locale", (String)newValue);
	    		editor.commit();
	            
	            finish();
	            startActivity(getIntent());

	             return true;
	         }
	     };
	
	/**
	 * Shows the about dialog with the app version and linked text, plus three buttons: share text,
	 * rate the app, and more apps from the Market object.
	 */
	public void showAboutDialog() {
		
		tracker.send(new HitBuilders.EventBuilder()
        .setCategory("About Application")
        .setAction("Show About")
        .setLabel("View About" )
        .setValue(0L) 
        .build());
		
  		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, R.style.popup_theme));
  		android.content.DialogInterface.OnClickListener listener = null;
  		android.content.DialogInterface.OnClickListener listenerComment = null;
  		android.content.DialogInterface.OnClickListener listenerMoreGames = null;
  		
  		LayoutInflater inflater = getLayoutInflater();
  		View about = inflater.inflate(R.layout.about,null);
  		    		
  		
  	    TextView tv6 = (TextView)about.findViewById(R.id.textView6);
  		TextView tv5 = (TextView)about.findViewById(R.id.textView5);
  		// Linkify turns addresses, numbers and URLs in the two text fields into tappable links.
  		Linkify.addLinks(tv6, Linkify.ALL); 
  		Linkify.addLinks(tv5, Linkify.ALL); 
  		    		
  		PackageInfo p = null;
  		try {
			p=getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
  		// The version line is filled only when the package lookup succeeds. Otherwise the layout's
  		// own text stays.
  		if(p!=null)
  			{
	  			TextView tv = (TextView)about.findViewById(R.id.textView3);
	  			tv.setText("Version " + p.versionName);
	  			tv.setTextSize(15);
  		}

  		
  		// Captured in a final local so the anonymous button listeners can reach it.
  		final Market market = billing;
  		
  		listener = new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {

				tracker.send(new HitBuilders.EventBuilder()
		        .setCategory("About Application")
		        .setAction("Show About")
		        .setLabel("Tell a friend" )
		        .setValue(0L) 
		        .build());
			 
			 Intent sendIntent = new Intent();
	         sendIntent.setAction(Intent.ACTION_SEND);
	         sendIntent.putExtra(Intent.EXTRA_TEXT, market.getShareText());
	         sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
	         sendIntent.setType("text/plain");
	         startActivity(sendIntent);
			}
		};
		
		listenerComment = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.send(new HitBuilders.EventBuilder()
		        .setCategory("About Application")
		        .setAction("Show About")
		        .setLabel("Write a comment" )
		        .setValue(0L) 
		        .build());
				
				// Tries the store app link first and falls back to the web page when no activity
				// can open it.
				try
				{
					tracker.send(new HitBuilders.EventBuilder()
				        .setCategory("Google Play")
				        .setAction("Review")
				        .setLabel(null)
				        .setValue(0L) 
				        .build());
					String url = market.getAppUrl();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(android.content.ActivityNotFoundException anfe){
					String url = market.getWebAppUrl();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		};
		
		listenerMoreGames= new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.send(new HitBuilders.EventBuilder()
		        .setCategory("About Application")
		        .setAction("Show About")
		        .setLabel("More games" )
		        .setValue(0L) 
		        .build());
				
				// Same fallback: the store search link first, then the developer page if no app
				// handles it.
				try
				{
					tracker.send(new HitBuilders.EventBuilder()
			        .setCategory("Google Play")
			        .setAction("More games")
			        .setLabel(null)
			        .setValue(0L) 
			        .build());
					String url = market.getSearchUrl();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(android.content.ActivityNotFoundException anfe){
					String url = market.getDeveloperUrl();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		};
		
  		builder.setView(about)
  			.setPositiveButton(R.string.tellFriend, listener)
  			.setNegativeButton(R.string.writeComment, listenerComment)
  			.setNeutralButton(R.string.moreGames, listenerMoreGames);
		
		builder.setTitle(getResources().getString(R.string.cABOUT));
  		
  		final AlertDialog dialog = builder.create();
  		
		dialog.show();
  		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

  		
  		
  	   	// AlertDialog creates its buttons only on show, so they are fetched after dialog.show.
  	   	Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
  		Button neutral = dialog.getButton(Dialog.BUTTON_NEUTRAL);
  		Button negative = dialog.getButton(Dialog.BUTTON_NEGATIVE);

  		
  		
  		// Buttons shrink to 12 sp in portrait when the smaller screen side is under 400 dp, for
  		// example on a 360 by 640 dp phone.
  		if(OrientationHelper.computeOrientation(this) == Configuration.ORIENTATION_PORTRAIT &&
  				Math.min(AppState.screenWidthDp, AppState.screenHeightDp)  < 400){
  			
  			positive.setTextSize(12);
  	  		neutral.setTextSize(12);
  	  		negative.setTextSize(12);
  		}
  		
	}
	
	@Override
	public void onBackPressed() {
		
		// Back always starts ColoringBookActivity explicitly, then closes settings.
		startActivity(new Intent(this, ColoringBookActivity.class));
		finish();		
		
	}
	
	@Override
	public void onDestroy() {
	  	super.onDestroy();
	  	billing.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		// Tags crash reports with this screen, resumes music and lets billing resume with the
		// activity.
		CrashReportHelper.addCustomCrashData("screen", "settings");
		BackgroundMusic.resume(this);
		billing.onResume();
	}
	
	
	@Override
    public void onPause()
    {
        super.onPause();
        BackgroundMusic.onPause(this);
        }
	
	@Override
	public void onStop() {
		super.onStop();
		billing.onStop();
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	billing.onPause();
    }

	public void refreshPurchases() {
		
	
	}

	/**
	 * A resp of 0 means success, and the message is picked by AppState.purchaseCount: one
	 * purchase, several, or none. Any other resp shows the failure message. For example, resp 0
	 * with purchaseCount 3 formats the plural message with 3. A purchaseCount of -1 suppresses the
	 * dialog.
	 */
	public void showRestoreResult(int resp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		Log.d("APP", "resp "+resp);
	
		if(resp == 0){
			if(AppState.purchaseCount == 1){
				
				builder.setMessage(context.getString(R.string.cRESTORE_SUCCEEDED_SINGULAR,AppState.purchaseCount));
			 } else if(AppState.purchaseCount > 1){
				 builder.setMessage(context.getString(R.string.cRESTORE_SUCCEEDED,AppState.purchaseCount));
			 		
			 } else if(AppState.purchaseCount == 0){
				 builder.setMessage(context.getString(R.string.cRESTORE_NO_TRANSACTIONS,resp));
				 Log.d("SettingsActivity", "nic jeszcze nie kupiles");
			 }
		}else{
			builder.setMessage(context.getString(R.string.cRESTORE_FAILED));
		}
		
		builder.setNeutralButton(context.getString(R.string.cOK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		builder.create();
		if(AppState.purchaseCount != -1)
			builder.show();
		
	}

}
