/*
 * Holds the data for one listed app: its id, icon URL, name, and store and web detail URLs. Price,
 * price label, description, thumbnail and category can be set afterwards. Values are stored and
 * returned exactly as given, with no checks.
 */
package units;

public class GameItem {
	private String appId;
	private String iconUrl;
	private String name;
	private String price;
	private String priceLabel;
	private String description;
	private String thumbnail;
	@SuppressWarnings("unused")
	private String rating = null;
	@SuppressWarnings("unused")
	private String category;
	private int sortOrder = 0;
	private String marketUrl;
	private String webUrl;

	/**
	 * Only these five fields are filled here. Price, price label, description and thumbnail stay
	 * null until their setters run, so their getters can return null.
	 */
	public GameItem(String appId, String iconUrl, String name, String marketUrl, String webUrl) {
		this.appId = appId;
		this.iconUrl = iconUrl;
		this.name = name;
		this.marketUrl = marketUrl;
		this.webUrl = webUrl;
	}

	public String getMarketUrl() {
		return marketUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public void setSortOrder(int order) {
		this.sortOrder = order;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriceLabel() {
		return priceLabel;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setPriceLabel(String priceLabel) {
		this.priceLabel = priceLabel;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
