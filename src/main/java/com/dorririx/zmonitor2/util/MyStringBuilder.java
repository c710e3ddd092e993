/*
 * Builds styled text by chaining calls. Each helper appends a piece of text together with one or
 * more Android span objects and returns the same builder, so calls can be strung together. The
 * Context held here is used to resolve drawables, convert dp to pixels and load text appearance
 * styles. The spacing helpers build on one another, so tab() appends four spaces and doubletab()
 * appends eight.
 */
package com.dorririx.zmonitor2.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

public class MyStringBuilder extends Spanny {

    private Context mContext;
    public MyStringBuilder(Context context) {
        this.mContext = context;
    }

    @Override
    public MyStringBuilder append(CharSequence text) {
        super.append(text);
        return this;
    }



    /**
     * The drawable is sized to a dp-by-dp square converted to pixels. A single space carries the
     * ImageSpan, which draws the image in place of that character.
     */
    public MyStringBuilder image(int id, int dp) {
        Drawable d = mContext.getResources().getDrawable(id);
        d.setBounds(0, 0, Global.dpToPx(mContext, dp), Global.dpToPx(mContext, dp));
        append(" ", new ImageSpan(d));
        return this;
    }

    /**
     * The drawable is used with whatever bounds it already has, and the bounds must be set for it
     * to show.
     */
    public MyStringBuilder image(Drawable drawable) {
        append(" ", new ImageSpan(drawable));
        return this;
    }

    public MyStringBuilder bold(CharSequence text, int color) {
        append(text, new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
        return this;
    }

    public MyStringBuilder italic(CharSequence text, int color) {
        append(text, new StyleSpan(Typeface.ITALIC), new ForegroundColorSpan(color));
        return this;
    }

    public MyStringBuilder strike(CharSequence text, int color) {
        append(text, new StrikethroughSpan(), new ForegroundColorSpan(color));
        return this;
    }

    public MyStringBuilder bg(CharSequence text, int color) {
        append(text, new BackgroundColorSpan(color));
        return this;
    }

    /**
     * The value named Style becomes the text colour and the one named color becomes the typeface
     * style, e.g. font("x", Color.RED, Typeface.BOLD) gives bold red text.
     */
    public MyStringBuilder font(CharSequence text, int Style, int color) {
        append(text, new ForegroundColorSpan(Style), new StyleSpan(color));
        return this;
    }

    /**
     * SpanColor is passed to StyleSpan, so it takes a typeface style such as Typeface.ITALIC, not
     * a colour.
     */
    public MyStringBuilder font(CharSequence text, int ForeColor, int BackColor, int SpanColor) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(ForeColor);
        BackgroundColorSpan bcs = new BackgroundColorSpan(BackColor);
        append(text, fcs, new StyleSpan(SpanColor), bcs);
        return this;
    }

    /**
     * Same argument order as the three-argument font. The boolean adds a strikethrough span on
     * top.
     */
    public MyStringBuilder font(CharSequence text, int Style, int color, boolean strike) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(Style);
        StyleSpan sps = new StyleSpan(color);
        if (strike) {
            StrikethroughSpan ssp = new StrikethroughSpan();
            append(text, fcs, sps, ssp);
        } else {
            append(text, fcs, sps);
        }
        return this;
    }

    /**
     * Uses the platform's small and large text appearances, so the size follows the theme, while
     * the colour span sets the colour.
     */
    public MyStringBuilder small(CharSequence text, int color) {
        append(text, new TextAppearanceSpan(mContext, android.R.style.TextAppearance_Small), new ForegroundColorSpan(color));
        return this;
    }

    public MyStringBuilder big(CharSequence text, int color) {
        append(text, new TextAppearanceSpan(mContext, android.R.style.TextAppearance_Large), new ForegroundColorSpan(color));
        return this;
    }

    public MyStringBuilder lf() {
        return append("\n");
    }

    public MyStringBuilder space() {
        return append(" ");
    }

    public MyStringBuilder doublespace() {
        return space().space();
    }

    public MyStringBuilder tab() {
        return doublespace().doublespace();
    }

    public MyStringBuilder doubletab() {
        return tab().tab();
    }



}
