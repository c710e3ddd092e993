/*
 * Lets the user choose zones and their colours, building the list from Global.AllZonas and
 * Global.SelectedZonas and saving the chosen ones to Global and to the default SharedPreferences.
 * It reuses the centre-selection layout and its view ids. onCreate builds the list, ZonasAdapter
 * shows the same Zona objects, and updateGlobalZonas copies the flagged ones out. Saving happens
 * when the select-all box changes and in onDestroy, not on the OK button, so any exit that
 * destroys the screen stores its current state.
 */
package com.dorririx.zmonitor2.activity.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.ColorInt;

import com.google.gson.Gson;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.adapter.ZonasAdapter;
import com.dorririx.zmonitor2.model.TopCurZonas;
import com.dorririx.zmonitor2.model.Zona;
import com.dorririx.zmonitor2.util.Global;

import java.util.ArrayList;

public class SelectZonasActivity extends BaseFullscreenActivity implements ColorPickerDialogListener {

    ZonasAdapter adapter;
    ListView list;
    CheckBox checkall;
    Button btnok;

    /**
     * Shared with the adapter by reference; updateGlobalZonas reads the selection flags straight
     * from these objects.
     */
    ArrayList<Zona> zonas;
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_centros);

        gson = new Gson();

        checkall = findViewById(R.id.checkall);
        checkall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Flags are set and saved at once, then the adapter redraws the rows.
                for (Zona zona : zonas) {
                    zona.setSelected(isChecked);
                }
                updateGlobalZonas();
                adapter.notifyDataSetChanged();
            }
        });

        btnok = findViewById(R.id.btOK);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the screen; the onDestroy that follows saves the selection.
                finish();
            }
        });


        list = findViewById(R.id.listCentros);

        zonas = new ArrayList<>();
        // Prior choices are used only when at least one stored zone is still flagged.
        boolean hasselected = false;
        for(Zona c : Global.getInstance().SelectedZonas){
            if(c.isSelected()){
                hasselected = true;
                break;
            }
        }
        if(hasselected){
            // first we add the selected ones from the old selected zonas
            for(Zona all : Global.getInstance().AllZonas){
                for (Zona selected : Global.getInstance().SelectedZonas) {
                    if(selected.getCodigo() == all.getCodigo() && selected.isSelected()){
                        all.setSelected(true);
                        all.setColor(selected.getColor());
                        zonas.add(all);
                    }
                }
            }

            // then we add the new ones
            for(Zona all : Global.getInstance().AllZonas){
                boolean found = false;
                for (Zona selected : zonas) {
                    if(selected.getCodigo() == all.getCodigo()){
                        found = true;
                        break;
                    }
                }
                if(!found) zonas.add(all);
            }

        }else{
            // no selected zonas. let's add them all
            for(Zona all : Global.getInstance().AllZonas){
                all.setSelected(true);
                Global.getInstance().SelectedZonas.add(all);
                zonas.add(all);
            }
        }

        adapter = new ZonasAdapter(this,zonas);
        list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the list is written back however the screen closes.
        updateGlobalZonas();
        super.onDestroy();
    }

    public void updateGlobalZonas(){
        // There is no null check here because zonas is set in onCreate, which runs before
        // onDestroy. Clearing and rebuilding keeps at most one entry per code.
        Global.getInstance().SelectedZonas.clear();
        for(Zona zona : zonas){

            if(zona.isSelected()){
                boolean found = false;
                for (Zona n : Global.getInstance().SelectedZonas) {
                    if(n.getCodigo() == zona.getCodigo()){
                        found = true;
                        break;
                    }
                }
                if(!found) Global.getInstance().SelectedZonas.add(zona);
            }
        }
        TopCurZonas selectedZonas = new TopCurZonas();
        selectedZonas.zonas = Global.getInstance().SelectedZonas;
        Context context = this;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The wrapper is stored as JSON under selectedZonas and applied asynchronously.
        editor.putString("selectedZonas", gson.toJson(selectedZonas));
        editor.apply();
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // Forwards the dialog id and colour to the adapter, then redraws.
        adapter.updateColor(dialogId, color);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        adapter.notifyDataSetChanged();
    }
}
