/*
 * Loads the list of other games, preferring a more_games.xml file in the app's private files
 * directory and falling back to the bundled raw resource. GameXmlParser then parses it, given the
 * market and the names of games to leave out.
 */
package units;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.billing.Market;

import princess.coloring.book.kids.R;

public final class MoreGamesLoader {

    private Activity activity;

    public MoreGamesLoader(Activity activity) {
        this.activity = activity;
    }

    public ArrayList<GameItem> loadGames(Market market, ArrayList<String> removedGames)
    {
        File privateCache = activity.getFilesDir();
        File privateGamesFile = new File(privateCache, "more_games.xml");

        InputStream input = null;

        if ((privateGamesFile.exists())) {
            try {
                input = new FileInputStream(privateGamesFile);
            } catch (FileNotFoundException e) {

            }
        }

        // Also reached when the cached file exists but cannot be opened.
        if (input == null) {
            input = activity.getResources().openRawResource(R.raw.games);
        }

        ArrayList<GameItem> entries = GameXmlParser.parseGames(input, market, removedGames);

        try {
            // A failure to close is ignored, since the entries are already parsed.
            input.close();
        } catch (IOException e) {

        }

        return entries;
    }
}
