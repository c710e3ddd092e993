/*
 * Shows out-of-stock products as checkable rows and keeps each row's checked state in its Esgotado
 * object. Clicking the checkbox sets that state, clicking the row toggles it; both go through
 * setChecked, which redraws the list. Each bind also calls refreshUI on the hosting
 * DesbloquearProdutosActivity, so the context must be that activity, and getCheckedCount supplies
 * the number of checked items.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.action.DesbloquearProdutosActivity;
import com.dorririx.zmonitor2.model.Esgotado;

import java.util.ArrayList;

public class EsgotadosAdapter extends BaseAdapter {

    public ArrayList<Esgotado> esgotados = new ArrayList<Esgotado>();
    Context mContext;
    public EsgotadosAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces the backing list without notifying; the caller must call notifyDataSetChanged for
     * the rows to redraw.
     */
    public void setEsgotados(ArrayList<Esgotado> l) {
        esgotados = l;
    }

    @Override
    public int getCount() {
        return esgotados.size();
    }

    @Override
    public Object getItem(int i) {
        return esgotados.get(i);
    }

    public int getCheckedCount() {
        int ret = 0;
        for(Esgotado p : esgotados) {
            if(p.isChecked()) ret++;
        }
        return ret;
    }

    /**
     * Throws if pos is outside the list; the redraw that follows rebinds every visible row with
     * the new state.
     */
    public void setChecked(int pos, Boolean c) {
        Log.d("log","setChecked="+c+" on pos "+Integer.toString(pos));
        Esgotado p = esgotados.get(pos);
        p.setChecked(c);
        notifyDataSetChanged();
    }

    public Boolean getChecked(int pos) {
        return esgotados.get(pos).isChecked();
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Esgotado esgotado = esgotados.get(position);

        final ViewItem item;

        // A fresh row gets a ViewItem stored as its tag; recycled rows reuse that tag and skip the
        // findViewById lookups.
        if(view == null) {
            item = new ViewItem();
            item.n = new RelativeLayout(mContext);
            //getting our layout file inflated
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item.n = (RelativeLayout)mInflater.inflate(R.layout.linha_desbloquear_prod, null);
            item.n.setClickable(true);

            item.desc = item.n.findViewById(R.id.descricao);
            item.check = item.n.findViewById(R.id.checkbox);

            item.n.setTag(item);
        }
        else {
            item = (ViewItem)view.getTag();
        }

        // Listeners are set again on each bind so they act on this row's current position rather
        // than the one it had before being recycled.
        item.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox check = (CheckBox)view;
                setChecked(position, check.isChecked());
            }
        });

        item.n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(position, !getChecked(position));
            }
        });

        item.desc.setText(esgotado.getDescricao());
        item.check.setChecked(esgotado.isChecked());
        // The background follows the checked state: a checked row turns dark olive green, and an
        // unchecked recycled row is reset to transparent.
        if(item.check.isChecked()) {
            item.n.setBackgroundColor(mContext.getResources().getColor(R.color.DarkOliveGreen));
        } else {
            item.n.setBackgroundColor(Color.TRANSPARENT);
        }


        ((DesbloquearProdutosActivity)mContext).refreshUI();

        return item.n;
    }

    private static class ViewItem {
        public RelativeLayout n;
        public CheckBox check;
        public TextView desc;
    }


}
