/*
 * Binds a list of project descriptions to rows inflated from project_item. Each row shows a shared
 * category background, the project's image loaded from assets, and lock, new and music badges. The
 * constructor configures the process-wide ImageLoader and picks a background drawable by category
 * index, and getView decodes that background once and reuses it for every row. Purchase state
 * comes from AppState through the category's SKU, and a project named buyThisCategory is drawn as
 * a purchase row instead of a picture.
 */
package units;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import princess.coloring.book.kids.R;

public class ProjectAdapter extends BaseAdapter  {
	private Bitmap background;
	private Context context;
	private ArrayList <ProjectConfig> projects;
	private String category;
	private SharedPreferences prefs;
	private Typeface typeface;
	/**
	 * Seven background drawables; the category index from AdSettings must fall in 0 to 6, or the
	 * lookup in getView throws.
	 */
	private Integer [] backgroundIds = new Integer [7];
	private int backgroundIndex = 0;

	public ProjectAdapter(Context context, ArrayList <ProjectConfig> projects, String category) {
		
		// Images are cached in memory, subsampled by powers of two and decoded as ARGB_4444 (two
		// bytes per pixel), then faded in over 500 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_4444)
			.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500))
			.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.defaultDisplayImageOptions(options)
			.denyCacheImageMultipleSizesInMemory()
			.build();
		ImageLoader loader = ImageLoader.getInstance();
		// Initialises the shared singleton that getView and getImageLoader both use.
		loader.init(config);
		backgroundIds [0] = R.drawable.project_item_bg_blue;
		backgroundIds [1] = R.drawable.project_item_bg_green;
		backgroundIds [2] = R.drawable.project_item_bg_light_blue;
		backgroundIds [3] = R.drawable.project_item_bg_red;
		backgroundIds [4] = R.drawable.project_item_bg_orange;
		backgroundIds [5] = R.drawable.project_item_bg_pink;
		backgroundIds [6] = R.drawable.project_item_bg_light_pink;
		backgroundIndex = AdSettings.getCategoryIndex(category);
		this.context = context;
		// The list is copied, so later changes to the caller's list do not change the row count.
		this.projects = new ArrayList<>(projects);
		this.category = category;
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.getInt("swdp", 320);
		typeface   = Typeface.createFromAsset(context.getAssets(),"fonts/segoeprb.ttf");
	}
	@Override
	public int getCount() {
		return projects.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override	
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout mView;
		if (convertView == null) {			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = (RelativeLayout)inflater.inflate(R.layout.project_item, null);
		} else {
			// A recycled row still holds the previous project's picture; clearing it keeps the old
			// image from showing while the new one loads.
			mView = (RelativeLayout)convertView;
			ImageView iv = (ImageView)mView.findViewById(R.id.iv1);
			iv.setImageBitmap(null);
		}
		ImageView ivbg = (ImageView) mView.findViewById(R.id.ivbg);
		ImageView iv = (ImageView) mView.findViewById(R.id.iv1);
		ImageView ivlock = (ImageView) mView.findViewById(R.id.ivlock);
		TextView tvBuyThisCategory = (TextView) mView.findViewById(R.id.buyThisCategory);
		// Both flags are looked up by the category's SKU on every row. When only isPurchased is
		// true, the buyThisCategory text view shows cNO_ADS.
		boolean hasPurchase = AppState.hasPurchase(context, AppState.findCategory(category).getSku());
		boolean isPurchased = AppState.isPurchased(context, AppState.findCategory(category).getSku());
		if(!hasPurchase && isPurchased)
			tvBuyThisCategory.setText(R.string.cNO_ADS);

		ImageView ivnew = (ImageView)mView.findViewById(R.id.ivnew);
		ImageView ivmusic = (ImageView)mView.findViewById(R.id.ivmusic);
		// Decoded once per adapter and shared by all rows.
		if(background == null){
			background = BitmapLoader.decodeResource (context, backgroundIds [backgroundIndex]);
		}
		ivbg.setImageBitmap(background);
		iv.setImageBitmap(null);
		// The project named "buyThisCategory" is a special row. It is hidden only when both
		// purchase flags are true; a recycled row is shown again.
		mView.setVisibility(View.VISIBLE);
		if(projects.get(position).getName().equals("buyThisCategory")){
			if(hasPurchase && isPurchased){
				mView.setVisibility(View.GONE);
			}
			else{
				tvBuyThisCategory.setTypeface(typeface);
				tvBuyThisCategory.setVisibility(View.VISIBLE);
			}
			if(!hasPurchase)
				ivlock.setVisibility(View.VISIBLE);
			ivnew.setVisibility(View.GONE);
			mView.setTag("buyThisCategory");
		}
		else{
			tvBuyThisCategory.setVisibility(View.INVISIBLE);
			// Positions 0 to 8 are never locked; from position 9 on, the lock shows unless
			// isPurchased is true.
			if(isPurchased == false && position > 8)
				ivlock.setVisibility(View.VISIBLE);
			else
				ivlock.setVisibility(View.INVISIBLE);
			// The new badge needs a version of at least AppState.versionCode and no true flag in
			// settings under category plus name. For example, category animals and name cat give
			// the key animalscat.
			if(projects.get(position).getVersion()>=AppState.versionCode && !prefs.getBoolean(projects.get(position).getCategory() + projects.get(position).getName(), false))
				ivnew.setVisibility(View.VISIBLE);
			else
				ivnew.setVisibility(View.GONE);
			// Only the first coordinate group's sound decides the music badge.
			if(projects.get(position).getCoordinateGroups().size()>0){
				if(!projects.get(position).getCoordinateGroups().get(0).getSound().equals("") )
					ivmusic.setVisibility(View.VISIBLE);
				else
					ivmusic.setVisibility(View.GONE);
				
				Log.d("mCategory", category);
			}
			else{
				ivmusic.setVisibility(View.GONE);
			}							
			mView.setTag(projects.get(position).getName());
			ImageLoader.getInstance(
					).displayImage("assets://projects/" + category + "/" + projects.get(position).getImage(), iv);
		}
		return mView;
	}
	public ImageLoader getImageLoader(){
		return ImageLoader.getInstance();
	}
}
