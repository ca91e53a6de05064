package com.android.mcm.interrupterconfig.utils;

import android.content.Context;
import android.view.View;

/**
 * Base view for a customized overlay.
 */
public abstract class BaseOverlayView extends View {
    public BaseOverlayView(Context context) {
        super(context);
    }
}
