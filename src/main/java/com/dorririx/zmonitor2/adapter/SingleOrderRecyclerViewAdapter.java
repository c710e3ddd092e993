/*
 * Shows each order (Pedido) as a card in a RecyclerView, with display sizes, visibility switches,
 * colours and permissions read once from the default SharedPreferences in the constructor.
 * setPedidos hands over the list, and generateContent must run on each order before it is bound,
 * because onBindViewHolder reads the contentText, centroColor, zonaColor and zonaNome fields that
 * generateContent fills in. onBindViewHolder fills the header labels, client info, action buttons
 * and product lines. It then picks one of three header drawables from the time left against the
 * server clock and starts a blink for recently updated orders. Taps on the card, the product text,
 * the suspended warning, and the quantity, start and timer spans go to the OrderClickListener
 * given to setClickListener.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.MyClickableSpan;
import com.dorririx.zmonitor2.util.MyStringBuilder;
import com.dorririx.zmonitor2.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Holds only a reference to the caller's order list. Every display option is fixed at
 * construction, so a changed preference takes effect only in a newly built adapter.
 */
public class SingleOrderRecyclerViewAdapter extends RecyclerView.Adapter<SingleOrderRecyclerViewAdapter.ViewHolder> implements MonitorAdapter {

    private LayoutInflater mInflater;
    private OrderClickListener mClickListener;
    /**
     * Set by setPedidos and read by every lookup. It stays null until then, and getItemCount
     * reports 0 in that case.
     */
    private List<Pedido> pedidos;

    /**
     * Shared Calendar used by generateSpannedContent to add a line's preparation time to its
     * start. Each use calls setTime first, so no state carries over from one line to the next.
     */
    private Calendar cal = Calendar.getInstance();
    /**
     * Used both to format delivery dates that are not today and to parse the cutoff below which a
     * delivery date counts as unset.
     */
    private SimpleDateFormat formatComplete = new SimpleDateFormat("HH:mm dd-MM-yyyy");
    private SimpleDateFormat formatShort = new SimpleDateFormat("HH:mm");
    private Context mContext;
    /**
     * Formats quantities with at most three decimals and no grouping or trailing zeros: 2.5 prints
     * "2.5", 1.0 prints "1" and 0.1255 prints "0.126".
     */
    private NumberFormat nf = new DecimalFormat("##.###");

    /**
     * These defaults are all overwritten in the constructor. For most flags, a size preference of
     * "-1" means the element is hidden.
     */
    private boolean showoptions = false;
    private boolean showdetails = true;
    private boolean showparent = true;
    private boolean showtimer = true;
    private boolean showtable = true;
    private boolean shownumped = true;
    private boolean showdeliver = false;
    private boolean showemp = false;
    private boolean showpessoasmesa = false;
    private boolean showclientname = false;
    private boolean showclientcontact = false;
    private boolean showDeliveryAddress = false;
    private boolean showDeliveryCity = false;
    private boolean showordernum = false;
    private boolean showzona = false;

    /**
     * Text sizes passed to TextView.setTextSize(float), which reads them as scaled pixels.
     * SizePedLine also drives the icon size in generateSpannedContent.
     */
    private boolean showobs = true;
    private boolean linetimer = false;
    private int SizePedLine = 18;
    private int SizePedParent = 18;
    private int SizePedNum = 18;
    private int SizeTimer = 18;
    private int SizeTableNum = 18;
    private int SizeDeliver = 18;
    private int SizeEmp = 18;
    private int SizePedPessoasMesa = 12;
    private int SizePedZona = 12;
    private int SizeClientName = 18;
    private int SizeClientContact = 18;
    private int SizeDeliveryAddress = 18;
    private int SizeDeliveryCity = 18;
    private int SizeOrderNumber = 18;
    private int SizePedObs = 18;

    /**
     * Background colours for the four table types tested in onBindViewHolder. Text on the
     * client-info block is coloured with Utils.getContrastColor of the same value.
     */
    private final int orderZSROIColor;
    private final int orderTakeawayColor;
    private final int orderDeliveryColor;
    private final int orderDineInColor;

    /**
     * Permissions for the action buttons and the suspended warning. The constructor replaces these
     * field defaults with the stored values.
     */
    private boolean EnableDeliverWithoutReady = false;
    private boolean AllowCancelLine = true;
    private boolean AllowTransferLine = true;
    private boolean ShowSuspended = true;
    private boolean HideSingleQty = false;

    /**
     * Used only by onCreateViewHolder to size cards in flexbox mode.
     */
    private int numcols = 4;
    private boolean isFlexbox = false;

    /**
     * Half-width, in seconds, of the window around "now" in which an order's last update makes its
     * card blink. Zero or less turns blinking off.
     */
    private int animateNewOrdersDelay = 5;

    /**
     * When true, lines not yet started get a tappable start icon in generateSpannedContent.
     */
    private boolean showLineInit = false;

    /**
     * numcols and isFlexbox come from the caller. Everything else is read from preferences here,
     * once, so the adapter must be rebuilt for new settings to apply.
     */
    public SingleOrderRecyclerViewAdapter(Context context, int numcols, boolean isFlexbox) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.showoptions = prefs.getBoolean("prefShowPedidoOptions", false);
        // Per-line timers are forced off while quantities are grouped (agruparqtd), whatever the
        // preference says.
        this.linetimer = prefs.getBoolean("prefLineTimer", false) && !Global.getInstance().agruparqtd;

        // These seven elements default to "18" and are therefore shown unless the stored size
        // string is exactly "-1".
        this.showdetails = !prefs.getString("prefSizePedLine", "18").equals("-1");
        this.showparent = !prefs.getString("prefSizePedParent", "18").equals("-1");
        this.showtimer = !prefs.getString("prefSizeTimer", "18").equals("-1");
        this.showtable = !prefs.getString("prefSizeTableNum", "18").equals("-1");
        this.shownumped = !prefs.getString("prefSizePedNum", "18").equals("-1");
        this.showdeliver = !prefs.getString("prefSizeDeliver", "18").equals("-1");
        this.showemp = !prefs.getString("prefSizeEmpregado", "18").equals("-1");

        // These elements default to "-1", so they stay hidden until a size is stored for them.
        this.showpessoasmesa = !prefs.getString("prefSizePedPessoasMesa", "-1").equals("-1");
        this.showclientname = !prefs.getString("prefSizeClientName", "-1").equals("-1");
        this.showclientcontact = !prefs.getString("prefSizeClientContact", "-1").equals("-1");

        this.showDeliveryAddress = !prefs.getString("prefSizeDeliveryAddress", "-1").equals("-1");
        this.showDeliveryCity = !prefs.getString("prefSizeDeliveryCity", "-1").equals("-1");
        this.showordernum = !prefs.getString("prefSizeOrderNumber", "-1").equals("-1");

