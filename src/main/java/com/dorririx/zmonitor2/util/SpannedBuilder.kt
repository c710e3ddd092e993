/*
 * Builds styled text for display by appending pieces to a SpannableStringBuilder and attaching
 * spans over exactly the range each call added. Every method returns the same builder, so calls
 * chain in reading order. The styled helpers all pass fixed span sets to appendSpanned. The image
 * helpers insert one placeholder character carrying an ImageSpan. All spans share one exclusive
 * flag, so later text never inherits earlier styles.
 */
package com.dorririx.zmonitor2.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

class SpannedBuilder(private val context: Context): SpannableStringBuilder("") {
    /**
     * Exclusive on both ends keeps a span from growing over text appended right after it.
     */
    private var flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    override val length: Int get() = super.length
    override fun get(index: Int): Char = super.get(index)
    fun appendText(text: CharSequence): SpannedBuilder {
        super.append(text)
        return this
    }
    fun appendSpanned(text: CharSequence, vararg spans: Any): SpannedBuilder {
        // Start is read before appending, so the span covers only the new text: with "ab" present,
        // appending "cd" styles indices 2 to 4.
        val start = length
        super.append(text)
        for (span in spans) {
            this.setSpan(span, start, this.length, flag)
        }
        return this
    }
    fun image(@DrawableRes img: Int, dps: Int): SpannedBuilder {
        // An unresolvable drawable appends nothing, and the chain continues unchanged.
        val drawable = ContextCompat.getDrawable(context, img) ?: return this
        // Width and height come from the same dps value, so the image is drawn square.
        drawable.setBounds(0, 0, Global.dpToPx(context, dps), Global.dpToPx(context, dps))
        return image(drawable)
    }
    fun image(img: Drawable): SpannedBuilder {
        val imgSpan = ImageSpan(img)
        val start = length
        // The single "." is the character the ImageSpan replaces on screen. Plain-text copies of
        // the builder still contain the dot.
        super.append(".")
        this.setSpan(imgSpan, start, this.length, flag)
        return this
    }
    fun bold(text: CharSequence, color: Int): SpannedBuilder = appendSpanned(text, StyleSpan(Typeface.BOLD), ForegroundColorSpan(color))
    fun italic(text: CharSequence, color: Int): SpannedBuilder = appendSpanned(text, StyleSpan(Typeface.ITALIC), ForegroundColorSpan(color))
    fun strike(text: CharSequence, color: Int): SpannedBuilder = appendSpanned(text, StrikethroughSpan(), ForegroundColorSpan(color))
    fun bg(text: CharSequence, color: Int): SpannedBuilder = appendSpanned(text, BackgroundColorSpan(color))
    /**
     * tf is a Typeface style constant handed to StyleSpan, such as Typeface.BOLD.
     */
    fun font(text: CharSequence, fgColor: Int, tf: Int): SpannedBuilder = appendSpanned(text, ForegroundColorSpan(fgColor), StyleSpan(tf))
    fun font(text: CharSequence, fgColor: Int, bgColor: Int, tf: Int): SpannedBuilder = appendSpanned(text, ForegroundColorSpan(fgColor), StyleSpan(tf), BackgroundColorSpan(bgColor))
    fun font(text: CharSequence, fgColor: Int, tf: Int, strikethrough: Boolean): SpannedBuilder {
        if(strikethrough) {
            return appendSpanned(text, ForegroundColorSpan(fgColor), StyleSpan(tf), StrikethroughSpan())
        } else
            return appendSpanned(text, ForegroundColorSpan(fgColor), StyleSpan(tf))
    }
    fun small(text: CharSequence, color: Int): SpannedBuilder = appendSpanned(text, TextAppearanceSpan(context, android.R.style.TextAppearance_Small), ForegroundColorSpan(color))
    fun big(text: CharSequence, color: Int): SpannedBuilder = appendSpanned(text, TextAppearanceSpan(context, android.R.style.TextAppearance_Large), ForegroundColorSpan(color))
    fun lf(): SpannedBuilder = appendText("\n")
    fun space(): SpannedBuilder = appendText(" ")
    fun doublespace(): SpannedBuilder = space().space()
    /**
     * tab appends four spaces, and doubletab appends eight.
     */
    fun tab(): SpannedBuilder = doublespace().doublespace()
    fun doubletab(): SpannedBuilder = tab().tab()
}
