/*
 * Totals the quantities of in-progress order lines, per production centre or for all of them, and
 * can print that summary. reloadList drives the work: it rebuilds prodGroup through
 * getProdutosArray, sumProducts and sumPG, fills the list view and re-binds the print button to
 * the centre shown. The centre strip, the oldest-orders radio buttons and reloadOrders all end in
 * reloadList. curCentro and curFilter keep the last choice between calls. Printing runs in a
 * background AsyncTask on the prodGroup list as it stood when the button was pressed.
 */
package com.dorririx.zmonitor2.activity.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.adapter.CentrosSelectAdapter;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.printer.PosPrinter;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.view.HorizontalListView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OrderSummaryFragment  extends Fragment {
	ListView lv;
	HorizontalListView lvcentros;
	Button btPrint;
	Button btBack;
	CentrosSelectAdapter centrosAdapter;

	/**
	 * Shared quantity formatter with at most three decimals and no trailing zeros, so 3.0 prints
	 * as 3 and 2.5 as 2.5.
	 */
	static NumberFormat nf = new DecimalFormat("##.###");

	/**
	 * Replaced by a new list on every getProdutosArray call; null until the first reload fills it.
	 */
	ArrayList<ProdutoGroup> prodGroup = null;

	/**
	 * Use this factory so allowBack is set before onCreateView reads it to show or hide the back
	 * button.
	 */
	static public OrderSummaryFragment newInstance(boolean showBack) {
		OrderSummaryFragment f = new OrderSummaryFragment();
		f.setAllowBack(showBack);
		return f;
	}

	boolean allowBack = true;
	public void setAllowBack(boolean b)
	{
		allowBack = b;
	}
	
	/**
	 * curCentro holds the centre code last shown, 0 meaning all; curFilter holds how many of the
	 * oldest orders to include, 0 meaning all.
	 */
	int curCentro = 0;
	int curFilter = 0;
	
	public void reloadOrders()
	{
		reloadList(curCentro, curFilter, false);
	}
	
	/**
	 * One summary row: qtd adds up across merged lines, while the other fields keep the values of
	 * the last line merged in.
	 */
	public static class ProdutoGroup {
		int id=0;
		int parentId = 0;
		int codigo= 0;
		String descricao = "";
		double qtd = 0;
		String comment = "";
		boolean hasSubItems = false;
	}

	/**
	 * Adds one line to prodGroup. A top-level line that has children always gets its own row.
	 * Other lines merge into a row with the same code and description, but only if neither line
	 * has a comment. Informative-centre lines are never added.
	 */
	private void sumPG(Pedidoext pg, ArrayList<Pedidoext> listaPrd)
	{
		ProdutoGroup prd = new ProdutoGroup();
		boolean found = false;
		boolean hasItems = false;

		// Verificar se 'e um produto composto
		if (pg.getParentId()==0)
		{
			// Children are looked for only in listaPrd, the lines already filtered, so a parent
			// whose children were all filtered out is summed like a plain product.
			for (Pedidoext psub : listaPrd)
			{
				if (psub.getParentId()==pg.getID2())
				{
					hasItems = true;
					break;
				}
			}
		}

		// Se não for composto, verifica se ja existe na lista do resumo (excepto informativos)
		if (!hasItems) {
			for (ProdutoGroup pNew : prodGroup) {
				// Rows that stand for composite products are never merge targets, so each stays a
				// separate row.
				if (!pNew.hasSubItems) {
					// Example: two plain lines with code 10, the same description, quantities 1
					// and 2 and no comments end as one row with qtd 3; give either line a comment
					// and they stay two rows.
					if (pNew.codigo == pg.getCodigo() && pNew.descricao.equals(pg.getDescricao()) && (pg.getComentario()==null || pg.getComentario().isEmpty())
							&& (pNew.comment==null || pNew.comment.isEmpty())) {
						prd = pNew;
						found = true;
						break;
					}
				}
			}
		}
		
		// An informative line adds nothing, and a matching row found above is left as it was.
		if (pg.getTipoCentro() != TipoCentro.INFORMATIVO)
		{
			prd.id = pg.getID2();
			prd.parentId = pg.getParentId();
			prd.codigo = pg.getCodigo();
			prd.descricao = pg.getDescricao();
			// A fresh row starts at 0, so a new row just takes this line's quantity.
			prd.qtd += pg.getQtd();
			prd.comment = pg.getComentario();
			prd.hasSubItems = hasItems;

			// A matched row is already in the list and is updated in place, so only new rows are
			// appended.
			if (!found)
				prodGroup.add(prd);
		}
	}
	
	/**
	 * Feeds every qualifying line of the chosen orders to sumPG. An impressora of 0 takes all
	 * printers. oldestFirst N keeps only the N orders with the earliest start, and 0 keeps all.
	 */
	private void sumProducts(int impressora, int oldestFirst)
	{
		ArrayList<Pedido> filteredpedidos = new ArrayList<Pedido>();
		
		if (oldestFirst!=0)
		{
			// Sorting a copy leaves the global list's order as it was. Example: with 12 orders and
			// oldestFirst 5, the five earliest by getInicio are kept; with 3 orders, all three
			// are.
			ArrayList<Pedido> pedidos = new ArrayList<Pedido>(Global.getInstance().pedidos);
			Collections.sort(pedidos, new Comparator<Pedido>() {
				  @Override
				  public int compare(Pedido p1, Pedido p2) {
				    return p1.getInicio().compareTo(p2.getInicio());
				  }
				});
			int count = 0;
			for (Pedido p : pedidos)
			{
				filteredpedidos.add(p);
				count++;
				if (count>=oldestFirst) break;
			}
		}
		else
			filteredpedidos.addAll(Global.getInstance().pedidos);
		
		ArrayList<Pedidoext> listaPrd = new ArrayList<Pedidoext>();
		for (Pedido p: filteredpedidos)
		{
			for(Pedidoext pg: p.getPedidosext())
			{
				// Both branches need an in-progress line on the matching printer. Outside
				// take-away mode, the line's printer must also be a selected centre, unless no
				// centre is selected.
				if (Global.getInstance().isTakeAway)
				{
					if (pg.getStatus() == OrderStatus.IN_PROGRESS && (impressora == 0 || impressora == pg.getImpressora()))
						listaPrd.add(pg);
				}
				else
				{
					if (pg.getStatus() == OrderStatus.IN_PROGRESS && (impressora == 0 || impressora == pg.getImpressora())) {
						if (Global.isImpressoraSelected(pg.getImpressora()) || Global.getInstance().SelectedCentros.isEmpty())
							listaPrd.add(pg);
					}
				}
			}
		}
		
		// All lines are gathered first because sumPG needs the whole filtered list to find each
		// parent's children.
		for (Pedidoext pg : listaPrd)
		{
			sumPG(pg, listaPrd);
		}
	}

	private ArrayList<String> getProdutosArray(int codCentro, int oldestFirst)
	{
		ArrayList<String> produtos = new ArrayList<String>();

		// Reset before summing, because sumPG merges into whatever rows prodGroup already holds.
		prodGroup = new ArrayList<ProdutoGroup>();

		sumProducts(codCentro, oldestFirst);
		
		for (ProdutoGroup p : prodGroup)
		{
			String item = nf.format(p.qtd) + "   " + p.descricao;
			if (p.comment!=null && !p.comment.isEmpty())
			{
				String[] items = p.comment.split("\n");
				for (String s: items)
				{
					if (!item.isEmpty()) item = item.concat("\n");
					item = item.concat("    [ " + s.trim() + " ]");
				}
			}
			produtos.add(item);
		}
		
		return produtos;
	}

	/**
	 * Keeps the current centre and reloads with the new count; the centre strip itself is not
	 * refreshed.
	 */
	public void setOldestFilter(int filter)
	{
		this.curFilter = filter;
		reloadOrders();
	}
	
	private void reloadList(final int centro, int oldestFirst, boolean reloadCentros)
	{
        // Returns without effect until onCreateView has found the views, so earlier reloads do
        // nothing.
        if (lv == null) return;
		if (lvcentros == null) return;
		try {
			this.curCentro = centro;

            if (reloadCentros) {
                // Atualizar Lista
                centrosAdapter.setCentros(Global.getInstance().AllCentros);
                centrosAdapter.notifyDataSetChanged();
            }

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getProdutosArray(centro, oldestFirst));
			lv.setAdapter(adapter);

			// The listener is replaced on every reload, so the centro it captures matches the list
			// being shown.
			btPrint.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) 
	    		{	
	    			String desc = "";
	    			// For centre 0, joins every centre with a non-zero code with commas, such as
	    			// Bar, Cozinha. Otherwise it takes only the chosen centre's description, which
	    			// stays empty if no code matches.
	    			for (CentroProducao c : centrosAdapter.getCentros()) {
                        if (centro == 0) {
                            if (c.getCodigo()!=0)
                            {
                                if (!desc.isEmpty()) desc += ", ";
                                desc = desc + c.getDescricao();
                            }
                        }
	    				else {
                            if (c.getCodigo() == centro) {
                                desc = c.getDescricao();
                                break;
                            }
                        }
	    			}
	    			Date now = new Date(); 
	    			// Time stamp taken when the button is pressed and printed at the foot of the
	    			// ticket.
	    			String dfim = (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).format(now);
	    			String centrodesc = desc;

	    			new AsyncTask<Void, Void, Void>(){
		   		    	 private ProgressDialog pd;
		   		    	 PosPrinter prt;
		   		    	 // These fields are set when the task is created on the UI thread. groups
		   		    	 // keeps that moment's list object; a later reload assigns a new list to
		   		    	 // prodGroup and leaves this one alone.
		   		    	 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		   		    	 Boolean primaryPrinterEnabled = settings.getBoolean("prefPrintEnable", false);
		   		    	 ArrayList<ProdutoGroup> groups = prodGroup;
                         AsyncTask<Void, Void, Void> self = this;
		   		    	 
		   		    	 @Override
		   		    	 protected void onPreExecute() {
                             // The dialog appears only when printing is enabled; otherwise the
                             // task only restores fullscreen at the end.
                             if (primaryPrinterEnabled) {
                                 pd = new ProgressDialog(getActivity());
                                 pd.setTitle(R.string.Printing);
                                 pd.setMessage(getActivity().getResources().getString(R.string.PrintingMsg));
                                 pd.setCancelable(false);
                                 pd.setIndeterminate(true);
                                 // The window is shown while non-focusable and given the
                                 // activity's system UI flags, which keeps the navigation bar
                                 // hidden. Clearing the flag afterwards lets the dialog take input
                                 // again.
                                 if (pd.getWindow() != null) {
                                     pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                     pd.show();
                                     pd.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                                     pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                 }
                                 else
                                    pd.show();
                             }
		   		    	 }
	                     
		   		    	 @Override
			        	 protected Void doInBackground(Void... params) 
			        	 {
                             // Exceptions are only logged here. Print failures reach the user only
                             // through prt.getErrors() or a missing prt.
                             try {
                                 if (primaryPrinterEnabled) {
                                     prt = new PosPrinter(getActivity(), true);
                                     prt.setFontNormal();
                                     prt.write("RESUMO DE PEDIDOS" + prt.LF);
                                     prt.setFontNormal();
                                     prt.write("CENTROS : " + centrodesc + prt.LF);
                                     // curFilter is read when the task runs, not when the button
                                     // was pressed.
                                     if (curFilter > 0)
                                         prt.write("FILTRO : " + String.valueOf(curFilter) + " MAIS ANTIGOS" + prt.LF);

                                     prt.printLineSeparator();

                                     prt.setFontNormal();
                                     // %-8s left-aligns the quantity in eight columns so
                                     // descriptions line up; the ticket carries quantity and
                                     // description only, without comments.
                                     prt.write(String.format("%-8s%s", "QTD", "DESCRICAO") + prt.LF);
                                     prt.setFontNormal();

                                     prt.printLineSeparator();
                                     for (ProdutoGroup p : groups) {
                                         prt.write(String.format("%-8s%s", nf.format(p.qtd), p.descricao) + prt.LF);
                                     }
                                     prt.printLineSeparator();
                                     prt.setFontSmall();
                                     prt.write(dfim + prt.LF);
                                     prt.write(prt.LF);
                                     prt.setFontNormal();
                                     prt.cutPaper();
                                     prt.closePort();
                                 }
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
			        		 return null;
			        	 }
		   		    	 
			        	 // Runs on the UI thread. It first restores fullscreen, which needs the
			        	 // host activity to be a BaseFullscreenActivity. If printing was enabled,
			        	 // it then closes the progress dialog and reports any failure.
			        	 @Override
			        	  protected void onPostExecute(Void result) {
                             ((BaseFullscreenActivity)getActivity()).hideNavigation();
                             if (primaryPrinterEnabled)
                             {
                                 try {
                                     if (pd != null && pd.isShowing()) {
                                         pd.dismiss();
                                     }
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }

                                 Log.d("log", "Print Errors : " + (prt != null ? Integer.toString(prt.getErrors()) : "-"));
                                 // The error dialog appears only if the printer was not created or
                                 // reported errors. The same non-focusable trick keeps navigation hidden.
                                 if (prt == null || prt.getErrors()>0) {
                                     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                     builder.setIcon(R.drawable.alert)
                                     .setTitle(R.string.PrinterErrorTitle)
                                     .setMessage(R.string.PrinterError)
                                     .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int id) {
                                             if (dialog!=null) {
                                                 try {
                                                     dialog.dismiss();
                                                 } catch (Exception e) {
                                                     e.printStackTrace();
                                                 }
                                             }
                                             ((BaseFullscreenActivity)getActivity()).hideNavigation();
                                         }
                                     });

                                     AlertDialog alert = builder.create();
                                     if (alert.getWindow()!=null) {
                                         alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                         alert.show();
                                         alert.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                                         alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                     }
                                     else
                                        alert.show();
                                 }
                             }
			        	  }
			        }.execute((Void) null);
                    }
	    		});

    		} catch (Exception e) {
				e.printStackTrace();
			}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_resumo, container,	false);

        lv = v.findViewById(R.id.sumList);
		lvcentros = v.findViewById(R.id.listViewCentros);

        btPrint = v.findViewById(R.id.button5);

        // The strip starts from the global AllCentros list, and each reload with reloadCentros
        // true sets that list on it again.
        centrosAdapter = new CentrosSelectAdapter(getActivity(), Global.getInstance().AllCentros);
        lvcentros.setAdapter(centrosAdapter);

		lvcentros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                // Ignores a click whose position lies past the end of the current centre list.
                if (centrosAdapter.getCentros().size() > 0 && position < centrosAdapter.getCentros().size()) {
                    int centro = centrosAdapter.getCentros().get(position).getCodigo();
                    // Marks the tapped centre, then reloads both the summary and the strip for its
                    // code.
                    centrosAdapter.setSelected(centro);
                    reloadList(centro, curFilter, true);
                }
            }
        });

		// Carrega a lista
		reloadList(0, curFilter, true);

        btBack = v.findViewById(R.id.button6);
        // The back button finishes the whole host activity, not only this fragment.
        if (allowBack) {
            btBack.setVisibility(View.VISIBLE);
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        else
            btBack.setVisibility(View.GONE);

	    // Each radio button sets the oldest-orders count to all, 5 or 10, and acts only on
	    // becoming checked, so the button being unchecked does not cause a second reload.
	    RadioButton rb = v.findViewById(R.id.filterAll);
	    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) setOldestFilter(0);
	    	}
	    });
	    rb = v.findViewById(R.id.filterRecent5);
	    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) setOldestFilter(5);
	    	}
	    });
	    rb = v.findViewById(R.id.filterRecent10);
	    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) setOldestFilter(10);
	    	}
	    });
	    
		return v;
	}
}
