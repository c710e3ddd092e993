/*
 * Shows the orders that can be recovered, in two lists (deleted and completed) held in a view
 * flipper, and lets the user recover one of them. onCreate binds the views and calls reloadData.
 * reloadData fetches the orders on the repository's parallel executor, runs processOrders on that
 * same thread to fill the deleted and completed lists, and then calls reloadUI on the UI thread to
 * build list adapters from them. Tapping a row and confirming calls recuperarPedido, which sends
 * the recovery on the executor and then closes the screen. One shared progress dialog covers each
 * background step.
 */
package com.dorririx.zmonitor2.activity.action;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.db.IRepository;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecuperarPedidosActivity extends BaseFullscreenActivity {

    ListView listEliminados;
    ListView listCompletos;
    Button btnGoBack;
    Button btnCompletos;
    Button btnEliminados;
    ViewFlipper flipper;
    ProgressDialog pd;
    /**
     * Orders fetched by reloadData on a background thread. processOrders sorts this list in place,
     * newest status update first, before splitting it.
     */
    List<Pedido> pedidosRecuperar;
    /**
     * Time-of-day pattern used for the time part of every row label and confirmation title, e.g.
     * 14:05:09. It is only used from UI-thread code.
     */
    SimpleDateFormat formatShort = new SimpleDateFormat("HH:mm:ss");
    NumberFormat nf;
    /**
     * Filled by processOrders and copied into the adapters by reloadUI. An order can land in both
     * lists when one of its parts is CANCELLED_MON and another is READY, DELIVERED or FINISHED.
     */
    ArrayList<Pedido> deleted;
    ArrayList<Pedido> completed;

    public RecuperarPedidosActivity() {
        // Quantity format with at most three decimals and no trailing zeros, so 2.0 shows as 2 and
        // 1.5 as 1.5 in the item popup.
        nf = new DecimalFormat("##.###");
        this.deleted = new ArrayList<Pedido>();
        this.completed = new ArrayList<Pedido>();
    }

    /**
     * Binds the views and starts the first load. The two tab buttons switch the flipper between
     * child 0 (the deleted list) and child 1 (the completed list), using the same scale
     * animations.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_recuperar_pedidos);
        this.flipper = this.findViewById(R.id.flipper);
        this.btnCompletos = this.findViewById(R.id.btnCompletos);
        this.btnGoBack = this.findViewById(R.id.btnGoBack);
        this.btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RecuperarPedidosActivity.this.finish();
            }
        });
        this.btnEliminados = this.findViewById(R.id.btnEliminados);
        this.listCompletos = this.findViewById(R.id.listCompletos);
        this.listEliminados = this.findViewById(R.id.listEliminados);
        this.btnCompletos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RecuperarPedidosActivity.this.flipper.setInAnimation(AnimationUtils.loadAnimation(RecuperarPedidosActivity.this, R.anim.scale_out));
                RecuperarPedidosActivity.this.flipper.setOutAnimation(AnimationUtils.loadAnimation(RecuperarPedidosActivity.this, R.anim.scale_in));
                RecuperarPedidosActivity.this.flipper.setDisplayedChild(1);
            }
        });
        this.btnEliminados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RecuperarPedidosActivity.this.flipper.setInAnimation(AnimationUtils.loadAnimation(RecuperarPedidosActivity.this, R.anim.scale_out));
                RecuperarPedidosActivity.this.flipper.setOutAnimation(AnimationUtils.loadAnimation(RecuperarPedidosActivity.this, R.anim.scale_in));
                RecuperarPedidosActivity.this.flipper.setDisplayedChild(0);
            }
        });
        // In take-away mode the two tab buttons' visibility is changed and the completed list gets
        // the titleEntregues title. processOrders never fills the deleted list in this mode.
        if (Global.getInstance().isTakeAway) {
            this.btnCompletos.setVisibility(8);
            this.btnEliminados.setVisibility(8);
            final TextView tvcomplete = this.findViewById(R.id.txtComplete);
            tvcomplete.setText(R.string.titleEntregues);
        }
        // The dialog must exist before reloadData runs, because showProgress does nothing while pd
        // is null.
        this.pd = new ProgressDialog(this);
        this.reloadData();
    }

    // Splits the orders (newest first) into deleted and completed lists, keeping only those of the relevant production centres
    public void processOrders() {
        // Both lists are cleared first so that a repeated load does not keep rows from an earlier
        // one.
        this.deleted.clear();
        this.completed.clear();
        // Descending comparator: a later lastStatusUpdate sorts first. Equal times keep their
        // relative order because Collections.sort is stable.
        Collections.sort(this.pedidosRecuperar, new Comparator<Pedido>() {
            @Override
            public int compare(final Pedido a, final Pedido b) {
                if (a.getLastStatusUpdate().after(b.getLastStatusUpdate())) {
                    return -1;
                }
                if (a.getLastStatusUpdate().before(b.getLastStatusUpdate())) {
                    return 1;
                }
                return 0;
            }
        });
        for (final Pedido ped : this.pedidosRecuperar) {
            boolean isDeleted = false;
            boolean isComplete = false;
            // The flags come from the order's parts. Any part in CANCELLED_MON marks the order
            // deleted, and any part in READY, DELIVERED or FINISHED marks it complete. An order
            // with no parts gets neither flag and appears in no list.
            if (!ped.getPedidosext().isEmpty()) {
                for (final Pedidoext pedext : ped.getPedidosext()) {
                    if (pedext.getStatus() == OrderStatus.CANCELLED_MON) {
                        isDeleted = true;
                    }
                    if (pedext.getStatus() != OrderStatus.READY && pedext.getStatus() != OrderStatus.DELIVERED && pedext.getStatus() != OrderStatus.FINISHED) {
                        continue;
                    }
                    isComplete = true;
                }
            }
            // Deleted orders are collected only outside take-away mode. An order with impressora 0
            // is always kept. Otherwise its impressora code must match a centre in
            // SelectedCentros, or in AllCentros when no centres are selected, and that centre must
            // have a non-empty description. For example, impressora 3 with selected centres 1 and
            // 2 finds no match, so the name stays empty and the order is dropped.
            if (isDeleted && !Global.getInstance().isTakeAway) {
                boolean somethingToDeliver = true;
                if (ped.getImpressora() != 0) {
                    final String centroNome = "";
                    if (Global.getInstance().SelectedCentros != null && !Global.getInstance().SelectedCentros.isEmpty()) {
                        String centroNome2 = "";
                        // The first centre whose code matches wins. SelectedCentros is checked for
                        // null and for being empty, while AllCentros is iterated directly.
                        for (final CentroProducao centro : Global.getInstance().SelectedCentros) {
                            if (centro.getCodigo() == ped.getImpressora()) {
                                centroNome2 = centro.getDescricao();
                                break;
                            }
                        }
                        somethingToDeliver = !centroNome2.isEmpty();
                        if (somethingToDeliver) {
                            this.deleted.add(ped);
                        }
                    }
                    else {
                        String centroNome2 = centroNome;
                        for (final CentroProducao centro : Global.getInstance().AllCentros) {
                            if (centro.getCodigo() == ped.getImpressora()) {
                                centroNome2 = centro.getDescricao();
                                break;
                            }
                        }
                        somethingToDeliver = !centroNome2.isEmpty();
                        if (somethingToDeliver) {
                            this.deleted.add(ped);
                        }
                    }
                }
                else {
                    this.deleted.add(ped);
                }
            }
            // Completed orders pass through the same centre filter as deleted ones, but they are
            // also collected in take-away mode.
            if (isComplete) {
                if (ped.getImpressora() != 0) {
                    final String centroNome = "";
                    if (Global.getInstance().SelectedCentros != null && !Global.getInstance().SelectedCentros.isEmpty()) {
                        String centroNome2 = "";
                        for (final CentroProducao centro : Global.getInstance().SelectedCentros) {
                            if (centro.getCodigo() == ped.getImpressora()) {
                                centroNome2 = centro.getDescricao();
                                break;
                            }
                        }
                        if (!centroNome2.isEmpty()) {
                            this.completed.add(ped);
                        }
                    }
                    else {
                        String centroNome2 = centroNome;
                        for (final CentroProducao centro : Global.getInstance().AllCentros) {
                            if (centro.getCodigo() == ped.getImpressora()) {
                                centroNome2 = centro.getDescricao();
                                break;
                            }
                        }
                        if (!centroNome2.isEmpty()) {
                            this.completed.add(ped);
                        }
                    }
                }
                else {
                    this.completed.add(ped);
                }
            }
        }
    }

    public void reloadUI() {
        // Row views are reused through convertView. Each row reads "#number [external id] (centre)
        // em table às time". The centre part is dropped in take-away mode, and the trimmed
        // external id appears only when it is non-empty.
        final ArrayAdapter<Pedido> adapterDeleted = new ArrayAdapter<Pedido>(this, R.layout.recuperar_list_item) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final Pedido p = this.getItem(position);
                View v = convertView;
                String centroNome = "";
                if (v == null) {
                    v = LayoutInflater.from(this.getContext()).inflate(R.layout.recuperar_list_item, parent, false);
                }
                centroNome = Global.getCentroNome(p.getImpressora());
                centroNome = " (" + centroNome + ")";
                if (Global.getInstance().isTakeAway) {
                    centroNome = "";
                }
                final String mesaDescription = Utils.getMesaDescription(p.getMesa(), " ", p.getIntegrador());
                final TextView tvDescr = v.findViewById(R.id.descricao);
                final String hours = RecuperarPedidosActivity.this.formatShort.format(p.getLastStatusUpdate());
                String external = "";
                if (p.getId_externo() != null && !p.getId_externo().isEmpty()) {
                    external = " [" + p.getId_externo().trim() + "]";
                }
                tvDescr.setText("#" + String.valueOf(p.getNumero()) + external + centroNome + " em " + mesaDescription + " às " + hours);
                final ImageView infobtn = v.findViewById(R.id.infoButton);
                // The info icon opens a popup of the order's parts. The popup is built at tap time
                // from the captured order p, and the row's current label is its title.
                infobtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final ArrayList<Pedidoext> filteredList = new ArrayList<Pedidoext>();
                        for (final Pedidoext pedext : p.getPedidosext()) {
                            // Parts of the INFORMATIVO centre type are skipped, and only the first
                            // part for each ID2 is kept. For example, parts with ID2 values 5, 5
                            // and 7 give two lines.
                            if (pedext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                                continue;
                            }
                            boolean exclude = false;
                            for (final Pedidoext fi : filteredList) {
                                if (fi.getID2() == pedext.getID2()) {
                                    exclude = true;
                                    break;
                                }
                            }
                            if (!exclude) {
                                filteredList.add(pedext);
                            }
                        }
                        String items = "";
                        for (final Pedidoext pedext : filteredList) {
                            if (!items.isEmpty()) {
                                items += "\n";
                            }
                            items += RecuperarPedidosActivity.this.nf.format(pedext.getQtd()) + " " + pedext.getDescricao();
                        }
                        // Each line is the quantity followed by the description, joined by
                        // newlines. No popup appears when every part was skipped and items is left
                        // empty.
                        if (items != null && !items.isEmpty()) {
                            Utils.showmessage(RecuperarPedidosActivity.this, R.drawable.ic_info, tvDescr.getText().toString(), items, R.string.ok);
                        }
                    }
                });
                return v;
            }
        };
        // Uses the same row label and info popup as the deleted adapter, but for the completed
        // list.
        final ArrayAdapter<Pedido> adapterComplete = new ArrayAdapter<Pedido>(this, R.layout.recuperar_list_item) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final Pedido p = this.getItem(position);
                View v = convertView;
                String centroNome = "";
                if (v == null) {
                    v = LayoutInflater.from(this.getContext()).inflate(R.layout.recuperar_list_item, parent, false);
                }
                final String mesaDescription = Utils.getMesaDescription(p.getMesa(), " ", p.getIntegrador());
                final String hours = RecuperarPedidosActivity.this.formatShort.format(p.getLastStatusUpdate());
                final TextView tvDescr = v.findViewById(R.id.descricao);
                centroNome = Global.getCentroNome(p.getImpressora());
                centroNome = " (" + centroNome + ")";
                if (Global.getInstance().isTakeAway) {
                    centroNome = "";
                }
                String external = "";
                if (p.getId_externo() != null && !p.getId_externo().isEmpty()) {
                    external = " [" + p.getId_externo().trim() + "]";
                }
                tvDescr.setText("#" + String.valueOf(p.getNumero()) + external + centroNome + " em " + mesaDescription + " às " + hours);
                final ImageView infobtn = v.findViewById(R.id.infoButton);
                infobtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final ArrayList<Pedidoext> filteredList = new ArrayList<Pedidoext>();
                        for (final Pedidoext pedext : p.getPedidosext()) {
                            if (pedext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                                continue;
                            }
                            boolean exclude = false;
                            for (final Pedidoext fi : filteredList) {
                                if (fi.getID2() == pedext.getID2()) {
                                    exclude = true;
                                    break;
                                }
                            }
                            if (!exclude) {
                                filteredList.add(pedext);
                            }
                        }
                        String items = "";
                        for (final Pedidoext pedext : filteredList) {
                            if (!items.isEmpty()) {
                                items += "\n";
                            }
                            items += RecuperarPedidosActivity.this.nf.format(pedext.getQtd()) + " " + pedext.getDescricao();
                        }
                        if (items != null && !items.isEmpty()) {
                            Utils.showmessage(RecuperarPedidosActivity.this, R.drawable.ic_info, tvDescr.getText().toString(), items, R.string.ok);
                        }
                    }
                });
                return v;
            }
        };
        // Both adapters are created anew on every reload and filled from the lists that
        // processOrders built.
        adapterDeleted.addAll(this.deleted);
        adapterComplete.addAll(this.completed);
        // Button labels carry the count when it is non-zero. For example, three completed orders
        // give the btnCompletos text followed by " (3)".
        if (adapterComplete.getCount() > 0) {
            this.btnCompletos.setText(this.getString(R.string.btnCompletos) + " (" + String.valueOf(adapterComplete.getCount()) + ")");
        }
        else {
            this.btnCompletos.setText(R.string.btnCompletos);
        }
        // The flipper jumps to the deleted list when it has rows, otherwise to the completed list
        // when that has rows. When both are empty, the current child stays.
        if (adapterDeleted.getCount() > 0) {
            this.btnEliminados.setText(this.getString(R.string.btnEliminados) + " (" + String.valueOf(adapterDeleted.getCount()) + ")");
            this.flipper.setDisplayedChild(0);
        }
        else {
            this.btnEliminados.setText(R.string.btnEliminados);
            if (adapterComplete.getCount() > 0) {
                this.flipper.setDisplayedChild(1);
            }
        }
        this.listEliminados.setAdapter(adapterDeleted);
        // In read-only mode a tap only shows a warning, and when allowRecover is false a tap does
        // nothing. Otherwise the user is asked to confirm, with a title built the same way as the
        // row label.
        this.listEliminados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (Global.getInstance().ReadOnly) {
                    Utils.showmessage(RecuperarPedidosActivity.this, R.drawable.alert, R.string.Warning, R.string.warning_readonly, R.string.ok);
                    return;
                }
                if (Global.getInstance().allowRecover) {
                    final Pedido p = adapterDeleted.getItem(position);
                    final String hours = RecuperarPedidosActivity.this.formatShort.format(p.getLastStatusUpdate());
                    String centroNome = Global.getCentroNome(p.getImpressora());
                    centroNome = " (" + centroNome + ")";
                    String external = "";
                    if (p.getId_externo() != null && !p.getId_externo().isEmpty()) {
                        external = " [" + p.getId_externo().trim() + "]";
                    }
                    if (Global.getInstance().isTakeAway) {
                        centroNome = "";
                    }
                    final String mesaDescription = Utils.getMesaDescription(p.getMesa(), " ", p.getIntegrador());
                    final String title = "#" + String.valueOf(p.getNumero()) + external + centroNome + " em " + mesaDescription + " às " + hours;
                    Utils.msgboxYESNO(RecuperarPedidosActivity.this, title, RecuperarPedidosActivity.this.getString(R.string.recover_msg), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Errors from dismissing the dialog are printed and ignored, so the
                            // recovery still runs.
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // When the user confirms, the order is read again from the adapter at
                            // the tapped position.
                            final Pedido pedido = adapterDeleted.getItem(position);
                            RecuperarPedidosActivity.this.recuperarPedido(pedido);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
        this.listCompletos.setAdapter(adapterComplete);
        // Applies the same read-only check, allowRecover gate and confirmation as the deleted
        // list, using the completed adapter.
        this.listCompletos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (Global.getInstance().ReadOnly) {
                    Utils.showmessage(RecuperarPedidosActivity.this, R.drawable.alert, R.string.Warning, R.string.warning_readonly, R.string.ok);
                    return;
                }
                if (Global.getInstance().allowRecover) {
                    final Pedido p = adapterComplete.getItem(position);
                    final String hours = RecuperarPedidosActivity.this.formatShort.format(p.getLastStatusUpdate());
                    String centroNome = Global.getCentroNome(p.getImpressora());
                    centroNome = " (" + centroNome + ")";
                    String external = "";
                    if (p.getId_externo() != null && !p.getId_externo().isEmpty()) {
                        external = " [" + p.getId_externo().trim() + "]";
                    }
                    if (Global.getInstance().isTakeAway) {
                        centroNome = "";
                    }
                    final String mesaDescription = Utils.getMesaDescription(p.getMesa(), " ", p.getIntegrador());
                    final String title = "#" + String.valueOf(p.getNumero()) + external + centroNome + " em " + mesaDescription + " às " + hours;
                    Utils.msgboxYESNO(RecuperarPedidosActivity.this, title, RecuperarPedidosActivity.this.getString(R.string.recover_msg), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            final Pedido pedido = adapterComplete.getItem(position);
                            RecuperarPedidosActivity.this.recuperarPedido(pedido);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reuses the single pd dialog. Any visible instance is dismissed first, and the dialog is then
     * reset as an indeterminate, cancelable dialog with the given message.
     */
    public void showProgress(final String message) {
        if (this.pd != null) {
            this.hideProgress();
            this.pd.setTitle(this.getString(R.string.PleaseWait));
            this.pd.setMessage(message);
            this.pd.setCancelable(true);
            this.pd.setIndeterminate(true);
            final Window w = this.pd.getWindow();
            final ProgressDialog pd = this.pd;
            if (w != null) {
                // Show without focus so the dialog keeps the activity's fullscreen UI flags
                w.setFlags(8, 8);
                this.pd.show();
                // After the dialog is shown, its decor copies the activity's system UI visibility.
                // The no-focus flag is then cleared so the dialog can take input.
                this.pd.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility());
                this.pd.getWindow().clearFlags(8);
            }
            else {
                // When there is no window, the dialog is simply shown through the local copy of
                // pd.
                pd.show();
            }
        }
    }

    /**
     * Any exception from dismissing is printed and swallowed. UI-thread callers may call this at
     * any time, including when nothing is showing.
     */
    public void hideProgress() {
        try {
            if (this.pd != null && this.pd.isShowing()) {
                this.pd.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the order number and a centre code to the repository on the parallel executor, where
     * take-away mode always passes centre 0. Afterwards, back on the UI thread, it hides the
     * progress dialog and finishes the activity.
     */
    public void recuperarPedido(final Pedido p) {
        this.showProgress(this.getString(R.string.RecoveringOrder));
        RepositoryManager.getParallelExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The repository is fetched on the executor thread, with this activity passed as
                // the context.
                final IRepository repo = RepositoryManager.getInstance(RecuperarPedidosActivity.this);
                repo.recuperarPedido(p.getNumero(), Global.getInstance().isTakeAway ? 0 : p.getImpressora());
                RecuperarPedidosActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecuperarPedidosActivity.this.hideProgress();
                        RecuperarPedidosActivity.this.finish();
                    }
                });
            }
        });
    }

    /**
     * Loads either the take-away or the regular recoverable orders and splits them off the UI
     * thread. On any exception the stack trace is printed, the dialog is hidden, the exception
     * text is shown as a warning, and reloadUI is not called.
     */
    public void reloadData() {
        this.showProgress(this.getString(R.string.Reloading));
        RepositoryManager.getParallelExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Global.getInstance().isTakeAway) {
                        final IRepository repo = RepositoryManager.getInstance(RecuperarPedidosActivity.this);
                        RecuperarPedidosActivity.this.pedidosRecuperar = repo.getPedidosRecuperarTakeAway();
                    }
                    else {
                        final IRepository repo = RepositoryManager.getInstance(RecuperarPedidosActivity.this);
                        RecuperarPedidosActivity.this.pedidosRecuperar = repo.getPedidosRecuperar();
                    }
                    // processOrders runs on the executor thread, so deleted and completed are
                    // written there. reloadUI reads them only afterwards, through runOnUiThread.
                    RecuperarPedidosActivity.this.processOrders();
                }
                catch (final Exception e) {
                    e.printStackTrace();
                    RecuperarPedidosActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecuperarPedidosActivity.this.hideProgress();
                            Utils.showmessage(RecuperarPedidosActivity.this, R.drawable.alert, RecuperarPedidosActivity.this.getString(R.string.Warning), e.toString(), R.string.ok);
                        }
                    });
                    return;
                }
                RecuperarPedidosActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecuperarPedidosActivity.this.reloadUI();
                        RecuperarPedidosActivity.this.hideProgress();
                    }
                });
            }
        });
    }
}
