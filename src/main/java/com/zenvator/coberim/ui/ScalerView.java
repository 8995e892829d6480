/*
 * Stretches an ImageView given through setImageView when a downward drag starts at the scroll top,
 * by raising its layout height, and animates it back to its starting height once the finger lifts.
 * onTouchEvent keeps the drag state in isScaling, startY and imageHeight, and setImageHeight
 * writes the layout params.
 */
package com.zenvator.coberim.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * ScrollView whose header image stretches while it is pulled down at the top and springs back
 * when released.
 */
public class ScalerView extends ScrollView {
	private ImageView imageView;
	private int imageHeight;
	private float startY;
	private boolean isScaling;

	public ScalerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (imageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Scaling starts on a move only at scroll offset 0 and only once the image has
				// been laid out; the height at that moment is saved for the spring back.
				if (!isScaling && getScrollY() == 0 && imageView.getHeight() > 0) {
					isScaling = true;
					startY = ev.getY();
					imageHeight = imageView.getHeight();
				}
				if (isScaling) {
					// Half the finger travel: a 100px drag gives 50px more height. Returning true
					// keeps the ScrollView from scrolling meanwhile.
					int distance = (int) ((ev.getY() - startY) / 2);
					if (distance > 0) {
						setImageHeight(imageHeight + distance);
						return true;
					}
					// Once the finger goes back above its start point, the height is restored and
					// normal scrolling resumes.
					setImageHeight(imageHeight);
					isScaling = false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isScaling) {
					isScaling = false;
					// Runs from the current stretched height down to the saved height over 300ms.
					ValueAnimator animator = ValueAnimator.ofInt(imageView.getHeight(), imageHeight);
					animator.addUpdateListener(a -> setImageHeight((Integer) a.getAnimatedValue()));
					animator.setDuration(300).start();
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void setImageHeight(int height) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = height;
		imageView.setLayoutParams(params);
	}
}
