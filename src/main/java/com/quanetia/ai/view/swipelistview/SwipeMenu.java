package com.quanetia.ai.view.swipelistview;

/**
 * The menu a SwipeMenuCreator fills in.
 */
public class SwipeMenu {
}
