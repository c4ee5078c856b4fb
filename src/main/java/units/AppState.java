/*
 * Keeps app-wide state in static fields and static helpers, with no instances. init runs once per
 * process from an Activity: it records first-run and install times, screen size and version code,
 * and sets prefs. Every preference getter below except isBackgroundMusic and isPictureSound reads
 * prefs directly, so init must run before them. loadCategories reads categories from
 * CategoriesDatabaseHelper and parses each category's XML page assets into categoryPages, keeping
 * the two lists index-aligned; getCategoryPages and findPage depend on that. Purchase checks
 * compare a category's stored hash with the "hash" setting followed by "1" and the sku.
 */
package units;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.garvarel.pen.ColoringBookActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

import princess.coloring.book.kids.R;

public class AppState {
    private static final String className = AppState.class.getSimpleName();
    /**
     * Default shared preferences, assigned by init; while null, init still has work to do.
     */
    static SharedPreferences prefs = null;
    // czas pierwszej instalacji aplikacji
    static long firstInstallTime = 0;
    /**
     * Stays 1 until countPurchases overwrites it.
     */
    public static int purchaseCount = 1; // liczba zakupionych produktów
    public static int screenWidth = 0; // szerokość ekranu urządzenia
    public static int screenHeight = 0; // wysokość ekranu
    /**
     * Pixel width divided by density and rounded, e.g. 1080 px at density 3.0 gives 360 dp.
     */
    public static int screenWidthDp = 0; // szerokość ekranu wyrażona w dp
    public static int screenHeightDp = 0; // wysokość ekranu wyrażona w dp
    public static int versionCode=0; // wersja aplikacji
    public static boolean firstRun=false; // czy to pierwsze uruchomioenie programu
    public static long firstRunTime= 0; // data i czas pierwszego uruchomienia aplikacji prez urzadzenie
    /**
     * Filled by loadCategories; a non-empty list makes later loadCategories calls return at once.
     */
    public static ArrayList<Category> categories = new ArrayList<Category>(); // przechowuje kategorie zdefiniowane w CategoriesDatabaseHelper
    /**
     * Entry i holds the sorted pages of categories.get(i), so both lists must keep the same order
     * and length.
     */
    public static ArrayList<ArrayList<ProjectConfig>> categoryPages = new ArrayList<ArrayList<ProjectConfig>>(); // pliki xml kategorii
    public static HashMap<String,String> values = new HashMap<String, String>();
    private static String reportUrl = "http://reports.example/itss.report.php"; // adres skryptu przyjmującego raporty
    private static String reportKey = "YOUR_REPORT_KEY"; // klucz wysyłany razem z raportem

    @SuppressLint("NewApi")
    public static void init(Context context) {
		
    	// Guards the whole body, so only the first call does any work; later calls ignore their
    	// context.
    	if (prefs == null) {
    		
            SecurePreferences securePreferences =new SecurePreferences(context, context.getString(R.string.secPreference), "YOUR_SECURE_PREFS_KEY", true) ;

            firstRun = securePreferences.getBooleanById(R.string.first_run_key, true);
            // On first run the flag is stored as false and the current time saved, so later
            // launches read that saved time instead (0 if it was never stored).
            if (AppState.firstRun) {
            	
            	securePreferences.putBooleanById(R.string.first_run_key, false);
                AppState.firstRunTime = System.currentTimeMillis();
                securePreferences.putLongById(R.string.first_run_time_key, firstRunTime);
             
            }
            else {
            	
                firstRunTime = securePreferences.getLongById(R.string.first_run_time_key,0);
                
            }
             
            // Written as true on every first init of the process, whatever its stored value.
            securePreferences.putBooleanById(R.string.app_key_christmas_categories_unlocked, true);
            
    		
    		// firstInstallTime exists only from API 9; on older devices it stays 0.
    		if (Build.VERSION.SDK_INT >= 9) {
	    	    PackageManager pm = context.getPackageManager();
	    	    PackageInfo pi = null;
	    		try {
	    			pi = pm.getPackageInfo(context.getPackageName(), 0);
	    			firstInstallTime= pi.firstInstallTime;
	    		} catch (PackageManager.NameNotFoundException e1) {
	    			e1.printStackTrace();
	    		}
    		}
    		
    		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		
    		// The context is cast to Activity to reach the window manager, so init must get an
    		// Activity or it throws ClassCastException.
    		DisplayMetrics displaymetrics = new DisplayMetrics();
    		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    		
    		screenWidth = displaymetrics.widthPixels;
    		screenHeight = displaymetrics.heightPixels;
    		
    		// Uses the same density for both axes, e.g. 1920 px at 3.0 gives 640 dp.
    		AppState.screenWidthDp= Math.round (screenWidth / context.getResources().getDisplayMetrics().density);
    		AppState.screenHeightDp= Math.round (screenHeight / context.getResources().getDisplayMetrics().density);
    		
    		try {
    			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    		} catch (PackageManager.NameNotFoundException e1) {
    			e1.printStackTrace();
    		}
    		
    		Log.d("APP","dispWidthDp " + screenWidthDp);
    	}
    	
    }

