package units;

import java.util.ArrayList;

public class GameCatalog {

	// App ids the more-games list leaves out: this app itself
	public static ArrayList<String> getGamePackages(String packageName) {
		ArrayList<String> packages = new ArrayList<String>();
		packages.add(packageName);
		return packages;
	}
}
