/*
 * Shows a grid of the publisher's other games, chosen by `GameCatalog` from this app's package
 * name and loaded through `MoreGamesLoader` with the market from `MarketFactory`. Tapping a game
 * opens its market page, or its web page when no app can handle the market link, and then sends an
 * analytics event. The close button plays a sound and goes through the normal back behaviour.
 * Music follows the activity's pause and resume, and `onDestroy` detaches the adapter from the
 * grid.
 */
package com.garvarel.pen;

import app.billing.Market;
import app.billing.MarketFactory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import princess.coloring.book.kids.R;

import units.AppState;
import units.BackgroundMusic;
import units.CrashReportHelper;
import units.GameCatalog;
import units.GameItem;
import units.MoreGamesAdapter;
import units.MoreGamesLoader;
import units.SoundPlayer;

public class MoreGamesActivity extends Activity
{
    private static final String TAG = MoreGamesActivity.class.getSimpleName();
    private GridView gamesGrid;
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ColoringBook application = (ColoringBook) getApplication();
        tracker = application.getTracker(ColoringBook.TrackerType.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName("com.garvarel.pen.MoreGamesActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        AppState.init(this);
        AppState.applyLocale(this);
        setContentView(R.layout.more_games_activity);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.game_list_container);
        gamesGrid = (GridView) findViewById(R.id.grid);

        Market market = MarketFactory.create(this);
        MoreGamesLoader gamesLoader = new MoreGamesLoader(this);
        // Loaded synchronously in `onCreate`, so the grid is filled before the first frame.
        ArrayList<GameItem> gamesList = gamesLoader.loadGames(market, GameCatalog.getGamePackages(getPackageName()));

        final MoreGamesAdapter adapter = new MoreGamesAdapter(this, gamesList);
        gamesGrid.setAdapter(adapter);
        gamesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SoundPlayer.play(MoreGamesActivity.this, R.raw.button);
                GameItem game = adapter.getGame(position);
                // `ActivityNotFoundException` means no installed app handles the market URL, so
                // the game's web URL is opened instead. A failure there is not caught.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.getMarketUrl())));
                }catch (ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.getWebUrl())));
                }
                // Sent after either link has opened, labelled with the game's name.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MoreGames")
                        .setAction("Click")
                        .setLabel(game.getName())
                        .setValue(0L).build());
            }
        });

        ImageView closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundPlayer.play(MoreGamesActivity.this, R.raw.button);
                MoreGamesActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CrashReportHelper.addCustomCrashData("screen", "moreGames");
        BackgroundMusic.resume(this);
    }

    @Override
    public void onDestroy() {
        // Removes the adapter and drops the grid reference, so the grid no longer holds the
        // adapter once the activity is gone.
        if (gamesGrid != null) {
            gamesGrid.setAdapter(null);
            gamesGrid = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        BackgroundMusic.onPause(this);
    }

}
