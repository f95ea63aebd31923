package com.kk.zhubojie.model;

/**
 * One row of the apply-anchor list. itemType picks the row layout (1 to 10); platform rows (2)
 * carry a platform, category rows (6) a category.
 */
public class ApplyAnchorEntity {
	private int itemType;
	private int platformId;
	private String platformName;
	private int categoryId;
	private String categoryName;

	public int getType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
