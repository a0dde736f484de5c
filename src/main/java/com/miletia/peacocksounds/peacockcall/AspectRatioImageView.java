package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can derive one side from the other using the drawable's intrinsic aspect ratio.
 * Its bounds can also be capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	public AspectRatioImageView(Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(attrs,
			R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 derives height from width and bit 0x2 derives width from height. A value of 3
		// sets both flags (fit inside both bounds); 0 leaves normal ImageView measuring.
		final int fitDirection = attributes.getInt(R.styleable.AspectRatioImageView_fitDirection, 0);
		this.heightFromWidth = (fitDirection & 0x1) == 0x1;
		this.widthFromHeight = (fitDirection & 0x2) == 0x2;
		this.parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// The ancestor lookup is skipped when both ratios are 1.0, so parentViewId alone never
		// changes measuring.
		if (this.parentViewId != View.NO_ID && (this.widthRatio != 1.0
			|| this.heightRatio != 1.0))
		{
			// Try to find parent view specified, but only if one of the ratios is *not* 1.0

			// The walk ends at the root, whose parent (the window) is not a View.
			for (View pView = getParent() instanceof View ? (View)getParent() : null; pView != null;
				pView = pView.getParent() instanceof View ? (View)pView.getParent() : null)
			{
				// Only the nearest ancestor with a matching id is used; the break stops the walk
				// there.
				if (pView.getId() == this.parentViewId)
				{
					// Found the parent view

					final ViewGroup.LayoutParams layout = pView.getLayoutParams();
					if (layout != null)
					{
						// Get max width from the parent minus padding
						// multiplied by width ratio

						final double w = layout.width > 0 ? layout.width
							: pView.getMeasuredWidth();
						// An explicit layout size wins over the measured size. Example: width 400,
						// ratio 0.5, paddingH 20 gives maxWf 180.
						final double maxWf = (w * this.widthRatio) - paddingH;

						// Get max height from the parent minus padding
						// multiplied by height ratio

						final double h = layout.height > 0 ? layout.height
							: pView.getMeasuredHeight();
						final double maxHf = (h * this.heightRatio) - paddingV;

						// Override max width and/or height ONLY if these values
						// are greater than zero and smaller than the previously
						// set ones.
						if (maxWf > 0.0 && maxW > maxWf)
							maxW = maxWf;
						// The ancestor only ever tightens the bounds; a result of zero or less is
						// ignored.
						if (maxHf > 0.0 && maxH > maxHf)
							maxH = maxHf;
					}

					break;
				}
			}
		}

		// Now measure the ImageView

		final Drawable d = getDrawable();
		if (d != null)
		{
			if (this.heightFromWidth && this.widthFromHeight)
			{
				// Scale image's height and width to fit whichever is smaller.

				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, which falls back to the incoming
				// specs.
				if (dw > 0.0 && dh > 0.0)
				{
					// Example: drawable 200x100, maxW 300, maxH 100 gives scale min(1.5, 1.0) =
					// 1.0, so 200x100 plus padding. Adding 0.5 rounds to nearest.
					final double scale = Math.min(Math.abs(maxW / dw), Math.abs(maxH / dh));

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(paddingH + (int)(dw * scale + 0.5),
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(paddingV + (int)(dh * scale + 0.5),
							MeasureSpec.EXACTLY));
				}
				else
				{
					// If the image does not have a width and height respect
					// the passed in width and/or height.

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.heightFromWidth)
			{
				final double dw = d.getIntrinsicWidth();

				if (dw > 0.0)
				{
					final double dh = d.getIntrinsicHeight();
					// The width spec passes through unchanged. Example: maxW 300, drawable 200x100
					// gives height 150 + paddingV.
					final int newHeight = paddingV + (int)(maxW * dh / dw + 0.5);

					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					// If the image does not have a width respect the width
					// passed in.

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.widthFromHeight)
			{
				final double dh = d.getIntrinsicHeight();

				if (dh > 0.0)
				{
					final double dw = d.getIntrinsicWidth();
					// The height spec passes through unchanged. Example: maxH 100, drawable
					// 200x100 gives width 200 + paddingH.
					final int newWidth = paddingH + (int)(maxH * dw / dh + 0.5);

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else
				{
					// If the image does not have a height respect the height
					// passed in.

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// If there is no drawable set, respect passed in width and height.

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Fill ImageView vertically keeping image aspect ratio. */
	private final boolean heightFromWidth;

	/** Fill ImageView horizontally keeping image aspect ratio. */
	private final boolean widthFromHeight;

	/** ID of the parent view to get dimensions from. */
	private final int parentViewId;

	/** Parent view width ratio used to control ImageView's maximum width. */
	private final double widthRatio;

	/** Parent view height ratio used to control ImageView's maximum height. */
	private final double heightRatio;
}