        this.showzona = !prefs.getString("prefSizePedZona", "-1").equals("-1");

        // Observations follow the shown-by-default rule.
        this.showobs = !prefs.getString("prefSizePedObs", "18").equals("-1");

        // Each of these four defaults to true when the preference is missing.
        this.EnableDeliverWithoutReady = prefs.getBoolean("prefEnableDeliverWithoutReady", true);
        this.AllowCancelLine = prefs.getBoolean("prefAllowCancelLine", true);
        this.AllowTransferLine = prefs.getBoolean("prefAllowTransferLine", true);
        this.ShowSuspended = prefs.getBoolean("prefShowSuspended", true);

        // The same size strings are parsed to ints here. Integer.parseInt throws
        // NumberFormatException on any non-numeric text, which would abort construction. A "-1" is
        // parsed too; for the timer, SizeTimer > 0 is checked again before drawing line timers.
        this.SizePedLine = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizePedLine", "18")));
        this.SizePedParent = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizePedParent", "18")));
        this.SizePedNum = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizePedNum", "18")));
        this.SizeTimer = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeTimer", "18")));
        this.SizeTableNum = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeTableNum", "18")));
        this.SizeDeliver = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeDeliver", "18")));
        this.SizeEmp = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeEmpregado", "18")));

        // People-count and zone labels default to 12 rather than 18.
        this.SizePedPessoasMesa = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizePedPessoasMesa", "12")));
        this.SizePedZona = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizePedZona", "12")));

        this.SizeClientName = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeClientName", "18")));
        this.SizeClientContact = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeClientContact", "18")));
        this.SizeDeliveryAddress = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeDeliveryAddress", "18")));
        this.SizeDeliveryCity = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeDeliveryCity", "18")));
        this.SizeOrderNumber = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizeOrderNumber", "18")));

        this.SizePedObs = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefSizePedObs", "18")));

        // Colours are stored as int preferences. The hex strings only supply defaults when nothing
        // is stored.
        this.orderZSROIColor = prefs.getInt("prefOrderZSROIColor", Color.parseColor("#FF4500"));
        this.orderTakeawayColor = prefs.getInt("prefOrderTakeawayColor", Color.parseColor("#DC143C"));
        this.orderDeliveryColor = prefs.getInt("prefOrderDeliveryColor", Color.parseColor("#32CD32"));
        this.orderDineInColor = prefs.getInt("prefOrderDineInColor", Color.parseColor("#fcba03"));

        // Stored as a string, like the sizes, and parsed the same way.
        this.animateNewOrdersDelay = Integer.parseInt(Objects.requireNonNull(prefs.getString("prefAnimateNewOrdersDelay", "5")));

        // Because the ternary binds loosest, this reads as (!prefInitLine || isTakeAway) ? false :
        // true, which is prefInitLine && !isTakeAway. For example, prefInitLine true in takeaway
        // mode yields false.
        this.showLineInit = !prefs.getBoolean("prefInitLine", false) || Global.getInstance().isTakeAway ? false : true;
        this.HideSingleQty = prefs.getBoolean("prefHideQtyIfOnlyOne", false);

