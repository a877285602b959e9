/*
 * Builds and runs a filter chooser overlay: a black scrim under a vertical panel that holds a
 * title row, a close icon and one row per filter option. The centered layout uses a transparent
 * scrim, a background drawable, a compact right-aligned card and dividers between rows. The other
 * layout dims the scrim to 60% and shows a full-width white sheet. Panel touches are consumed and
 * resolved by position on ACTION_UP, reporting the chosen option to the plugin, while a tap on the
 * scrim just closes the menu. show and hide animate opacity, and show also slides the panel up.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterMenu extends FrameLayout {

    private CVRPlugin plugin;

    private final int animationDuration = 200;

    private View scrim;
    private LinearLayout panel;

    private ArrayList<FilterOptionView> optionViews = new ArrayList<FilterOptionView>();

    private boolean shown = false;

    public FilterMenu(final CVRPlugin plugin, Context context, FilterOptionList options, boolean centered) {
        super(context);

        this.plugin = plugin;

        // Pixel sizes below are dp values times density; for example, 15 dp at density 2 gives 30
        // px.
        float density = getResources().getDisplayMetrics().density;

        scrim = new View(context);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setAlpha(centered ? 0.0f : 0.6f);

        scrim.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                plugin.onMenuInteraction();
                hide();
            }
        });

        addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        if (centered) {
            panel.setBackgroundResource(ResourceIds.getId("drawable", "ic_filter_menu_background"));
        }
        else {
            panel.setBackgroundColor(Color.WHITE);
        }

        // The panel consumes every touch, so no touch reaches the scrim behind it, which would
        // close the menu.
        panel.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        plugin.onMenuInteraction();
                        handleMenuTouch(event.getX(), event.getY());
                        break;
                }

                //Stop event propagation
                return true;
            }
        });

        int padding = (int)(15 * density);
        panel.setPadding(padding, padding, padding, (int)(5*density));

        // Bottom-right gravity pins the card, or the full-width sheet, to the bottom edge.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(centered ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        if (centered) {
            panelParams.rightMargin = (int)(11 * density);
            panelParams.bottomMargin = (int)(13 * density);
        }

        addView(panel, panelParams);

        FrameLayout titleLayout = new FrameLayout(context);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(centered ? (int)(180 * density) : FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        titleLayoutParams.bottomMargin = (int)(5 * density);

        panel.addView(titleLayout, titleLayoutParams);

        TextView titleText = new TextView(context);
        titleText.setText(StringResources.getString("filterMenuTitle"));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.rgb(42, 44, 45));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        FrameLayout.LayoutParams titleTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.leftMargin = (int)(10 * density);
        titleTextParams.gravity = Gravity.LEFT;

        titleLayout.addView(titleText, titleTextParams);

        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(ResourceIds.getId("drawable", "ic_cvr_cross"));

        closeIcon.setColorFilter(Color.rgb(2, 114, 182), PorterDuff.Mode.MULTIPLY);

        FrameLayout.LayoutParams closeIconParams = new FrameLayout.LayoutParams((int)(16*density), (int)(16*density));
        closeIconParams.gravity = Gravity.RIGHT;

        titleLayout.addView(closeIcon, closeIconParams);

        int totalOptions = options.getCount();
        int i = 0;
        for (FilterOption option : options.getOptions()) {
            // Dividers go between rows only in the centered layout, so n options get n - 1
            // dividers, each (int)density pixels tall.
            if (i != 0 && centered) {
                View divider = new View(context);
                divider.setBackgroundColor(Color.rgb(235, 238, 240));

                LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)density);

                panel.addView(divider, dividerLayout);
            }

            FilterOptionView optionView = new FilterOptionView(context, option);

            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The full-width sheet spaces rows with a 15 dp top margin and adds the same margin
            // below the last row.
            if (!centered) {
                int spacing = (int)(15.0f * density);
                optionParams.topMargin = spacing;

                if (i == totalOptions-1) {
                    optionParams.bottomMargin = spacing;
                }
            }

            panel.addView(optionView, optionParams);

            optionViews.add(optionView);
            i++;
        }

        // Starts hidden and fully transparent; show reveals it.
        setVisibility(View.INVISIBLE);
        setAlpha(0.0f);
    }

    private void handleMenuTouch(float x, float y) {
        plugin.onMenuInteraction();
        for (FilterOptionView view : optionViews) {
            // The touch coordinates and each row's getY are both relative to the panel, because
            // the rows are its direct children. A hit selects that option and closes the menu.
            if (view.getY() < y && y <= view.getY() + view.getHeight()) {
                plugin.onFilterSelected(view.getFilterOption());
                hide();
                return;
            }
        }

        // Touches in the top-right corner hit the close icon
        float cornerWidth = getResources().getDisplayMetrics().density * 50.0f;

        // Only reached when no row was hit. At density 2 the corner is a 100 px square at the
        // panel's top right, covering the close icon.
        if (panel.getWidth() - cornerWidth <= x && y <= cornerWidth) {
            hide();
        }
    }

    public void hide() {
        // shown turns false at once, while the view stays visible until the fade ends.
        shown = false;
        animate()
            .setDuration(animationDuration)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .alpha(0.0f)
            .withEndAction(new Runnable() {
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
    }

    public void show() {
        shown = true;

        // Moving the panel down by its own height sets its translation to that height. The
        // animation below brings the translation back to 0, so the panel slides up into place.
        panel.setY(panel.getY() + panel.getHeight());
        setVisibility(View.VISIBLE);
        animate()
            .setDuration(animationDuration)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .alpha(1.0f);

        panel.animate()
            .setDuration(animationDuration)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .translationY(0);
    }

    /**
     * Reports the flag, not whether an animation is still running.
     */
    public boolean isMenuOpen() {
        return shown;
    }
}
