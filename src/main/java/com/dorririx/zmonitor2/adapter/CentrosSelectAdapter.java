package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.view.CentroSelectView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CentrosSelectAdapter extends BaseAdapter {

    private Context mContext;
    private int selected;
    private CopyOnWriteArrayList<CentroProducao> centros;

    public CentrosSelectAdapter(Context c, List<CentroProducao> centrosList) {
        mContext = c;
        selected = 0;
        setCentros(centrosList);
    }

    public void setCentros(List<CentroProducao> centrosList) {
        centros = new CopyOnWriteArrayList<>();

        CentroProducao centro = new CentroProducao();
        centro.setCodigo(0);
        centro.setId(0);
        centro.setDescricao("Todos");
        centros.add(centro);

        for(Pedido pedido: Global.getInstance().pedidos) {
            for(Pedidoext pedidoext : pedido.getPedidosext()) {
                for(CentroProducao cent : centrosList) {
                    if(pedidoext.getImpressora() == cent.getCodigo()) {
                        boolean exists = false;
                        for(CentroProducao c : centros) {
                            if(cent.getCodigo() == c.getCodigo()) {
                                exists = true;
                                break;
                            }
                        }
                        if(!exists) centros.add(cent);
                        // Stops scanning centrosList after the first centre whose codigo matches
                        // this line's printer.
                        break;
                    }
                }
            }
        }
    }

    public void setSelected(int cod) {
        selected = cod;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it show on the next redraw.
     */
    public CopyOnWriteArrayList<CentroProducao> getCentros() {
        return centros;
    }

    public int getCount() {
        return this.centros.size();
    }

    public CentroProducao getItem(int position) {
        return this.centros.get(position);
    }

    /**
     * Every item reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    // create a CentroSelectView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        CentroProducao centroProducao = this.centros.get(position);
        CentroSelectView centro;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            centro = new CentroSelectView(mContext);
        } else {
            // A recycled view is cast to CentroSelectView, the only view type this method creates.
            centro = (CentroSelectView)convertView;
        }
        centro.setCentro(centroProducao, this.selected == centroProducao.getCodigo());
        return centro;
    }
}
