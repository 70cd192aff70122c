/*
 * Walks a view tree depth first. It drops each view's background and each ImageView's image, and
 * empties every ViewGroup except AdapterViews.
 */
package com.lorriza.g1230ac.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of the pictures a view tree holds, so that they can be freed.
 */
public class RecycleUtils {
	public static void recursiveRecycle(View root) {
		if (root == null)
			return;
		root.setBackgroundDrawable(null);
		// The children are visited before removeAllViews, because after it the loop would find
		// none. AdapterView is left out because it does not support removeAllViews.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				recursiveRecycle(group.getChildAt(i));
			if (!(root instanceof AdapterView))
				group.removeAllViews();
		}
		if (root instanceof ImageView)
			((ImageView) root).setImageDrawable(null);
	}
}
