/*
 * A frame that shows one production centre as a button with a colour strip. It holds exactly one
 * inflated child. InitView replaces that child with the selected or unselected layout and re-finds
 * the button and colour view inside it. setCentro re-inflates first and only then fills in the
 * centre's description and its colour from Global, so the text and colour must be set after each
 * layout swap.
 */
package com.dorririx.zmonitor2.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.util.Global;

public class CentroSelectView extends FrameLayout{
    private Context mcontext;
    private CentroProducao centro;
    private Button btn;
    private View color;

    public CentroSelectView(Context context) {
        super(context);
        this.mcontext = context;
        InitView(false);
    }

    /**
     * The centro must not be null, since its description and code are read straight away. The
     * selected flag is applied only by re-inflating the layout.
     */
    public void setCentro(CentroProducao centro, boolean selected) {
        this.centro = centro;
        InitView(selected);
        if (btn != null) {
            btn.setText(centro.getDescricao());
        }
        if (color != null) {
            color.setBackgroundColor(Color.parseColor(Global.getCentroColor(centro.getCodigo())));
        }
    }

    public CentroProducao getCentro() {
        return centro;
    }

    public CentroSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mcontext = context;
        InitView(false);
    }

    /**
     * removeAllViews runs before adding the new layout, so the frame never stacks more than one
     * row. btn and color then point into the newly inflated views.
     */
    public void InitView(boolean selected) {
        View v = null;
        if (selected) {
            v = View.inflate(mcontext, R.layout.centro_select_button_selected, null);
        } else {
            v = View.inflate(mcontext, R.layout.centro_select_button, null);
        }

        if (v != null) {
            removeAllViews();
            btn = v.findViewById(R.id.btnCentro);
            color = v.findViewById(R.id.colorCentro);
            addView(v);
        }
    }
}
