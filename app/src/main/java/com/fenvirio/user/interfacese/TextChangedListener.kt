/*
 * Adapts TextWatcher so subclasses only implement afterTextChange. The before and on callbacks do
 * nothing unless overridden, and afterTextChanged passes its Editable straight through.
 */
package com.fenvirio.user.interfacese

import android.text.Editable
import android.text.TextWatcher

abstract class TextChangedListener : TextWatcher{
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        this.afterTextChange(s)
    }

    abstract fun afterTextChange(s:Editable)
}
