/*
 * Drives the order monitor screen: it lays out orders in a RecyclerView whose layout manager and
 * adapter are picked from saved settings and from Global's grouping mode, and it handles the taps
 * the adapters report through OrderClickListener. New order lists arrive through onNewDataLoaded,
 * which may play a notification sound, regenerates per-order content, replaces
 * Global.getInstance().pedidos and then refreshes the list through updateUI. A timer Runnable on
 * mHandler redraws the visible cards every five seconds. The shared isPressed flag pauses that
 * timer and blocks clicks while a touch or a queued action is in progress. Tap actions that write
 * to the database run on RepositoryManager's serial executor and hop back to the UI thread for
 * dialogs, and onResume rebuilds the adapter when the settings that shape the list have changed.
 */
package com.dorririx.zmonitor2.activity.monitor;

import android.app.Dialog;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.action.OrderSummaryFragment;
import com.dorririx.zmonitor2.activity.action.PedidoDetalheActivity;
import com.dorririx.zmonitor2.activity.action.ResumoPedidosActivity;
import com.dorririx.zmonitor2.screens.setQty.SetQtyActivity;
import com.dorririx.zmonitor2.screens.settings.SettingsActivity;
import com.dorririx.zmonitor2.adapter.MonitorAdapter;
import com.dorririx.zmonitor2.adapter.OrderClickListener;
import com.dorririx.zmonitor2.adapter.SingleOrderRecyclerViewAdapter;
import com.dorririx.zmonitor2.adapter.TableGroupRecyclerViewAdapter;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.User;
import com.dorririx.zmonitor2.printer.PosPrinter;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.RecyclerViewPositionHelper;
import com.dorririx.zmonitor2.util.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * isPressed, mHandler, settings, DB, activityLauncher and settingsLauncher are inherited rather
 * than declared here; isPressed is a static of MonitorBaseActivity, so every handler below reads
 * and writes the same flag.
 */
public class MonitorRecyclerActivity extends MonitorBaseActivity implements OrderClickListener {
    private static final long TIMER_REFRESH_INTERVAL = 5000L;
    RecyclerView recyclerView;
    /**
     * The current adapter, replaced by recreateAdapter and mirrored into
     * Global.getInstance().adapter, which is where the click handlers call getPedido to find an
     * order.
     */
    MonitorAdapter adapter;
    TextView StatusText;
    TextView clock;
    ImageView StatusLed;
    /**
     * Read only in initialize; neither onResume nor recreateAdapter rereads it. When false, the
     * summary panel stays hidden and the summary action opens ResumoPedidosActivity instead.
     */
    boolean prefShowSummaryPanel = false;
    View panelResumo;
    /**
     * Non-null only while the fragment is attached to panelResumo; toggleSummaryPanel sets it back
     * to null after removing it, so the next show adds a fresh instance.
     */
    OrderSummaryFragment orderSummaryFragment;

    // Variáveis para rastrear configurações atuais
    private int currentNumCols = -1;
    /**
     * All three start at -1, a value the parsed settings never keep, so they cannot match before
     * initialize stores real values. checkAndRecreateAdapterIfNeeded compares against them, and
     * recreateAdapter refreshes them after each rebuild.
     */
    private int currentPrefPedOrder = -1;
    private int currentGroupByOrder = -1;

