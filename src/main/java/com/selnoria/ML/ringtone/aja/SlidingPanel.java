/*
 * A LinearLayout that fades itself out on request and then sets itself GONE, and that keeps its
 * visibility across state saves. The constructor reads the fade duration from the layout
 * attributes, loads the fade animation once and attaches the listener. hide() starts that
 * animation, and the listener's onAnimationEnd does the actual hiding. onSaveInstanceState and
 * onRestoreInstanceState carry the current visibility through the SavedState parcel.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout{
    /**
     * Only a starting value: the constructor always replaces it with the attribute value or the
     * same 300 ms default.
     */
    private int duration = 300;
    private boolean visible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent.
        duration = typedArray.getInt(R.styleable.SlidingPanel_android_duration, 300);
        typedArray.recycle();
        // One animation instance is shared by every hide() call, so its duration and listener are
        // set here only once.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // Field initializers run after super() and before this body, so animationListener is
        // already non-null at this point.
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Fades the panel out; the listener hides it when the fade ends. */
    public void hide(){
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState(){
        // Visibility is recorded here so that a panel already faded to GONE stays hidden after the
        // view is recreated.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        // The cast assumes the parcelable came from onSaveInstanceState above; any other type
        // throws ClassCastException.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Android rebuilds SavedState through this creator when it reads the view state back from
         * a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator(){
            @Override
            public final Object createFromParcel(Parcel parcel){
                return new SlidingPanel.SavedState(parcel);
            }
            @Override
            public final Object[] newArray(int size){
                return new SlidingPanel.SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcelable superState){
            super(superState);
        }

        private SavedState(Parcel parcel){
            super(parcel);
            // Values must be read in the same order writeToParcel writes them: first the
            // superclass state, then visibility.
            visibility = parcel.readInt();
        }
        @Override
        public void writeToParcel(Parcel parcel, int flags){
            super.writeToParcel(parcel, flags);
            parcel.writeInt(visibility);
        }
    }
    // Hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation){
            // GONE, so the panel also stops taking layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation){}

        @Override
        public final void onAnimationStart(Animation animation){}
    };
}
