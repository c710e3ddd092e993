/*
 * Shows a list of zonas, each row with a checkbox and a colour swatch, and keeps the app-wide
 * selection in step with the user's choices. The constructor sorts the list it is given in place.
 * getView then binds each row through setInfo. Ticking a checkbox updates that Zona and calls
 * updateGlobalZonas. That method rebuilds Global's SelectedZonas list and saves it as JSON in the
 * default shared preferences. Tapping a swatch opens a colour picker whose dialog id is the zona
 * code. updateColor takes that same code, stores the colour as a hex string and saves again.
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
import com.dorririx.zmonitor2.model.TopCurZonas;
import com.dorririx.zmonitor2.model.Zona;
import com.dorririx.zmonitor2.util.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZonasAdapter extends BaseAdapter{
    Context context;
    ArrayList<Zona> zonas;
    Gson gson;
    public ZonasAdapter(Context context, ArrayList<Zona> zonas) {
        this.context = context;
        this.zonas = zonas;
        // Sorts by numeric code whenever either zona has a positive code, so codes 0 and 3 put 0
        // first. Two zonas that both have codes of zero or below compare equal and keep no set
        // order between them.
        Collections.sort(zonas, new Comparator<Zona>() {
            @Override
            public int compare(Zona o1, Zona o2) {
                if ((o1.getCodigo() > 0) || (o2.getCodigo() > 0)) {
                    return Integer.compare(o1.getCodigo(), o2.getCodigo());
                } else {
                    return 0;
                }

            }
        });
        gson = new Gson();
    }

    @Override
    public int getCount() {
        if (zonas != null) {
            return zonas.size();
        }
        return 0;
    }

    /**
     * Returns null for any position at or past the end, and also when the list is null.
     */
    @Override
    public Object getItem(int position) {
        if (zonas != null) {
            if (position < zonas.size()) {
                return zonas.get(position);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * The row id is the zona code, so two rows can share an id if their codes match; out-of-range
     * positions give 0.
     */
    @Override
    public long getItemId(int position) {
        if (zonas != null) {
            if (position < zonas.size()) {
                return zonas.get(position).getCodigo();
            } else {
                return 0;
            }
        }
        return 0;
    }



    /**
     * Every zona with a matching code gets the colour, and the selection is saved again after each
     * match.
     */
    public void updateColor(int codigo, int color) {
        for (Zona zona: zonas){
            if (zona.getCodigo() == codigo) {
                zona.setColor(colorToHexString(color));
                updateGlobalZonas();
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Zona zona = (Zona) getItem(position);
        // A recycled row view is rebound as it is; only a missing view is inflated from the row
        // layout.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.linha_centro, null);
        }

        setInfo(v, zona);
        return v;
    }

    /**
     * Both lookups fetch the same view id, so one CheckBox shows the description and also holds
     * the selected state.
     */
    public void setInfo(View v, final Zona info) {
        final TextView tiname = v.findViewById(R.id.checkcentro);
        final ImageView ivColor = v.findViewById(R.id.colorpreview);
        final CheckBox cb = v.findViewById(R.id.checkcentro);

        tiname.setText(info.getDescricao());
        ivColor.setBackgroundColor(Color.parseColor(info.getColor()));
        cb.setChecked(info.isSelected());
        // The listener is set again on every bind, so a recycled row always writes to the zona it
        // now shows.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                info.setSelected(cb.isChecked());
                updateGlobalZonas();
            }
        });
        // Zonas with codes of zero or below keep their swatch space but hide it, and no colour
        // picker is wired for them.
        ivColor.setVisibility(info.getCodigo() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (info.getCodigo() > 0) {
            ivColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an AppCompatActivity for the cast to work.
                    ColorPickerDialog.newBuilder().setColor(Color.parseColor(info.getColor())).setDialogId(info.getCodigo()).show((AppCompatActivity) context);
                }
            });
        }
    }

    /**
     * Formats at least six upper-case hex digits, e.g. 0x0000FF gives "#0000FF". A negative ARGB
     * int such as 0xFFFF8800 prints all eight digits, "#FFFF8800", which Color.parseColor reads as
     * alpha then RGB.
     */
    private String colorToHexString(int iColor){
        return String.format("#%06X", iColor);
    }

    public void updateGlobalZonas() {
        // The global list is rebuilt from scratch, so zonas that were unticked drop out. The inner
        // scan skips any zona whose code is already present, so each code appears at most once.
        Global.getInstance().SelectedZonas.clear();
        for (Zona zona:zonas) {
            if (zona.isSelected()) {
                boolean hasZona=false;
                for (Zona tempzona : Global.getInstance().SelectedZonas) {
                    if (tempzona.getCodigo() == zona.getCodigo()) {
                        hasZona = true;
                        break;
                    }
                }
                if (!hasZona) {
                    Global.getInstance().SelectedZonas.add(zona);
                }
            }
        }

        // Persist the selected zonas to shared preferences
        TopCurZonas selectedzonas  = new TopCurZonas();
        // The wrapper holds the global list itself, so the JSON reflects its contents when gson
        // serialises it.
        selectedzonas.zonas = Global.getInstance().SelectedZonas;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("selectedZonas", gson.toJson(selectedzonas));
        // apply() writes to disk in the background and does not report failure.
        editor.apply();

    }
}