        // Kept for onCreateViewHolder. Changing them later has no effect on holders that already
        // exist.
        this.numcols = numcols;
        this.isFlexbox = isFlexbox;
    }

    /**
     * Linear search that returns the first order whose number matches. A nonzero impres also
     * requires the printer to match, and impres 0 matches any printer. With orders 12/printer 1
     * and 12/printer 3, getPedido(12, 3) returns the second and getPedido(12, 0) returns the
     * first. It returns null when nothing matches or no list is set.
     */
    public Pedido getPedido(int p, int impres){
        // Copying the field to a local keeps one list for the whole loop even if setPedidos swaps
        // the field meanwhile.
        List<Pedido> myPedidos = pedidos;
        if(myPedidos != null && myPedidos.size() > 0) {
            for (Pedido pedido : myPedidos) {
                if (impres != 0) {
                    if (pedido.getNumero() == p && pedido.getImpressora() == impres) {
                        return pedido;
                    }
                } else {
                    if (pedido.getNumero() == p) {
                        return pedido;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Delegates to the MonitorAdapter helper with the current list.
     */
    public List<Pedido> getPedidosMesa(int mesa, int lugar) {
        return MonitorAdapter.pedidosMesa(pedidos, mesa, lugar);
    }

    /**
     * Stores the caller's list by reference, without copying and without any notify call, so the
     * caller has to tell the RecyclerView to redraw.
     */
    public void setPedidos(List<Pedido> pedidos, boolean refresh){
        this.pedidos = pedidos;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself. Passing parent
        // still lets the inflater build matching layout params.
        View itemView = mInflater.inflate(R.layout.pedido_item, parent, false);

        // Flexbox cards get a fixed width: root width / numcols minus 2 dp for each of the numcols
        // - 1 gaps. With a 1200 px root, 4 columns and 2 dp = 4 px, that is 300 - 12 = 288 px.
        if(isFlexbox){
            int parentWidth =  parent.getRootView().getWidth();
            // Skips sizing when numcols is 0, which would divide by zero, or when the root has not
            // been measured yet (width 0). In either case the card keeps the width from its XML.
            if(numcols > 0 && parentWidth > 0) {
                int perColumnWidth = (parentWidth / numcols) - Global.dpToPx(mContext, 2) * (numcols - 1);
                itemView.setMinimumWidth(perColumnWidth);
                itemView.getLayoutParams().width = perColumnWidth;
                itemView.requestLayout();
            }
        }
        else {
            // In list mode every card spans the full width of the parent.
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return new ViewHolder(itemView);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        String desc;
        TimeUnit unit = TimeUnit.MILLISECONDS;

        List<Pedido> myPedidos = pedidos;

        // A position outside the list leaves the holder as it was and binds nothing.
        if (position >= 0 && myPedidos.size() > 0 && position < myPedidos.size()) {
            final Pedido ped = myPedidos.get(position);

            boolean hasIdExterno = ped.getId_externo() != null && !ped.getId_externo().isEmpty();
            // True when at least one enabled client or delivery field has non-empty text. Only
            // then is the client block shown and its fields set one by one.
            boolean clientInfoAvailable = (showclientname && ped.getNomeCliente() != null && !ped.getNomeCliente().isEmpty()) ||
                    (showclientcontact && ped.getContactoCliente() != null && !ped.getContactoCliente().isEmpty()) ||
                    (showordernum && ped.getReferenciaEncomenda() != null && !ped.getReferenciaEncomenda().isEmpty()) ||
                    (showDeliveryAddress && ped.getEntregaMorada() != null && !ped.getEntregaMorada().isEmpty()) ||
                    (showDeliveryCity && ped.getEntregaLocalidade() != null && !ped.getEntregaLocalidade().isEmpty());

            //header labels
            holder.pedidoNumber.setVisibility(shownumped ? View.VISIBLE : View.GONE);
            holder.pedidoTime.setVisibility(showtimer ? View.VISIBLE : View.GONE);
            holder.pedidoEmpregado.setVisibility(showemp ? View.VISIBLE : View.GONE);
            holder.pedidoTable.setVisibility(showtable ? View.VISIBLE : View.GONE);
            holder.pedidoZona.setVisibility(showzona && ped.getZona() > 0 ? View.VISIBLE : View.GONE);
            holder.pedidoNumPessoas.setVisibility(showpessoasmesa ? View.VISIBLE : View.GONE);
            holder.pedidoExternalId.setVisibility(hasIdExterno ? View.VISIBLE : View.GONE);
            // The table row is hidden only when none of people count, table, zone or external id
            // is enabled or present.
            holder.mainTableContainer.setVisibility(!showpessoasmesa && !showtable && !showzona && !hasIdExterno ? View.GONE : View.VISIBLE);

            holder.clientInfoContainer.setVisibility(clientInfoAvailable ? View.VISIBLE : View.GONE);
            if(clientInfoAvailable) {
                // Each field repeats its own test, and the else branch hides it again. A recycled
                // holder may still show a field from an order that had a value for it.
                if(showclientname && ped.getNomeCliente() != null && !ped.getNomeCliente().isEmpty()) {
                    holder.clientName.setVisibility(View.VISIBLE);
                    holder.clientName.setText(ped.getNomeCliente());
                }
                else
                    holder.clientName.setVisibility(View.GONE);

                if(showclientcontact && ped.getContactoCliente() != null && !ped.getContactoCliente().isEmpty()) {
                    holder.clientContact.setVisibility(View.VISIBLE);
                    holder.clientContact.setText(ped.getContactoCliente());
                }
                else
                    holder.clientContact.setVisibility(View.GONE);

                if(showordernum && ped.getReferenciaEncomenda() != null && !ped.getReferenciaEncomenda().isEmpty()) {
                    holder.orderNumber.setVisibility(View.VISIBLE);
                    holder.orderNumber.setText(ped.getReferenciaEncomenda());
                }
                else
                    holder.orderNumber.setVisibility(View.GONE);

                if(showDeliveryAddress && ped.getEntregaMorada() != null && !ped.getEntregaMorada().isEmpty()) {
                    holder.deliveryAddress.setVisibility(View.VISIBLE);
                    holder.deliveryAddress.setText(ped.getEntregaMorada());
                }
                else
                    holder.deliveryAddress.setVisibility(View.GONE);

                if(showDeliveryCity && ped.getEntregaLocalidade() != null && !ped.getEntregaLocalidade().isEmpty()) {
                    holder.deliveryCity.setVisibility(View.VISIBLE);
                    holder.deliveryCity.setText(ped.getEntregaLocalidade());
                }
                else
                    holder.deliveryCity.setVisibility(View.GONE);
            }

            // Long external ids are cut to their last OrderNumberDigits characters. With 4 digits,
            // "ABC12345" becomes "2345". A setting of 0 or less shows the full id.
            if(hasIdExterno){
                String external_id = ped.getId_externo();
                if(external_id.length() > Global.getInstance().OrderNumberDigits && Global.getInstance().OrderNumberDigits > 0)
                    external_id = external_id.substring(external_id.length() - Global.getInstance().OrderNumberDigits);
                holder.pedidoExternalId.setText(external_id);
            }

            // The people count is drawn after the persons drawable at size 20.
            holder.pedidoNumPessoas.setText(new MyStringBuilder(mContext).image(R.drawable.persons, 20).append(String.valueOf(ped.getPessoas())));
            holder.pedidoEmpregado.setText(ped.getNomeEmpregado());

            // Below 2000, a table that belongs to a group gets the group's description appended,
            // using group + 2000 as its number. For example, table 15 in group 3 shows its own
            // text plus " (" + the description of 2003 + ")". Above 2000, an associated table is
            // appended instead. Table 2000 itself gets neither.
            String mesadesc = Utils.getMesaDescription(ped.getMesa(), " ", ped.getIntegrador(), ped.getNomeMesa());
            if(ped.getMesa() < 2000 && ped.getMesaGrupo() > 0)
                mesadesc += " (" + Utils.getMesaDescription(ped.getMesaGrupo()+2000, " ", ped.getIntegrador(), ped.getNomeMesa()) + ")";
            else if(ped.getMesa() > 2000 && ped.getMesaAssociada() > 0)
                mesadesc += " (" + Utils.getMesaDescription(ped.getMesaAssociada(), " ", ped.getIntegrador(), ped.getNomeMesa()) + ")";
            holder.pedidoTable.setText(mesadesc);

            // zonaNome comes from generateContent, not from this bind.
            if(showzona && ped.getZona() > 0)
                holder.pedidoZona.setText(ped.zonaNome);

            try {

                // Hidden first, so the label is shown only when a real delivery date exists for
                // this order.
                holder.pedidoDeliverDate.setVisibility(View.GONE);
                // A delivery date at or before the parsed cutoff counts as unset. Today's
                // deliveries show the production time (getFim) and the delivery time, each as
                // HH:mm on its own line. Other days show only the full delivery date and time. Any
                // exception here, including a parse failure, is printed and leaves the label
                // hidden.
                if (showdeliver && ped.getEntrega() != null && ped.getEntrega().compareTo(formatComplete.parse("00:00 01-01-1900")) > 0) {
                    if (DateUtils.isToday(ped.getEntrega().getTime())) {
                        String deliver_desc = mContext.getResources().getString(R.string.capDeliverAt) + " " + formatShort.format(ped.getEntrega());
                        desc = mContext.getResources().getString(R.string.capProductionAt) + " " + formatShort.format(ped.getFim()) + "\n" + deliver_desc;
                        holder.pedidoDeliverDate.setText(desc);
                    }
                    else
                        holder.pedidoDeliverDate.setText(mContext.getResources().getString(R.string.capDeliverAt) + " " + formatComplete.format(ped.getEntrega()));

                    holder.pedidoDeliverDate.setVisibility(View.VISIBLE);
                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // getTransferTables is called with isEmpty directly, so it must return a non-null
            // string. An empty string keeps the label hidden.
            holder.transferedFrom.setVisibility(View.GONE);
            String transfersTables = ped.getTransferTables();
            if(!transfersTables.isEmpty()){
                holder.transferedFrom.setVisibility(View.VISIBLE);
                holder.transferedFrom.setText(mContext.getResources().getString(R.string.tableTransfers) + " " + transfersTables);
            }

            // Observations are prefixed with commentIcon, and their size is applied only when they
            // are shown.
            holder.pedidoObs.setVisibility(View.GONE);
            if(showobs){
                String obs = ped.getObservacoes();
                if(obs != null && !obs.isEmpty()){
                    holder.pedidoObs.setVisibility(View.VISIBLE);
                    holder.pedidoObs.setText(commentIcon +" "+obs);
                    holder.pedidoObs.setTextSize(SizePedObs);
                }
            }

            // In takeaway mode the order number is cut to its last OrderNumberDigits digits. With
            // 3 digits, 100234 shows "#234". Otherwise the full number is shown.
            if(Global.getInstance().isTakeAway) {
                String txt = String.valueOf(ped.getNumero());
                if(txt.length() > Global.getInstance().OrderNumberDigits && Global.getInstance().OrderNumberDigits > 0)
                    txt = txt.substring(txt.length()-Global.getInstance().OrderNumberDigits);
                holder.pedidoNumber.setText("#"+txt);
            }
            else
                holder.pedidoNumber.setText("#"+Integer.toString(ped.getNumero()));

            // Sizes are reapplied on each bind. The transfer label shares the delivery size, and
            // the external id shares the table size.
            holder.pedidoNumber.setTextSize(SizePedNum);
            holder.pedidoTime.setTextSize(SizeTimer);
            holder.pedidoDeliverDate.setTextSize(SizeDeliver);
            holder.transferedFrom.setTextSize(SizeDeliver);
            holder.pedidoEmpregado.setTextSize(SizeEmp);
            holder.pedidoTable.setTextSize(SizeTableNum);
            holder.pedidoNumPessoas.setTextSize(SizePedPessoasMesa);
            holder.pedidoExternalId.setTextSize(SizeTableNum);
            holder.pedidoZona.setTextSize(SizePedZona);
            holder.clientName.setTextSize(SizeClientName);
            holder.clientContact.setTextSize(SizeClientContact);
            holder.deliveryAddress.setTextSize(SizeDeliveryAddress);
            holder.deliveryCity.setTextSize(SizeDeliveryCity);
            holder.orderNumber.setTextSize(SizeOrderNumber);

            // When a header label is larger than the table label, its bottom alignment rule from
            // the XML is dropped, so the bigger text is not pinned to the smaller label's bottom
            // edge.
            if(SizePedNum > SizeTableNum){
                ((RelativeLayout.LayoutParams)holder.pedidoNumber.getLayoutParams()).removeRule(RelativeLayout.ALIGN_BOTTOM);
            }

            if(SizeTimer > SizeTableNum){
                ((RelativeLayout.LayoutParams)holder.pedidoTime.getLayoutParams()).removeRule(RelativeLayout.ALIGN_BOTTOM);
            }

            if(SizeEmp > SizeTableNum){
                ((RelativeLayout.LayoutParams)holder.pedidoEmpregado.getLayoutParams()).removeRule(RelativeLayout.ALIGN_BOTTOM);
            }

            // Read-only mode hides all actions even when the preference asks for them.
            boolean showAllOptions = showoptions && !Global.getInstance().ReadOnly;
            if(showAllOptions) {
                holder.pedidoOptions.setVisibility(View.VISIBLE);

                holder.btReady.setVisibility(View.VISIBLE);
                // In takeaway mode, Ready is refused unless deliver-without-ready is allowed. Any
                // line still in a state other than READY, either cancelled state, DELIVERED or
                // FINISHED stops the action with a toast. After that check, printer 0 is sent, the
                // same value getPedido treats as "any printer". Outside takeaway, the order's own
                // printer is sent.
                holder.btReady.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int impressora = ped.getImpressora();

                        if(Global.getInstance().isTakeAway){
                            if(!EnableDeliverWithoutReady){
                                for (Pedidoext pedext : ped.getPedidosext()) {
                                    if (pedext.getStatus() != OrderStatus.READY && pedext.getStatus() != OrderStatus.CANCELLED_MON && pedext.getStatus() != OrderStatus.CANCELLED_POS &&
                                            pedext.getStatus() != OrderStatus.DELIVERED && pedext.getStatus() != OrderStatus.FINISHED) {
                                        Toast.makeText(mContext, "Linhas do pedido ainda não estão prontas.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            impressora = 0;
                        }

                        RepositoryManager.serviceReady(mContext, ped.getNumero(), impressora, ped.getPedidosext(), null);
                    }
                });

                // Cancel and Transfer exist only outside takeaway mode. Each is then kept or
                // hidden by its own permission.
                if(!Global.getInstance().isTakeAway) {
                    holder.btCancel.setVisibility(View.VISIBLE);
                    holder.btTransfer.setVisibility(View.VISIBLE);

                    // Cancel deletes this order for its own printer only.
                    if(AllowCancelLine) {
                        holder.btCancel.setVisibility(View.VISIBLE);
                        holder.btCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RepositoryManager.serviceDelete(mContext, ped.getNumero(), ped.getImpressora(), null);
                            }
                        });
                    }
                    else {
                        holder.btCancel.setVisibility(View.GONE);
                    }

                    if (AllowTransferLine) {
                        holder.btTransfer.setVisibility(View.VISIBLE);
                        holder.btTransfer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Transfer passes every raw line of the order, not the grouped
                                // list.
                                RepositoryManager.serviceTransfer(mContext, ped.getImpressora(), ped.getPedidosext(), false, null);
                            }
                        });
                    } else {
                        holder.btTransfer.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.btCancel.setVisibility(View.GONE);
                    holder.btTransfer.setVisibility(View.GONE);
                }
            }
            else{
                // Hiding the container hides the three buttons with it. Their old listeners remain
                // but cannot be reached.
                holder.pedidoOptions.setVisibility(View.GONE);
            }

            if(showdetails) {
                ArrayList<Pedidoext> myPedidosExt = ped.getPedidosext();
                // With grouping on, the grouped lines decide whether any product text is shown,
                // matching what generateSpannedContent rendered.
                if(Global.getInstance().agruparqtd)
                    myPedidosExt = ped.getGroupedpedidosext();

                if(myPedidosExt.size() > 0) {

                    // The suspended count is read from the first line only. Counts above 1 take
                    // the plural word, so 1.5 prints as "1.5   suspensos".
                    if(ShowSuspended) {
                        final Pedidoext firstLine = myPedidosExt.get(0);
                        if(firstLine != null && firstLine.getSuspensos() > 0) {
                            holder.suspendedWarning.setVisibility(View.VISIBLE);
                            if (firstLine.getSuspensos() > 1)
                                holder.suspendedWarning.setText(suspendedIcon + " " + nf.format(firstLine.getSuspensos()) + "   " + "suspensos");
                            else
                                holder.suspendedWarning.setText(suspendedIcon + " " + nf.format(firstLine.getSuspensos()) + "   " + "suspenso");

                            // Calls mClickListener without a null check, so setClickListener must
                            // have been called before this warning can be tapped.
                            holder.suspendedWarning.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    mClickListener.onSuspendedClick(v, firstLine);
                                }
                            });
                        } else {
                            holder.suspendedWarning.setVisibility(View.GONE);
                        }
                    } else {
                        holder.suspendedWarning.setVisibility(View.GONE);
                    }

                    // zonaColor is parsed on each bind. Color.parseColor throws
                    // IllegalArgumentException on text it cannot read, which would abort the bind.
                    if(ped.zonaColor != null && !ped.zonaColor.isEmpty())
                        holder.pedidoProducts.setBackgroundColor(Color.parseColor(ped.zonaColor));
                    else
                        holder.pedidoProducts.setBackgroundColor(Color.TRANSPARENT);

                    // The four table-type checks run in sequence. When more than one matches, the
                    // later one wins, and each overrides the zone colour set just above.
                    if(Utils.isMesaZSROI(ped.getMesa())) {
                        holder.pedidoProducts.setBackgroundColor(orderZSROIColor);
                        holder.clientInfoContainer.setBackgroundColor(orderZSROIColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderZSROIColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderZSROIColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderZSROIColor));
                        holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderZSROIColor));
                        holder.deliveryCity.setTextColor(Utils.getContrastColor(orderZSROIColor));
                    }

                    if(Utils.isMesaTakeaway(ped.getMesa())) {
                        holder.pedidoProducts.setBackgroundColor(orderTakeawayColor);
                        holder.clientInfoContainer.setBackgroundColor(orderTakeawayColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                        holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                        holder.deliveryCity.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                    }

                    if(Utils.isMesaDelivery(ped.getMesa())) {
                        holder.pedidoProducts.setBackgroundColor(orderDeliveryColor);
                        holder.clientInfoContainer.setBackgroundColor(orderDeliveryColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                        holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                        holder.deliveryCity.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                    }

                    if(Utils.isMesaDineIn(ped.getMesa())) {
                        holder.pedidoProducts.setBackgroundColor(orderDineInColor);
                        holder.clientInfoContainer.setBackgroundColor(orderDineInColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderDineInColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderDineInColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderDineInColor));
                        holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderDineInColor));
                        holder.deliveryCity.setTextColor(Utils.getContrastColor(orderDineInColor));
                    }

                    // contentText is the Spanned built by generateContent. Binding before
                    // generateContent leaves the text null.
                    holder.pedidoProducts.setText(ped.contentText);
                    holder.pedidoProducts.setTextSize(SizePedLine);

                    // The position is read when tapped, not when bound, so a card that has moved
                    // since reports its current order. If the holder is no longer bound, getItem
                    // receives -1 and returns null.
                    holder.pedidoProducts.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mClickListener.onItemClick(v, getItem(holder.getBindingAdapterPosition()));
                        }
                    });
                    holder.pedidoProducts.setVisibility(View.VISIBLE);
                }
                else {
                    // An order with no lines hides both the product text and the suspended
                    // warning.
                    holder.pedidoProducts.setVisibility(View.GONE);
                    holder.suspendedWarning.setVisibility(View.GONE);
                }
            }
            else{
                holder.pedidoProducts.setVisibility(View.GONE);
            }

            // mutate() gives this card its own drawable state, so changing the stroke does not
            // recolour other cards built from the same background. The else branch puts back the
            // plain card background, because a recycled card may carry another centre's stroke.
            // The cast requires the item's background to be a GradientDrawable.
            if(ped.centroColor != null && !ped.centroColor.isEmpty())
                ((GradientDrawable) holder.pedidoContent.getBackground().mutate()).setStroke(Global.dpToPx(mContext, 3), Color.parseColor(ped.centroColor));
            else
                holder.pedidoContent.setBackgroundResource(R.drawable.card_background);

            // The server clock is preferred so that all screens agree. The device clock is used
            // only when the server date is null.
            Date now = new Date();
            if(RepositoryManager.getInstance(mContext).getServerDate() != null)
                now = RepositoryManager.getInstance(mContext).getServerDate();

            // With no end time or no gap, the first header is used. Before the end time, the
            // header switches to header_yellow once the value from timeDiff drops to half the
            // start-to-end window or less. For a 20-minute window, ndiff is 10 minutes, so a
            // diffms of 15 minutes keeps header_green and 8 minutes switches it. After the end
            // time, header_red is used.
            long diffms = Utils.timeDiff(ped.getFim(), now);
            if(diffms == 0 || ped.getFim() == null || now ==null) {
                // Each header drawable comes with its own text colours: white and yellow on the
                // green and red headers, black and blue on the yellow one.
                holder.pedidoHeader.setBackgroundResource(R.drawable.header_green);
                holder.pedidoNumber.setTextColor(Color.WHITE);
                holder.pedidoTime.setTextColor(Color.WHITE);
                holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                holder.transferedFrom.setTextColor(Color.YELLOW);
            }
            else if(ped.getFim().getTime() >= now.getTime()) {
                //turn yellow if time left if half the delivery time
                long ndiff = Utils.timeDiff(ped.getInicio(), ped.getFim()) / 2;
                if(diffms > ndiff){
                    holder.pedidoHeader.setBackgroundResource(R.drawable.header_green);
                    holder.pedidoNumber.setTextColor(Color.WHITE);
                    holder.pedidoTime.setTextColor(Color.WHITE);
                    holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                    holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                    holder.transferedFrom.setTextColor(Color.YELLOW);
                }
                else{
                    holder.pedidoHeader.setBackgroundResource(R.drawable.header_yellow);
                    holder.pedidoNumber.setTextColor(Color.BLACK);
                    holder.pedidoTime.setTextColor(Color.BLACK);
                    holder.pedidoDeliverDate.setTextColor(Color.BLUE);
                    holder.pedidoEmpregado.setTextColor(Color.BLUE);
                    holder.transferedFrom.setTextColor(Color.BLUE);
                }
            }
            else {
                holder.pedidoHeader.setBackgroundResource(R.drawable.header_red);
                holder.pedidoNumber.setTextColor(Color.WHITE);
                holder.pedidoTime.setTextColor(Color.WHITE);
                holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                holder.transferedFrom.setTextColor(Color.YELLOW);
            }

            // Splits diffms into hours, then minutes of the remainder, then seconds. 3,725,000 ms
            // gives 1 h, 2 m and 5 s and shows "1h2m", dropping the seconds. 95,000 ms shows
            // "1m35s", and 42,000 ms shows "42s".
            long hours = unit.toHours(diffms);
            diffms -= TimeUnit.HOURS.toMillis(hours);
            long minutes = unit.toMinutes(diffms);
            diffms -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = unit.toSeconds(diffms);

            if(hours > 0)
                desc = String.format("%dh%dm", hours, minutes);
            else if(minutes > 0)
                desc = String.format("%dm%ds", minutes, seconds);
            else
                desc = String.format("%ds", seconds);

            holder.pedidoTime.setText(" " + desc);

            // getInicio must be non-null here. The label was set visible near the top of this
            // bind, so it is hidden again only for orders that start later than now.
            if(ped.getInicio().after(now)){
                //no time available, remove time from pedido
                //this prevents display of RED because the order has not started yet
                holder.pedidoTime.setVisibility(View.GONE);
            }

            // Uses the same "now" as the header, so the server clock also decides the blink.
            setAnimation(holder.itemView, ped.getLastUpdate(), now);
        }
    }

    /**
     * Blinks when lastUpdate lies strictly inside now ± animateNewOrdersDelay seconds. With a
     * delay of 5 and now at 12:00:10, the window is 12:00:05 to 12:00:15, so an update at 12:00:07
     * blinks and one at 12:00:05 does not. A local Calendar is used here, leaving the shared field
     * untouched.
     */
    private void setAnimation(View view, Date lastUpdate, Date now) {
        if(animateNewOrdersDelay > 0) {
            try{
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                cal.add(Calendar.SECOND, -animateNewOrdersDelay);
                Date start = cal.getTime();
                cal.add(Calendar.SECOND, animateNewOrdersDelay * 2);
                Date end = cal.getTime();

                //blink the pedido if it was added/updated within animateNewOrdersDelay seconds of now
                if (lastUpdate.after(start) && lastUpdate.before(end)) {
                    // A blink already running is not restarted, so rebinding during a blink does
                    // not make it stutter. Only a missing, not yet started or finished animation
                    // is replaced.
                    if (view.getAnimation() == null || (view.getAnimation() != null && (!view.getAnimation().hasStarted() || view.getAnimation().hasEnded()))) {
                        Global.log("animation", "animating view updated at " + lastUpdate);
                        view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.blink));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears any blink when the card leaves the window, so a recycled view does not arrive with an
     * old animation still running. Failures are printed and ignored.
     */
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        try{
            super.onViewDetachedFromWindow(holder);
            holder.clearAnimation();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // 0 until setPedidos has supplied a list.
        if(pedidos != null)
            return pedidos.size();

        return 0;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View pedidoHeader;
        public View pedidoContent;
        public TextView pedidoNumber;
        public TextView pedidoTime;
        public TextView pedidoEmpregado;
        public TextView pedidoTable;
        public TextView pedidoNumPessoas;
        public TextView pedidoExternalId;
        public TextView pedidoZona;
        public TextView pedidoDeliverDate;

        public LinearLayout pedidoOptions;
        public View btReady;
        public View btCancel;
        public View btTransfer;
        public LinearLayout mainTableContainer;
        public LinearLayout clientInfoContainer;
        public TextView clientName;
        public TextView clientContact;
        public TextView deliveryAddress;
        public TextView deliveryCity;
        public TextView orderNumber;

        public Button suspendedWarning;
        public TextView pedidoProducts;
        public TextView transferedFrom;
        public TextView pedidoObs;

        ViewHolder(View itemView) {
            super(itemView);

            pedidoHeader = itemView.findViewById(R.id.pedidoHeader);
            // The root item view is the card whose background carries the centre-colour stroke.
            pedidoContent = itemView;
            pedidoNumber = itemView.findViewById(R.id.pedidoNumber);
            pedidoTime = itemView.findViewById(R.id.pedidoTime);
            pedidoEmpregado = itemView.findViewById(R.id.pedidoEmpregado);
            pedidoTable = itemView.findViewById(R.id.pedidoTable);
            pedidoNumPessoas = itemView.findViewById(R.id.pedidoNumPessoas);
            pedidoExternalId = itemView.findViewById(R.id.pedidoExternalId);
            pedidoZona = itemView.findViewById(R.id.pedidoZona);
            pedidoDeliverDate = itemView.findViewById(R.id.pedidoDeliverDate);

            pedidoOptions = itemView.findViewById(R.id.pedidoOptions);
            // The buttons are looked up inside the options container, the same container that
            // onBindViewHolder shows or hides as a whole.
            btReady = pedidoOptions.findViewById(R.id.btReady);
            btCancel = pedidoOptions.findViewById(R.id.btCancel);
            btTransfer = pedidoOptions.findViewById(R.id.btTransfer);

            mainTableContainer = itemView.findViewById(R.id.mesaContainer);
            clientInfoContainer = itemView.findViewById(R.id.clientInfoContainer);
            // Client fields are searched only inside their container, whose background takes the
            // table-type colour.
            clientName = clientInfoContainer.findViewById(R.id.clientName);
            clientContact = clientInfoContainer.findViewById(R.id.clientContact);
            deliveryAddress = clientInfoContainer.findViewById(R.id.clientAddress);
            deliveryCity = clientInfoContainer.findViewById(R.id.clientCity);
            orderNumber = clientInfoContainer.findViewById(R.id.orderNumber);
            suspendedWarning = itemView.findViewById(R.id.suspendedWarning);
            pedidoProducts = itemView.findViewById(R.id.pedidoProducts);
            transferedFrom = itemView.findViewById(R.id.pedidoTransferedFrom);
            pedidoObs = itemView.findViewById(R.id.pedidoObs);
            // LinkMovementMethod is what routes taps to the ClickableSpans in the product text.
            // Without it, the start, quantity and timer spans would not respond.
            pedidoProducts.setMovementMethod(LinkMovementMethod.getInstance());
            // Taps on the card outside the spans reach onClick below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Checks for a null listener. If the holder is no longer bound, getItem is given -1
            // and passes null to the listener.
            if (mClickListener != null) mClickListener.onItemClick(view, getItem(getBindingAdapterPosition()));
        }

        /**
         * Called from onViewDetachedFromWindow.
         */
        public void clearAnimation() {
            itemView.clearAnimation();
        }
    }

    /**
     * Precomputes what onBindViewHolder reads, so it must run for each order before that order is
     * bound. With grouping on, the grouped lines are built first, because generateSpannedContent
     * renders from them. The centre colour falls back to the first line's printer when the order's
     * own printer has none. A null order is ignored.
     */
    public void generateContent(Pedido ped){
        if (ped != null) {
            if(Global.getInstance().agruparqtd){
                Utils.buildGroupedQtd(ped);
            }

            ped.contentText = generateSpannedContent(ped);

            ped.centroColor = Global.getCentroColor(ped.getImpressora());
            if(ped.centroColor == null && ped.getPedidosext() != null && !ped.getPedidosext().isEmpty()) {
                ped.centroColor = Global.getCentroColor(ped.getPedidosext().get(0).getImpressora());
            }
            ped.zonaColor = Global.getZonaColor(ped.zona);
            ped.zonaNome = Global.getZonaNome(ped.zona);
        }
    }

    /**
     * Icons are built once from code points. Character.toChars returns two chars for code points
     * above U+FFFF, which a single char cannot hold.
     */
    private final String commentIcon = new String(Character.toChars(0x1F5E8));
    private final String suspendedIcon = new String(Character.toChars(0x270B));
    /**
     * This generates the lines to show in the order
     * @return the lines to show in the order
     */
    public Spanned generateSpannedContent(Pedido ped){
        // Builds the product text line by line: an optional parent heading, then a status icon, an
        // optional child marker, the quantity and description, an optional timer and any comment
        // lines. No lines, or a null list, gives an empty result.
        MyStringBuilder ret = new MyStringBuilder(mContext);

        ArrayList<Pedidoext> pedidosext = ped.getPedidosext();
        if(Global.getInstance().agruparqtd)
            pedidosext = ped.getGroupedpedidosext();

        if(pedidosext == null || pedidosext.isEmpty())
            return ret;

        // Icon edge in dp: 1.1 × the line size, truncated. For 18 that is 19.8, giving 19.
        int iconSize = (int)(SizePedLine * 1.1);

        // Records parent ids and line ID2 values already written, so a parent heading is printed
        // once, however many of its children follow. Insertion order plays no role here; only
        // membership is tested.
        LinkedHashSet<Object> parentsDisplayed = new LinkedHashSet<>();
        for (final Pedidoext ext : pedidosext) {
            //are we ignoring informative lines?
            if (ext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                if (ext.getImpressora() == ext.getCentro_primario())
                    continue;
            }

            // Adds a newline between lines but not before the first.
            if(ret.length() > 0)
                ret.lf();

            // A parent heading appears only when the line sits on a different printer than its
            // parent, the parent has not been written yet, it has a description and parents are
            // shown. A blank icon keeps it aligned with the line icons. Its size is big, small or
            // normal depending on SizePedParent versus SizePedLine.
            if(ext.getImpressora() != ext.getParentImpressora() && !parentsDisplayed.contains(ext.getParentId()) &&
                    ext.getParentDesc() != null && !ext.getParentDesc().isEmpty() && showparent) {
                Drawable parentIcon = mContext.getResources().getDrawable(R.drawable.ic_empty);
                parentIcon.setBounds(0, 0, Global.dpToPx(mContext, iconSize), Global.dpToPx(mContext, iconSize));
                ret.image(parentIcon);
                if(SizePedParent > SizePedLine){
                    ret.big(ext.getParentDesc(), Color.LTGRAY);
                }
                else if(SizePedParent < SizePedLine){
                    ret.small(ext.getParentDesc(), Color.LTGRAY);
                }
                else{
                    ret.font(ext.getParentDesc(), Color.LTGRAY, Typeface.NORMAL);
                }

                ret.lf();
                parentsDisplayed.add(ext.getParentId());
                parentsDisplayed.add(ext.getID2());
            }
            else
                parentsDisplayed.add(ext.getID2());

            // Defaults used by READY lines: blank icon, the default colour and not bold. The
            // branches below override these per status.
            Drawable img = mContext.getResources().getDrawable(R.drawable.ic_empty);
            int color = Color.parseColor("#00FF00");
            boolean bold = false;
            boolean centro = false;
            int status_text_format = Typeface.BOLD;

            if (ext.getStatus() == OrderStatus.READY) {
                centro = false;
            }
            else if (ext.getStatus() == OrderStatus.CANCELLED_POS) {
                centro = false;
                bold = true;
                color = Color.RED;
            }
            else if (ext.getStatus() == OrderStatus.CANCELLED_MON) {
                img = mContext.getResources().getDrawable(R.drawable.cancel);
                centro = false;
                bold = false;
                color = Color.RED;
            }
            else if (ext.getStatus() == OrderStatus.DELIVERED || ext.getStatus() == OrderStatus.FINISHED) {
                img = mContext.getResources().getDrawable(R.drawable.ic_delivered);
                centro = false;
                bold = false;
            }
            else if (ext.getStatus() == OrderStatus.STARTED_TIMER) {
                centro = false;
                bold = false;
                color = Color.YELLOW;
            }
            else {
                if(showLineInit) {
                    img = mContext.getResources().getDrawable(R.drawable.ic_start);
                    centro = true;
                }
                else
                    centro = false;
                bold = false;
                color = Color.WHITE;
            }

            String texto = ext.getDescricao();
            // Informative lines append their primary centre's name and are set in bold italic with
            // the start action off. Delivered or finished ones get the info icon drawn before
            // their status icon. Others replace the status icon with it.
            if (ext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                texto = ext.getDescricao() + " (" + Global.getCentroNome(ext.getCentro_primario()) + ")";
                if(ext.getStatus() == OrderStatus.IN_PROGRESS)
                    color = Color.LTGRAY;

                if (ext.getStatus() == OrderStatus.DELIVERED  || ext.getStatus() == OrderStatus.FINISHED) {
                    Drawable startimg = mContext.getResources().getDrawable(R.drawable.ic_info);
                    startimg.setBounds(0, 0, Global.dpToPx(mContext, iconSize), Global.dpToPx(mContext, iconSize));
                    ret.image(startimg);
                }
                else{
                    img = mContext.getResources().getDrawable(R.drawable.ic_info);
                }
                centro = false;
                status_text_format = Typeface.BOLD_ITALIC;
            }

            // The start icon is drawn at 1.2× the icon size, with a RelativeSizeSpan over it.
            // Tapping it reports this line together with the order's full ungrouped line list.
            if(centro && showLineInit) {
                int start = ret.length();
                Drawable startimg = img;
                startimg.setBounds(0, 0, Global.dpToPx(mContext, (int)(iconSize * 1.2)), Global.dpToPx(mContext, (int)(iconSize * 1.2)));
                ret.image(startimg).space();

                //add clickable
                int end = ret.length();
                ret.setSpan(new RelativeSizeSpan(1.2f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ret.setSpan(new MyClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mClickListener.onItemStartProductionClick(widget, ext, ped.getPedidosext());
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else{
                // Every other line gets its status icon at the normal icon size, so the
                // descriptions line up.
                img.setBounds(0, 0, Global.dpToPx(mContext, iconSize), Global.dpToPx(mContext, iconSize));
                ret.image(img).space();
            }

            // Child lines are indented. When the parent has a printer they also get a "+" marker,
            // and both indented forms use italic. With parents hidden, children stay bold and
            // unindented.
            if(ext.getParentId() > 0) {
                if(ext.getParentImpressora() > 0) {
                    status_text_format = Typeface.BOLD_ITALIC;
                    ret.doublespace().font("+", color, status_text_format, bold).space();
                }
                else if(!showparent){
                    status_text_format = Typeface.BOLD;
                }
                else{
                    ret.doublespace();
                    status_text_format = Typeface.BOLD_ITALIC;
                }
            }

            // With HideSingleQty, a quantity of exactly 1 prints as one space, keeping the gap
            // before the description. Other quantities use nf, so 2.5 prints "2.5".
            String qtdstr = ext.getQtd() == 1 && HideSingleQty ? " " :nf.format(ext.getQtd());

            // A top-level line with a consumable id but no consumable quantity shows an icon and
            // "?" in place of a number. The tappable range starts one character after start and
            // ends one before end, so it leaves out the first and the last character written here.
            if(ext.getIdCons() > 0 && ext.getQtdCons() == 0 && ext.getParentId() == 0) {
                int start = ret.length();
                Drawable startimg = mContext.getResources().getDrawable(R.drawable.orange_yellow);
                startimg.setBounds(0, 0, Global.dpToPx(mContext, (int)(iconSize * 1.2)), Global.dpToPx(mContext, (int)(iconSize * 1.2)));
                ret.image(startimg).font("?", color, status_text_format, bold).space().font(texto, color, status_text_format, bold);
                int end =  ret.length();

                ret.setSpan(new MyClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mClickListener.onQtdClick(widget, ext);
                    }
                }, start+1, end-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
                ret.font(qtdstr, color, status_text_format, bold).space().font(texto, color, status_text_format, bold);

            // Per-line timers need linetimer, a positive SizeTimer and a non-informative line that
            // is IN_PROGRESS or STARTED_TIMER.
            if (SizeTimer > 0 && linetimer && (ext.getStatus() == OrderStatus.IN_PROGRESS || ext.getStatus() == OrderStatus.STARTED_TIMER) &&
                    ext.getTipoCentro() != TipoCentro.INFORMATIVO) {
                //if the order is on progress we can use the start time to calculate the
                //time remaining for this line only
                Date dtpedido = ped.getInicio();
                // Deadline computed by getDataFim from the order's start time.
                Date dstart = ext.getDataFim(dtpedido);

                //if the product has started his udpated date starts now as well
                if(ext.getStatus() == OrderStatus.STARTED_TIMER && ext.getStatusUpdated() != null){
                    dtpedido = ext.getStatusUpdated();
                    dstart = ext.getStatusUpdated();
                    //set initial date and add the preparation to get the correct time to use
                    cal.setTime(ext.getPreparacao());
                    int h1 = cal.get(Calendar.HOUR_OF_DAY);
                    int m1 = cal.get(Calendar.MINUTE);
                    int s1 = cal.get(Calendar.SECOND);
                    if(h1 !=0 || m1 != 0 || s1 != 0) {
                        cal.setTime(dstart);
                        cal.add(Calendar.HOUR_OF_DAY, h1);
                        cal.add(Calendar.MINUTE, m1);
                        cal.add(Calendar.SECOND, s1);
                        dstart = cal.getTime();
                    }
                }

                // Taken from the same server-first clock as the card header.
                Date now = new Date();
                if(RepositoryManager.getInstance(mContext).getServerDate() != null)
                    now = RepositoryManager.getInstance(mContext).getServerDate();

                long diffms = Utils.timeDiff(dstart, now);

                int txtcolor;
                // Same half-window rule as the header: one colour while more than half the window
                // remains, another once half or less remains, and a third after the deadline.
                if(now != null && dstart.getTime() >= now.getTime()) {
                    //turn yellow if time left if half the delivery time
                    long ndiff = Utils.timeDiff(dtpedido, dstart) / 2;
                    if (diffms > ndiff) {
                        txtcolor = Color.parseColor("#9976fb06");
                    } else {
                        txtcolor = Color.parseColor("#EEe8ea34");
                    }
                }
                else {
                    txtcolor = Color.parseColor("#99ff0000");
                }

                // Same hours, minutes and seconds split as the header timer.
                TimeUnit unit = TimeUnit.MILLISECONDS;
                long hours = unit.toHours(diffms);
                diffms -= TimeUnit.HOURS.toMillis(hours);
                long minutes = unit.toMinutes(diffms);
                diffms -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = unit.toSeconds(diffms);

                String desc;
                if(hours > 0)
                    desc = String.format("%dh%dm", hours, minutes);
                else if(minutes > 0)
                    desc = String.format("%dm%ds", minutes, seconds);
                else
                    desc = String.format("%ds", seconds);

                // Draws "[ time ]", with the 1.2× size applied inside the brackets. In takeaway
                // mode the timer is display-only, and elsewhere a tap reports the line and the
                // order's ungrouped lines.
                ret.doublespace();
                int start = ret.length();
                ret.font("[ ",Color.WHITE, Typeface.NORMAL).font(desc, txtcolor, Typeface.BOLD).font(" ]",Color.WHITE,Typeface.NORMAL);
                int end = ret.length();
                ret.setSpan(new RelativeSizeSpan(1.2f), start+1, end-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                //add clickable unless in takeaway mode
                if(!Global.getInstance().isTakeAway) {
                    ret.setSpan(new MyClickableSpan() {
                        @Override
                        public void onClick(View widget){
                            mClickListener.onItemTimerClick(widget, ext, ped.getPedidosext());
                        }
                    }, start+1, end-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // getComentario must be non-null. Each line of the trimmed comment goes on its own row
            // in yellow, indented by a blank icon and a double tab.
            String com = ext.getComentario().trim();
            if(!com.isEmpty()) {
                for (String line : com.split("\n")) {
                    ret.lf();
                    ret.image(R.drawable.ic_empty, iconSize);
                    ret.doubletab().font(line, Color.YELLOW, Typeface.NORMAL);
                }
            }
        }

        // MyStringBuilder is returned directly as the Spanned that generateContent stores.
        return ret;
    }

    // convenience method for getting data at click position
    public Pedido getItem(int id) {
        List<Pedido> myPedidos = pedidos;
        if(myPedidos != null && myPedidos.size() > 0 && id >= 0 && id < myPedidos.size())
            return myPedidos.get(id);
        else
            return null;
    }

    // allows clicks events to be caught
    public void setClickListener(OrderClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

}
