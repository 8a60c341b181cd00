/*
 * An ImageView that colors its image from a ColorStateList with a PorterDuff mode. The tint comes
 * from the android:tint attribute during construction or from setTint later. drawableStateChanged
 * applies it again when the view state changes, so the color follows states such as pressed or
 * selected.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList = null;
    /**
     * SRC_IN is the default mode, used for the XML tint, because only setTint changes the mode.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint(){
        if(tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr){
        if(context != null){
            try{
                TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // When the attribute names a resource, AppCompatResources resolves it, which also
                // reads color-state-list XML. A resource id of 0 means a literal color, which the
                // typed array reads directly.
                int resourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_android_tint, 0);
                tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : tintTypedArray.getColorStateList(R.styleable.TintableImageView_android_tint);
                // The typed array is recycled before the tint is applied, because applyTint uses
                // only the tintList field.
                tintTypedArray.recycle();
                applyTint();
            } catch(Resources.NotFoundException e){
                // Leave the image untinted when the tint resource is missing
            }
        }
    }

    public TintableImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        // No default style attribute here, so only the XML attributes and the theme supply the
        // tint.
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    public final void setTint(ColorStateList colorStateList, android.graphics.PorterDuff.Mode mode){
        tintList = colorStateList;
        tintMode = mode;
        // A null list removes the filter, and drawableStateChanged then skips tinting until a new
        // list is set.
        if(tintList != null){
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else{
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged(){
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so only stateful lists
        // are applied again.
        if(tintList != null && tintList.isStateful())
            applyTint();
    }
}
