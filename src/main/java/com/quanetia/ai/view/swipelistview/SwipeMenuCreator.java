package com.quanetia.ai.view.swipelistview;

/**
 * Implementations receive the menu to fill in.
 */
public interface SwipeMenuCreator {
	/**
	 * 创建菜单的声明及规则
	 * @param menu
	 */
    void create(SwipeMenu menu);
}
