package com.kk.component.views;

/**
 * Callbacks of the animated publish menu: the menu opened or closed, and an item was picked (its
 * index in the list given to setItems).
 */
public interface MenuItemListener {

	void onMenuToggle(boolean isShow);

	void onItemClick(ItemButton itemButton, int position);

}
