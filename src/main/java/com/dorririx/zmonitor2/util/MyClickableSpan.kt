/*
 * Base clickable span that draws text without underline and numbers each instance from a shared
 * counter as its id; subclasses supply onClick.
 */
package com.dorririx.zmonitor2.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

abstract class MyClickableSpan : ClickableSpan()
{
    companion object
    {
        private var sIdCounter = 0
    }

    private val mId: Int = sIdCounter++

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }

    final override fun getId(): Int { return mId }
    abstract override fun onClick(widget: View)
}
