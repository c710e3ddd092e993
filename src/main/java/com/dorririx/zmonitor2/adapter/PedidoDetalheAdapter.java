/*
 * Shows the lines of one order with quantity, description, comment, a status icon and a checkbox
 * for lines still open. Checked flags live on the Pedidoext objects; setChecked also sets add-on
 * lines whose parentId points at the changed line, and every notifyDataSetChanged first asks the
 * hosting PedidoDetalheActivity to refresh, so the context must be that activity. getCheckedCount
 * and getCheckable let it compare checked lines with lines that can be checked. Global's ReadOnly
 * flag hides the checkboxes and withholds row click listeners.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.action.PedidoDetalheActivity;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.util.Global;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PedidoDetalheAdapter extends BaseAdapter {

    /**
     * Lines in display order; an add-on is linked to its parent by parentId, not by position.
     */
    public ArrayList<Pedidoext> pedidosext = new ArrayList<>();
    Context mContext;
    /**
     * "##.###" prints at most three decimals and drops trailing zeros: 2.0 shows as "2", 1.25 as
     * "1.25", 0.3333 as "0.333".
     */
    public NumberFormat nf = new DecimalFormat("##.###");
    public PedidoDetalheAdapter(Context context) {

        this.mContext = context;
    }

    /**
     * Appends to the current lines instead of replacing them, and does not redraw.
     */
    public void setPedidosext(ArrayList<Pedidoext> l) {
        pedidosext.addAll(l);
    }



    @Override
    public int getCount() {
        return pedidosext.size();
    }

    @Override
    public Object getItem(int i) {
        return pedidosext.get(i);
    }

    public int getCheckedCount() {
        int ret = 0;
        for(Pedidoext p : pedidosext) {
            if(p.isChecked()) ret++;
        }
        return ret;
    }

    /**
     * Uses the same test getView applies before showing a checkbox: a line counts unless it is
     * delivered, finished, cancelled by the monitor or the POS, or informative.
     */
    public int getCheckable() {
        int ret = 0;
        for(Pedidoext p : pedidosext) {
            if((p.getStatus() != OrderStatus.DELIVERED)
                    && (p.getStatus() != OrderStatus.FINISHED)
                    && (p.getStatus() != OrderStatus.CANCELLED_MON)
                    && (p.getStatus() != OrderStatus.CANCELLED_POS)
                    && (p.getTipoCentro() != TipoCentro.INFORMATIVO)) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Example: checking a line with ID2 7 also checks every line with parentId 7. The ID2 check
     * keeps a line with ID2 0 from changing all top-level lines, which also have parentId 0.
     */
    public void setChecked(int pos, Boolean c) {
        Log.d("log","setChecked="+c+" on pos "+Integer.toString(pos));
        Pedidoext p = pedidosext.get(pos);
        p.setChecked(c);

        //setar tambem adicionais
        for(Pedidoext ext : pedidosext) {
            if((ext.getParentId() == p.getID2())&&(p.getID2() != 0)) {
                ext.setChecked(c);
            }
        }

        notifyDataSetChanged();
    }

    public Boolean getChecked(int pos) {
        return pedidosext.get(pos).isChecked();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The activity refresh runs before the list redraw, on every change including those made by
     * setChecked.
     */
    public void notifyDataSetChanged() {
        ((PedidoDetalheActivity)mContext).refreshUI();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Pedidoext pedidoext = pedidosext.get(position);

        final ViewItem item;

        // A fresh row gets a ViewItem cached as its tag, so recycled rows skip the findViewById
        // lookups.
        if(view == null) {
            item = new ViewItem();
            item.n = new RelativeLayout(mContext);
            //getting our layout file inflated
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item.n = (RelativeLayout)mInflater.inflate(R.layout.linha_pedido_detail, null);
            item.n.setClickable(true);

            item.qtd = item.n.findViewById(R.id.qtd);
            item.desc = item.n.findViewById(R.id.descricao);
            item.com = item.n.findViewById(R.id.comment);
            item.check = item.n.findViewById(R.id.checkbox);
            item.ready = item.n.findViewById(R.id.imgReady);
            item.ready.setAdjustViewBounds(true);
            item.ready.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Applies only when the row is inflated; the bind below sets the checkbox visibility
            // again for each line.
            if(Global.getInstance().ReadOnly) {
                item.check.setVisibility(View.GONE);
            }

            item.n.setTag(item);
        }
        else {
            item = (ViewItem)view.getTag();
        }

        // The size is set on every bind, so recycled rows match: 18 for top-level lines
        // (parentId 0) and 16 for add-ons.
        if(pedidoext.getParentId() == 0) {
            item.qtd.setTextSize(18);
            item.desc.setTextSize(18);
        } else {
            item.qtd.setTextSize(16);
            item.desc.setTextSize(16);
        }

        if((pedidoext.getStatus() != OrderStatus.DELIVERED)
                && (pedidoext.getStatus() != OrderStatus.FINISHED)
                && (pedidoext.getStatus() != OrderStatus.CANCELLED_MON)
                && (pedidoext.getStatus() != OrderStatus.CANCELLED_POS)
                && (pedidoext.getTipoCentro() != TipoCentro.INFORMATIVO)) {

            item.check.setVisibility(Global.getInstance().ReadOnly ? View.GONE : View.VISIBLE);
            item.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox check = (CheckBox)view;
                    setChecked(position, check.isChecked());
                }
            });

            // In read-only mode no row click listener is set here, so a click on the row does not
            // toggle the line.
            if(!Global.getInstance().ReadOnly) {
                item.n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setChecked(position, !getChecked(position));
                    }
                });
            }
        } else {
            // Closed and informative lines keep the checkbox's space but hide it, and their
            // listeners are cleared so a recycled row does not act on this line.
            item.check.setVisibility(View.INVISIBLE);
            item.check.setOnClickListener(null);
            item.n.setOnClickListener(null);
        }

        String formated = nf.format(pedidoext.getQtd());
        item.qtd.setText(formated);
        item.desc.setText(pedidoext.getDescricao());
        item.check.setChecked(pedidoext.isChecked());
        item.com.setText(pedidoext.getComentario());
        // Made visible before the status is checked, since the final else hides it for statuses
        // that have no icon.
        item.ready.setVisibility(View.VISIBLE);

        // An add-on shows its parent's description in parentheses, e.g. "Extra (Main)"; otherwise
        // the plain description set above stays.
        if(!pedidoext.getParentDesc().isEmpty())
            item.desc.setText(pedidoext.getDescricao()+" ("+pedidoext.getParentDesc()+")");

        if(pedidoext.getStatus() == OrderStatus.READY){
            item.ready.setImageResource(R.drawable.ok);
        }
        else if(pedidoext.getStatus() == OrderStatus.CANCELLED_MON
                || pedidoext.getStatus() == OrderStatus.CANCELLED_POS) {
            item.ready.setImageResource(R.drawable.cancel);
        }
        else if(pedidoext.getStatus() == OrderStatus.DELIVERED
                || pedidoext.getStatus() == OrderStatus.FINISHED) {
            item.ready.setImageResource(R.drawable.ic_delivered);
        }
        else if(pedidoext.getStatus() == OrderStatus.STARTED_TIMER) {
            item.ready.setImageResource(R.drawable.ic_start);
        }
        else {
            item.ready.setVisibility(View.INVISIBLE);
        }

        // Informative lines replace any status icon with the info icon and always show it.
        if(pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO) {
            item.desc.setTypeface(null, Typeface.ITALIC);
            item.qtd.setTypeface(null, Typeface.ITALIC);
            item.ready.setImageResource(R.drawable.ic_info);
            item.ready.setVisibility(View.VISIBLE);
        } else {
            item.desc.setTypeface(null, Typeface.NORMAL);
            item.qtd.setTypeface(null, Typeface.NORMAL);
        }

        // The background follows the checked state just set on the checkbox, so recycled rows are
        // reset to transparent.
        if(item.check.isChecked()) {
            item.n.setBackgroundColor(mContext.getResources().getColor(R.color.DarkOliveGreen));
        } else {
            item.n.setBackgroundColor(Color.TRANSPARENT);
        }


        return item.n;
    }

    private static class ViewItem {
        public RelativeLayout n;
        public TextView qtd;
        public TextView desc;
        public TextView com;
        public CheckBox check;
        public ImageView ready;
    }


}
