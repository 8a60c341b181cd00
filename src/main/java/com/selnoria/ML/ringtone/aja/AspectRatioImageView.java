/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion inside the space the
 * parent offers, minus padding. If an ancestor id and a width or height ratio other than 1 are
 * set, that space is first capped to a fraction of the ancestor's size. The constructor reads the
 * layout attributes once into final fields. onMeasure then picks one of four branches by which
 * dimensions drive the size, and passes the resulting exact specs to ImageView.onMeasure.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the aspect ratio of its drawable, optionally limited by a fraction of the size
 * of an ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit flags tested against the compareTo attribute. The width bit means height is derived from
	 * the available width, and the height bit means the reverse.
	 */
	private static final int COMPARE_TO_WIDTH = 1;
	private static final int COMPARE_TO_HEIGHT = 2;

	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Holds -1 when no relativeTo attribute is given, which turns off the ancestor search in
	 * onMeasure.
	 */
	private final int relativeToId;
	/**
	 * Fractions of the ancestor's size, defaulting to 1.0; if both stay at 1.0 the ancestor is
	 * never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// A compareTo of 3 turns on both width and height driving.
		this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_compareTo, 0) & COMPARE_TO_WIDTH) == COMPARE_TO_WIDTH;
		this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_compareTo, 0) & COMPARE_TO_HEIGHT) == COMPARE_TO_HEIGHT;
		this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		a.recycle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int wPadding = this.getPaddingLeft() + this.getPaddingRight();
		int hPadding = this.getPaddingTop() + this.getPaddingBottom();

		// Space left for the image itself; for a spec size of 300 with 10 pixels of padding on
		// each side this is 280.
		double widthRestriction = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double heightRestriction = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

		if ((this.relativeToId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
		{
			ViewParent parent = getParent();

			// The top of the hierarchy is not a View, so stop there
			while (parent instanceof View)
			{
				View parentView = (View) parent;

				// Only the first ancestor with a matching id is used, and the loop stops there
				// even when it has no layout params.
				if (parentView.getId() == this.relativeToId)
				{
					ViewGroup.LayoutParams relativeToParams = parentView.getLayoutParams();

					if (relativeToParams != null)
					{
						// A fixed pixel size from the layout params wins; match_parent and
						// wrap_content are negative constants, so they fall back to the ancestor's
						// last measured size.
						double parentWidth = (relativeToParams.width > 0) ? relativeToParams.width : parentView.getMeasuredWidth();
						double parentHeight = (relativeToParams.height > 0) ? relativeToParams.height : parentView.getMeasuredHeight();

						// Example: an ancestor 1000 wide, widthRatio 0.5 and padding 20 give 480.
						// The expectation can only tighten the restriction, never widen it, and
						// values of zero or below are ignored.
						double widthExpectation = parentWidth * this.widthRatio - wPadding;
						double heightExpectation = parentHeight * this.heightRatio - hPadding;

						if ((widthExpectation > 0.0D) && (widthRestriction > widthExpectation))
							widthRestriction = widthExpectation;

						if ((heightExpectation > 0.0D) && (heightRestriction > heightExpectation))
							heightRestriction = heightExpectation;
					}

					break;
				}

				parent = parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if ((this.widthDriven) && (this.heightDriven))
		{
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();

			// Drawables with no intrinsic size report -1, so default measuring is used rather than
			// dividing by it.
			if ((intrinsicWidth <= 0.0D) || (intrinsicHeight <= 0.0D))
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				// Takes the smaller of the two scale factors so the image fits both bounds. For a
				// 200x100 drawable in 280x280 the factors are 1.4 and 2.8, so the view becomes
				// 280x140 plus padding.
				double ratio = Math.min(Math.abs(widthRestriction / intrinsicWidth), Math.abs(heightRestriction / intrinsicHeight));

				// Adding 0.5 before truncating rounds positive sizes to the nearest pixel.
				widthSize = (int) (intrinsicWidth * ratio + 0.5D) + wPadding;
				heightSize = (int) (intrinsicHeight * ratio + 0.5D) + hPadding;

				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize,
						MeasureSpec.EXACTLY));
			}
		}
		else if (this.widthDriven)
		{
			double intrinsicWidth = drawable.getIntrinsicWidth();

			if (intrinsicWidth <= 0.0D)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Example: a width restriction of 280 and a 200x100 drawable give 140 plus
				// vertical padding; the width spec is passed through unchanged.
				heightSize = (int) (widthRestriction * intrinsicHeight / intrinsicWidth + 0.5D) + hPadding;

				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			}
		}
		else if (this.heightDriven)
		{
			double intrinsicHeight = drawable.getIntrinsicHeight();

			if (intrinsicHeight <= 0.0D)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();

				// Mirror of the width-driven case: the width follows from the available height,
				// and the height spec is passed through unchanged.
				widthSize = (int) (heightRestriction * intrinsicWidth / intrinsicHeight + 0.5D) + wPadding;

				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
