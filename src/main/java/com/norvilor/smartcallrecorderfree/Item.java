/*
 * Immutable row model handed to ItemListAdapter and read back by the recordings screen to build
 * the playlist; id 0 shows as row 1.
 */
package com.norvilor.smartcallrecorderfree;

/**
 * One row of the recordings list: a file name and the row's position, which is also its id.
 */
public class Item {

	private final int id;
	private final String itemName;

	public Item(int id, String itemName) {
		this.id = id;
		this.itemName = itemName;
	}

	public int getId() {
		return id;
	}

	public String getItemName() {
		return itemName;
	}

	/** The row number as text, counted from 1. */
	public String getItemNo() {
		return String.valueOf(id + 1);
	}
}