    // sprawdza czy chcemy muzykę tła
    public static boolean isBackgroundMusic() {
    	// Before init this answers false rather than the default true, so music stays off until
    	// prefs exist.
    	if (prefs!=null)
    		return prefs.getBoolean("backgroundMusic", true);
		else
			return false;
	}

    //Przyciski z podpowiedzią
	public static boolean shouldShowTips() {
		// Dereferences prefs without a check; init must have run.
		return prefs.getBoolean("showTips", true);
	}

	//Wyświetlenie informacji na temat gry
	public static boolean shouldShowInformation(long now) {
		
		
		boolean shouldShow = false;
		// Once informationShowed is stored, the answer is false for good.
		if(prefs.getBoolean("informationShowed", false)) return shouldShow;
		// The delay term is zero days, so any now at or after firstInstallTime qualifies; the same
		// call stores informationShowed, so true comes back at most once.
		if (now >= (AppState.firstInstallTime + 0 * 24 * 60 * 60 * 1000)) {
			shouldShow = true;
			saveBoolean("informationShowed", true);
		}
		return shouldShow;
	}
	
	/**
	 * Lines are joined without separators, e.g. "a\nb" becomes "ab"; the stream is closed here, so
	 * callers must not reuse it.
	 */
	public static String readStream(InputStream is) throws IOException
    {
	    BufferedReader r = new BufferedReader(new InputStreamReader(is));
	    StringBuilder total = new StringBuilder();
	    String line;
	    while ((line = r.readLine()) != null) {
	        total.append(line);
	    }
	    is.close();
	    return total.toString();
    }
	
	// czy produkt został zakupiony
	public static Boolean isPurchased(Context parent, String purchaseId) {
		
		// The full version and the free sample sku count as purchased without a database lookup.
		if(AdSettings.fullVersion == 1) return true;
		
    	if (purchaseId.equals("finger.pen.free_sample")) {
    		return true;
    	}
    	
    	// sprawdz i zwróc z bazy danych kategorie o podanych sku
    	final CategoriesDatabaseHelper dbase = new CategoriesDatabaseHelper(parent);
    	
    	Category category = dbase.getCategoryBySku(purchaseId);
    	
    	if (category==null) return false;
    	    	
    	
    	// A purchase counts when the category hash equals the device hash plus "1" plus the sku,
    	// e.g. hash "k9" and sku "cat" need "k91cat".
    	SharedPreferences settings = parent.getSharedPreferences("settings", 0);
		String hash = settings.getString("hash", "");
		
		
		if (category.getHash()==null) return false;
    	if (category.getHash().equals(hash + "1" + purchaseId) ) {
			return true;
		}
		else {
			try {
				// The alternate hash is a fallback; any exception here, such as a null alternate
				// hash, answers false.
				if (category.getAltHash().equals(hash + "1" + purchaseId)) {
					return true;
				}
			}
			catch (Exception e) {
				return false;
			}
		}
    	
    	return false;
	}

