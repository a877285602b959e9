/*
 * A plain text button showing one date in the device locale's medium style.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the date of the clip at the centre of the strip.
 */
public class DatePickerButton extends TextView {
    private final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public DatePickerButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(42, 44, 45));
    }

    public void setTime(long timeMillis) {
        // The zone is set again before each format, so a change to StringResources.getTimeZone
        // shows on the next call.
        format.setTimeZone(StringResources.getTimeZone());
        setText(format.format(new Date(timeMillis)));
    }
}
