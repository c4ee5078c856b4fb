/*
 * Preference category header that recolors its title. onCreateView takes the view built by
 * PreferenceCategory and sets its text color from AdSettings.preferenceCategoryColor; the three
 * constructors only pass their arguments through.
 */
package com.garvarel.pen;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import units.AdSettings;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The cast requires the framework view to be a TextView, and Color.parseColor throws
        // IllegalArgumentException for an unparseable color string.
        TextView tv = (TextView) super.onCreateView(parent);
        tv.setTextColor(Color.parseColor(AdSettings.preferenceCategoryColor));
        return tv;
    }
}