	/**
	 * Same test as isPurchased but against the primary hash only; countPurchases relies on it.
	 */
	public static Boolean hasPurchase(Context parent, String purchaseId) {
		
		if(AdSettings.fullVersion == 1) return true;
		
    	if (purchaseId.equals("finger.pen.free_sample")) {
    		return true;
    	}
    	
    	// sprawdz i zwróc z bazy danych kategorie o podanych sku
    	final CategoriesDatabaseHelper dbase = new CategoriesDatabaseHelper(parent);
    	
    	Category category = dbase.getCategoryBySku(purchaseId);
    	if (category==null) return false;
    	    	
    	SharedPreferences settings = parent.getSharedPreferences("settings", 0);
		String hash = settings.getString("hash", "");
	
		if (category.getHash()==null) return false;
		
		Boolean result = (category.getHash().equals(hash + "1" + purchaseId) );
		return  result;
	}

	/**
	 * Builds the value isPurchased expects in a category hash; the free sample gets "true"
	 * instead.
	 */
	public static String getPurchaseHash(Context parent, String purchaseId) {
		SharedPreferences settings = parent.getSharedPreferences("settings", 0);
		String hash = settings.getString("hash", "");
		if (purchaseId.equals("finger.pen.free_sample")) {
    		return "true";
    	}
		return hash + "1" + purchaseId;
	}
	
	//liczy ilość kupionych przedmiotów
	public static void countPurchases(Context context) {
		
		// Counts every database category whose primary hash matches and stores the total in
		// purchaseCount.
		final CategoriesDatabaseHelper dbase = new CategoriesDatabaseHelper(context);
    	ArrayList<Category> categories =  dbase.getCategories();
    	int count = 0;
    	
    	for (int i=0;i<categories.size();i++){
    		if (hasPurchase(context,categories.get(i).getSku())) count++; 
    	}
		purchaseCount = count;
		Log.d("APP","no of purchases " + count );
	}

	public static Boolean isPictureSound(Context context) {
		// Reads default preferences from the context itself, so it works before init.
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getBoolean("pictureSound",true);
	}

