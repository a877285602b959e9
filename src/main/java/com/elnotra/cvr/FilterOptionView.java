/*
 * Builds one menu row: a 20 dp icon chosen by the option's key, followed by its label, both
 * vertically centered inside 10 dp padding.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilterOptionView extends LinearLayout {
    /**
     * The option is kept so the menu can report which row was touched.
     */
    private FilterOption option;
    private ImageView optionIcon;
    private TextView optionText;

    public FilterOptionView(Context context, FilterOption option) {
        super(context);

        this.option = option;

        setOrientation(LinearLayout.HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;
        // 10 dp in pixels, truncated; density 1.5 gives 15.
        int padding = (int)(density * 10);

        setPadding(padding, padding, padding, padding);

        optionIcon = new ImageView(context);

        // FIT_XY stretches the icon to fill the fixed square.
        optionIcon.setScaleType(ImageView.ScaleType.FIT_XY);

        // The drawable name is built from the key: key "people" looks up
        // "ic_cvr_icon_people_on_white".
        optionIcon.setImageResource(ResourceIds.getId("drawable", "ic_cvr_icon_" + option.getKey() + "_on_white"));

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int)(20*density), (int)(20*density));
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        addView(optionIcon, iconParams);

        optionText = new TextView(context);
        optionText.setText(option.getLabel());
        optionText.setTextColor(Color.rgb(42, 44, 45));
        optionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // Leaves a 10 dp gap between icon and label.
        textParams.leftMargin = (int)(density * 10);

        addView(optionText, textParams);
    }

    public FilterOption getFilterOption() {
        return option;
    }
}
