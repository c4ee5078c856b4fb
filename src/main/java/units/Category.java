package units;

/**
 * A row of the categories table. hash is the purchased column, altHash purchased_by_upgrade.
 */
public class Category {
	private String name;
	private String hash;
	private String sku;
	private String altHash;
	private boolean selected;
	public int count = 0; // number of pages, filled by AppState.loadCategories

	public Category(String name, String hash, String sku, String altHash) {
		this.name = name;
		this.hash = hash;
		this.sku = sku;
		this.altHash = altHash;
	}

	public String getName() {
		return name;
	}

	public String getSku() {
		return sku;
	}

	public String getHash() {
		return hash;
	}

	public String getAltHash() {
		return altHash;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