	public static void applyLocale(Context context) {

        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        // A saved "locale" wins; otherwise the device language is used when listed in
        // languageValues, else "en", and the choice is saved. A device in "de" with no "de" entry
        // gets "en".
        String language = settings.getString("locale", null);
        if (language==null) {
        	String deviceLanguage= Locale.getDefault().getLanguage();
        	String[] languageValues = context.getResources().getStringArray(R.array.languageValues);
    		Boolean found = false;
    		for (String str : languageValues) {
    			if (str.equals(deviceLanguage)) {
    				found=true;
    				break;
    			}
    		}
    		
    		if (found) {
    			language = deviceLanguage;
    			SharedPreferences.Editor editor = settings.edit();
            	editor.putString("locale", language);  
            	editor.commit();
    		}
    		else {
    			language = "en";
    	        SharedPreferences.Editor editor = settings.edit();
            	editor.putString("locale", language);  
            	editor.commit();
    		}
        }

                
        // The locale becomes the JVM default and replaces the resources configuration, which
        // carries only this locale.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

	/**
	 * Looks the category up by name and copies its first count pages; null when no category has
	 * that name.
	 */
	public static ArrayList<ProjectConfig> getCategoryPages(String category, boolean purchased, boolean enabled) {
		
		
		
		final int catCount = AppState.categories.size();
		
		ArrayList<ProjectConfig> list = new ArrayList<ProjectConfig>();
		
		
		
		// A locked or disabled category gets a "buyThisCategory" placeholder at index 0, before
		// its pages.
		if (!purchased || !enabled) {
			ProjectConfig buyCat = new ProjectConfig();
			buyCat.setName("buyThisCategory");
			list.add(buyCat);
		}
		
		
		for (int c = 0; c < catCount; c++) {
			if (AppState.categories.get(c).getName().equals(category)) {
				int pagesCount = AppState.categories.get(c).count;
				
				
				Log.d("TAG", "category List " + category + " " + pagesCount);
				for (int i = 0; i < pagesCount; i ++) {
					// Depends on categoryPages being index-aligned with categories and on count
					// not exceeding that list's size.
					ProjectConfig projectConfig = AppState.categoryPages.get(c).get(i);
					list.add(projectConfig);	
				}
				
				return list;
			}
		}
		
		return null;
	}

	/**
	 * Searches with purchased false, so the list starts with the "buyThisCategory" placeholder;
	 * the category must exist, because getCategoryPages returns null otherwise.
	 */
	public static ProjectConfig findPage(String category, String name) {
		ProjectConfig result = null;
		ArrayList<ProjectConfig>pages = AppState.getCategoryPages(category, false, false);
		
		pages.size();
		
		for (ProjectConfig page : pages) {
			if (page.getName().equals(name)) {
				result = page;
				break;
			}
		}
		
		return result;
	}

	/**
	 * First category with an equal name, or null when none matches.
	 */
	public static Category findCategory(String category) {
		Category categoryResult = null;
		
		categories.size();
		
		for (Category cat : categories) {
			if (cat.getName().equals(category)) {
				categoryResult = cat;
				break;
			}
		}
		
		return categoryResult;
	}

	public static boolean isPurchaseLocked() {
		
		return prefs.getBoolean("lockpurchase", false);
	}

	public static boolean isFirstOrientationChange() {
		return prefs.getBoolean("changeFirstOrientation", false);
	}
	
	public static boolean isSecondOrientationChange() {
		return prefs.getBoolean("changeSecondOrientation", false);
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public static void saveBoolean(String key, boolean value) {
	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();	
	}
	/**
	 * Prosta obsługa hiperlinków do innych programów w Android Marketplace
	 * @param linkableText - tekst
	 * @param urlMatchFilter - wyrażenie regularne szukane w tekście
	 * @param url - adres, do którego prowadzi hiperlink
	 */
	public static void linkify(TextView linkableText, String urlMatchFilter, String url) {
		  // Every match is accepted and its transformed part is empty, so each matched span links
		  // to url alone.
		  Pattern urlPattern = Pattern.compile(urlMatchFilter);
		  Linkify.addLinks(linkableText, urlPattern, url, 
		      new Linkify.MatchFilter() {
			    @Override
			    public boolean acceptMatch(CharSequence s, int start, int end) { 
			      return true;
			    }
	    }, new Linkify.TransformFilter() {
	        @Override
	        public String transformUrl(final Matcher match, String url) {
	        	return "";
	        }
	  });
	} // linkify

	public static void loadCategories(Context context) {
		
		// Loads only once per process; the categories list doubles as the loaded flag.
		if(categories.size()>0) return;
		
		final CategoriesDatabaseHelper dbase = new CategoriesDatabaseHelper(context);

		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		
		String hash = settings.getString("hash","");
		// With no stored hash, a random one is generated and saved, and the free sample is then
		// marked purchased in the database.
		if (hash.equals("")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("hash",ColoringBookActivity.randomHash());
			editor.commit();
			
			dbase.updatePurchase("finger.pen.free_sample");
			
		}
		
		dbase.getWritableDatabase();
		
		categories = dbase.getCategories();
		
		Log.d("TAG", "category list size " + categories.size());
		
		
		int count = categories.size();
		
		for (int i=0;i < count; i++) {
		
			Category category = categories.get(i);
			
			if (AppState.isPurchased(context, category.getSku())) {
				
			}
			
			// Every category starts unselected after loading.
			category.setSelected(false);
		
			try {
				// Pages are sorted with ProjectConfig as the comparator before count is set to
				// their number; any failure is logged, and the empty list added below keeps the
				// index aligned.
				ArrayList<ProjectConfig> pagesXml = loadPages(categories.get(i).getName(),context );
				Collections.sort(pagesXml, new ProjectConfig());
				categoryPages.add(pagesXml);
				categories.get(i).count =  categoryPages.get(i).size();
				
			} catch (XmlPullParserException e) {
				Log.d(className,"should not get here");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(className,"should not get here");
				e.printStackTrace();
			}
			// A category whose pages failed to load gets an empty list, so later ones keep their index.
			if (categoryPages.size() == i) categoryPages.add(new ArrayList<ProjectConfig>());
		}
		
		dbase.close();	
	}

	/**
	 * Lists projects/<categoryDir> and parses the chosen XML files into pages tagged with that
	 * category; a null directory gives null, which makes the caller's sort throw and fall into its
	 * catch.
	 */
	private static ArrayList<ProjectConfig> loadPages(String categoryDir, Context context) throws IOException, XmlPullParserException {
		
		
		AssetManager assetManager = context.getAssets();
		
		if(categoryDir==null) return null;

		String[] paths = assetManager.list("projects/" + categoryDir);
		
		ArrayList<String> subset = new ArrayList<String>();
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		// With "upgrade" set, every name containing ".xml" is taken.
		if (settings.getBoolean("upgrade",false)) {
			for (int i = 0; i < paths.length; i ++) {
				if (paths[i].contains(".xml")) subset.add(paths[i]);
			}
		}
		else {
			for (int i = 0; i < paths.length; i ++) {
				// Names without ".xml" are always skipped; names matching one of these fragments
				// are skipped only in free_sample. "cow.xml" is dropped from free_sample but kept
				// in any other category.
				if (!paths[i].contains(".xml") || paths[i].contains("cow") || paths[i].contains("apple") || paths[i].contains("fish") || paths[i].contains("z.xml") || paths[i].contains("listk") || paths[i].contains("drzewo") || paths[i].contains("icecream") || paths[i].contains("9d_3") || paths[i].contains("rhino") || paths[i].contains("9c_8") || paths[i].contains("rakieta") ) {
					if (!paths[i].contains(".xml") || categoryDir.equals("free_sample")) continue; 
				}
				subset.add(paths[i]);
				
			}
		}
		
		ArrayList<ProjectConfig> pages = new ArrayList<ProjectConfig>();
		
		for (int i = 0; i < subset.size(); i ++) {
		
			// readStream closes each asset stream after reading it whole.
			InputStream pageStream = assetManager.open("projects/" + categoryDir + "/" + subset.get(i));
			
			ProjectConfig page = new ProjectConfig(AppState.readStream(pageStream));
			page.setCategory(categoryDir);
			pages.add(page);
			
		}
		
		return pages;
	}

	/**
	 * Prefers a market scheme link when some activity can open it, else the web store address; the
	 * context must be an Activity.
	 */
	public static String getMarketUrl(Context context, String id) {
		
		PackageManager packageMgr= ((Activity)context).getApplication().getPackageManager();
		final Uri marketUri = Uri.parse ("market://" + id);
        final Intent myAppLinkToMarket = new Intent (Intent.ACTION_VIEW).setData(marketUri);


        if (myAppLinkToMarket.resolveActivity(packageMgr) != null) {
    
            return "market://" + id;
         }
         else {
            return "https://play.google.com/store/apps/" + id;
         }
	}
	
	/**
	 * Posts on a background thread; nothing waits for the outcome.
	 */
	public static void sendReport(String param) {
		new ReportTask().execute(param);
	}
	
	
	static class ReportTask extends AsyncTask<String, Integer, String> {

		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String doInBackground(String... params) {
	        return postReport(params);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	        onReportSent(result);
	    }
	 
	    /**
	     * Sends the report key and the first parameter as the "track" form field; protocol and IO
	     * errors are dropped, and the result is always "".
	     */
	    protected String postReport(String... keys) {    
	        HttpClient client = new DefaultHttpClient();
	        HttpPost post = new HttpPost(reportUrl);
	   
	        try {
	            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
	            pairs.add(new BasicNameValuePair("key", reportKey));
	            pairs.add(new BasicNameValuePair("track", keys[0]));
	            post.setEntity(new UrlEncodedFormEntity(pairs));
	 
	            client.execute(post);
	            
	        } catch (ClientProtocolException e) {
	 
	        } catch (IOException e) {
	 
	        }

	        return "";
	    }
	 
	    /**
	     * Receives the "" from postReport on the UI thread and does nothing with it.
	     */
	    protected void onReportSent(String result) {
	    }
	}	

	
}
