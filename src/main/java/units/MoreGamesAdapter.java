/*
 * Lists "more games" entries, each view showing a game's name and icon, from a caller-owned list
 * of GameItem. The icon comes from a matching JPEG in the files directory's more_games folder when
 * one exists, else from a drawable named after the icon, else from a placeholder.
 */
package units;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import princess.coloring.book.kids.R;

public class MoreGamesAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GameItem> games;
	
	public MoreGamesAdapter(Context context, ArrayList<GameItem> games) {
		this.context = context;
		// The list is kept by reference, not copied, so changes made by the caller show after the
		// adapter is notified.
		this.games = games;
	}
	
	@Override
	public int getCount() {
		return games.size();
	}

	@Override
	public Object getItem(int position) {
		return games.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; recycled views are reused as they are.
			item = inflater.inflate(R.layout.game_item, null);
		} else {
			item = convertView;
		}

		ImageView gameIcon = (ImageView) item.findViewById(R.id.game_icon);
		TextView gameName = (TextView) item.findViewById(R.id.game_name);
		GameItem game = games.get(position);
		
		// set icon
		File dir = context.getFilesDir();
		File moreGames = new File(dir, "more_games");
		// For an icon value of "paint" this looks for more_games/paint.jpg, the file name
		// MoreGamesDownloader writes.
		File iconFile = new File(moreGames, game.getIconUrl() + ".jpg");
		try {
			// try to take icon from local directory
			Bitmap icon = BitmapLoader.decodeStream(context, new FileInputStream(iconFile));
			gameIcon.setImageBitmap(icon);
		} catch (FileNotFoundException e) {
			// take icon from drawables
			int id = context.getResources().getIdentifier("icon_" + game.getIconUrl(), "drawable", context.getPackageName());
		    if (id != 0) {
		    	gameIcon.setImageResource(id);
		    } else {
		    	// default
		    	gameIcon.setImageResource(R.drawable.icon_placeholder);
		    }
		}
		
		gameName.setText(game.getName());
		
		return item;
	}

	public GameItem getGame(int position) {
		return games.get(position);
	}
}
