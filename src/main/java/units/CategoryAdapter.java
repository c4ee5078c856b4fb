/*
 * Backs the category grid. The constructor keeps only categories that have pages. Each cell
 * decodes its thumbnail lazily from the asset image of the category's first page at half size, and
 * caches it in a list kept parallel to categories. The cell's background comes from
 * AdSettings.getCategoryIndex. A lock shows unless AppState reports the category's SKU as
 * purchased, and the category name becomes the view's tag. release empties both lists, so getCount
 * is 0 afterwards.
 */
package units;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

import princess.coloring.book.kids.R;

/**
 * Grid adapter for the categories that have pages: the first page as thumbnail, tagged with the
 * category name, with a lock on a category not bought.
 */
public class CategoryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Same index as categories; an entry stays null until its cell is first shown, or after a
	 * failed decode, so the next getView tries again.
	 */
	private ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	/**
	 * Seven tiles, indexed 0-6 by AdSettings.getCategoryIndex; for example "christmas" gives 3,
	 * project_item_bg_red, and an unknown name gives 0, the blue one.
	 */
	private int[] backgroundIds = {R.drawable.project_item_bg_blue, R.drawable.project_item_bg_green,
			R.drawable.project_item_bg_light_blue, R.drawable.project_item_bg_red, R.drawable.project_item_bg_orange,
			R.drawable.project_item_bg_pink, R.drawable.project_item_bg_light_pink};

	public CategoryAdapter(Context context, ArrayList<Category> categories) {
		this.context = context;
		for (Category category : categories) {
			if (category.count > 0) {
				this.categories.add(category);
				// The placeholder keeps thumbnails as long as categories, so set(position) in
				// getView stays in range.
				thumbnails.add(null);
			}
		}
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.project_item, parent, false);
		Category category = categories.get(position);
		String name = category.getName();
		if (thumbnails.get(position) == null) {
			// Index 0 is taken without a check; the constructor kept only categories with count
			// above 0.
			ProjectConfig page = AppState.getCategoryPages(name, true, true).get(0);
			try {
				thumbnails.set(position, BitmapLoader.decodeSampledBitmap(context,
						context.getAssets().open("projects/" + name + "/" + page.getImage()), (short) 2));
			} catch (IOException e) {
				// A failed open leaves the entry null: the cell shows no thumbnail, and the next
				// getView for it retries.
				e.printStackTrace();
			}
		}
		((ImageView) view.findViewById(R.id.ivbg)).setImageResource(backgroundIds[AdSettings.getCategoryIndex(name)]);
		((ImageView) view.findViewById(R.id.iv1)).setImageBitmap(thumbnails.get(position));
		view.findViewById(R.id.ivlock).setVisibility(AppState.isPurchased(context, category.getSku()) ? View.INVISIBLE : View.VISIBLE);
		view.findViewById(R.id.ivnew).setVisibility(View.GONE);
		view.findViewById(R.id.ivmusic).setVisibility(View.GONE);
		view.findViewById(R.id.buyThisCategory).setVisibility(View.INVISIBLE);
		view.setTag(name);
		return view;
	}

	// Drops the thumbnails; recycle also frees their pixels
	public void release(boolean recycle) {
		for (Bitmap bitmap : thumbnails) {
			if (recycle && bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		thumbnails.clear();
		categories.clear();
	}
}
