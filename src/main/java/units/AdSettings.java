package units;

/**
 * The app's switches: ads, billing mode, colours and interstitial limits.
 */
public class AdSettings {
	public static boolean showAdsDefault = true; // ads are on until "no ads" is bought
	public static int fullVersion = 0; // 1 unlocks every category; 0 keeps the purchase checks
	public static boolean testPurchases = false;
	public static boolean useProject = false; // true outlines the sound areas on the page
	public static String backgroundColor = "#ffffff";
	public static String eraserColor = backgroundColor;
	public static String galleryBackgroundColor = "#ffffff";
	public static String preferenceCategoryColor = "#00aeef";
	public static Integer minAdCount = 3; // checks before the first interstitial
	public static Integer minAdInterval = 60000; // ms since the last ad
	public static Integer minStartDelay = 60000; // ms since start

	public static String toColorString(String color) {
		return color.startsWith("#") ? color : "#" + color;
	}

	// Index of the category's tile background in ProjectAdapter (0-6)
	public static int getCategoryIndex(String category) {
		switch (category == null ? "" : category) {
			case "animals": case "easter": return 1;
			case "numbers_and_letters": case "space": return 2;
			case "christmas": return 3;
			case "for_kids": case "shapes": case "halloween": return 4;
			case "for_girls": return 5;
			case "princesses": return 6;
			default: return 0;
		}
	}
}
