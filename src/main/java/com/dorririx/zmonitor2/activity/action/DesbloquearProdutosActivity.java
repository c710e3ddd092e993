/*
 * Lets the user pick sold-out products to unblock from a check-box list built from a copy of the
 * global list. The check-all box sets every item's flag and redraws the list. The unlock button
 * refuses in read-only mode or when nothing is checked; otherwise it passes the adapter's list to
 * RepositoryManager.desbloquearEsgotado and closes the screen. Cancel just closes.
 */
package com.dorririx.zmonitor2.activity.action;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.adapter.EsgotadosAdapter;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.Esgotado;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.Utils;

import java.util.ArrayList;

public class DesbloquearProdutosActivity extends BaseFullscreenActivity {
    EsgotadosAdapter adapter;
    /**
     * A new list, but addAll copies references, so checking an item here changes the same Esgotado
     * objects held in Global.
     */
    ArrayList<Esgotado> esgotados = new ArrayList<Esgotado>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desbloquear_produtos);
        
        esgotados.addAll(Global.getInstance().esgotados);

        ListView list = findViewById(R.id.listView1);
        adapter = new EsgotadosAdapter(this);

        adapter.setEsgotados(esgotados);

        list.setAdapter(adapter);
        
        CheckBox checkall = findViewById(R.id.checkall);
    	checkall.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			CheckBox ch = (CheckBox)v;
    			Log.d("log", "Check All");
    			// Applies the box's new state to every item in the list, not only the rows on
    			// screen.
    			for (Esgotado g: adapter.esgotados)
    			{
    				g.setChecked(ch.isChecked());
    			}
    			adapter.notifyDataSetChanged();
    		}
    	});
        
    	Button btCancel = findViewById(R.id.button6);
    	btCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
       	});
    	
    	Button btUnLock = findViewById(R.id.button5);
    	btUnLock.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                if (Global.getInstance().ReadOnly)
                {
                    Utils.showmessage(DesbloquearProdutosActivity.this, R.drawable.alert, R.string.Warning, R.string.warning_readonly, R.string.ok);
                    return;
                }
    			// Scans the whole list; hasChecked becomes true if at least one item is checked.
    			Boolean hasChecked = false;
    	    	if (!adapter.esgotados.isEmpty())
    	    	{
    		    	for (int i=0; i < adapter.esgotados.size(); i++)
    		    	{
    		    		if (adapter.esgotados.get(i).isChecked()) hasChecked= true;
    		    	} 
    			}
    	    	if (!hasChecked)
                {
                    Utils.showmessage(DesbloquearProdutosActivity.this, R.drawable.alert, R.string.Warning, R.string.NoItemsSelected, R.string.ok);
                    return;
                }
    	    	else
    	    	{
                    // The full list is passed, unchecked items included; each item carries its own
                    // checked flag.
                    RepositoryManager.INSTANCE.desbloquearEsgotado(DesbloquearProdutosActivity.this, adapter.esgotados);
    	    	}
                Log.d("log", "Desbloquear Produtos.");
    			finish();
    		}
       	});
    }

    /**
     * Enables the unlock button only when the adapter reports at least one checked item.
     */
    public void refreshUI()
    {
    	Boolean gotitems = false;
        if (adapter.getCheckedCount()>0)
            gotitems = true;

        Button btUnLock = findViewById(R.id.button5);
        btUnLock.setEnabled(gotitems);
    }
}
