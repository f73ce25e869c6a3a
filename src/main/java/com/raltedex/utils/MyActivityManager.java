/*
 * Keeps a static stack of activities with the most recently added on top. It finishes them from
 * the top, from the bottom, one by one, or until a matching class is reached. All callers share
 * the one stack through the getActivityManager singleton. An activity joins the stack only through
 * addActivity; pushActivity just moves an entry that is already there.
 */
package com.raltedex.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity栈管理，实现Activity的回收，一般用于实现退出程序功能
 * 
 */
public class MyActivityManager {

	@SuppressWarnings("unused")
	private String TAG = "MyActivityManager";

	private static MyActivityManager instance;

	/**
	 * Static, so every instance works on the same stack.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * MyActivityManager单例模式
	 * 
	 * @return
	 */
	public synchronized static MyActivityManager getActivityManager() {
		if (instance == null) {
			instance = new MyActivityManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		// Appends at the top, as push does. The same activity can be added twice.
		activityStack.add(activity);
	}

	/**
	 * 获得当前栈顶Activity
	 */
	public Activity currentActivity() {
		Activity activity = null;
		if (activityStack != null && activityStack.size() > 0)
			activity = activityStack.lastElement();
		return activity;
	}

	/**
	 * Activity栈的大小
	 * 
	 * @return
	 */
	public int getActivityStackNum() {
		return activityStack.size();
	}

	/**
	 * 将当前使用的Activity放到顶
	 * 
	 * @param activity
	 */
	public void pushActivity(Activity activity) {
		// Does nothing for an activity that was never added.
		int index = activityStack.indexOf(activity);
		if (index != -1) {
			activityStack.remove(index);
			activityStack.push(activity);
		}
	}

	/**
	 * 结束栈顶Activity
	 */
	public void removeActivity() {
		// pop throws EmptyStackException on an empty stack. The activity leaves the stack as it is
		// finished.
		Activity activity = activityStack.pop();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * 结束指定的Activity
	 * 
	 * @param activity
	 */
	public void removeActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			// Removes only the first entry equal to activity. A duplicate added earlier stays in
			// the stack.
			activityStack.remove(activity);
		}
	}

	/**
	 * 结束的所有Activity
	 */
	public void removeAllActivity() {

		// Each pass finishes and removes the top activity, so the loop ends when the stack is
		// empty.
		while (getActivityStackNum() > 0) {
			if (activityStack.empty()) {
				break;
			} else {
				Activity activity = currentActivity();
				if (activity == null) {
					break;
				}
				removeActivity(activity);
			}
		}
	}

	/**
	 * 从栈顶依次结束Activity，直到遇到cls或GoodsList、Search、ShopCart、About、CatalogList、CateList
	 * 
	 * @param cls
	 */
	public void removeAllActivityExceptOne(Class<?> cls) {

		while (true) {
			Activity activity = currentActivity();
			if (activity == null) {
				break;
			}

			// Example: for stack [Main, GoodsList, Detail, Pay] with cls Main, Pay and Detail are
			// finished, and the loop stops at GoodsList with it and Main kept. If nothing matches,
			// the stack is emptied.
			if (activity.getClass().equals(cls)
					|| activity.getClass().getName().equals("com.raltedex.activity.GoodsListActivity")
					|| activity.getClass().getName().equals("com.raltedex.activity.SearchActivity")
					|| activity.getClass().getName().equals("com.raltedex.activity.ShopCartActivity")
					|| activity.getClass().getName().equals("com.raltedex.activity.AboutActivity")
					|| activity.getClass().getName().equals("com.raltedex.activity.CatalogListActivity")
					|| activity.getClass().getName().equals("com.raltedex.activity.CateListActivity")) {
				break;
			}
			
			removeActivity(activity);
		}
	}

	/**
	 * 结束栈底的Activity
	 * 
	 * @throws Exception
	 */
	public void removeBottomActivity() throws Exception {
		if (activityStack.size() > 0) {
			// Index 0 holds the earliest-added activity.
			Activity activity = activityStack.remove(0);
			activity.finish();
		}
	}
}
