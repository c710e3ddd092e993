/*
 * Shows the lines of one order at one production centre and lets the operator act on them.
 * onCreate reads preferences and intent extras, looks the order up in Global's adapter, and loads
 * its lines into a PedidoDetalheAdapter. It then wires the action buttons: mark ready/delivered,
 * cancel lines, start lines, deliver the whole order, cancel or finish the order, mark out of
 * stock, and transfer or print. Most actions first require a checked line, then pass the adapter's
 * line list to RepositoryManager or the DB and close the activity once done. The ReadOnly,
 * isTakeAway and WaitingForFinalization flags decide which buttons show. The ready path goes
 * through setLinesReady, which prints a ticket before lines are marked ready; refreshUI keeps the
 * button states in step with the checked lines.
 */
package com.dorririx.zmonitor2.activity.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.adapter.PedidoDetalheAdapter;
import com.dorririx.zmonitor2.db.IRepository;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.PrinterConfig;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.printer.PosPrinter;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PedidoDetalheActivity extends BaseFullscreenActivity {

    /**
     * Holds the list the screen shows, and every button handler reads it; its pedidosext list
     * carries each line's checked flag, which the actions use as the selection.
     */
    public PedidoDetalheAdapter adapter;
    /**
     * Order number and production centre code from the intent; together they identify the order in
     * Global's adapter, and 0 means the extra was absent.
     */
    public int PedidoNum;
    public int PedidoImpressora;
    public int PedidoMesa;
    public int PedidoLugar;
    public String NomeEmpregado;
    public String PedidoObs;
    /**
     * These defaults apply only until onCreate reads the preferences, which replaces every flag
     * except WaitingForFinalization.
     */
    private boolean EnableDeliverWithoutReady = false;
    private boolean AllowCancelLine = true;
    private boolean AllowTransferLine = true;
    private boolean HideSingleQty = false;
    /**
     * Set only from the intent. When true, the screen reduces to finishing the order.
     */
    private boolean WaitingForFinalization = false;
    SharedPreferences settings;
    IRepository DB;
    /**
     * Formats quantities with up to three decimals and no trailing zeros, using the default
     * locale's separator: 2.0 prints as "2" and 1.25 as "1.25" (or "1,25").
     */
    public NumberFormat nf = new DecimalFormat("##.###");
    CheckBox checkAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_detalhe);

        DB = RepositoryManager.getInstance(this);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Delivery without ready defaults to true here, so the readiness checks in take-away mode
        // apply only when the preference is explicitly off.
        EnableDeliverWithoutReady = settings.getBoolean("prefEnableDeliverWithoutReady", true);
        AllowCancelLine = settings.getBoolean("prefAllowCancelLine",true);
        AllowTransferLine = settings.getBoolean("prefAllowTransferLine",true);
        HideSingleQty = settings.getBoolean("prefHideQtyIfOnlyOne",false);

        final ListView lv = findViewById(R.id.listView1);
        adapter = new PedidoDetalheAdapter(this);

        Bundle extras = getIntent().getExtras();
        // Without extras, every value is zero or empty, so the order lookup below is skipped and
        // WaitingForFinalization stays false.
        if (extras == null) {
            PedidoNum = 0;
            PedidoImpressora = 0;
            PedidoMesa = 0;
            PedidoLugar = 0;
            NomeEmpregado = "";
            PedidoObs = "";
        } else {
            PedidoNum = extras.getInt("pedidonum",0);
            PedidoImpressora = extras.getInt("pedidoimpressora",0);
            PedidoMesa = extras.getInt("mesa",0);
            PedidoLugar = extras.getInt("lugar",0);
            NomeEmpregado = extras.getString("emp","");
            PedidoObs = extras.getString("obs", "");
            WaitingForFinalization = extras.getBoolean("waitingForFinalization",false);
        }

        // Order 0 is never looked up. The title and notes stay at their defaults and no lines are
        // loaded.
        if (PedidoNum != 0) {
            Pedido ped = Global.getInstance().adapter.getPedido(PedidoNum, PedidoImpressora);

            if (ped != null) {

                ArrayList<Pedidoext> originalArray = ped.getPedidosext();
                ArrayList<Pedidoext> filteredArray;

                // With quantity grouping on, the adapter gets the grouped lines, so later actions
                // act on grouped entries rather than on the raw lines.
                if (Global.getInstance().agruparqtd) {
                    filteredArray = ped.getGroupedpedidosext();
                } else {
                    filteredArray = originalArray;
                }

                // Uses ":" as the separator and the order's integrator to build the table label
                // for the title.
                String mesadescr =  Utils.getMesaDescription(PedidoMesa, ":", ped.getIntegrador());
                adapter.setPedidosext(filteredArray);

                setTitle(getResources().getString(R.string.RequestNr) + " #" + Integer.toString(PedidoNum) + "    " + mesadescr + "    " + NomeEmpregado);
                // The notes view stays hidden unless the order has a non-empty note. The scrolling
                // movement method lets a long note scroll inside the TextView.
                if (PedidoObs != null && !PedidoObs.isEmpty()) {
                    TextView txtObs = findViewById(R.id.obs);
                    txtObs.setText(PedidoObs);
                    txtObs.setVisibility(View.VISIBLE);
                    txtObs.setMovementMethod(new ScrollingMovementMethod());
                }

            }

        }

        lv.setAdapter(adapter);

        checkAll = findViewById(R.id.checkall);
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("log","Check All");

                // Copies the check-all state only onto lines still open. Delivered, finished, both
                // cancelled states and informative-centre lines keep their own checked flag.
                for (Pedidoext item: adapter.pedidosext) {
                    if (item.getStatus() != OrderStatus.DELIVERED && item.getStatus() != OrderStatus.FINISHED && item.getStatus() != OrderStatus.CANCELLED_MON && item.getStatus() != OrderStatus.CANCELLED_POS && item.getTipoCentro() != TipoCentro.INFORMATIVO) {
                        item.setChecked(((CheckBox) v).isChecked());
                    }
                }

                // Redraws the rows so their checkboxes show the new flags.
                adapter.notifyDataSetChanged();

            }
        });

        // In read-only mode the check-all box is hidden here, but refreshUI can make it visible
        // again when some line is checkable.
        if (Global.getInstance().ReadOnly) {
            checkAll.setVisibility(View.GONE);
        }

        Button btncancel = findViewById(R.id.button6);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button btnready = findViewById(R.id.button3);
        btnready.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the ticket body that setLinesReady prints, one line per item, with each
                // comment indented under its item.
                String printlines = "";
                boolean linechecked = false;

                if (!adapter.pedidosext.isEmpty()) {
                    int currentparentid = 0;
                    for (int x = 0; x < adapter.pedidosext.size(); x++) {
                        // A line counts if it is checked and not yet READY. In take-away mode
                        // READY lines count too, because the button then marks lines delivered.
                        if (adapter.pedidosext.get(x).isChecked() && (adapter.pedidosext.get(x).getStatus() != OrderStatus.READY || Global.getInstance().isTakeAway)) {
                            linechecked = true;

                            Pedidoext pedidoext = adapter.pedidosext.get(x);

                            // A sub-line from a different centre prints its parent's description
                            // once for each run of lines with the same parent id. For example, two
                            // sub-lines of parent 7 print one header for 7, and a later sub-line
                            // of parent 9 prints a header for 9.
                            if (pedidoext.getImpressora() != pedidoext.getParentImpressora() && pedidoext.getParentImpressora() != 0) { // is sub pedido in different centro produto
                                if (currentparentid!=pedidoext.getParentId()) { // parent not processed
                                    currentparentid = pedidoext.getParentId();
                                    printlines += pedidoext.getParentDesc() + PosPrinter.LF;
                                }
                            } else if (pedidoext.getImpressora() == pedidoext.getParentImpressora() || pedidoext.getParentImpressora() != 0) {
                                currentparentid = pedidoext.getParentId();
                            }

                            // Writes the quantity, two spaces, then the description. With
                            // HideSingleQty a quantity of exactly 1 prints as a blank, so "2
                            // Bife" but "   Bife".
                            printlines += ((adapter.pedidosext.get(x).getQtd() == 1 && HideSingleQty) ? " " : nf.format(adapter.pedidosext.get(x).getQtd())) + "  " + adapter.pedidosext.get(x).getDescricao() + PosPrinter.LF;
                            if (!adapter.pedidosext.get(x).getComentario().isEmpty()) {
                                // Turns both CR/LF orders into the printer line feed, then puts "
                                // > " before every comment line. A two-line comment prints as two
                                // indented rows.
                                printlines += ("   > " + adapter.pedidosext.get(x).getComentario()).replace("\n\r",PosPrinter.LF).replace("\r\n",PosPrinter.LF).replace(PosPrinter.LF, PosPrinter.LF + "   > ") + PosPrinter.LF;
                            }
                        }
                    }
                }

                // Once at least one line counts, every still-open informative-centre line is
                // appended whether or not it is checked, so the ticket carries those notes.
                if (linechecked) {
                    for (int x = 0; x < adapter.pedidosext.size(); x++) {
                        Pedidoext pedidoext = adapter.pedidosext.get(x);
                        if (pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO && pedidoext.getStatus() != OrderStatus.DELIVERED && pedidoext.getStatus() != OrderStatus.FINISHED && pedidoext.getStatus() != OrderStatus.CANCELLED_MON && pedidoext.getStatus() != OrderStatus.CANCELLED_POS) {
                            printlines += ((pedidoext.getQtd() == 1 && HideSingleQty) ? " " : nf.format(pedidoext.getQtd())) + "  " + pedidoext.getDescricao() + PosPrinter.LF;
                            if (!pedidoext.getComentario().isEmpty()) {
                                printlines += ("   > " + pedidoext.getComentario()).replace("\n\r",PosPrinter.LF).replace("\r\n",PosPrinter.LF).replace(PosPrinter.LF, PosPrinter.LF + "   > ") + PosPrinter.LF;
                            }
                        }
                    }
                }

                // Outside take-away mode, a selection of only READY lines counts as empty here, so
                // the warning shows and nothing is printed or changed.
                if (!linechecked) {
                    Utils.showmessage(PedidoDetalheActivity.this, R.drawable.alert, R.string.Warning, R.string.NoItemsSelected, R.string.ok);
                    return;
                }

                // In take-away mode with delivery-without-ready disabled, any checked
                // non-informative line that is still open and not READY blocks the whole action.
                if (!EnableDeliverWithoutReady && Global.getInstance().isTakeAway) {
                    for (Pedidoext item: adapter.pedidosext) {
                        if (item.isChecked() && item.getTipoCentro() != TipoCentro.INFORMATIVO) {
                            if (item.getStatus() != OrderStatus.READY && item.getStatus() != OrderStatus.CANCELLED_MON && item.getStatus() != OrderStatus.CANCELLED_POS && item.getStatus() != OrderStatus.DELIVERED && item.getStatus() != OrderStatus.FINISHED) {
                                Toast.makeText(PedidoDetalheActivity.this, "Linhas do pedido ainda n\u00e3o est\u00e3o prontas.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }

                // Fetches the order again to print its current header data. If it is gone, nothing
                // happens and the screen stays open.
                final Pedido ped = Global.getInstance().adapter.getPedido(PedidoNum, PedidoImpressora);
                if (ped!=null) {
                    // Receives the whole adapter list, with its checked flags, and the prebuilt
                    // ticket text. The listener closes the activity only after the lines are
                    // marked ready.
                    setLinesReady(PedidoDetalheActivity.this, ped, adapter.pedidosext, printlines, new RepositoryManager.OnActionCompleteListener() {
                        @Override
                        public void OnActionComplete() {
                            finish();
                        }
                    });
                    Log.d("log", "Set lines ready");
                }
            }
        });

        final Button btncancellines = findViewById(R.id.button2);
        btncancellines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Permission comes from the prefAllowCancelLine preference read in onCreate.
                if (!AllowCancelLine) {
                    Toast.makeText(PedidoDetalheActivity.this, "Sem permiss\u00e3o para executar esta opera\u00e7\u00e3o.", Toast.LENGTH_SHORT).show();
                    return;
                }

                boolean linechecked = false;

                if (!adapter.pedidosext.isEmpty()) {
                    for (int x = 0; x < adapter.pedidosext.size(); x++) {
                        if (adapter.pedidosext.get(x).isChecked()) {
                            linechecked = true;
                        }
                    }
                }

                if (!linechecked) {
                    Utils.showmessage(PedidoDetalheActivity.this, R.drawable.alert, R.string.Warning, R.string.NoItemsSelected, R.string.ok);
                    return;
                }

                // The cancel is handed to the executor from RepositoryManager.getSerialExecutor()
                // with the full adapter list. finish() runs right after submission and does not
                // wait for the database call.
                RepositoryManager.getSerialExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        DB.cancelLinha(adapter.pedidosext);
                    }
                });
                Log.d("log","Delete Lines.");
                finish();
            }
        });

        // Start-line button; it follows the same check-then-submit pattern as cancel lines, but
        // calls setLinhaIniciada.
        final Button btninitlines = findViewById(R.id.button9);
        btninitlines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean linechecked = false;

                if (!adapter.pedidosext.isEmpty()) {
                    for (int x = 0; x < adapter.pedidosext.size(); x++) {
                        if (adapter.pedidosext.get(x).isChecked()) {
                            linechecked = true;
                        }
                    }
                }

                if (!linechecked) {
                    Utils.showmessage(PedidoDetalheActivity.this, R.drawable.alert, R.string.Warning, R.string.NoItemsSelected, R.string.ok);
                    return;
                }

                RepositoryManager.getSerialExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        DB.setLinhaIniciada(adapter.pedidosext);
                    }
                });
                Log.d("log","Init Lines.");
                finish();
            }
        });
        // The start-line button shows only when prefInitLine is on, since it defaults to false.
        if (!settings.getBoolean("prefInitLine", false)) {
            btninitlines.setVisibility(View.GONE);
        }

        Button btndelivery = findViewById(R.id.button1);
        btndelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Whole-order delivery checks every non-informative line, checked or not. One open
                // line that is not READY blocks it in take-away mode when delivery-without-ready
                // is off.
                if (!EnableDeliverWithoutReady && Global.getInstance().isTakeAway) {
                    for (Pedidoext item: adapter.pedidosext) {
                        if (item.getTipoCentro() != TipoCentro.INFORMATIVO) {
                            if (item.getStatus() != OrderStatus.READY && item.getStatus() != OrderStatus.CANCELLED_MON && item.getStatus() != OrderStatus.CANCELLED_POS && item.getStatus() != OrderStatus.DELIVERED && item.getStatus() != OrderStatus.FINISHED) {
                                Toast.makeText(PedidoDetalheActivity.this, "Linhas do pedido ainda n\u00e3o est\u00e3o prontas.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }

                // The finish() call is posted through runOnUiThread, so it runs on the UI thread
                // whichever thread invokes the listener.
                RepositoryManager.serviceReady(PedidoDetalheActivity.this, PedidoNum, PedidoImpressora, adapter.pedidosext, new RepositoryManager.OnActionCompleteListener() {
                    @Override
                    public void OnActionComplete() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                });


            }
        });

        Button btncancel1 = findViewById(R.id.button4);
        btncancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button has two roles: finishing the order while it waits for finalization,
                // otherwise deleting the whole order. Only the delete path checks AllowCancelLine.
                if (WaitingForFinalization) {
                    RepositoryManager.serviceFinish(PedidoDetalheActivity.this, PedidoNum, PedidoImpressora, new RepositoryManager.OnActionCompleteListener() {
                        @Override
                        public void OnActionComplete() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    });
                } else {

                    if (!AllowCancelLine) {
                        Toast.makeText(PedidoDetalheActivity.this, "Sem permiss\u00e3o para executar esta opera\u00e7\u00e3o.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RepositoryManager.serviceDelete(PedidoDetalheActivity.this, PedidoNum, PedidoImpressora, new RepositoryManager.OnActionCompleteListener() {
                        @Override
                        public void OnActionComplete() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });

        Button btnesgotado = findViewById(R.id.button5);
        btnesgotado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The out-of-stock action is gated by prefEnableEsgotados, read at click time
                // rather than from a cached field.
                if (!settings.getBoolean("prefEnableEsgotados", true)) {
                    Toast.makeText(PedidoDetalheActivity.this, "Sem permiss\u00e3o para executar esta opera\u00e7\u00e3o.", Toast.LENGTH_SHORT).show();
                    return;
                }

                boolean linechecked = false;

                if (!adapter.pedidosext.isEmpty()) {
                    for (int x = 0; x < adapter.pedidosext.size(); x++) {
                        if (adapter.pedidosext.get(x).isChecked()) {
                            linechecked = true;
                        }
                    }
                }

                if (!linechecked) {
                    Utils.showmessage(PedidoDetalheActivity.this, R.drawable.alert, R.string.Warning, R.string.NoItemsSelected, R.string.ok);
                    return;
                }

                // Passes the full adapter list with its checked flags. The activity closes without
                // waiting for the update.
                RepositoryManager.getSerialExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        DB.setProdutoEsgotado(adapter.pedidosext);
                    }
                });

                Log.d("log","Set lines out of stock.");
                finish();

            }
        });

        final Button btntransfer = findViewById(R.id.button7);

        // Transfer is disabled for centre 0.
        if (PedidoImpressora == 0) {
            btntransfer.setEnabled(false);
        } else {
            btntransfer.setEnabled(true);
        }

        btntransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!AllowTransferLine) {
                    Toast.makeText(PedidoDetalheActivity.this, "Sem permiss\u00e3o para executar esta opera\u00e7\u00e3o.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final Pedido ped = Global.getInstance().adapter.getPedido(PedidoNum, PedidoImpressora);

                boolean linechecked = false;

                if (!adapter.pedidosext.isEmpty()) {
                    for (int x = 0; x < adapter.pedidosext.size(); x++) {
                        if (adapter.pedidosext.get(x).isChecked()) {
                            linechecked = true;
                        }
                    }
                }

                if (!linechecked) {
                    Utils.showmessage(PedidoDetalheActivity.this, R.drawable.alert, R.string.Warning, R.string.NoItemsSelected, R.string.ok);
                    return;
                }

                // The transfer takes the order's own centre from ped.getImpressora() and the
                // adapter's lines. If the order can no longer be found, the click does nothing.
                if (ped!=null && !adapter.pedidosext.isEmpty()) {
                    RepositoryManager.serviceTransfer(PedidoDetalheActivity.this, ped.getImpressora(), adapter.pedidosext, true, new RepositoryManager.OnActionCompleteListener() {
                        @Override
                        public void OnActionComplete() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
        // Read-only hides the transfer button, but the take-away block below runs later and makes
        // it visible again.
        if (Global.getInstance().ReadOnly) {
            btntransfer.setVisibility(View.GONE);
        }

        // Take-away mode turns the transfer button into a print-summary button. The new listener
        // replaces the transfer one, since a view keeps only one click listener.
        if (Global.getInstance().isTakeAway) {
            btntransfer.setVisibility(View.VISIBLE);
            btntransfer.setText(R.string.printSummary);
            btntransfer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.printer,0,0,0);
            btntransfer.setEnabled(true);
            btntransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the order up with centre 0 rather than PedidoImpressora and prints all
                    // of that order's lines, not the adapter's list.
                    final Pedido ped = Global.getInstance().adapter.getPedido(PedidoNum, 0);
                    if (ped != null) {
                        RepositoryManager.INSTANCE.servicePrint(PedidoDetalheActivity.this, ped.getNumero(), ped.getPedidosext(), new RepositoryManager.OnActionCompleteListener() {
                            @Override
                            public void OnActionComplete() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }
            });

            // Take-away hides cancel-order, cancel-lines and start-lines. Ready and deliver are
            // relabelled, while their handlers stay the same.
            btncancel1.setVisibility(View.GONE);
            btncancellines.setVisibility(View.GONE);
            btninitlines.setVisibility(View.GONE);

            btnready.setText(R.string.btnLineDelivered);
            btndelivery.setText(R.string.btnPedDelivered);
        }

        // Runs after the take-away block, so when waiting for finalization only the relabelled
        // order button and the close button stay, whatever the mode.
        if (WaitingForFinalization) {
            btnready.setVisibility(View.GONE);
            btndelivery.setVisibility(View.GONE);
            btncancellines.setVisibility(View.GONE);
            btninitlines.setVisibility(View.GONE);
            btntransfer.setVisibility(View.GONE);
            btnesgotado.setVisibility(View.GONE);
            btncancel1.setVisibility(View.VISIBLE);
            btncancel1.setText(R.string.ClearRequests);
        }

        // This visibility check uses false as the default for prefEnableEsgotados, so the button
        // stays hidden unless the preference is set.
        if (!settings.getBoolean("prefEnableEsgotados", false)) {
            btnesgotado.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Enables the four line actions only while at least one line is checked. The check-all box is
     * shown when any line is checkable, and set INVISIBLE rather than GONE so the layout keeps its
     * space. In read-only mode it hides six action buttons on every call.
     */
    public void refreshUI() {
        boolean checked = adapter.getCheckedCount() > 0;
        boolean checkable = adapter.getCheckable() > 0;

        if (checkAll!=null) {
            if (checkable) {
                checkAll.setVisibility(View.VISIBLE);
            } else {
                checkAll.setVisibility(View.INVISIBLE);
            }
        }
        Button btnready = findViewById(R.id.button3);
        btnready.setEnabled(checked);

        Button btncancellines = findViewById(R.id.button2);
        btncancellines.setEnabled(checked);

        Button btnesgotado = findViewById(R.id.button5);
        btnesgotado.setEnabled(checked);

        Button btninitlines = findViewById(R.id.button9);
        btninitlines.setEnabled(checked);

        if (Global.getInstance().ReadOnly) {
            findViewById(R.id.button3).setVisibility(View.GONE);
            findViewById(R.id.button2).setVisibility(View.GONE);
            findViewById(R.id.button5).setVisibility(View.GONE);
            findViewById(R.id.button9).setVisibility(View.GONE);
            findViewById(R.id.button1).setVisibility(View.GONE);
            findViewById(R.id.button4).setVisibility(View.GONE);
        }

    }

    /**
     * Prints a ready or delivered ticket to the primary printer and to each secondary printer
     * assigned to this centre, then marks the lines ready. If any printer reports errors, the
     * lines are not marked and the listener is not called, so the activity stays open.
     */
    private void setLinesReady(Activity mContext, final Pedido ped, final ArrayList<Pedidoext> lines, final String printlines, final RepositoryManager.OnActionCompleteListener listener) {
        // get printers
        SharedPreferences preferencesManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The primary printer is used only when prefPrintEnable is on, and it defaults to off.
        final boolean primaryPrinterEnabled = preferencesManager.getBoolean("prefPrintEnable", false);

        Date nowDate = new Date();
        // Both times print as zero-padded local HH:MM:SS, so 9:05:03 becomes "09:05:03". dini is
        // the order start time and dfim is now.
        String dini = String.format("%02d:%02d:%02d", ped.getInicio().getHours(), ped.getInicio().getMinutes(), ped.getInicio().getSeconds());
        String dfim = String.format("%02d:%02d:%02d", nowDate.getHours(), nowDate.getMinutes(), nowDate.getSeconds());

        Date nowdatetime = new Date();
        // A full date and time for the ticket footer.
        SimpleDateFormat formatterdatetime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final String dprint = formatterdatetime.format(nowdatetime);

        String centroprodutotmp = "";

        // Takes the description of the first centre whose code matches PedidoImpressora. If none
        // matches, the centre line on the ticket is empty.
        for (CentroProducao tempimp : Global.getInstance().AllCentros) {
            if (tempimp.getCodigo() != PedidoImpressora) {
                continue;
            }

            centroprodutotmp = tempimp.getDescricao();
            break;
        }
        final String centroproduto = centroprodutotmp;

        // keep only the secondary printers assigned to this production centre
        List<PrinterConfig> secondaryPrinters0 = Global.INSTANCE.getSecondaryPrinters(mContext);
        Set<PrinterConfig> filteredSet = new LinkedHashSet<>();

        // Each config lists centre codes as strings, compared against PedidoImpressora as text.
        // The LinkedHashSet adds a config only once even when it lists the centre twice, and keeps
        // the configs in order.
        for (PrinterConfig config : secondaryPrinters0) {
            for (String item : config.getCentrosProd()) {
                if (String.valueOf(PedidoImpressora).equals(item)) {
                    filteredSet.add(config);
                }
            }
        }
        // Refills the returned list itself with only the matching configs.
        secondaryPrinters0.clear();
        secondaryPrinters0.addAll(filteredSet);
        final List<PrinterConfig> secondaryPrinters = secondaryPrinters0;

        // With no primary printer and no matching secondary printer, nothing is printed: the lines
        // are marked ready at once and the listener runs on the UI thread.
        if (!primaryPrinterEnabled && secondaryPrinters.size() <= 0 ) {
            RepositoryManager.executeLinesReadyAction(mContext, lines, new RepositoryManager.OnActionCompleteListener() {
                @Override
                public void OnActionComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.OnActionComplete();
                        }
                    });
                }
            }, ped, null);
            return;
        }

        // The dialog cannot be cancelled and stays up until all printers have been tried.
        final ProgressDialog pd = new ProgressDialog(mContext);
        pd.setTitle(R.string.Printing);
        pd.setMessage(mContext.getResources().getString(R.string.PrintingMsg));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        // Showing the dialog as not focusable, copying the activity's system UI visibility, then
        // clearing the flag keeps the dialog from bringing back the system bars the fullscreen
        // activity hides.
        if (pd.getWindow() != null) {
            pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            pd.show();
            pd.getWindow().getDecorView().setSystemUiVisibility(mContext.getWindow().getDecorView().getSystemUiVisibility());
            pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            pd.show();
        }

        // Unlike the title, this label uses a space separator and includes the table name.
        final String mesadescr =  Utils.getMesaDescription(ped.getMesa()," ",ped.getIntegrador(), ped.getNomeMesa());

        final String dini1 = dini;
        final String dfim1 = dfim;

        // Printing runs as one task on the serial executor, and the results are passed back with
        // runOnUiThread.
        RepositoryManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {

                // Take-away tickets say "Entregue" and other tickets say "Servido"; the same word
                // is used in the banner and the time line.
                String pedidoEstado = Global.getInstance().isTakeAway ? "Entregue" : "Servido";
                int printErrors = 0;
                PosPrinter printer;

                // Index 0 is the primary printer and indexes 1 to n are the secondary printers, so
                // two secondaries give i = 0, 1, 2. Disabled printers are skipped and add no
                // errors.
                for (int i = 0; i < secondaryPrinters.size() + 1; i++) {
                    if (i == 0) {
                        if (!primaryPrinterEnabled) {
                            continue;
                        }
                        printer = new PosPrinter(mContext, true);
                    } else {
                        PrinterConfig config = secondaryPrinters.get(i-1);
                        if (!config.enabled) {
                            continue;
                        }
                        printer = new PosPrinter(mContext, config);
                    }

                    printer.setFontBold();
                    printer.write(mesadescr + PosPrinter.LF);
                    if (!ped.zonaNome.isEmpty()) {
                        printer.write(ped.zonaNome + PosPrinter.LF);
                    }
                    printer.setFontBig();
                    printer.write("## " + pedidoEstado.toUpperCase() + " ##" + PosPrinter.LF);
                    printer.setFontBold();
                    printer.write(centroproduto + PosPrinter.LF);
                    printer.write("Pedido #" + String.valueOf(ped.getNumero()) + PosPrinter.LF);
                    printer.setFontNormal();
                    if (ped.getId_externo()!=null && !ped.getId_externo().isEmpty()) {
                        String orderNum = ped.getId_externo().trim();
                        // remove left digits
                        if (orderNum.length() > Global.getInstance().OrderNumberDigits && Global.getInstance().OrderNumberDigits > 0) {
                            orderNum = orderNum.substring(orderNum.length() - Global.getInstance().OrderNumberDigits);
                        }
                        // The external id is prefixed with the upper-cased integrator name, or
                        // "EXT" when there is none.
                        printer.write("Pedido Externo: " + ((ped.getIntegrador()!=null && ped.getIntegrador().length()>0) ? ped.getIntegrador().toUpperCase() : "EXT") + " " + orderNum + PosPrinter.LF);
                    }
                    printer.write("Pedido por: " + ped.getNomeEmpregado() + PosPrinter.LF);
                    printer.setFontSmall();
                    printer.write("Pedido as: " + dini1 + PosPrinter.LF);
                    printer.write(pedidoEstado + " as: " + dfim1 + PosPrinter.LF);
                    printer.write(PosPrinter.LF);
                    printer.setFontNormal();
                    printer.write(printlines + PosPrinter.LF);
                    printer.write(PosPrinter.LF);
                    printer.setFontSmall();
                    printer.write(dprint + PosPrinter.LF);
                    printer.cutPaper();
                    printer.closePort();
                    // Each printer's error count is added after its port is closed, so one failing
                    // printer does not stop the others from printing.
                    printErrors += printer.getErrors();
                }

                final int printErrorsCount = printErrors;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The dismiss is guarded and wrapped in a try, since the dialog or its
                            // window may already be gone.
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Any print error shows an alert instead of marking the lines, so the
                        // operator can retry with the same selection.
                        if (printErrorsCount > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setIcon(R.drawable.alert);
                            builder.setTitle(R.string.PrinterErrorTitle);
                            builder.setMessage(R.string.PrinterError);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (dialog != null) {
                                                try {
                                                    dialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            // Uses the same not-focusable sequence as the progress dialog so the
                            // alert keeps the fullscreen system UI.
                            if (alert.getWindow() != null) {
                                alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                alert.show();
                                alert.getWindow().getDecorView().setSystemUiVisibility(mContext.getWindow().getDecorView().getSystemUiVisibility());
                                alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            } else {
                                alert.show();
                            }
                        } else {
                            // Only after every printer succeeds are the lines marked ready. The
                            // caller's listener then runs on the UI thread, which closes the
                            // activity.
                            RepositoryManager.executeLinesReadyAction(mContext, lines, new RepositoryManager.OnActionCompleteListener() {
                                @Override
                                public void OnActionComplete() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.OnActionComplete();
                                        }
                                    });
                                }
                            }, ped, null);

                        }
                    }
                });
            }
        });
    }

}
