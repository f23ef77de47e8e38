package com.jaldevel.ltchat;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps the content of a full-screen activity above the soft keyboard: adjustResize does not
 * shrink a full-screen window, so the content view is sized to the visible part by hand.
 */
public class ChenJingET
{
	private final View contentChild;
	private final ViewGroup.LayoutParams childParams;
	private int usableHeightPrevious;

	public static void assistActivity(Activity activity)
	{
		// No reference is kept; the layout listener registered in the constructor holds the
		// instance.
		new ChenJingET(activity);
	}

	private ChenJingET(Activity activity)
	{
		FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
		// The activity must already have its content view set, or there is no child here.
		contentChild = content.getChildAt(0);
		childParams = contentChild.getLayoutParams();
		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				resizeChild();
			}
		});
	}

	private void resizeChild()
	{
		Rect visible = new Rect();
		contentChild.getWindowVisibleDisplayFrame(visible);
		int usableHeight = visible.bottom - visible.top;
		// Only a change in height is acted on. requestLayout fires onGlobalLayout again, and
		// without this check every layout would trigger another one.
		if(usableHeight != usableHeightPrevious)
		{
			int fullHeight = contentChild.getRootView().getHeight();
			// Example: root 2000 and usable 1200 give a keyboard of 800, which is more than 500,
			// so the child is set to 1200.
			int keyboardHeight = fullHeight - usableHeight;
			// the keyboard is taken to be shown when it covers more than a quarter of the window
			childParams.height = keyboardHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
			contentChild.requestLayout();
			usableHeightPrevious = usableHeight;
		}
	}
}
