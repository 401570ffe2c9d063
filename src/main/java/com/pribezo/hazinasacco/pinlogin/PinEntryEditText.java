package com.pribezo.hazinasacco.pinlogin;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's PIN box: the library's PinEntryEditText under the app's own package.
 */
public class PinEntryEditText extends com.alimuzaffar.lib.pin.PinEntryEditText {

    public PinEntryEditText(Context context) {
        super(context);
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
