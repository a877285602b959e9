/*
 * A text button whose label and colour show the strip's state. It starts in the collapsed look.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows which way a tap moves the clip strip: up while collapsed, down while expanded.
 */
public class UpDownButtonView extends TextView {

    public UpDownButtonView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Called from the constructor, so the string resources must already be reachable through
        // ResourceIds.
        onCollapse();
    }

    /**
     * The blue background marks the expanded state. Collapsing restores the dark grey.
     */
    public void onExpand() {
        setText(StringResources.getString("clipsDown"));
        setBackgroundColor(Color.rgb(2, 114, 182));
    }

    public void onCollapse() {
        setText(StringResources.getString("clipsUp"));
        setBackgroundColor(Color.rgb(42, 44, 45));
    }
}
