/*
 * An EditText that forwards its text changes and its Back key presses to one TextListener.
 * attachListener supplies both the listener and the CustomEditText reported as the source of
 * changes, and no callbacks fire until it has been called.
 */
package com.android.mcm.interrupterconfig;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText
{
    Context context = null;
    CustomEditText parent = null;
    TextListener listener = null;

    /**
     * Field initialisers run before the constructor body, so this watcher already exists when the
     * constructor registers it.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The reported source is the parent given to attachListener, which may be a different
            // view from this one.
            if (listener != null)
                listener.onTextChanged(parent, s, start, before, count);
        }
    };

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.addTextChangedListener(textWatcher);
    }

    void attachListener(CustomEditText _parent, TextListener _listener)
    {
        parent = _parent;
        listener = _listener;
    }

    /**
     * Returns the color only when the background is a ColorDrawable; a null, shape or image
     * background yields 0.
     */
    protected int getBackgroundColor()
    {
        int backgroundColor = 0;
        Drawable background = getBackground();
        if (background instanceof ColorDrawable)
        {
            ColorDrawable clrDraw = (ColorDrawable) background;
            backgroundColor = clrDraw.getColor();
        }

        return backgroundColor;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Returning true consumes Back before the input method sees it, even when no listener is
        // attached; the listener hears one press, on its key-down. Other keys are left to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (listener != null && event.getAction() == KeyEvent.ACTION_DOWN)
                listener.onBackPressed();

            return true;
        }

        return false;
    }

    /**
     * The listener receives the raw onTextChanged arguments unchanged.
     */
    public interface TextListener
    {
        void onTextChanged(CustomEditText parent, CharSequence s, int start, int before, int count);
        void onBackPressed();
    }
}
