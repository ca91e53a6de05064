/*
 * A focus listener for a numeric EditText. When the field loses focus, it replaces whole numbers
 * outside 50..65535 with the nearer bound and leaves blank, in-range or unparsable text alone. It
 * is a single stateless object, so one instance can serve several fields.
 */
package com.android.mcm.interrupterconfig

import android.view.View
import android.widget.EditText

object RelayDelayFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Checks only when focus leaves the field; blank text is left as is.
        if (!hasFocus) {
            // The cast sits outside the try block, so only the parsing and clamping steps have
            // their exceptions swallowed.
            val editText = view as EditText
            if (editText.text.isBlank()) return

            try {
                // Non-numeric text or values beyond Int throw here and are left unchanged.
                val newVal = editText.text.toString().toInt()
                when {
                    // Clamps into 50..65535, e.g. 20 becomes 50 and 70000 becomes 65535.
                    newVal < 50 || newVal > 65535 -> {
                        when {
                            newVal < 50 -> editText.setText("50")
                            newVal > 65535 -> editText.setText("65535")
                        }
                    }
                }
            } catch (ex: Exception) {
                // Do nothing.
            }
        }
    }
}
