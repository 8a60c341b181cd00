package styles;

/**
 * Attribute arrays for the views that read their attributes by index.
 */
public final class Styleable {
	/** Index 0: the animation duration in ms. */
	public static final int[] SlidingPanel = {android.R.attr.duration};
	/** Index 0: the tint, a colour or a ColorStateList. */
	public static final int[] TintableImageView = {android.R.attr.tint};
}
