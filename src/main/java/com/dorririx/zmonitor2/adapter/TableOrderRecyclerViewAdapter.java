/*
 * Renders a list of Pedido orders as cards in a RecyclerView, with display preferences read once
 * in the constructor. setPedidos runs generateContent on every order before storing the list. That
 * step builds each order's styled product text, with its clickable spans, and puts centre and zone
 * colours on the order. onBindViewHolder then copies these precomputed values, plus header, table,
 * client, delivery and elapsed-time data, into the ViewHolder widgets. Only the card at position 0
 * gets a deadline-coloured header. Taps go to the OrderClickListener given to setClickListener, or
 * call RepositoryManager service methods directly.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class TableOrderRecyclerViewAdapter
        extends RecyclerView.Adapter<TableOrderRecyclerViewAdapter.ViewHolder>
        implements MonitorAdapter {

    /**
     * Null until the first setPedidos call, and getItemCount reports 0 until then. The caller's
     * list object is held by reference, not copied, so later changes the caller makes to it appear
     * on the next bind.
     */
    private List<Pedido> pedidos;
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called. The card's own click checks for null. The
     * product-text spans and the suspended button call it directly, so it must be set before those
     * can be tapped.
     */
    private OrderClickListener mClickListener;
    private Context mContext;
    /**
     * Shared scratch calendar used by the line-timer arithmetic in generateSpannedContent. Each
     * use sets its time before reading or adding, so no value carries over between lines.
     */
    private Calendar cal = Calendar.getInstance();
    /**
     * Serves two roles: it parses the fixed lower-bound date that decides whether a delivery date
     * is real, and it formats delivery dates that are not today.
     */
    private SimpleDateFormat formatComplete = new SimpleDateFormat("HH:mm dd-MM-yyyy");
    private SimpleDateFormat formatShort = new SimpleDateFormat("HH:mm");
    /**
     * Formats quantities and suspended counts with up to three fraction digits and no trailing
     * zeros. In a dot-separator locale, 3.0 prints as "3" and 1.25 as "1.25".
     */
    private NumberFormat nf = new DecimalFormat("##.###");

    /**
     * Visibility flags. The initial values here are overwritten in the constructor from the
     * preferences, so these defaults matter only to code that runs before that.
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
    private boolean showobs = true;
    private boolean linetimer = false;

    /**
     * Text sizes passed to TextView.setTextSize, which takes scaled pixels. A size of -1 marks a
     * field whose matching show flag is false, so that size is never seen on screen.
     */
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
     * Behaviour switches for the ready, cancel, transfer and suspended controls, all replaced in
     * the constructor.
     */
    private boolean EnableDeliverWithoutReady = false;
    private boolean AllowCancelLine = true;
    private boolean AllowTransferLine = true;
    private boolean ShowSuspended = true;

    /**
     * When set, a quantity of exactly 1 is printed as a blank instead of the number.
     */
    private boolean HideSingleQty = false;


    /**
     * Background colours for the four table kinds that Utils recognises. They are final, so a
     * preference change needs a new adapter to take effect.
     */
    private final int orderZSROIColor;
    private final int orderTakeawayColor;
    private final int orderDeliveryColor;
    private final int orderDineInColor;

    /**
     * One-character string built from a single Unicode code point, placed in front of the
     * suspended count on the warning button.
     */
    private final String suspendedIcon = new String(Character.toChars(0x270B));

    /**
     * Set by setPedidos. When true, cards get a thin fixed-colour border instead of a thicker
     * border in each order's own centre colour.
     */
    private boolean allFromSameCenter = false;
    /**
     * Half-width, in seconds, of the window around the current time in which an order's last
     * update triggers the blink. A value of 0 or less turns the blink off.
     */
    private int animateNewOrdersDelay = 5;

    /**
     * Enables the clickable start icon on lines that have not started yet.
     */
    private boolean showLineInit = false;

    /**
     * Reads every preference once. Each size preference must hold an integer string, or
     * Integer.parseInt throws and the adapter cannot be built. The value "-1" doubles as a "hide
     * this field" marker, so the show flags and sizes come from the same keys.
     */
    public TableOrderRecyclerViewAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        mContext = context;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        showoptions = sharedPref.getBoolean("prefShowPedidoOptions", false);
        // Per-line timers are turned off whenever quantities are grouped, so grouped lines never
        // get a live timer span.
        linetimer = sharedPref.getBoolean("prefLineTimer", false) && !Global.getInstance().agruparqtd;
        // Fields in this first group are visible unless their key holds "-1". The key's default
        // here is "18", so they are shown when the preference was never saved.
        showdetails = !sharedPref.getString("prefSizePedLine", "18").equals("-1");
        showparent = !sharedPref.getString("prefSizePedParent", "18").equals("-1");
        showtimer = !sharedPref.getString("prefSizeTimer", "18").equals("-1");
        showtable = !sharedPref.getString("prefSizeTableNum", "18").equals("-1");
        shownumped = !sharedPref.getString("prefSizePedNum", "18").equals("-1");
        showdeliver = !sharedPref.getString("prefSizeDeliver", "18").equals("-1");
        showemp = !sharedPref.getString("prefSizeEmpregado", "18").equals("-1");
        // From here on the defaults are "-1", so these fields stay hidden until a size is
        // explicitly stored.
        showpessoasmesa = !sharedPref.getString("prefSizePedPessoasMesa", "-1").equals("-1");
        showclientname = !sharedPref.getString("prefSizeClientName", "-1").equals("-1");
        showclientcontact = !sharedPref.getString("prefSizeClientContact", "-1").equals("-1");
        showDeliveryAddress = !sharedPref.getString("prefSizeDeliveryAddress", "-1").equals("-1");
        showDeliveryCity = !sharedPref.getString("prefSizeDeliveryCity", "-1").equals("-1");
        showordernum = !sharedPref.getString("prefSizeOrderNumber", "-1").equals("-1");
        showzona = !sharedPref.getString("prefSizePedZona", "-1").equals("-1");
        showobs = !sharedPref.getString("prefSizePedObs", "18").equals("-1");

        // The preference default is true, unlike the field initializer. With no saved value,
        // takeaway orders can be delivered before all their lines are ready.
        EnableDeliverWithoutReady = sharedPref.getBoolean("prefEnableDeliverWithoutReady", true);
        AllowCancelLine = sharedPref.getBoolean("prefAllowCancelLine", true);
        AllowTransferLine = sharedPref.getBoolean("prefAllowTransferLine", true);
        ShowSuspended = sharedPref.getBoolean("prefShowSuspended", true);

        // The fallbacks must match the visibility checks above. With a missing key, the check and
        // the parse then agree on what the field should be.
        SizePedLine = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizePedLine", "18")));
        SizePedParent = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizePedParent", "18")));
        SizePedNum = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizePedNum", "18")));
        SizeTimer = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeTimer", "18")));
        SizeTableNum = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeTableNum", "18")));
        SizeDeliver = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeDeliver", "18")));
        SizeEmp = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeEmpregado", "18")));
        // These two keys fall back to "12" here but to "-1" in the visibility checks. A missing
        // key therefore means hidden, with size 12 held unused.
        SizePedPessoasMesa = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizePedPessoasMesa", "12")));
        SizePedZona = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizePedZona", "12")));
        SizeClientName = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeClientName", "18")));
        SizeClientContact = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeClientContact", "18")));
        SizeDeliveryAddress = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeDeliveryAddress", "18")));
        SizeDeliveryCity = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeDeliveryCity", "18")));
        SizeOrderNumber = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizeOrderNumber", "18")));
        SizePedObs = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefSizePedObs", "18")));

        // The colours are stored as int preferences. The parsed hex strings serve only as
        // fallbacks when no colour was saved.
        orderZSROIColor = sharedPref.getInt("prefOrderZSROIColor", Color.parseColor("#FF4500"));
        orderTakeawayColor = sharedPref.getInt("prefOrderTakeawayColor", Color.parseColor("#DC143C"));
        orderDeliveryColor = sharedPref.getInt("prefOrderDeliveryColor", Color.parseColor("#32CD32"));
        orderDineInColor = sharedPref.getInt("prefOrderDineInColor", Color.parseColor("#fcba03"));

        // Parsed like the sizes, so a non-numeric stored value makes construction fail.
        animateNewOrdersDelay = Integer.parseInt(Objects.requireNonNull(sharedPref.getString("prefAnimateNewOrdersDelay", "5")));

        showLineInit = sharedPref.getBoolean("prefInitLine", false);
        showLineInit = showLineInit && !Global.getInstance().isTakeAway; // don't enable in takeaway

        // Checked in generateSpannedContent when the quantity text is built.
        HideSingleQty = sharedPref.getBoolean("prefHideQtyIfOnlyOne", false);

    }

    /**
     * Linear search in list order that returns the first match, or null when nothing matches or no
     * list has been set.
     */
    @Override
    public Pedido getPedido(int numero, int centro) {
        if (pedidos == null || pedidos.size() <= 0)
            return null;

        for (Pedido ped : pedidos) {
            // A centro of 0 acts as a wildcard. For example, numero 12 with centro 0 returns the
            // first order numbered 12 for any printer, while centro 3 also requires
            // getImpressora() to equal 3.
            if (centro != 0) {
                if (ped.getNumero() == numero && ped.getImpressora() == centro)
                    return ped;
            } else {
                if (ped.getNumero() == numero)
                    return ped;
            }
        }
        return null;
    }


    /**
     * Delegates to the static MonitorAdapter.pedidosMesa, passing the list currently held, which
     * may be null before setPedidos.
     */
    public List<Pedido> getPedidosMesa(int mesa, int lugar) {
        return MonitorAdapter.pedidosMesa(pedidos, mesa, lugar);
    }

    /**
     * Precomputes every order's content before swapping in the list, so a bind never sees an order
     * without contentText or colours. It does not notify the RecyclerView; the caller has to
     * trigger a refresh to show the new list.
     */
    @Override
    public void setPedidos(List<Pedido> _pedidos, boolean allFromSameCenter) {

        for (Pedido ped : _pedidos) {
            generateContent(ped);
        }

        this.allFromSameCenter = allFromSameCenter;
        pedidos = _pedidos;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the view RecyclerView layout
        // params without adding it. The width is then forced to fill the row and any margins from
        // the layout are cleared.
        View view = mInflater.inflate(R.layout.pedido_item, parent, false);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (lp instanceof RecyclerView.LayoutParams) {
            ((RecyclerView.LayoutParams) lp).setMargins(0, 0, 0, 0);
        }
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Binds every widget on each call, because holders are recycled and still hold the
        // previous order's text, colours, listeners and visibility. The field is read once into a
        // local, so the bounds check and get() use the same list.
        final List<Pedido> pedidos = this.pedidos;

        // An out-of-range position leaves the holder unchanged.
        if (position < 0 || pedidos.size() <= 0 || position >= pedidos.size()) {
            return;
        }

        final Pedido ped = pedidos.get(position);


        // Both a null and an empty external id count as absent, and the id view is then hidden.
        boolean hasExternalId = true;
        if (ped.getId_externo() == null || ped.getId_externo().isEmpty()) {
            hasExternalId = false;
        }

        boolean hasclientinfo = false;

        // True when at least one enabled client field has text. Each field is checked again below
        // so that only the non-empty ones are shown.
        if ((showclientname && ped.getNomeCliente() != null && !ped.getNomeCliente().isEmpty())
                || (showclientcontact && ped.getContactoCliente() != null && !ped.getContactoCliente().isEmpty())
                || (showordernum && ped.getReferenciaEncomenda() != null && !ped.getReferenciaEncomenda().isEmpty())
                || (showDeliveryAddress && ped.getEntregaMorada() != null && !ped.getEntregaMorada().isEmpty())
                || (showDeliveryCity && ped.getEntregaLocalidade() != null && !ped.getEntregaLocalidade().isEmpty())) {
            hasclientinfo = true;
        }

        // Visibility is reset on every bind so a recycled holder does not keep another order's
        // layout.
        holder.pedidoNumber.setVisibility(shownumped ? View.VISIBLE : View.GONE);
        holder.pedidoTime.setVisibility(showtimer ? View.VISIBLE : View.GONE);
        holder.pedidoEmpregado.setVisibility(showemp ? View.VISIBLE : View.GONE);
        holder.pedidoTable.setVisibility(showtable ? View.VISIBLE : View.GONE);
        holder.pedidoZona.setVisibility(showzona && ped.getZona() > 0 ? View.VISIBLE : View.GONE);
        holder.pedidoNumPessoas.setVisibility(showpessoasmesa ? View.VISIBLE : View.GONE);
        holder.pedidoExternalId.setVisibility(hasExternalId ? View.VISIBLE : View.GONE);
        // The table row stays visible if any of its four parts might show. The zone part is
        // further hidden above when the order has no zone.
        holder.mainTableContainer.setVisibility((showpessoasmesa || showtable || showzona || hasExternalId) ? View.VISIBLE : View.GONE);

        holder.clientInfoContainer.setVisibility(hasclientinfo ? View.VISIBLE : View.GONE);
        // Inside the container, each field is shown or hidden on its own, with the same test used
        // to compute hasclientinfo.
        if (hasclientinfo) {
            if (showclientname && ped.getNomeCliente() != null && !ped.getNomeCliente().isEmpty()) {
                holder.clientName.setVisibility(View.VISIBLE);
                holder.clientName.setText(ped.getNomeCliente());
            } else {
                holder.clientName.setVisibility(View.GONE);
            }
            if (showclientcontact && ped.getContactoCliente() != null && !ped.getContactoCliente().isEmpty()) {
                holder.clientContact.setVisibility(View.VISIBLE);
                holder.clientContact.setText(ped.getContactoCliente());
            } else {
                holder.clientContact.setVisibility(View.GONE);
            }
            if (showordernum && ped.getReferenciaEncomenda() != null && !ped.getReferenciaEncomenda().isEmpty()) {
                holder.orderNumber.setVisibility(View.VISIBLE);
                holder.orderNumber.setText(ped.getReferenciaEncomenda());
            } else {
                holder.orderNumber.setVisibility(View.GONE);
            }
            if (showDeliveryAddress && ped.getEntregaMorada() != null && !ped.getEntregaMorada().isEmpty()) {
                holder.deliveryAddress.setVisibility(View.VISIBLE);
                holder.deliveryAddress.setText(ped.getEntregaMorada());
            } else {
                holder.deliveryAddress.setVisibility(View.GONE);
            }
            if (showDeliveryCity && ped.getEntregaLocalidade() != null && !ped.getEntregaLocalidade().isEmpty()) {
                holder.deliveryCity.setVisibility(View.VISIBLE);
                holder.deliveryCity.setText(ped.getEntregaLocalidade());
            } else {
                holder.deliveryCity.setVisibility(View.GONE);
            }
        }


        if (hasExternalId) {
            String id_externo = ped.getId_externo();
            String text = id_externo;
            // Keeps only the last OrderNumberDigits characters. With 3 digits, "A10457" becomes
            // "457". A setting of 0 or less, or an id no longer than the limit, shows the full id.
            if (id_externo.length() > Global.getInstance().OrderNumberDigits
                    && Global.getInstance().OrderNumberDigits > 0) {
                text = id_externo
                        .substring(id_externo.length() - Global.getInstance().OrderNumberDigits);
            }
            holder.pedidoExternalId.setText(text);
        }

        // People count prefixed by the persons drawable at size 20, built through MyStringBuilder.
        holder.pedidoNumPessoas.setText(new MyStringBuilder(mContext)
                .image(R.drawable.persons, 20)
                .append(String.valueOf(ped.getPessoas())));
        holder.pedidoEmpregado.setText(ped.getNomeEmpregado());

        // Builds the base table text. A grouped or associated table is then appended in
        // parentheses.
        String mesaDesc = Utils.getMesaDescription(ped.getMesa(), " ", ped.getIntegrador(), ped.getNomeMesa());

        // Tables below 2000 that belong to a group show that group as table 2000 + group, so group
        // 5 appends the description of table 2005. Tables above 2000 append their associated table
        // instead. Table 2000 itself matches neither branch.
        if (ped.getMesa() < 2000 && ped.getMesaGrupo() > 0) {
            int numgrupo = ped.getMesaGrupo();
            int numdesc = numgrupo + 2000;
            String descricao = Utils.getMesaDescription(numdesc, " ", ped.getIntegrador(), ped.getNomeMesa());
            mesaDesc += " (" + descricao + ")";
        } else if (ped.getMesa() > 2000 && ped.getMesaAssociada() > 0) {
            int numassoc = ped.getMesaAssociada();
            String descricao = Utils.getMesaDescription(numassoc, " ", ped.getIntegrador(), ped.getNomeMesa());
            mesaDesc += " (" + descricao + ")";
        }

        holder.pedidoTable.setText(mesaDesc);
        // The zone name comes from generateContent, which resolved it from the zone number.
        if (showzona && ped.getZona() > 0)
            holder.pedidoZona.setText(ped.zonaNome);

        try {
            holder.pedidoDeliverDate.setVisibility(View.GONE);
            // Shows a delivery time only if one is set and falls after the fixed 1900 date that
            // the parse produces.
            if (showdeliver && ped.getEntrega() != null && ped.getEntrega().compareTo(formatComplete.parse("00:00 01-01-1900")) > 0) {
                // For a delivery today at 21:30 with fim at 21:10, two lines appear: the
                // production caption with 21:10, then the deliver caption with 21:30. A delivery
                // on another day shows one line with the full "HH:mm dd-MM-yyyy" form.
                if (DateUtils.isToday(ped.getEntrega().getTime())) {
                    String deliverstring = mContext.getResources().getString(R.string.capDeliverAt) + " " + formatShort.format(ped.getEntrega());
                    deliverstring = mContext.getResources().getString(R.string.capProductionAt) + " " + formatShort.format(ped.getFim()) + "\n" + deliverstring;
                    holder.pedidoDeliverDate.setText(deliverstring);
                } else
                    holder.pedidoDeliverDate.setText(mContext.getResources().getString(R.string.capDeliverAt) + " " + formatComplete.format(ped.getEntrega()));
                holder.pedidoDeliverDate.setVisibility(View.VISIBLE);
            }
        } catch (Exception f) {
            f.printStackTrace();
        }

        // display tables where the order was transfered from
        holder.transferFrom.setVisibility(View.GONE);

        // getTransferTables must return a non-null string, since isEmpty is called on it directly.
        // An empty value keeps the view hidden.
        String transferedfrom = ped.getTransferTables();
        if (!transferedfrom.isEmpty()) {
            holder.transferFrom.setVisibility(View.VISIBLE);
            holder.transferFrom.setText(mContext.getResources().getString(R.string.tableTransfers) + " " + transferedfrom);
        }

        // Hidden first so that an order without observations does not show a recycled holder's old
        // text.
        holder.pedidoObs.setVisibility(View.GONE);
        if (showobs) {
            String obs = ped.getObservacoes();
            if (obs != null && !obs.isEmpty()) {
                holder.pedidoObs.setVisibility(View.VISIBLE);
                holder.pedidoObs.setText(obs);
                holder.pedidoObs.setTextSize(SizePedObs);
            }
        }


        // In takeaway mode the order number is cut to its last OrderNumberDigits digits. With 3
        // digits, 12345 shows as "#345". Outside takeaway the full number is shown, as in
        // "#12345".
        if (Global.getInstance().isTakeAway) {
            String text = String.valueOf(ped.getNumero());
            if (text.length() > Global.getInstance().OrderNumberDigits
                    && Global.getInstance().OrderNumberDigits > 0) {
                text = text
                        .substring(text.length() - Global.getInstance().OrderNumberDigits);
                text = "#" + text;
                holder.pedidoNumber.setText(text);
            } else {
                text = "#" + text;
                holder.pedidoNumber.setText(text);
            }
        } else {
            String text = "#" + Integer.toString(ped.getNumero());
            holder.pedidoNumber.setText(text);
        }

        // centro color
        if (ped.centroColor != null && !ped.centroColor.isEmpty()) {
            // mutate() gives this card its own copy of the background drawable. Without it,
            // setStroke could change the border of every card that shares the same drawable state.
            // The background must be a GradientDrawable, or the cast throws.
            GradientDrawable drawable = (GradientDrawable) holder.itemView.getBackground().mutate();

            // When all orders share one centre, the centre colour adds nothing, so a fixed 1 dp
            // border is drawn and the same amount of padding keeps content inside it.
            if (allFromSameCenter) {
                int strokeWidthDp = 1; // Border size in DP
                int strokeWidthPx = Global.dpToPx(mContext, strokeWidthDp);

                drawable.setStroke(strokeWidthPx, Color.parseColor("#000000")); // Border color
                holder.itemView.setPadding(strokeWidthPx, strokeWidthPx, strokeWidthPx, strokeWidthPx);
            } else {
                int strokeWidthDp = 3; // Border size in DP
                int strokeWidthPx = Global.dpToPx(mContext, strokeWidthDp);

                // Color.parseColor throws IllegalArgumentException for an unparseable string, so
                // centroColor must hold a valid colour.
                drawable.setStroke(strokeWidthPx, Color.parseColor(ped.centroColor)); // Border color
            }

        } else {
            // Resetting to the card resource also drops any stroke a recycled holder kept from an
            // earlier centre-coloured order.
            holder.itemView.setBackgroundResource(R.drawable.card_background);
        }

        // Applied on every bind, since sizes are fixed per adapter but the holder may be new.
        holder.pedidoNumber.setTextSize(SizePedNum);
        holder.pedidoTime.setTextSize(SizeTimer);
        holder.pedidoDeliverDate.setTextSize(SizeDeliver);
        holder.transferFrom.setTextSize(SizeDeliver);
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


        // Header texts bigger than the table text lose their bottom alignment.
        if (SizePedNum > SizeTableNum) {
            // A header text larger than the table text no longer aligns bottoms with it. For
            // example, with SizePedNum 24 and SizeTableNum 18 the ALIGN_BOTTOM rule is removed.
            RelativeLayout.LayoutParams pedidoNumberParams = (RelativeLayout.LayoutParams) holder.pedidoNumber.getLayoutParams();
            pedidoNumberParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
        }

        if (SizeTimer > SizeTableNum) {
            RelativeLayout.LayoutParams pedidoNumberParams = (RelativeLayout.LayoutParams) holder.pedidoTime.getLayoutParams();
            pedidoNumberParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
        }

        if (SizeEmp > SizeTableNum) {
            RelativeLayout.LayoutParams pedidoNumberParams = (RelativeLayout.LayoutParams) holder.pedidoEmpregado.getLayoutParams();
            pedidoNumberParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
        }


        // The action bar appears only when the preference enables it and the global state is not
        // read-only.
        if (showoptions && !Global.getInstance().ReadOnly) {
            holder.pedidoOptions.setVisibility(View.VISIBLE);
            holder.btReady.setVisibility(View.VISIBLE);
            holder.btReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The order's printer limits which centre is marked ready. In takeaway mode it
                    // becomes 0 below.
                    int centro = ped.getImpressora();
                    if (Global.getInstance().isTakeAway) {
                        // check if all lines are already in status "ready", "cancelled" or "delivered"
                        if (!EnableDeliverWithoutReady) {
                            // Rejects the tap with a toast if any line is still in a status other
                            // than ready, cancelled by monitor or by POS, delivered or finished.
                            // An order with no lines passes.
                            for (Pedidoext pedidoext : ped.getPedidosext()) {
                                if (pedidoext.getStatus() != OrderStatus.READY &&
                                        pedidoext.getStatus() != OrderStatus.CANCELLED_MON &&
                                        pedidoext.getStatus() != OrderStatus.CANCELLED_POS &&
                                        pedidoext.getStatus() != OrderStatus.DELIVERED &&
                                        pedidoext.getStatus() != OrderStatus.FINISHED) {
                                    Toast.makeText(mContext, "Linhas do pedido ainda não estão prontas.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        // Takeaway orders are sent with centro 0 instead of the printer number.
                        centro = 0;
                    }

                    // Passes every line of the order, not only those shown after grouping.
                    RepositoryManager.serviceReady(mContext, ped.getNumero(), centro, ped.getPedidosext(), null);
                }
            });

            // Cancel and transfer exist only outside takeaway, and each then depends on its own
            // preference.
            if (!Global.getInstance().isTakeAway) { // show only if its not takeaway
                holder.btCancel.setVisibility(View.VISIBLE);
                holder.btTransfer.setVisibility(View.VISIBLE);

                if (AllowCancelLine) {
                    holder.btCancel.setVisibility(View.VISIBLE);
                    holder.btCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletes by order number and the order's printer.
                            RepositoryManager.serviceDelete(mContext, ped.getNumero(), ped.getImpressora(), null);
                        }
                    });
                } else {
                    holder.btCancel.setVisibility(View.GONE);
                }

                if (AllowTransferLine) {
                    holder.btTransfer.setVisibility(View.VISIBLE);
                    holder.btTransfer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Transfers all of the order's lines from its printer.
                            RepositoryManager.serviceTransfer(mContext, ped.getImpressora(), ped.getPedidosext(), false, null);
                        }
                    });
                } else {
                    holder.btTransfer.setVisibility(View.GONE);
                }
            } else {
                holder.btCancel.setVisibility(View.GONE);
                holder.btTransfer.setVisibility(View.GONE);
            }
        } else {
            holder.pedidoOptions.setVisibility(View.GONE);
        }


        // ordersext here only drives the suspended warning and whether the product view shows. The
        // text itself was built earlier into contentText.
        if (showdetails) {
            ArrayList<Pedidoext> ordersext = ped.getPedidosext();
            // When grouping is on, the grouped list replaces the raw lines. generateContent has
            // already filled it through Utils.buildGroupedQtd.
            if (Global.getInstance().agruparqtd) {
                ordersext = ped.getGroupedpedidosext();
            }

            if (ordersext.size() > 0) {

                // The suspended count is read from the first line only, and the rest are not
                // checked.
                if (ShowSuspended) {
                    final Pedidoext pedidoext = ordersext.get(0);
                    if (pedidoext != null && pedidoext.getSuspensos() > 0) {
                        holder.suspendedWarning.setVisibility(View.VISIBLE);
                        // The count picks the plural caption above 1 and the singular caption at
                        // exactly 1.
                        if (pedidoext.getSuspensos() > 1)
                            holder.suspendedWarning.setText(suspendedIcon + " " + nf.format(pedidoext.getSuspensos()) + "   suspensos");
                        else
                            holder.suspendedWarning.setText(suspendedIcon + " " + nf.format(pedidoext.getSuspensos()) + "   suspenso");

                        // Set the onClick listener on the suspendedWarning button
                        holder.suspendedWarning.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Trigger the onSuspendedClick method from the OrderClickListener
                                mClickListener.onSuspendedClick(view, pedidoext);
                            }
                        });
                    } else {
                        holder.suspendedWarning.setVisibility(View.GONE);
                    }
                } else {
                    holder.suspendedWarning.setVisibility(View.GONE);
                }

                // display the zona color
                if (ped.zonaColor != null && !ped.zonaColor.isEmpty()) {
                    // The zone colour is set first. Each table-kind check below may then override
                    // it. If more than one matches, the last match wins.
                    holder.pedidoProducts.setBackgroundColor(Color.parseColor(ped.zonaColor));
                } else {
                    // if don't have zona color, use transparent to don't change the parent background color
                    holder.pedidoProducts.setBackgroundColor(Color.TRANSPARENT);
                }

                if (Utils.isMesaZSROI(ped.getMesa())) {
                    // Override the default background
                    holder.pedidoProducts.setBackgroundColor(orderZSROIColor);
                    // The client box takes the same colour, and its text uses
                    // Utils.getContrastColor so it stays readable on that background.
                    holder.clientInfoContainer.setBackgroundColor(orderZSROIColor);
                    holder.clientName.setTextColor(Utils.getContrastColor(orderZSROIColor));
                    holder.clientContact.setTextColor(Utils.getContrastColor(orderZSROIColor));
                    holder.orderNumber.setTextColor(Utils.getContrastColor(orderZSROIColor));
                    holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderZSROIColor));
                    holder.deliveryCity.setTextColor(Utils.getContrastColor(orderZSROIColor));
                }
                if (Utils.isMesaTakeaway(ped.getMesa())) {
                    // Override the default background
                    holder.pedidoProducts.setBackgroundColor(orderTakeawayColor);
                    holder.clientInfoContainer.setBackgroundColor(orderTakeawayColor);
                    holder.clientName.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                    holder.clientContact.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                    holder.orderNumber.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                    holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                    holder.deliveryCity.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                }
                if (Utils.isMesaDelivery(ped.getMesa())) {
                    // Override the default background
                    holder.pedidoProducts.setBackgroundColor(orderDeliveryColor);
                    holder.clientInfoContainer.setBackgroundColor(orderDeliveryColor);
                    holder.clientName.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                    holder.clientContact.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                    holder.orderNumber.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                    holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                    holder.deliveryCity.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                }
                if (Utils.isMesaDineIn(ped.getMesa())) {
                    // Override the default background
                    holder.pedidoProducts.setBackgroundColor(orderDineInColor);
                    holder.clientInfoContainer.setBackgroundColor(orderDineInColor);
                    holder.clientName.setTextColor(Utils.getContrastColor(orderDineInColor));
                    holder.clientContact.setTextColor(Utils.getContrastColor(orderDineInColor));
                    holder.orderNumber.setTextColor(Utils.getContrastColor(orderDineInColor));
                    holder.deliveryAddress.setTextColor(Utils.getContrastColor(orderDineInColor));
                    holder.deliveryCity.setTextColor(Utils.getContrastColor(orderDineInColor));
                }

                // contentText was built by generateContent. Orders that reach the list without it
                // show no product text.
                holder.pedidoProducts.setText(ped.contentText);

                holder.pedidoProducts.setTextSize(SizePedLine);
                // The listener looks up the order by the current binding position when tapped
                // rather than capturing ped. It therefore reports the right order after moves, or
                // null if the holder is no longer bound.
                holder.pedidoProducts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickListener.onItemClick(view, getItem(holder.getBindingAdapterPosition()));
                    }
                });
                holder.pedidoProducts.setVisibility(View.VISIBLE);
            } else {
                // No lines means no product text and no suspended warning.
                holder.pedidoProducts.setVisibility(View.GONE);
                holder.suspendedWarning.setVisibility(View.GONE);
            }
        } else {
            holder.pedidoProducts.setVisibility(View.GONE);
        }


        // Prefers the server's clock when RepositoryManager has one, so the deadline colours match
        // the server rather than the device.
        Date currentTime = new Date();
        if (RepositoryManager.getInstance(mContext).getServerDate() != null)
            currentTime = RepositoryManager.getInstance(mContext).getServerDate();
        long timeDiff = Utils.timeDiff(ped.getFim(), currentTime);

        // only the first order gets the colored header
        if (position == 0) {

            // A zero difference or a missing end time shows green, because the deadline cannot be
            // judged.
            if (timeDiff == 0 || ped.getFim() == null || currentTime == null) { // show in green, if we don't know yet the time
                holder.pedidoHeader.setBackgroundResource(R.drawable.header_green);
                holder.pedidoNumber.setTextColor(Color.WHITE);
                holder.pedidoTime.setTextColor(Color.WHITE);
                holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                holder.transferFrom.setTextColor(Color.YELLOW);
            } else if (ped.getFim().getTime() < currentTime.getTime()) { // show in red in atraso
                // The end time is already past, so the order is late.
                holder.pedidoHeader.setBackgroundResource(R.drawable.header_red);
                holder.pedidoNumber.setTextColor(Color.WHITE);
                holder.pedidoTime.setTextColor(Color.WHITE);
                holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                holder.transferFrom.setTextColor(Color.YELLOW);
            } else { // time until preparation is over

                // if time diff between current and end time is less than half the time interval
                // between start and end time, show in yellow
                if (timeDiff <= Utils.timeDiff(ped.getInicio(), ped.getFim()) / 2) {
                    // With inicio 12:00 and fim 12:20, half the interval is 10 minutes. At 12:12,
                    // the 8 minutes left fall within it and the header turns yellow. At 12:05, the
                    // 15 minutes left keep it green.
                    holder.pedidoHeader.setBackgroundResource(R.drawable.header_yellow);
                    holder.pedidoNumber.setTextColor(Color.BLACK);
                    holder.pedidoTime.setTextColor(Color.BLACK);
                    holder.pedidoDeliverDate.setTextColor(Color.BLUE);
                    holder.pedidoEmpregado.setTextColor(Color.BLUE);
                    holder.transferFrom.setTextColor(Color.BLUE);
                } else { // otherwise in green
                    holder.pedidoHeader.setBackgroundResource(R.drawable.header_green);
                    holder.pedidoNumber.setTextColor(Color.WHITE);
                    holder.pedidoTime.setTextColor(Color.WHITE);
                    holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                    holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                    holder.transferFrom.setTextColor(Color.YELLOW);
                }
            }
        } else {
            // Every card after the first gets a neutral header and loses its table, client,
            // delivery and transfer rows. These override the visibility set earlier in this bind.
            holder.pedidoHeader.setBackgroundResource(R.drawable.header_neutral);
            holder.pedidoNumber.setTextColor(Color.WHITE);
            holder.pedidoTime.setTextColor(Color.WHITE);
            holder.pedidoDeliverDate.setTextColor(Color.WHITE);
            holder.pedidoEmpregado.setTextColor(Color.WHITE);
            holder.transferFrom.setTextColor(Color.WHITE);

            holder.mainTableContainer.setVisibility(View.GONE);
            holder.clientInfoContainer.setVisibility(View.GONE);
            holder.pedidoDeliverDate.setVisibility(View.GONE);
            holder.transferFrom.setVisibility(View.GONE);
        }

        // Splits the difference into hours, then minutes of the remainder, then seconds of what is
        // left. 3,725,000 ms gives 1h, 2m, 5s.
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long diffHours = timeUnit.toHours(timeDiff);
        long diffMins = timeUnit.toMinutes(timeDiff - TimeUnit.HOURS.toMillis(diffHours));
        long diffSeconds = timeUnit.toSeconds(timeDiff - TimeUnit.HOURS.toMillis(diffHours) - TimeUnit.MINUTES.toMillis(diffMins));

        // Shows only the two largest units: 3,725,000 ms shows as "1h2m", 125,000 ms as "2m5s" and
        // 42,000 ms as "42s".
        String timetext;
        if (diffHours > 0)
            timetext = String.format("%dh%dm", diffHours, diffMins);
        else if (diffMins > 0)
            timetext = String.format("%dm%ds", diffMins, diffSeconds);
        else
            timetext = String.format("%ds", diffSeconds);

        holder.pedidoTime.setText(" " + timetext);


        // An order whose start is still ahead of the current time has no meaningful elapsed time,
        // so its timer is hidden.
        if (ped.getInicio().after(currentTime))
            holder.pedidoTime.setVisibility(View.GONE);

        // Animate the orders that just arrived
        setAnimation(holder.itemView, ped.getLastUpdate(), currentTime);

    }

    /**
     * Blinks a card whose last update lies strictly within animateNewOrdersDelay seconds either
     * side of serverDate. A delay of 5 at 12:00:00 gives the window 11:59:55 to 12:00:05. The
     * window end is built by adding twice the delay to the already shifted start.
     */
    private void setAnimation(View viewToAnimate, Date lastUpdate, Date serverDate) {

        if (animateNewOrdersDelay > 0) {
            try {

                Calendar minAllow = Calendar.getInstance();
                minAllow.setTime(serverDate);
                minAllow.add(Calendar.SECOND, -animateNewOrdersDelay);
                Date min = minAllow.getTime();

                minAllow.add(Calendar.SECOND, animateNewOrdersDelay * 2);
                Date max = minAllow.getTime();

                if (lastUpdate.after(min) && lastUpdate.before(max)) {
                    // Starts a new blink only if the view has no animation, or its current one has
                    // not started or has already ended. A blink in progress is therefore not
                    // restarted by repeated binds.
                    if (viewToAnimate.getAnimation() == null
                            || (viewToAnimate.getAnimation() != null
                            && (!viewToAnimate.getAnimation().hasStarted()
                            || viewToAnimate.getAnimation().hasEnded()))) {

                        Global.log("animation", "animating view updated at " + lastUpdate);

                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.blink);
                        viewToAnimate.startAnimation(animation);
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as a missing date, is printed and the card is left without
                // animation.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Clearing the animation on detach keeps a recycled view from carrying a running blink onto
     * another order.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        try {
            super.onViewDetachedFromWindow(holder);
            holder.clearAnimation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Null-safe, so the RecyclerView sees an empty list before the first setPedidos.
        if (pedidos != null) {
            return pedidos.size();
        }
        return 0;
    }

    /**
     * Fills the derived fields that onBindViewHolder reads: contentText, centroColor, zonaColor
     * and zonaNome. A null order is ignored.
     */
    @Override
    public void generateContent(Pedido ped) {
        if (ped != null) {

            // Grouping must run before the text is built, because generateSpannedContent reads the
            // grouped lines when grouping is on.
            if (Global.getInstance().agruparqtd)
                Utils.buildGroupedQtd(ped);

            ped.contentText = generateSpannedContent(ped);

            // centro color
            ped.centroColor = Global.getCentroColor(ped.getImpressora());
            // Falls back to the first line's printer colour when the order's own printer has none.
            if (ped.centroColor == null && ped.getPedidosext() != null && !ped.getPedidosext().isEmpty()) { // if not set, get from the first line
                ped.centroColor = Global.getCentroColor(ped.getPedidosext().get(0).getImpressora());
            }

            // zona color
            ped.zonaColor = Global.getZonaColor(ped.zona);

            // The zone name is resolved from the same zona value as the colour.
            ped.zonaNome = Global.getZonaNome(ped.zona);
        }
    }


    /**
     * Builds the multi-line product text: one entry per line, with optional parent headers, status
     * colours, icons, quantity, description, optional live timer and comment lines. Clickable
     * spans point back to the listener, so the TextView needs LinkMovementMethod, which the
     * ViewHolder sets.
     */
    private Spanned generateSpannedContent(Pedido ped) {

        MyStringBuilder result = new MyStringBuilder(mContext);

        ArrayList<Pedidoext> ordersext = ped.getPedidosext();

        if (Global.getInstance().agruparqtd) {
            ordersext = ped.getGroupedpedidosext();
        }

        if (ordersext != null && !ordersext.isEmpty()) {
            // Icon size is 10% larger than the line text, truncated to an int. A line size of 18
            // gives 19.
            int finalSize = (int) (SizePedLine * 1.1);
            // Holds both parent ids and each line's ID2. A parent header is therefore printed once
            // per parent, and skipped when an earlier line's ID2 equals this line's parent id.
            LinkedHashSet<Object> previousOrdersext = new LinkedHashSet<>();

            for (Pedidoext pedidoext : ordersext) {

                // Informative lines are skipped when their printer equals their primary centre.
                if (pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO && pedidoext.getImpressora() == pedidoext.getCentro_primario())
                    continue;

                // Line breaks go between entries only, so the text has no leading blank line.
                if (result.length() > 0)
                    result.lf();


                // Print parent info (it is useful to allow the user to start a parent)
                if (pedidoext.getImpressora() != pedidoext.getParentImpressora() && !previousOrdersext.contains(pedidoext.getParentId())
                        && pedidoext.getParentDesc() != null && !pedidoext.getParentDesc().isEmpty() && showparent) {

                    // The empty icon keeps the header indented like the lines below it. The header
                    // needs a different parent printer, a new parent id, a non-empty parent
                    // description and parent display turned on.
                    Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_empty);
                    icon.setBounds(0, 0, Global.dpToPx(mContext, finalSize), Global.dpToPx(mContext, finalSize));
                    result.image(icon);

                    // The parent text is drawn bigger, smaller or at the normal size to follow how
                    // SizePedParent compares with SizePedLine.
                    if (SizePedParent > SizePedLine)
                        result.big(pedidoext.getParentDesc(), Color.LTGRAY);
                    else if (SizePedParent < SizePedLine)
                        result.small(pedidoext.getParentDesc(), Color.LTGRAY);
                    else
                        result.font(pedidoext.getParentDesc(), Color.LTGRAY, Typeface.NORMAL);

                    result.lf();

                    // Recording both ids stops the same parent header from repeating on the next
                    // child line.
                    previousOrdersext.add(pedidoext.getParentId());
                    previousOrdersext.add(pedidoext.getID2());
                } else
                    previousOrdersext.add(pedidoext.getID2());


                // Strike-through is used only for lines cancelled from the POS. Lines cancelled
                // from the monitor get a cancel icon instead.
                boolean strikeniraja = false;

                int color = Color.WHITE;

                Drawable lifIcon = mContext.getResources().getDrawable(R.drawable.ic_empty);

                boolean showStartButton = false; // Do not show the start button by default

                // Maps status to text colour and leading icon. Ready is green; cancelled lines are
                // red; delivered or finished lines are green with the delivered icon; a running
                // timer is yellow. Any other status stays white, with a start icon when line start
                // is enabled.
                if (pedidoext.getStatus() == OrderStatus.READY) {
                    color = Color.GREEN;
                } else if (pedidoext.getStatus() == OrderStatus.CANCELLED_POS) {
                    color = Color.RED;
                    strikeniraja = true;
                } else if (pedidoext.getStatus() == OrderStatus.CANCELLED_MON) {
                    color = Color.RED;
                    lifIcon = mContext.getResources().getDrawable(R.drawable.cancel);
                } else if (pedidoext.getStatus() == OrderStatus.DELIVERED || pedidoext.getStatus() == OrderStatus.FINISHED) {
                    color = Color.GREEN;
                    lifIcon = mContext.getResources().getDrawable(R.drawable.ic_delivered);
                } else if (pedidoext.getStatus() == OrderStatus.STARTED_TIMER) {
                    color = Color.YELLOW; // yellow for order in progress
                } else {
                    if (showLineInit) {
                        lifIcon = mContext.getResources().getDrawable(R.drawable.ic_start);
                        showStartButton = true;
                    }
                }

                String decricaoText = pedidoext.getDescricao();

                int iconsize = 1;
                // Informative lines add the primary centre's name in parentheses. A line in
                // progress is greyed, and the info icon replaces the status icon.
                if (pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                    String descricaoNormalGrande = pedidoext.getDescricao() + " (" + Global.getCentroNome(pedidoext.getCentro_primario()) + ")";
                    decricaoText = descricaoNormalGrande;
                    if (pedidoext.getStatus() == OrderStatus.IN_PROGRESS)
                        color = Color.LTGRAY;

                    // Delivered or finished informative lines insert the info icon directly.
                    // lifIcon is kept, so the delivered icon chosen above is also added below.
                    if (pedidoext.getStatus() == OrderStatus.DELIVERED || pedidoext.getStatus() == OrderStatus.FINISHED) {
                        Drawable infoIcon = mContext.getResources().getDrawable(R.drawable.ic_info);
                        infoIcon.setBounds(0, 0, Global.dpToPx(mContext, finalSize), Global.dpToPx(mContext, finalSize));
                        iconsize = 3;
                        result.image(infoIcon);
                    } else {
                        lifIcon = mContext.getResources().getDrawable(R.drawable.ic_info);
                        iconsize = 3;
                    }
                }

                // If icon is allow to start order production (initialize time) shows the 'start' icon
                // With a on cClick listener
                if (showStartButton && showLineInit) {
                    // Only lines with the start icon get a clickable range. It covers the icon and
                    // the following space, from beginIndex to endIndex.
                    int beginIndex = result.length();


                    // The start icon is drawn 20% larger than the other icons, and a matching
                    // RelativeSizeSpan enlarges its range.
                    lifIcon.setBounds(0, 0, Global.dpToPx(mContext, (int) (finalSize * 1.2)), Global.dpToPx(mContext, (int) (finalSize * 1.2)));
                    result.image(lifIcon).space();

                    int endIndex = result.length();

                    // Apply the relative size span individually
                    result.setSpan(new RelativeSizeSpan(1.2f), beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Define the clickable span
                    result.setSpan(new MyClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            mClickListener.onItemStartProductionClick(widget, pedidoext, ped.getPedidosext());
                        }
                    }, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Every other line gets its status icon, or the empty icon, at the normal icon
                    // size.
                    Drawable originalIcon = lifIcon; // Store the original icon
                    originalIcon.setBounds(0, 0, Global.dpToPx(mContext, finalSize), Global.dpToPx(mContext, finalSize));
                    result.image(originalIcon).space();
                }


                // Child lines are indented. A "+" marks a selection whose parent is on another
                // printer. A double space aligns add-ins whose parent printer is 0 with those "+"
                // lines. With parents hidden, no prefix is added.
                if (pedidoext.getParentId() > 0) {

                    if (pedidoext.getParentImpressora() > 0) {
                        // It is a selection in other order. Show a "+" before the quantity.
                        result.doublespace().font("+", color, 3, strikeniraja).space();
                        iconsize = 3;
                    } else if (!showparent) {
                        iconsize = 1;
                    } else { // in this case, the parent is in a different centro (It may be a add-in)
                        result.doublespace(); // this is here to align, since the other line has the "+" sign
                        iconsize = 3;
                    }

                }

                // A quantity of 1 becomes a blank when HideSingleQty is on. Otherwise nf formats
                // it, so 2.0 prints as "2".
                String qtdtext = pedidoext.getQtd() == 1 && HideSingleQty ? " " : nf.format(pedidoext.getQtd());
                // A free product is a top-level line with a consumption id but a zero consumption
                // quantity. It shows an icon and "?" in place of the number.
                if (pedidoext.getIdCons() > 0 && pedidoext.getQtdCons() == 0 && pedidoext.getParentId() == 0) // free product
                {
                    int index1 = result.length();
                    Drawable icon1 = mContext.getResources().getDrawable(R.drawable.orange_yellow);
                    icon1.setBounds(0, 0, Global.dpToPx(mContext, (int) (finalSize * 1.2)), Global.dpToPx(mContext, (int) (finalSize * 1.2)));
                    result.image(icon1).font("?", color, iconsize, strikeniraja).space().font(decricaoText, color, iconsize, strikeniraja);
                    int index2 = result.length();
                    // The tap range starts one character after where the icon begins and stops one
                    // short of the end of the description. A tap there reports the line to
                    // onQtdClick.
                    result.setSpan(new MyClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.onQtdClick(v, pedidoext);
                        }
                    }, index1 + 1, index2 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else
                    result.font(qtdtext, color, iconsize, strikeniraja).space().font(decricaoText, color, iconsize, strikeniraja);


                // Mostrar o temporizador vivo se o pedido está em preparação
                if (SizeTimer > 0
                        && linetimer
                        && (pedidoext.getStatus() == OrderStatus.IN_PROGRESS || pedidoext.getStatus() == OrderStatus.STARTED_TIMER)
                        && pedidoext.getTipoCentro() != TipoCentro.INFORMATIVO) {


                    // Defaults to the order's start and the line's own end, computed from that
                    // start.
                    Date dataInicio = ped.getInicio();
                    Date dataFim = pedidoext.getDataFim(dataInicio);

                    // For a started timer, both ends restart at the status change and the
                    // preparation time-of-day is added. Example: an update at 14:00:00 with a
                    // preparation of 00:15:30 gives 14:00:00 to 14:15:30. A preparation of
                    // 00:00:00 leaves the end equal to the start.
                    if (pedidoext.getStatus() == OrderStatus.STARTED_TIMER) {

                        if (pedidoext.getStatusUpdated() != null) {

                            dataInicio = pedidoext.getStatusUpdated();
                            dataFim = pedidoext.getStatusUpdated();
                            cal.setTime(pedidoext.getPreparacao());
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            int min = cal.get(Calendar.MINUTE);
                            int sec = cal.get(Calendar.SECOND);
                            if (hour != 0 || min != 0 || sec != 0) {
                                cal.setTime(dataFim);
                                cal.add(Calendar.HOUR_OF_DAY, hour);
                                cal.add(Calendar.MINUTE, min);
                                cal.add(Calendar.SECOND, sec);
                                dataFim = cal.getTime();
                            }
                        }

                    }


                    Date currentTime = new Date();
                    if (RepositoryManager.getInstance(mContext).getServerDate() != null)
                        currentTime = RepositoryManager.getInstance(mContext).getServerDate();

                    // Uses the server clock when available, like the card header, so line timers
                    // and header agree.
                    long timeDiff = Utils.timeDiff(dataFim, currentTime);


                    int timerColor;

                    // Past the end the late colour is used. Otherwise the same half-interval rule
                    // as the header picks between the two in-progress colours.
                    if (currentTime == null || dataFim.getTime() < currentTime.getTime()) // show in red in atraso
                    {
                        timerColor = Color.parseColor("#99ff0000");
                    } else { // time until preparation is over

                        // if time diff between current and end time is less than half the time interval
                        // between start and end time, show in yellow

                        if (timeDiff <= Utils.timeDiff(dataInicio, dataFim) / 2) {
                            timerColor = Color.parseColor("#EEe8ea34");
                        } else { // otherwise in green
                            timerColor = Color.parseColor("#9976fb06");
                        }
                    }


                    // Same hours, minutes and seconds split and two-unit format as the card
                    // header.
                    TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                    long diffHours = timeUnit.toHours(timeDiff);
                    long diffMins = timeUnit.toMinutes(timeDiff - TimeUnit.HOURS.toMillis(diffHours));
                    long diffSeconds = timeUnit.toSeconds(timeDiff - TimeUnit.HOURS.toMillis(diffHours) - TimeUnit.MINUTES.toMillis(diffMins));
                    String timerTextString;
                    if (diffHours > 0)
                        timerTextString = String.format("%dh%dm", diffHours, diffMins);
                    else if (diffMins > 0)
                        timerTextString = String.format("%dm%ds", diffMins, diffSeconds);
                    else
                        timerTextString = String.format("%ds", diffSeconds);

                    result.doublespace();

                    int beginIndex = result.length();

                    // The brackets use size factor 0 and the timer text uses 1, in the colour
                    // picked above.
                    result
                            .font("[ ", Color.WHITE, 0)
                            .font(timerTextString, timerColor, 1)
                            .font(" ]", Color.WHITE, 0);

                    // Both spans exclude the first and last characters of the bracketed text, so
                    // only the inner part is enlarged and clickable.
                    int endIndex = result.length();

                    // Apply the relative size span individually
                    result.setSpan(new RelativeSizeSpan(1.2f), beginIndex + 1, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Tapping a timer is not offered in takeaway mode.
                    if (!Global.getInstance().isTakeAway) {
                        // Define the clickable span
                        result.setSpan(new MyClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                mClickListener.onItemTimerClick(widget, pedidoext, ped.getPedidosext());
                            }
                        }, beginIndex + 1, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }


                // getComentario must not return null. After trimming, each newline-separated part
                // gets its own indented yellow line.
                String coment = pedidoext.getComentario().trim();
                if (!coment.isEmpty()) {

                    String[] arrComent = coment.split("\n");
                    for (String txt : arrComent) {
                        result.lf();
                        result.image(R.drawable.ic_empty, finalSize);
                        result.doubletab().font(txt, Color.YELLOW, 0);
                    }

                }


            }
        }

        // MyStringBuilder is returned as the Spanned stored in contentText.
        return result;

    }

    // convenience method for getting data at click position
    public Pedido getItem(int id) {

        // Returns null for a missing or empty list and for any out-of-range id.
        // RecyclerView.NO_POSITION (-1) therefore yields null instead of throwing.
        final List<Pedido> pedidos = this.pedidos;

        if (pedidos == null || pedidos.size() <= 0 || (id < 0 || id >= pedidos.size())) {
            return null;
        }

        return pedidos.get(id);
    }

    // allows clicks events to be caught
    @Override
    public void setClickListener(OrderClickListener itemClickListener) {
        // Replaces any earlier listener. Spans already built in contentText reach the new one
        // because they read the field when tapped.
        this.mClickListener = itemClickListener;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Widget references looked up once per inflated card and reused across every bind of this
         * holder.
         */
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
        public TextView transferFrom;
        public TextView pedidoObs;


        /**
         * The button lookups are scoped to the options bar and the client fields to the client
         * box, so those containers must exist in the layout.
         */
        ViewHolder(View itemView) {
            super(itemView);

            pedidoHeader = itemView.findViewById(R.id.pedidoHeader);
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
            btReady = pedidoOptions.findViewById(R.id.btReady);
            btCancel = pedidoOptions.findViewById(R.id.btCancel);
            btTransfer = pedidoOptions.findViewById(R.id.btTransfer);
            mainTableContainer = itemView.findViewById(R.id.mesaContainer);
            clientInfoContainer = itemView.findViewById(R.id.clientInfoContainer);
            clientName = clientInfoContainer.findViewById(R.id.clientName);
            clientContact = clientInfoContainer.findViewById(R.id.clientContact);
            deliveryAddress = clientInfoContainer.findViewById(R.id.clientAddress);
            deliveryCity = clientInfoContainer.findViewById(R.id.clientCity);
            orderNumber = clientInfoContainer.findViewById(R.id.orderNumber);
            suspendedWarning = itemView.findViewById(R.id.suspendedWarning);
            pedidoProducts = itemView.findViewById(R.id.pedidoProducts);
            transferFrom = itemView.findViewById(R.id.pedidoTransferedFrom);
            pedidoObs = itemView.findViewById(R.id.pedidoObs);

            // Without LinkMovementMethod, the clickable spans built in generateSpannedContent
            // would not receive taps.
            pedidoProducts.setMovementMethod(LinkMovementMethod.getInstance());

            // The whole card is clickable. Taps on the product text are handled by its own
            // listener set in onBindViewHolder.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Looks up the order at the current binding position, which may be null if the holder
            // has just been unbound.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getItem(getBindingAdapterPosition()));
        }

        /**
         * Called on detach to stop a blink on this card.
         */
        public void clearAnimation() {
            itemView.clearAnimation();
        }
    }

}
