/*
 * Lists production centres as rows with a checkbox and a colour swatch, and keeps the shared
 * selection in Global in step with the checkboxes. setInfo binds each row, and its click handlers
 * either toggle a centre's selected flag or open a colour picker keyed by the centre's codigo.
 * Both paths end in updateGlobalCentros, which rebuilds Global's SelectedCentros from this list
 * and saves it as JSON in the default shared preferences, so the list given to the constructor is
 * where the selection is read from.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.TopCurCentros;
import com.dorririx.zmonitor2.util.Global;

import java.util.ArrayList;

public class CentrosAdapter extends BaseAdapter {
    Context context;
    Gson gson;


    /**
     * May be null; getCount, getItem and getItemId then report an empty list, but updateColor and
     * updateGlobalCentros iterate it directly.
     */
    ArrayList<CentroProducao> centros = null;

    public CentrosAdapter(Context context, ArrayList<CentroProducao> centros) {
        this.context = context;
        this.centros = centros;
        gson = new Gson();
    }

    @Override
    public int getCount() {
        int ret = 0;

        if(centros != null) ret = centros.size();
        return ret;
    }


    @Override
    public Object getItem(int i) {
        if(centros != null && i < centros.size())
            return centros.get(i);
        else
            return null;
    }

    /**
     * The row id is the centre's codigo, and 0 when the index is past the end.
     */
    @Override
    public long getItemId(int i) {

        if(centros != null && i < centros.size())
            return centros.get(i).getCodigo();
        else
            return 0;

    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CentroProducao centro = (CentroProducao)getItem(i);

        // A row is inflated only when no recycled view is passed; setInfo rebinds every field and
        // listener either way.
        if(view == null) {
            //getting our layout file inflated
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.linha_centro, null);
        }
        setInfo(view, centro);
        return view;
    }

    /**
     * Takes a codigo and a packed ARGB int; each centre with that codigo gets the hex string, and
     * the selection is saved again.
     */
    public void updateColor(int codigo, int color) {
        for(CentroProducao c : centros) {
            if(c.getCodigo() == codigo) {
                c.setColor(colorToHexString(color));
                updateGlobalCentros();
            }
        }
    }
    public void setInfo(View view, CentroProducao centro) {
        TextView centroDesc = view.findViewById(R.id.checkcentro);
        ImageView imgColor = view.findViewById(R.id.colorpreview);
        // Both lookups use the same id, so the description text is shown on the checkbox itself.
        CheckBox check = view.findViewById(R.id.checkcentro);
        centroDesc.setText(centro.getDescricao());
        imgColor.setBackgroundColor(Color.parseColor(centro.getColor()));
        check.setChecked(centro.isSelected());



        // A new listener replaces the old one on each bind, so a recycled row always updates the
        // centre it currently shows.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    CheckBox check = (CheckBox)v;
                    centro.setSelected(check.isChecked());
                    updateGlobalCentros();
            }
        });

        imgColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog id is the centre's codigo, the key updateColor looks up; the cast
                // requires the context to be an AppCompatActivity.
                ColorPickerDialog.newBuilder().setColor(Color.parseColor(centro.getColor())).setDialogId(centro.getCodigo()).show((AppCompatActivity) context);




            }
        });

    }
    /**
     * Opaque red 0xFFFF0000 is negative as an int, but %X prints it unsigned, giving "#FFFF0000",
     * which Color.parseColor reads back as ARGB; a colour with zero alpha such as 0x0000FF00 gives
     * "#00FF00".
     */
    private String colorToHexString(int color)
    {
        String colorHexString = String.format("#%06X", color);
        return colorHexString;
    }
    public void  updateGlobalCentros() {
        // The shared list is emptied first, so centres unchecked here drop out; duplicates by
        // codigo are skipped while refilling.
        Global.getInstance().SelectedCentros.clear();
        for(CentroProducao centro : centros) {

            if(centro.isSelected()) {
                boolean exists = false;
                for (CentroProducao c : Global.getInstance().SelectedCentros) {
                    if(c.getCodigo() == centro.getCodigo()) {
                        exists = true;
                        break;
                    }
                }
                if(!exists) Global.getInstance().SelectedCentros.add(centro);
            }

        }

        TopCurCentros topCurCentros = new TopCurCentros();
        // The wrapper holds the same list object as Global, so the JSON mirrors it; apply writes
        // the preference in the background.
        topCurCentros.centros = Global.getInstance().SelectedCentros;

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("selectedCentros", gson.toJson(topCurCentros));

        prefs.apply();
    }




}
