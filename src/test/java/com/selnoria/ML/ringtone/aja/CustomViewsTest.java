/*
 * Checks each custom view of the app after building it from an attribute set, as a layout would,
 * and placing it in a parent, plus the Glide setup the manifest chooses. Every test works in one
 * Activity created when the test instance is built. The helpers give each view what its check
 * needs: attrs turns id/value pairs into attributes, measured and placed measure a view inside a
 * fixed-size parent, canvas supplies a drawing surface whose acceleration and bitmap limits the
 * test picks, and saved puts the view states through a Parcel. The views are driven only through
 * public calls, and the tests assert what comes out.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * The custom controls, each built from the attributes a layout would give it and placed in a
 * parent, and the Glide module the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * Created, started and resumed once per test instance, since JUnit makes a new instance for
	 * each test; the RecyclerView test later pauses, stops and destroys this same controller.
	 */
	private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
	private final Activity activity = screen.get();

	/** A layout's attributes: attribute ids, each followed by its value as the XML would give it. */
	private static AttributeSet attrs(Object... pairs) {
		AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// Pairs alternate an Integer attribute id and its String value, so an odd count fails on
		// pairs[i + 1] and a wrong type fails on the cast.
		for (int i = 0; i < pairs.length; i += 2) {
			builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
		}
		return builder.build();
	}

	/** Width and height of the image inside an ancestor (id content) of the given fixed size. */
	private String measured(int ancestorWidth, int ancestorHeight, int drawableWidth, int drawableHeight, Object... pairs) {
		FrameLayout ancestor = new FrameLayout(activity);
		// The id is what lets relativeTo "@id/content" find this ancestor when it is one of the
		// image's parents.
		ancestor.setId(R.id.content);
		AspectRatioImageView image = new AspectRatioImageView(activity, attrs(pairs));
		GradientDrawable drawable = new GradientDrawable();
		// setSize gives the GradientDrawable that intrinsic width and height, which is the ratio
		// the image keeps.
		drawable.setSize(drawableWidth, drawableHeight);
		image.setImageDrawable(drawable);
		ancestor.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		activity.setContentView(ancestor, new ViewGroup.LayoutParams(ancestorWidth, ancestorHeight));
		// The ancestor is measured with exact specs, so the image under MATCH_PARENT gets exactly
		// this size as its limits, whatever the window's size.
		ancestor.measure(MeasureSpec.makeMeasureSpec(ancestorWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ancestorHeight, MeasureSpec.EXACTLY));
		return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewKeepsItsDrawableRatio() {
		// The code's examples, with 10px padding on each side: limits 300x200 and 100x100 give
		// 200x200; width 300 and 100x50 give height 150; height 200 and 100x50 give width 400.
		assertEquals("220x220", measured(320, 220, 100, 100, R.attr.compareTo, "3", android.R.attr.padding, "10px"));
		// Padding is added back after fitting: 300 wide at ratio 100x50 gives 150 high, so the
		// view is 320x170. In the next line, 200 high gives 400 wide and a 420x220 view.
		assertEquals("320x170", measured(320, 220, 100, 50, R.attr.compareTo, "1", android.R.attr.padding, "10px"));
		assertEquals("420x220", measured(320, 220, 100, 50, R.attr.compareTo, "2", android.R.attr.padding, "10px"));
		// An ancestor 400 wide, widthRatio 0.5 and padding 20 give 180 for the drawable.
		assertEquals("200x200", measured(400, 300, 100, 100, R.attr.compareTo, "3", android.R.attr.padding, "10px",
				R.attr.relativeTo, "@id/content", R.attr.widthRatio, "0.5"));
		// Without relativeTo and widthRatio the limits are the image's own 380x280 inside its
		// padding, so the square drawable takes 280 and the view is 300x300.
		assertEquals("300x300", measured(400, 300, 100, 100, R.attr.compareTo, "3", android.R.attr.padding, "10px"));
	}

	@Test
	public void tintableImageViewTintsWithItsStateList() {
		// A tint given as a color state list makes the filter follow the view's state: enabled and
		// disabled give different colors, both with SRC_IN.
		TintableImageView stateful = new TintableImageView(activity, attrs(android.R.attr.tint, "@color/abc_primary_text_material_light"));
		activity.setContentView(stateful);
		assertEquals(new PorterDuffColorFilter(0xde000000, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		stateful.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(0x39000000, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		// A single-color list gives that color in every state, and the given mode replaces SRC_IN.
		stateful.setTint(ColorStateList.valueOf(0xff0000ff), PorterDuff.Mode.MULTIPLY);
		assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.MULTIPLY), stateful.getColorFilter());
		// A null list removes the filter entirely.
		stateful.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(stateful.getColorFilter());

		// A plain color is applied when the view is built, without the view being attached or
		// changing state.
		TintableImageView plain = new TintableImageView(activity, attrs(android.R.attr.tint, "#ffff0000"));
		assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), plain.getColorFilter());
	}

	@Test
	public void slidingPanelFadesOutAndKeepsItsVisibility() {
		// 300 runs without a duration attribute and 500 sets one, so the first pass checks the
		// panel's own duration when none is given.
		for (int duration : new int[] {300, 500}) {
			// The id is needed because saveHierarchyState stores state only for views that have
			// one.
			SlidingPanel panel = new SlidingPanel(activity, duration == 300 ? attrs(android.R.attr.id, "@id/content")
					: attrs(android.R.attr.id, "@id/content", android.R.attr.duration, "500"));
			FrameLayout parent = new FrameLayout(activity);
			parent.addView(panel);
			activity.setContentView(parent);
			// Taken while the panel is still visible, to restore later.
			SparseArray<Parcelable> shown = saved(parent);
			panel.hide();
			assertEquals(duration, panel.getAnimation().getDuration());
			// hide only starts the fade; the panel turns GONE once the main looper has run the
			// animation.
			assertEquals(View.VISIBLE, panel.getVisibility());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, panel.getVisibility());

			SparseArray<Parcelable> hidden = saved(parent);
			// Restoring each saved state gives back its visibility, so visibility travels in the
			// panel's saved state both ways.
			parent.restoreHierarchyState(shown);
			assertEquals(View.VISIBLE, panel.getVisibility());
			parent.restoreHierarchyState(hidden);
			assertEquals(View.GONE, panel.getVisibility());
		}
	}

	/** The view states as an Activity keeps them: saved, then through a Parcel. */
	private static SparseArray<Parcelable> saved(View view) {
		SparseArray<Parcelable> states = new SparseArray<>();
		view.saveHierarchyState(states);
		Parcel parcel = Parcel.obtain();
		// Writing and reading the states through a Parcel makes the panel restore from a parceled
		// copy, as an Activity's saved state is kept.
		parcel.writeSparseArray((SparseArray) states);
		parcel.setDataPosition(0);
		// The app's class loader is needed to create the panel's own Parcelable state class when
		// reading.
		SparseArray<Parcelable> read = parcel.readSparseArray(SlidingPanel.class.getClassLoader());
		parcel.recycle();
		return read;
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheFirstAcceleratedDraw() {
		// TextureLimits keeps static fields shared by all tests, so each part resets them first.
		TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
		View accelerated = placed(new MaxTextureSizeLinearLayout(activity, attrs(android.R.attr.orientation, "vertical")));
		accelerated.draw(canvas(true, 4096));
		assertEquals("4096x4096", TextureLimits.maxWidth + "x" + TextureLimits.maxHeight);
		// A later accelerated draw with larger limits leaves the first recorded 4096 in place.
		accelerated.draw(canvas(true, 8192));
		assertEquals("4096x4096", TextureLimits.maxWidth + "x" + TextureLimits.maxHeight);

		TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
		View software = placed(new MaxTextureSizeLinearLayout(activity, attrs()));
		software.draw(canvas(false, 2048));
		software.draw(canvas(true, 2048));
		// This layout records nothing, neither from its software draw nor from the accelerated
		// draw after it.
		assertEquals("0x0", TextureLimits.maxWidth + "x" + TextureLimits.maxHeight);
	}

	/** The layout in a 100x100 parent, measured and laid out; the parent draws it. */
	private View placed(View layout) {
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(layout, 100, 100);
		parent.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		// Measured and laid out so the parent's draw reaches the child; the parent is returned so
		// drawing goes through it.
		parent.layout(0, 0, 100, 100);
		return parent;
	}

	private static Canvas canvas(boolean accelerated, int limit) {
		// Overrides the acceleration flag and the maximum bitmap sizes, so the test chooses what
		// the layout sees when it draws.
		return new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean isHardwareAccelerated() {
				return accelerated;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return limit;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return limit;
			}
		};
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		// An adapter with no items, so no view holder is ever created; it only has to be the same
		// object the lists are given.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int type) {
				return null;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		};
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		DetachingRecyclerView removed = new DetachingRecyclerView(activity, attrs(android.R.attr.id, "@id/recycler"));
		DetachingRecyclerView closed = new DetachingRecyclerView(activity, attrs(android.R.attr.scrollbars, "vertical"));
		for (DetachingRecyclerView list : new DetachingRecyclerView[] {removed, closed}) {
			parent.addView(list);
			list.setAdapter(adapter);
		}
		// Lets the main looper run the pending work from attaching and setting the adapters before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// Removing one list from its parent takes its adapter away, while the list still attached
		// keeps the same adapter.
		parent.removeView(removed);
		assertNull(removed.getAdapter());
		assertSame(adapter, closed.getAdapter());
		// Destroying the activity detaches the remaining list from the window, and it drops its
		// adapter then.
		screen.pause().stop().destroy();
		assertNull(closed.getAdapter());
	}

	@Test
	public void glideStartsWithTheManifestModule() throws Exception {
		// getDecodeFormat is not public, so it is looked up and made accessible; Glide.get builds
		// Glide with the module the manifest names, which picks PREFER_ARGB_8888.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
	}
}
