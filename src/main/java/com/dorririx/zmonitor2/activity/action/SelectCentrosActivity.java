/*
 * Builds the list of production centres shown on this screen from Global.AllCentros and
 * Global.SelectedCentros, and writes the user's choice back to Global and to the default
 * SharedPreferences. onCreate decides the order and the starting selection. CentrosAdapter shows
 * the same CentroProducao objects, and updateGlobalCentros copies the ones still flagged back out.
 * Both the select-all box and the OK button run that copy, so the stored selection matches the
 * list at those moments. Colour-picker results arrive here as the dialog listener and are passed
 * on to the adapter.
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
import com.dorririx.zmonitor2.adapter.CentrosAdapter;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.TopCurCentros;
import com.dorririx.zmonitor2.util.Global;

import java.util.ArrayList;

public class SelectCentrosActivity extends BaseFullscreenActivity implements ColorPickerDialogListener {

    CentrosAdapter adapter;
    ListView list;
    CheckBox checkall;
    Button btnok;

    /**
     * The same list object is handed to the adapter, so flags changed here appear once
     * notifyDataSetChanged is called.
     */
    ArrayList<CentroProducao> centros;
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
                // Every flag is set and then saved straight away, so ticking or unticking the box
                // replaces the stored selection without waiting for OK.
                for (CentroProducao centro : centros) {
                    centro.setSelected(isChecked);
                }
                updateGlobalCentros();
                adapter.notifyDataSetChanged();
            }
        });

        btnok = findViewById(R.id.btOK);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving before finish means the selection is written even when the check-all box
                // was never touched.
                updateGlobalCentros();
                finish();
            }
        });


        list = findViewById(R.id.listCentros);

        centros = new ArrayList<>();
        // The previous selection is used only if at least one stored entry is still flagged; an
        // empty or fully unticked SelectedCentros goes to the select-all branch.
        boolean hasselected = false;
        for(CentroProducao c : Global.getInstance().SelectedCentros){
            if(c.isSelected()){
                hasselected = true;
                break;
            }
        }

        if(hasselected){
            // first we add the selected ones from the old selected centros
            for(CentroProducao all : Global.getInstance().AllCentros){
                for (CentroProducao selected : Global.getInstance().SelectedCentros) {
                    if(selected.getCodigo() == all.getCodigo() && selected.isSelected()){
                        centros.add(selected);
                    }
                }
            }

            // then we add the new ones
            for(CentroProducao all : Global.getInstance().AllCentros){
                boolean found = false;
                for (CentroProducao selected : centros) {
                    if(selected.getCodigo() == all.getCodigo()){
                        found = true;
                        break;
                    }
                }
                if(!found) centros.add(all);
            }
        }else{
            // no selected centros. let's add them all
            for(CentroProducao all : Global.getInstance().AllCentros){
                // First use: every centre is flagged and also added to the global selection, so
                // Global sees all centres selected before anything is saved.
                all.setSelected(true);
                Global.getInstance().SelectedCentros.add(all);
                centros.add(all);
            }
        }

        adapter = new CentrosAdapter(this,centros);
        list.setAdapter(adapter);
    }

    public void updateGlobalCentros(){
        // Does nothing until onCreate has built the list.
        if(centros != null){
            // The global list is emptied and rebuilt from the on-screen list, so anything not
            // shown here is dropped. The code check keeps one entry per code.
            Global.getInstance().SelectedCentros.clear();
            for(CentroProducao centro : centros){

                if(centro.isSelected()){
                    boolean found = false;
                    for (CentroProducao n : Global.getInstance().SelectedCentros) {
                        if(n.getCodigo() == centro.getCodigo()){
                            found = true;
                            break;
                        }
                    }
                    if(!found) Global.getInstance().SelectedCentros.add(centro);
                }
            }
            TopCurCentros selectedCentros = new TopCurCentros();
            selectedCentros.centros = Global.getInstance().SelectedCentros;
            Context context = this;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // The wrapper is stored as JSON under selectedCentros. apply() updates the in-memory
            // preferences at once and writes to disk in the background.
            editor.putString("selectedCentros", gson.toJson(selectedCentros));
            editor.apply();
        }
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // The dialog id is passed on unchanged; the adapter decides which row it affects.
        adapter.updateColor(dialogId, color);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        adapter.notifyDataSetChanged();
    }
}
