/*
 * Groups orders into one card per table and seat, each card holding a nested RecyclerView of its
 * orders driven by a TableOrderRecyclerViewAdapter. setPedidos must run before binding: it keeps
 * the full order list for lookups, builds the tables and notes whether each table's orders share
 * one production centre. When they do, the card border takes that centre's colour; otherwise it is
 * white. A card spans the full row, or a share of the screen width in flexbox mode.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.util.Global;

import java.util.ArrayList;
import java.util.List;

public class TableGroupRecyclerViewAdapter extends RecyclerView.Adapter<TableGroupRecyclerViewAdapter.TableViewHolder> implements MonitorAdapter {

    /**
     * Column count used to divide the width in flexbox mode.
     */
    private int numcols = 4;
    private boolean isFlexbox = false;

    private LayoutInflater mInflater;
    private List<Pedido> allOrders;
    private Context mContext;
    private OrderClickListener mClickListener;
    private List<Table> tables;

    // layout settings are passed into the constructor
    public TableGroupRecyclerViewAdapter(Context context, int numcols, boolean isFlexbox) {

        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;

        this.numcols = numcols;
        this.isFlexbox = isFlexbox;
    }

    // allows clicks events to be caught
    public void setClickListener(OrderClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public void generateContent(Pedido pedido) {
        // nothing to do here
    }


    /**
     * With impressora 0 the first order with that numero is returned whatever its printer;
     * otherwise both must match. Returns null when nothing matches or no orders are set.
     */
    public Pedido getPedido(int numero, int impressora) {

        Pedido ret = null;
        if(allOrders != null && allOrders.size()>0) {
            for(Pedido p : allOrders) {
                if(impressora != 0) {
                    if(p.getNumero() == numero && p.getImpressora() == impressora) {
                        ret = p;
                        break;
                    }
                }
                else {
                    if(p.getNumero() == numero) {
                        ret = p;
                        break;
                    }

                }
            }
        }

        return ret;
    }


    public List<Pedido> getPedidosMesa(int mesa, int lugar) {
        return MonitorAdapter.pedidosMesa(allOrders, mesa, lugar);
    }

    public void setPedidos(List<Pedido> pedidos, boolean multicentro) {
        allOrders = pedidos;
        tables = new ArrayList<>();
        Table table;

        // Orders with mesa above 0 and the same mesa and lugar join one table; any order with mesa
        // 0 or below gets a table of its own. Tables follow the order of their first order.
        for (Pedido pedido : pedidos) {
            table = new Table();
            boolean exists = false;
            for (Table t : tables) {
                if (t.mesa == pedido.getMesa() && t.lugar == pedido.getLugar() && pedido.getMesa() > 0) {
                    table = t;
                    exists = true;
                    break;
                }
            }

            table.mesa = pedido.getMesa();
            table.lugar = pedido.getLugar();
            table.tableOrders.add(pedido);
            if (!exists)
                tables.add(table);
        }

        // A table stays single-centre unless an order's printer differs from the previous order's
        // nonzero printer; printer 0 never clears the flag. Printers 3, 3, 5 clear it at 5, while
        // 3, 0, 3 keep it.
        int lastCentro;
        for (Table t : tables) {
            t.allFromSameCenter = true;
            lastCentro = 0;
            for (Pedido p : t.tableOrders) {
                if(lastCentro == 0 || lastCentro == p.getImpressora() || p.getImpressora() == 0) {

                } else {
                    t.allFromSameCenter = false;
                }
                lastCentro = p.getImpressora();

            }
        }

    }


    // inflates the row layout from xml when needed
    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.pedido_group, parent, false);

        if(isFlexbox) {
            int width = parent.getRootView().getWidth();
            if(numcols > 0 && width > 0) {
                // Example: root width 1080 px, 4 columns and 2 dp worth 4 px give 1080 / 4 − 4 × 3
                // = 258 px per card. If the root view has not been measured yet (width 0), the
                // width from the layout is kept.
                width = (width / numcols) - (Global.dpToPx(mContext, 2) * (numcols-1));
                view.setMinimumWidth(width);
                view.getLayoutParams().width = width;
                view.requestLayout();
            }
        } else {
            view.getLayoutParams().width = RecyclerView.LayoutParams.MATCH_PARENT;
        }

        return new TableViewHolder(view);
    }

    // binds the table's orders to the nested RecyclerView in each group
    @Override
    public void onBindViewHolder(TableViewHolder holder, final int position) {

        List<Table> tabs = tables;

        // An out-of-range position leaves the holder as it was.
        if (position < 0 || tabs.size() <= 0 || position >= tabs.size()) {
            return;
        }
        Table t = tabs.get(position);

        // The layout manager and nested adapter are created once per holder and reused on later
        // binds; the click listener is captured then, so setClickListener must be called before
        // the first bind.
        if(holder.orderRecyclerView.getLayoutManager() == null) {
            // set the layout manager
            final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            holder.orderRecyclerView.setLayoutManager(layoutManager);
            holder.orderRecyclerView.setHasFixedSize(false);
        }



        TableOrderRecyclerViewAdapter adapter = (TableOrderRecyclerViewAdapter)holder.orderRecyclerView.getAdapter();

        if(adapter == null) {
            adapter = new TableOrderRecyclerViewAdapter(mContext);
            adapter.setClickListener(mClickListener);
            holder.orderRecyclerView.setOnTouchListener(mClickListener::onTouch);
            holder.orderRecyclerView.setAdapter(adapter);
        }

        // The nested adapter gets this table's orders and its single-centre flag, then redraws
        // fully.
        adapter.setPedidos(t.tableOrders, t.allFromSameCenter);
        adapter.notifyDataSetChanged();

        if(t.allFromSameCenter) {
            // The colour comes from the first order, and the background must be a
            // GradientDrawable. With no colour, the stroke from the holder's earlier bind stays.
            String color = t.tableOrders.get(0).centroColor;

            if(color != null && !color.isEmpty()) {
                GradientDrawable drawable = (GradientDrawable)holder.itemView.getBackground();

                drawable.setStroke(Global.dpToPx(mContext, 4), Color.parseColor(color));

            }
        } else {
                GradientDrawable drawable = (GradientDrawable)holder.itemView.getBackground();

                drawable.setStroke(Global.dpToPx(mContext, 4), Color.parseColor("#ffffff"));

        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        int ret = 0;
        if (tables != null) {
            ret = tables.size();
        }
        return ret;
    }


    // stores and recycles views as they are scrolled off screen
    public static class TableViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView orderRecyclerView;

        TableViewHolder(View itemView) {
            super(itemView);

            orderRecyclerView = itemView.findViewById(R.id.orderRecyclerView);



        }
    }

    /**
     * One card: mesa and lugar identify it, and tableOrders holds its orders in input order.
     */
    private static class Table {
        int mesa = 0;
        int lugar = 0;
        boolean allFromSameCenter = false;
        List<Pedido> tableOrders = new ArrayList<>();
    }


}