    /**
     * Attached to the custom status view in the action bar, so tapping the LED, status text or
     * clock calls restartApp.
     */
    View.OnClickListener statusClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            restartApp();
        }
    };
    /**
     * Formats the server date for the clock as 24-hour hours and minutes, e.g. 14:07. It is only
     * used inside runOnUiThread blocks, so a single shared SimpleDateFormat instance is enough.
     */
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    /**
     * When true and the adapter is in single-order mode, timerUpdater regenerates each visible
     * order's content on every tick instead of only rebinding it; initialize forces it off
     * whenever Global.agruparqtd is set.
     */
    boolean linetimer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize runs, because initialize looks up panelResumo,
        // recyclerView and mainBG-related views by id.
        setContentView(R.layout.activity_monitor_recycler);

        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();

        // Setup status in Action Bar.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(true);

            // Inflated with a null parent because it is handed to the action bar as its custom
            // view below; the status and clock fields stay null when there is no action bar.
            RelativeLayout StatusView = (RelativeLayout) getLayoutInflater().inflate(R.layout.status_layout, null);
            if (StatusView != null) {
                StatusView.setOnClickListener(statusClick);
                StatusLed = StatusView.findViewById(R.id.statusLed);
                StatusText = StatusView.findViewById(R.id.lblStatus);
                clock = StatusView.findViewById(R.id.time);
                // prefClientTime defaults to true, so the clock shows unless that setting was
                // turned off.
                boolean time_visible = settings.getBoolean("prefClientTime", true);
                if (time_visible) {
                    clock.setVisibility(View.VISIBLE);
                } else {
                    clock.setVisibility(View.GONE);
                }

                supportActionBar.setCustomView(StatusView);
            }
        }

        panelResumo = findViewById(R.id.panelResumo);
        recyclerView = findViewById(R.id.recyclerView);

        prefShowSummaryPanel = settings.getBoolean("prefShowSummaryPanel", false);
        int NumCols;
        // prefNumCols is stored as a string; unparsable text and the stored default of -1 both end
        // up as 4 columns after the check below.
        try {
            NumCols = Integer.parseInt(settings.getString("prefNumCols", "-1"));
        } catch (Exception e) {
            e.printStackTrace();
            NumCols = -1;
        }

        if (NumCols == -1)
            NumCols = 4;

        // prefPedOrder picks the layout manager: 0 is a GridLayoutManager with NumCols spans, 2 a
        // vertical StaggeredGridLayoutManager with NumCols spans, and 1 a column-direction Flexbox
        // layout that does not take NumCols. The same prefPedOrder == 1 flag is passed to the
        // adapter.
        int prefPedOrder = Integer.parseInt(settings.getString("prefPedOrder", "0"));

        if (prefPedOrder == 0) {
            //AUTO
            GridLayoutManager glm = new GridLayoutManager(this, NumCols);
            recyclerView.setLayoutManager(glm);
        }
        if (prefPedOrder == 2) {
            //HORIZONTAL
            StaggeredGridLayoutManager sgm = new StaggeredGridLayoutManager(NumCols, StaggeredGridLayoutManager.VERTICAL);
            // With GAP_HANDLING_NONE the staggered grid does not shuffle items to close gaps left
            // by spans of uneven height.
            sgm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(sgm);
        }
        if (prefPedOrder == 1) {
            //VERTICAL
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
            flexboxLayoutManager.setFlexDirection(FlexDirection.COLUMN);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            recyclerView.setLayoutManager(flexboxLayoutManager);
        }

        // GroupByOrder selects the adapter class: 0 builds SingleOrderRecyclerViewAdapter and 1
        // TableGroupRecyclerViewAdapter, both given the column count and the Flexbox flag.
        if (Global.getInstance().GroupByOrder == 0) {
            adapter = new SingleOrderRecyclerViewAdapter(this, NumCols, prefPedOrder == 1);
        }
        if (Global.getInstance().GroupByOrder == 1) {
            adapter = new TableGroupRecyclerViewAdapter(this, NumCols, prefPedOrder == 1);
        }
        ((MonitorAdapter) adapter).setClickListener(this);
        recyclerView.setAdapter((RecyclerView.Adapter) adapter);
        // Item animations are off; the timer calls notifyItemChanged every few seconds, and a
        // default animator would run a change animation on each of those rebinds.
        recyclerView.setItemAnimator(null);

        // Publishing the adapter globally lets the click handlers look orders up through
        // Global.getInstance().adapter.getPedido.
        Global.getInstance().adapter = adapter;

        linetimer = settings.getBoolean("prefLineTimer", false) && !Global.getInstance().agruparqtd;

        // onTouch returns false, so the RecyclerView still scrolls and delivers item clicks while
        // the listener tracks isPressed.
        recyclerView.setOnTouchListener(this::onTouch);

        // Armazenar valores iniciais
        currentNumCols = NumCols;
        currentPrefPedOrder = prefPedOrder;
        currentGroupByOrder = Global.getInstance().GroupByOrder;
    }

    /**
     * Each run redraws only what is on screen, then reschedules itself 5000 ms later; removing
     * pending callbacks first keeps at most one pending tick on mHandler. While isPressed is true
     * the redraw is skipped but the reschedule still happens, so the chain keeps going.
     */
    Runnable timerUpdater = new Runnable() {
        public void run() {
            if (!isPressed) {
                try {
                    // The helper is created for the current recyclerView on every tick, so it
                    // follows a layout manager swapped in by recreateAdapter.
                    RecyclerViewPositionHelper lm = RecyclerViewPositionHelper.createHelper(recyclerView);

                    // Find first and last visible item positions
                    int firstVisibleItem = lm.findFirstVisibleItemPosition();
                    int lastVisibleItem = lm.findLastVisibleItemPosition();
                    Log.d("TimerUpdate", "Updating timers from " + firstVisibleItem + " to " + lastVisibleItem + ".");

                    // -1 from either lookup means no visible position was found, and the whole
                    // adapter is refreshed instead.
                    if (firstVisibleItem != -1 && lastVisibleItem != -1) {
                        // Iterate over visible items and update them
                        for (int x = firstVisibleItem; x <= lastVisibleItem; x++) {
                            // Content is regenerated only with line timers on in single-order
                            // mode. Position x is used directly as an index into
                            // Global.getInstance().pedidos, and the size check skips positions
                            // past the end of that list, e.g. after it shrank.
                            if (linetimer && Global.getInstance().GroupByOrder == 0) {
                                // checking list boundary
                                if (x < Global.getInstance().pedidos.size()) {
                                    Pedido p = Global.getInstance().pedidos.get(x);
                                    if (p != null) {
                                        // Regenerate pedidoext list
                                        adapter.generateContent(p);
                                    }
                                }
                            }
                            // Update only the visible items
                            adapter.notifyItemChanged(x);
                        }
                    } else {
                        //Fallback case where no visible items are found, update all.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mHandler.removeCallbacks(timerUpdater);
            mHandler.postDelayed(timerUpdater, 5000);
        }
    };

    /**
     * A press or drag sets the shared isPressed flag and cancels the pending tick so cards are not
     * rebound under the finger. Lifting or cancelling clears the flag and schedules the next tick
     * 5000 ms out rather than immediately.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                MonitorBaseActivity.isPressed = false;
                mHandler.removeCallbacks(timerUpdater);
                mHandler.postDelayed(timerUpdater, 5000);
            } else if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
                MonitorBaseActivity.isPressed = true;
                mHandler.removeCallbacks(timerUpdater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("GridTouchEvent", "TouchEvent: " + ev.getAction() + " isPressed=" + isPressed);
        // Returning false leaves the event for the RecyclerView's own scrolling and child click
        // handling.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Forces the options menu to be prepared again the next time it is shown.
        invalidateOptionsMenu();
        setBackground();

        // SEMPRE verificar e recriar se necessário após retornar
        checkAndRecreateAdapterIfNeeded();

        // updateUI runs after any rebuild, so a new adapter gets the current order list.
        // recreateAdapter posts through runOnUiThread, which runs at once on the main thread, so
        // the rebuild has finished by this point.
        this.updateUI();

        // Restarts the timer chain with an immediate tick, which also happens when
        // onOptionsItemSelected calls onResume directly after a cancelled login.
        startTimerUpdater();
    }

    /**
     * Re-reads the three values that shape the list, with the same parsing and defaults as
     * initialize, and rebuilds only when one differs. For example, prefNumCols changed from "4" to
     * "6" gives 6 != 4 and a full recreateAdapter, while unchanged values keep the existing
     * adapter.
     */
    private void checkAndRecreateAdapterIfNeeded() {
        int NumCols;
        try {
            NumCols = Integer.parseInt(settings.getString("prefNumCols", "-1"));
        } catch (Exception e) {
            e.printStackTrace();
            NumCols = -1;
        }
        if (NumCols == -1) NumCols = 4;

        int prefPedOrder = Integer.parseInt(settings.getString("prefPedOrder", "0"));
        int groupByOrder = Global.getInstance().GroupByOrder;

        // Recriar adapter se as configurações mudaram
        if (NumCols != currentNumCols ||
                prefPedOrder != currentPrefPedOrder ||
                groupByOrder != currentGroupByOrder) {
            Log.d("MonitorRecycler", "Configurações alteradas - recriando adapter");
            recreateAdapter();
        }
    }

    /**
     * An empty prefBackgroundLogo leaves mainBG unchanged. Otherwise Glide loads the saved URI,
     * showing R.drawable.background while loading and if the load fails. The catch covers a
     * synchronous throw during parsing or request setup by setting the default drawable directly.
     */
    public void setBackground() {
        // Carregar logo de fundo.
        ImageView mainBG = findViewById(R.id.mainBG);
        if (mainBG != null) {
            try {
                String uriString = settings.getString("prefBackgroundLogo", "");

                if (!uriString.isEmpty()) {
                    Uri backgroundUri = Uri.parse(uriString);
                    RequestOptions requestOptions = new RequestOptions()
                            .placeholder(R.drawable.background)
                            .error(R.drawable.background);
                    Glide.with(this)
                            .load(backgroundUri)
                            .apply(requestOptions)
                            .into(mainBG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainBG.setImageResource(R.drawable.background);
            }
        }
    }

    /**
     * Shows or hides the summary fragment and stores the choice in isSummaryPanelVisible, which
     * updateUI and recreateAdapter read back on each refresh. Showing when the fragment already
     * exists only reloads its orders, so repeated refreshes do not stack fragments. Hiding removes
     * the fragment and clears the field. With prefShowSummaryPanel off, the panel is just kept
     * hidden and the stored flag is left as it was.
     */
    private void toggleSummaryPanel(boolean visible) {
        try {
            if (prefShowSummaryPanel) {
                if (visible) {
                    // The choice is saved before the fragment transaction, so it is kept even if
                    // the transaction throws and is caught below.
                    settings.edit().putBoolean("isSummaryPanelVisible", true).apply();
                    if (orderSummaryFragment == null) {
                        orderSummaryFragment = OrderSummaryFragment.newInstance(false);
                        panelResumo.setVisibility(View.VISIBLE);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.panelResumo, orderSummaryFragment)
                                .commit();
                    } else
                        orderSummaryFragment.reloadOrders();
                } else {
                    panelResumo.setVisibility(View.GONE);
                    settings.edit().putBoolean("isSummaryPanelVisible", false).apply();

                    if (orderSummaryFragment != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(orderSummaryFragment)
                                .commit();
                        orderSummaryFragment = null;
                    }
                }
            } else
                panelResumo.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while isPressed is set, e.g. while a timer or quantity action is still queued.
     * Otherwise the order's number, printer, table, seat, employee, notes and
     * cancelled-awaiting-finalization flag go as extras to PedidoDetalheActivity.
     */
    @Override
    public void onItemClick(View view, Pedido p) {
        Log.d("MonitorCallback", "onItemClick()");

        if (isPressed)
            return;

        if (p != null) {
            Intent i = new Intent(this, PedidoDetalheActivity.class);
            i.putExtra("waitingForFinalization", p.isCancelledAndWaitingForFinalization());

            i.putExtra("pedidonum", p.getNumero());
            i.putExtra("pedidoimpressora", p.getImpressora());

            i.putExtra("mesa", p.getMesa());
            i.putExtra("lugar", p.getLugar());
            i.putExtra("emp", p.getNomeEmpregado());
            i.putExtra("obs", p.getObservacoes());

            startActivity(i);
        }
    }

    /**
     * DB.getSuspensos runs on the serial executor with the line's table, seat and printer, off the
     * UI thread. A non-empty result is shown in a message dialog posted back to the UI thread, but
     * only if the order is still found in the current adapter. This handler does not set
     * isPressed, though it clears it when done.
     */
    @Override
    public void onSuspendedClick(View view, Pedidoext p) {
        Log.d("MonitorCallback", "onSuspendedClick()");

        if (isPressed)
            return;

        // Attempt getting line objects..
        if (p != null) {
            RepositoryManager.getSerialExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    String suspensos = DB.getSuspensos(p.getMesa(), p.getLugar(), p.getImpressora());
                    if (!suspensos.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Show dialog informing
                                int num = p.getImpressora();
                                // getPedido is called with printer 0 in take-away mode, as in
                                // onItemTimerClick, and the dialog title then leaves out the
                                // production centre name.
                                if (Global.getInstance().isTakeAway)
                                    num = 0;
                                Pedido ped = Global.getInstance().adapter.getPedido(p.getNumero(), num);
                                if (ped != null) {
                                    String mesaStr = Utils.getMesaDescription(ped.getMesa(), "-", ped.getIntegrador());
                                    if (Global.getInstance().isTakeAway)
                                        Utils.showmessage(MonitorRecyclerActivity.this, R.drawable.ic_info, "Suspensos" + "   " + mesaStr, suspensos, R.string.ok);
                                    else
                                        Utils.showmessage(MonitorRecyclerActivity.this, R.drawable.ic_info, "Suspensos" + "   " + mesaStr + "   (" + Global.getCentroNome(p.getImpressora()) + ")", suspensos, R.string.ok);
                                }
                            }
                        });
                    }

                    // Cleared from the executor thread once the lookup is done, whether or not a
                    // dialog was posted.
                    MonitorBaseActivity.isPressed = false;
                }
            });
        }
    }

    /**
     * Sets isPressed before anything else, even for a null line, so the timer skips redraws and
     * other taps are ignored. After 250 ms it opens SetQtyActivity for the line's consumption id
     * through activityLauncher. The flag is not cleared in this method; a later touch release in
     * onTouch or another handler resets it.
     */
    @Override
    public void onQtdClick(View view, Pedidoext p) {
        Log.d("MonitorCallback", "onQtdClick()");
        isPressed = true;
        if (p != null) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(MonitorRecyclerActivity.this, SetQtyActivity.class);
                            i.putExtra("id_cons", p.getIdCons());
                            activityLauncher.launch(i);
                        }
                    }, 250);
        }
    }

    /**
     * Read-only mode returns before anything changes. Otherwise, after a 500 ms delay on the main
     * thread, the tapped line is marked checked and every checked line of the card that is not
     * already READY (every checked line in take-away mode) is gathered into a ticket text. If at
     * least one line qualified and its order is still in the adapter, the database update and
     * optional ticket print run on the serial executor.
     */
    @Override
    public void onItemTimerClick(View view, Pedidoext p, ArrayList<Pedidoext> lines) {
        Log.d("MonitorCallback", "onItemTimerClick()");

        if (Global.getInstance().ReadOnly)
            return;

        isPressed = true;
        // Quantities print with at most three decimals and no trailing zeros, e.g. 2.5 prints as
        // 2.5 and 3.0 as 3.
        DecimalFormat df = new DecimalFormat("##.###");

        // Set as ready
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tapped line is checked inside the delayed block, so the loop below counts it
                // even if it was not checked before the tap.
                p.setChecked(true);

                boolean ret = false;
                String lineDesc = "";
                int lastParentcode = 0;
                if (!lines.isEmpty()) {
                    for (int x = 0; x < lines.size(); x++) {
                        if (lines.get(x).isChecked() && (lines.get(x).getStatus() != OrderStatus.READY || Global.getInstance().isTakeAway)) {
                            Pedidoext lpedido = lines.get(x);
                            // A parent item's description is written once as a header when the
                            // line goes to a different printer than its parent and the parent has
                            // a printer; lastParentcode stops it repeating. For example, two
                            // children of parent 7 routed away from the parent's printer 3 print
                            // the parent description once, then both lines.
                            if (lpedido.getImpressora() != lpedido.getParentImpressora() && lpedido.getParentImpressora() != 0 && lastParentcode != lpedido.getParentId()) {
                                lastParentcode = lpedido.getParentId();
                                lineDesc += lpedido.getParentDesc() + PosPrinter.LF;
                            } else if (lpedido.getImpressora() == lpedido.getParentImpressora() || lpedido.getParentImpressora() != 0)
                                lastParentcode = lpedido.getParentId();

                            // A quantity of exactly 1 prints as a single blank, others through df,
                            // followed by two spaces and the description.
                            lineDesc += (lines.get(x).getQtd() == 1 ? " " : df.format(lines.get(x).getQtd())) + "  " + lines.get(x).getDescricao() + PosPrinter.LF;
                            // Comment text has CR/LF pairs in either order turned into
                            // PosPrinter.LF, and then every line break gets the "   > " indent, so
                            // multi-line comments stay indented under their item.
                            if (!lines.get(x).getComentario().isEmpty())
                                lineDesc += "   > " + lines.get(x).getComentario().replace("\n\r", PosPrinter.LF).replace("\r\n", PosPrinter.LF).replace(PosPrinter.LF, PosPrinter.LF + "   > ") + PosPrinter.LF;
                            ret = true;
                        }
                    }
                }

                // ret is true only when at least one line qualified; otherwise nothing is written
                // or printed, but isPressed is still cleared below.
                if (ret) {
                    final Pedido ped = Global.getInstance().adapter.getPedido(p.getNumero(), Global.getInstance().isTakeAway ? 0 : p.getImpressora());
                    if (ped != null) {
                        final String where;
                        if (Global.getInstance().isTakeAway) {
                            where = "Entregue";
                        } else {
                            where = "Servido";
                        }
                        // Production centre name for the order's printer code, found by a linear
                        // scan of AllCentros; it stays empty when no centre matches.
                        String centro = "";
                        for (CentroProducao cp : Global.getInstance().AllCentros)
                            if (cp.getCodigo() == ped.getImpressora()) {
                                centro = cp.getDescricao();
                                break;
                            }

                        // centro and lineDesc are reassigned above, so final copies are needed for
                        // the anonymous Runnable to capture them.
                        final String finalcentro = centro;
                        final String finallineDesc = lineDesc;
                        RepositoryManager.getSerialExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean print = settings.getBoolean("prefPrintEnable", false);
                                final Boolean printTickets = print;

                                Date d = new Date();
                                // Both times are zero-padded as hh:mm:ss, e.g. 9:5:3 becomes
                                // 09:05:03; pedidoas is the order's start time, and as is the
                                // device time when the ticket is built.
                                String pedidoas = String.format("%02d:%02d:%02d", ped.getInicio().getHours(), ped.getInicio().getMinutes(), ped.getInicio().getSeconds());
                                String as = String.format("%02d:%02d:%02d", d.getHours(), d.getMinutes(), d.getSeconds());
                                String lugar = Utils.getMesaDescription(ped.getMesa(), " ", ped.getIntegrador(), ped.getNomeMesa());

                                try {
                                    // The database update comes before printing. In take-away mode
                                    // the lines are set to DELIVERED instead of ready, and an
                                    // exception here skips the print and onUpdateTimers.
                                    if (!Global.getInstance().isTakeAway)
                                        DB.setLinhaPronta(lines);
                                    else
                                        DB.setLinhaEntregueTakeAway(lines, OrderStatus.DELIVERED);

                                    // Prints only when prefPrintEnable is on, in this order: a big
                                    // banner such as ## SERVIDO ##, then the centre, the table, an
                                    // optional zone, the order number, the external id, the
                                    // employee, the start and finish times and the line text. The
                                    // paper is then cut and the port closed.
                                    if (printTickets) {
                                        PosPrinter printer = new PosPrinter(MonitorRecyclerActivity.this, true);
                                        printer.setFontBig();
                                        printer.write("## " + where.toUpperCase() + " ##" + PosPrinter.LF);
                                        printer.setFontBold();
                                        printer.write(finalcentro + PosPrinter.LF);
                                        printer.setFontBold();
                                        printer.write(lugar + PosPrinter.LF);
                                        if (!ped.zonaNome.isEmpty())
                                            printer.write(ped.zonaNome + PosPrinter.LF);
                                        printer.write("Pedido #" + ped.getNumero() + PosPrinter.LF);
                                        printer.setFontNormal();
                                        if (ped.getId_externo() != null && !ped.getId_externo().isEmpty()) {
                                            String pedidoId = ped.getId_externo().trim();
                                            // Long external ids are cut to their last
                                            // OrderNumberDigits characters when that setting is
                                            // positive, e.g. "ABC123456" with 4 digits prints as
                                            // "3456"; shorter ids, or a setting of 0, print in
                                            // full.
                                            if (pedidoId.length() > Global.getInstance().OrderNumberDigits && Global.getInstance().OrderNumberDigits > 0) {
                                                int from = pedidoId.length() - Global.getInstance().OrderNumberDigits;
                                                pedidoId = pedidoId.substring(from);
                                            }
                                            // The integrator name is uppercased as a prefix, or
                                            // EXT is used when it is null or empty.
                                            printer.write("Pedido Externo: " + (ped.getIntegrador() != null && ped.getIntegrador().length() > 0 ? ped.getIntegrador().toUpperCase() : "EXT") + " " + pedidoId + PosPrinter.LF);
                                        }

                                        printer.write("Pedido por: " + ped.getNomeEmpregado() + PosPrinter.LF);
                                        printer.setFontSmall();
                                        printer.write("Pedido as: " + pedidoas + "  " + where + " as: " + as + PosPrinter.LF);
                                        printer.write(PosPrinter.LF);
                                        printer.setFontNormal();
                                        printer.write(finallineDesc + PosPrinter.LF);
                                        printer.cutPaper();
                                        printer.closePort();
                                    }

                                    // onUpdateTimers only refreshes the clock text; it does not
                                    // reload orders.
                                    onUpdateTimers();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        Log.d("log", "Set lines ready");
                    }
                }

                // Cleared on the main thread right after the work is queued, before the database
                // update has run.
                MonitorBaseActivity.isPressed = false;
            }
        }, 500);
    }

    /**
     * Read-only mode returns at once. Otherwise, after 250 ms, the tapped line alone is marked
     * checked and sent to DB.setLinhaIniciada on the serial executor. isPressed is cleared on the
     * main thread as soon as that work is queued.
     */
    @Override
    public void onItemStartProductionClick(View view, Pedidoext p, ArrayList<Pedidoext> lines) {
        Log.d("MonitorCallback", "onItemStartProductionClick()");
        if (Global.getInstance().ReadOnly)
            return;

        isPressed = true;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                RepositoryManager.getSerialExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        p.setChecked(true);
                        ArrayList<Pedidoext> list = new ArrayList<Pedidoext>();
                        list.add(p);
                        DB.setLinhaIniciada(list);
                    }
                });


                MonitorBaseActivity.isPressed = false;
            }
        }, 250);
    }

    /**
     * Callable from any thread: it stores the status globally and updates the action-bar LED and
     * text on the UI thread. ONLINE appends the average response time when it is above zero, e.g.
     * "(~350ms)" after the Online string. An average over 4000 swaps the LED to the unknown image,
     * while the text still reads online.
     */
    @Override
    public void setStatus(final Status status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The global status is updated even when StatusLed and StatusText are null, which
                // is the case when initialize found no action bar.
                Global.getInstance().ConnectionStatus = status;

                if (StatusLed != null && StatusText != null) {
                    switch (status) {
                        case ONLINE: {
                            StatusLed.setImageResource(R.drawable.status_ok);
                            if (avgTime > 4000)
                                StatusLed.setImageResource(R.drawable.status_unknown);
                            if (avgTime > 0)
                                StatusText.setText(getString(R.string.Online) + " (~" + avgTime + "ms)");
                            else
                                StatusText.setText(getString(R.string.Online));
                        }
                        break;
                        case OFFLINE: {
                            StatusLed.setImageResource(R.drawable.status_off);
                            StatusText.setText(R.string.Offline);
                        }
                        break;
                        case LOADING: {
                            StatusLed.setImageResource(R.drawable.status_unknown);
                            StatusText.setText(R.string.Reloading);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * With the panel preference on, the call toggles the in-screen panel from its current
     * visibility. Otherwise it opens ResumoPedidosActivity, or shows the noProducts toast when
     * hasPedidosProdCenters returns false.
     */
    @Override
    public void showOrderSummmary() {
        if (prefShowSummaryPanel) {
            if (panelResumo.getVisibility() == View.VISIBLE)
                toggleSummaryPanel(false);
            else
                toggleSummaryPanel(true);
            return;
        }

        if (!hasPedidosProdCenters()) {
            Utils.showToast(MonitorRecyclerActivity.this, R.string.noProducts);
            return;
        }

        Intent i = new Intent(MonitorRecyclerActivity.this, ResumoPedidosActivity.class);
        activityLauncher.launch(i);
    }

    // LOGIN
    private void showLogin(final OnLoginListener listener) {
        // Users arrive through a callback; the list is filtered there, and the dialog is built
        // inside runOnUiThread, so the callback does not need to be on the UI thread.
        RepositoryManager.INSTANCE.getUtilizadores(this, new RepositoryManager.OnGetUtilizadoresListener() {
            @Override
            public void OnGetUtilizadores(List<User> u) {
                final ArrayList<String> names = new ArrayList<String>();
                final ArrayList<User> emps = new ArrayList<User>();
                if (u != null && !u.isEmpty()) {
                    // Only users whose stored password is exactly 32 characters long are listed;
                    // passwords are checked below against Global.md5 of the typed text.
                    for (User user : u)
                        if (user.getPassword().length() == 32) // Utilizadores só são válidos com password definida
                            emps.add(user);
                }

                // With no listed user, a single admin entry is offered whose stored hash is
                // Global.md5 of an empty string, so it is accepted with the password field left
                // blank.
                if (emps.isEmpty()) {
                    // Add admin
                    User emp = new User();
                    emp.setNome("admin");
                    emp.setPassword(Global.md5(""));
                    emps.add(emp);
                }

                // names and emps are filled in the same order, so a spinner position indexes emps
                // directly.
                for (User emp : emps)
                    names.add(emp.getNome());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!names.isEmpty()) {

                                final Dialog login = new Dialog(MonitorRecyclerActivity.this);

                                login.setContentView(R.layout.user_login);
                                login.setTitle(R.string.emplogintitle);
                                login.setCancelable(true);

                                Button btnLogin = login.findViewById(R.id.btnLogin);
                                Button btnCancel = login.findViewById(R.id.btnCancel);
                                final Spinner txtUsername = login.findViewById(R.id.txtUsername);
                                final EditText txtPassword = login.findViewById(R.id.txtPassword);

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MonitorRecyclerActivity.this, android.R.layout.simple_spinner_item, names);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                txtUsername.setAdapter(adapter);
                                txtUsername.setSelection(0);
                                btnLogin.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Get Password
                                        int pos = txtUsername.getSelectedItemPosition();
                                        // getSelectedItemPosition returns -1 when nothing is
                                        // selected, and the tap is then ignored.
                                        if (pos >= 0) {
                                            User e = emps.get(pos);
                                            if (e != null && e.getNome() != null && e.getNome().trim().length() > 0) {
                                                // Typed text is trimmed and hashed, then compared
                                                // with the stored hash. A mismatch leaves the dialog
                                                // open with an error on the password field.
                                                String pass = Global.md5(txtPassword.getText().toString().trim());
                                                if (e.getPassword() == null || (e.getPassword() != null && e.getPassword().equals(pass))) {
                                                    // The listener is called before the dialog is
                                                    // dismissed, and a failure to dismiss is only
                                                    // logged.
                                                    listener.onLogin(e, true);

                                                    try {
                                                        if (login != null)
                                                            login.dismiss();
                                                    } catch (Exception exc) {
                                                        exc.printStackTrace();
                                                    }
                                                } else {
                                                    txtPassword.setError(getString(R.string.emploginivalid));
                                                }
                                            }
                                        }
                                    }
                                });

                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Cancel reports (null, false), which
                                        // onOptionsItemSelected turns into a plain onResume
                                        // refresh.
                                        listener.onLogin(null, false);

                                        try {
                                            if (login != null)
                                                login.dismiss();
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }
                                    }
                                });

                                if (login.getWindow() != null) {
                                    // Show unfocusable first so the dialog keeps the activity's system UI visibility
                                    login.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                    login.show();
                                    login.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                                    login.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                } else
                                    login.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * The settings item asks for a login first. Either outcome calls hideNavigation, then success
     * opens SettingsActivity through settingsLauncher.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            showLogin(new OnLoginListener() {
                @Override
                public void onLogin(User u, boolean success) {
                    hideNavigation();
                    if (success) {
                        settingsLauncher.launch(new Intent(MonitorRecyclerActivity.this, SettingsActivity.class));
                    } else
                        MonitorRecyclerActivity.this.onResume();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback for showLogin: e is the chosen user on success and null on cancel, and isvalid
     * tells which case occurred.
     */
    public interface OnLoginListener {
        void onLogin(User e, boolean isvalid);
    }

    /**
     * Posts to the UI thread, so the data-loading callback can call it. It hands the adapter the
     * current Global order list, redraws all of it and refreshes the clock. The summary panel and
     * completed take-away check run only when isPressed is clear.
     */
    public void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setPedidos(Global.getInstance().pedidos, false);
                    adapter.notifyDataSetChanged();
                    // Update client time in main menu
                    if (clock != null && DB.getServerDate() != null)
                        clock.setText(format.format(DB.getServerDate()));

                    if (!isPressed) {
                        // Summary panel toggle based on settings and user preference
                        toggleSummaryPanel(settings.getBoolean("isSummaryPanelVisible", false));

                        // Verificar pedidos take-away completos
                        checkCompletedTakeAwayOrders(MonitorRecyclerActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the layout manager and adapter from the current settings on the UI thread. The new
     * adapter gets Global pedidos and, in single-order mode, each order's generated content before
     * it is attached. Unlike initialize, any GroupByOrder other than 0 gets the table-group
     * adapter. It then records the values that checkAndRecreateAdapterIfNeeded compares against
     * and repeats updateUI's clock, panel and take-away steps.
     */
    public void recreateAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing happens before initialize has found recyclerView.
                if (recyclerView != null) {
                    int NumCols;
                    try {
                        NumCols = Integer.parseInt(settings.getString("prefNumCols", "-1"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        NumCols = -1;
                    }

                    if (NumCols == -1)
                        NumCols = 4;

                    int prefPedOrder = Integer.parseInt(settings.getString("prefPedOrder", "0"));

                    // Reconfigurar LayoutManager se necessário
                    if (prefPedOrder == 0) {
                        //AUTO
                        GridLayoutManager glm = new GridLayoutManager(MonitorRecyclerActivity.this, NumCols);
                        recyclerView.setLayoutManager(glm);
                    } else if (prefPedOrder == 2) {
                        //HORIZONTAL
                        StaggeredGridLayoutManager sgm = new StaggeredGridLayoutManager(NumCols, StaggeredGridLayoutManager.VERTICAL);
                        sgm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                        recyclerView.setLayoutManager(sgm);
                    } else if (prefPedOrder == 1) {
                        //VERTICAL
                        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(MonitorRecyclerActivity.this);
                        flexboxLayoutManager.setFlexDirection(FlexDirection.COLUMN);
                        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                        recyclerView.setLayoutManager(flexboxLayoutManager);
                    }

                    // Criar novo adapter baseado na configuração atual
                    if (Global.getInstance().GroupByOrder == 0) {
                        adapter = new SingleOrderRecyclerViewAdapter(MonitorRecyclerActivity.this, NumCols, prefPedOrder == 1);
                    } else {
                        adapter = new TableGroupRecyclerViewAdapter(MonitorRecyclerActivity.this, NumCols, prefPedOrder == 1);
                    }

                    adapter.setClickListener(MonitorRecyclerActivity.this);
                    adapter.setPedidos(Global.getInstance().pedidos, false);

                    // Gerar conteúdo
                    if (Global.getInstance().GroupByOrder == 0) {
                        for (Pedido ped : Global.getInstance().pedidos) {
                            adapter.generateContent(ped);
                        }
                    }

                    recyclerView.setAdapter((RecyclerView.Adapter) adapter);
                    recyclerView.setItemAnimator(null);

                    Global.getInstance().adapter = adapter;

                    // Atualizar valores armazenados
                    currentNumCols = NumCols;
                    currentPrefPedOrder = prefPedOrder;
                    currentGroupByOrder = Global.getInstance().GroupByOrder;

                    // Update client time in main menu
                    if (clock != null && DB.getServerDate() != null)
                        clock.setText(format.format(DB.getServerDate()));

                    if (!isPressed) {
                        // Summary panel toggle based on settings and user preference
                        toggleSummaryPanel(settings.getBoolean("isSummaryPanelVisible", false));

                        // Verificar pedidos take-away completos
                        checkCompletedTakeAwayOrders(MonitorRecyclerActivity.this);
                    }
                }
            }
        });
    }

    /**
     * The sound plays only when Utils.hasChanges reports a difference between the incoming list
     * and the one still in Global, and the new list is not empty. The comparison must come before
     * Global pedidos is replaced below, or both arguments would be the same list.
     */
    @Override
    public void onNewDataLoaded(ArrayList<Pedido> pedidos) {
        // Reproduzir som se houver alterações.
        if (Utils.hasChanges(pedidos, Global.getInstance().pedidos)) {
            if (pedidos.size() > 0) {
                Log.d("MonitorCallback", "Utils.hasChanges()=true - time to beep");

                // Get system "Notification" ringtone and play it on change
                try {
                    // Uses the system's default notification sound; any failure to load or play it
                    // is only logged.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // In single-order mode each order's content is generated before the list is published; the
        // table-grouping adapter skips this step here.
        if (Global.getInstance().GroupByOrder == 0) {
            for (Pedido ped : pedidos) {
                adapter.generateContent(ped);
            }
        }

        Global.getInstance().pedidos = pedidos; // update pedidos - important

        // Refresh list and client time
        this.updateUI();
    }

    /**
     * Only updates the clock from DB.getServerDate on the UI thread; card timers are redrawn by
     * timerUpdater.
     */
    @Override
    public void onUpdateTimers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update client time in main menu
                if (clock != null && DB.getServerDate() != null)
                    clock.setText(format.format(DB.getServerDate()));
            }
        });
    }

    /**
     * Posts an immediate tick unless isPressed is set; removing the pending tick first keeps two
     * timer chains from running at once. While the flag is set, the next touch release in onTouch
     * restarts the chain.
     */
    public void startTimerUpdater() {
        try {
            if (!isPressed) {
                mHandler.removeCallbacks(timerUpdater);
                mHandler.post(timerUpdater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
