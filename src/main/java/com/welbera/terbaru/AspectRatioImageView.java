/*
 * An ImageView that sizes itself to the drawable's intrinsic aspect ratio. The constructor reads
 * two mode bits, an optional ancestor id and two scale ratios from styled attributes into final
 * fields. onMeasure takes the content size from the measure specs minus padding, and can cap it at
 * a fraction of a matching ancestor's size. It then either fits both sides, derives the height
 * from the width, or derives the width from the height, and passes EXACTLY specs to
 * super.onMeasure.
 */
package com.welbera.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * -1 means no ancestor limit is applied in onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Both ratios default to 1, and the ancestor limit runs only when an id is set and at least
	 * one ratio differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
				int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.AspectRatioImageView,
					defStyle, 0);

		// One integer holds both flags: 1 sets only heightFromWidth, 2 only widthFromHeight, and 3
		// both, which selects the fit-both branch in onMeasure.
		heightFromWidth = ((array.getInt(0, 0) & 1) == 1);

		widthFromHeight = ((array.getInt(0, 0) & 2) == 2);

			parentViewId = array.getResourceId(2, -1);

		widthRatio = array.getFloat(3, 1);

				heightRatio = array.getFloat(1, 1);
			// The fields are final, so every read must happen in the constructor before the array
			// is recycled.
			array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int paddingWidth = getPaddingLeft() + getPaddingRight();
			int paddingHeight = getPaddingTop() + getPaddingBottom();

				// Doubles keep the later ratio arithmetic from truncating until the final cast.
				double width = MeasureSpec.getSize(widthMeasureSpec)
								- paddingWidth;
				double height = MeasureSpec.getSize(heightMeasureSpec)
								- paddingHeight;
			if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
							ViewParent parent = getParent();

							// Walks up to the ancestor with the matching id; if none matches,
							// the walk ends at the first parent that is not a View (the window
							// root, or null) and no limit is applied.
							while (parent instanceof View) {
								if (((View) parent).getId() == parentViewId) {
										break;
								}
								parent = parent.getParent();
						}

							ViewGroup.LayoutParams lp;
						if (parent instanceof View
										&& (lp = ((View) parent).getLayoutParams())
										!= null) {
										double pW, pH;
										// MATCH_PARENT and WRAP_CONTENT are negative, so only a
										// fixed pixel size is used directly; otherwise the
										// ancestor's last measured size is used. With an ancestor
										// 400 wide, widthRatio 0.5 and padding 20, the cap is 180.
										if (lp.width > 0) {
													pW = lp.width;
							} else {
											pW = ((View) parent).getMeasuredWidth();
							}
										pW = pW * widthRatio - paddingWidth;
										if (lp.height > 0) {
													pH = lp.height;
							} else {
											pH = ((View) parent).getMeasuredHeight();
							}
										pH = pH * heightRatio - paddingHeight;
										// The cap only shrinks the available size, and a
										// non-positive cap is ignored.
										if (pW > 0 && width > pW) {
													width = pW;
							}
										if (pH > 0 && height > pH) {
													height = pH;
							}
					}
			}

			Drawable drawable = getDrawable();
		if (drawable != null) {
			if (heightFromWidth && widthFromHeight) {
								// scale to fit the available size, keeping the aspect ratio
							double intrinsicWidth = drawable.getIntrinsicWidth();
						double intrinsicHeight = drawable.getIntrinsicHeight();
						// Drawables without a fixed size report a non-positive intrinsic size, so
						// the normal measurement is used instead.
						if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
											super.onMeasure(widthMeasureSpec, heightMeasureSpec);
											return;
						}

									// The smaller scale factor keeps both sides inside the space.
									// For a 200x100 drawable in 300x300, the factors are 1.5 and
									// 3, so 1.5 gives 300x150 plus padding, with +0.5 rounding to
									// the nearest pixel.
									double ratio = Math.min(
												Math.abs(width / intrinsicWidth),
												Math.abs(height / intrinsicHeight));

							super.onMeasure(
									MeasureSpec.makeMeasureSpec((int) (intrinsicWidth
												* ratio + 0.5f) + paddingWidth,
												MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (intrinsicHeight
												* ratio + 0.5f) + paddingHeight,
												MeasureSpec.EXACTLY));
			} else if (heightFromWidth) {
								// resize with aspect ratio
							double intrinsicWidth = drawable.getIntrinsicWidth();
						if (intrinsicWidth <= 0) {
											super.onMeasure(widthMeasureSpec, heightMeasureSpec);
											return;
						}

									double intrinsicHeight = drawable.getIntrinsicHeight();
						// For a 200x100 drawable the ratio is 0.5, so a content width of 300 gives
						// a height of 150 plus padding; the width spec is passed on unchanged.
						double ratio = intrinsicHeight / intrinsicWidth;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
								(int) (width * ratio + 0.5f) + paddingHeight,
								MeasureSpec.EXACTLY));

			} else if (widthFromHeight) {
							// resize with aspect ratio
						double intrinsicHeight = drawable.getIntrinsicHeight();
					if (intrinsicHeight <= 0) {
										super.onMeasure(widthMeasureSpec, heightMeasureSpec);
										return;
					}

								double intrinsicWidth = drawable.getIntrinsicWidth();
					// For a 100x200 drawable the ratio is 0.5, so a content height of 300 gives a
					// width of 150 plus padding.
					double ratio = intrinsicWidth / intrinsicHeight;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int) (height * ratio + 0.5f) + paddingWidth,
							MeasureSpec.EXACTLY),
						heightMeasureSpec);

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
