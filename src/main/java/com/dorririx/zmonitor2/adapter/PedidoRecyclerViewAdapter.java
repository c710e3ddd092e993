/*
 * Shows each order (Pedido) as a card in a RecyclerView. It reads the display settings once, in
 * the constructor, from the default shared preferences. generateContent must run on an order
 * before it is bound, because it stores the styled line text, centre colour and zone name and
 * colour on the Pedido. onBindViewHolder then reads those stored values, colours the header by how
 * much of the order's time is left against the server clock, and formats a countdown. Buttons, the
 * suspended warning and the timer spans hand their actions to RepositoryManager or to the
 * OrderClickListener set through setClickListener.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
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
import java.util.concurrent.TimeUnit;

public class PedidoRecyclerViewAdapter extends RecyclerView.Adapter<PedidoRecyclerViewAdapter.ViewHolder> implements MonitorAdapter {

    /**
     * Lets DiffUtil match old and new lists. Two orders count as the same row when their numbers
     * match, whatever their impressora. Such a row is redrawn when equals reports a change.
     */
    public static final DiffUtil.ItemCallback<Pedido> PedidosDiffCallback = new DiffUtil.ItemCallback<Pedido>() {
        @Override
        public boolean areItemsTheSame(Pedido oldUser, Pedido newUser) {
            // Compares primitive numbers with ==, so the comparison is by value and not by
            // reference.
            return oldUser.getNumero() == newUser.getNumero();
        }

        @Override
        public boolean areContentsTheSame(Pedido oldUser, Pedido newUser) {
            // Any field that Pedido.equals checks can trigger a rebind of the row.
            return oldUser.equals(newUser);
        }
    };

    /**
     * Scratch calendar that generateSpannedContent reuses for every timed line. It holds no state
     * between calls, because every use sets its time first.
     */
    private Calendar cal = Calendar.getInstance();
    /**
     * Formats delivery dates that are not today, and parses the fixed lower bound used in the
     * delivery check. Both formats use the default locale and time zone.
     */
    private SimpleDateFormat formatComplete = new SimpleDateFormat("HH:mm dd-MM-yyyy");
    private SimpleDateFormat formatShort = new SimpleDateFormat("HH:mm");
    /**
     * Formats quantities with up to three decimals and no trailing zeros. For example, 2.0 prints
     * as "2" and 1.5 as "1.5"; the decimal separator follows the default locale.
     */
    private NumberFormat nf = new DecimalFormat("##.###");

    /**
     * The defaults below apply only until the constructor overwrites them from preferences.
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
    private boolean showordernum = false;
    private boolean showzona = false;
    private boolean linetimer = false;
    /**
     * Text sizes go to TextView.setTextSize, which takes scaled pixels. A value of -1 comes from a
     * preference of "-1", and that same preference also clears the matching show flag.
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
    private int SizeOrderNumber = 18;
    private boolean EnableDeliverWithoutReady = false;
    private boolean AllowCancelLine = true;
    private boolean AllowTransferLine = true;
    private boolean ShowSuspended = true;

    private int numcols = 4;
    private boolean isFlexbox = false;

    /**
     * A single character built from one code point. It is placed before the count of suspended
     * items.
     */
    private String suspendedIcon = new String(Character.toChars(0x270B));

    /**
     * Set only through setPedidos. getItemCount and getItem allow null here, but getPedido and
     * onBindViewHolder expect a list to be present.
     */
    private List<Pedido> pedidos;
    private LayoutInflater mInflater;
    private OrderClickListener mClickListener;
    private Context mContext;
    /**
     * ARGB colours for takeaway, delivery and dine-in orders. The bind step paints the product
     * area and the client box with them.
     */
    private int orderTakeawayColor;
    private int orderDeliveryColor;
    private int orderDineInColor;

    // settings are read from the default shared preferences
    public PedidoRecyclerViewAdapter(Context context, int numcols, boolean isFlexbox) {
        this.mInflater = LayoutInflater.from(context);
        mContext = context;
        // Every size preference is stored as a string, so it is parsed below. A non-numeric value
        // makes Integer.parseInt throw, and the adapter cannot be built.
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        showoptions = sh.getBoolean("prefShowPedidoOptions", false);
        linetimer = sh.getBoolean("prefLineTimer", false);
        // Per-line timers are switched off whenever quantities are grouped, because grouped lines
        // no longer match single lines with their own status and end time.
        linetimer = linetimer && !Global.getInstance().agruparqtd;
        // A size of "-1" hides its field. The five fields below default to shown ("18"); the five
        // after them default to hidden ("-1").
        showdetails = !sh.getString("prefSizePedLine", "18").equals("-1");
        showparent = !sh.getString("prefSizePedParent", "18").equals("-1");
        showtimer = !sh.getString("prefSizeTimer", "18").equals("-1");
        showtable = !sh.getString("prefSizeTableNum", "18").equals("-1");
        shownumped = !sh.getString("prefSizePedNum", "18").equals("-1");
        showdeliver = !sh.getString("prefSizeDeliver", "18").equals("-1");
        showemp = !sh.getString("prefSizeEmpregado", "18").equals("-1");
        // These optional fields are hidden unless a size is set. When the preference is missing,
        // the flag is false, so the size default parsed later has no effect.
        showpessoasmesa = !sh.getString("prefSizePedPessoasMesa", "-1").equals("-1");
        showclientname = !sh.getString("prefSizeClientName", "-1").equals("-1");
        showclientcontact = !sh.getString("prefSizeClientContact", "-1").equals("-1");
        showordernum = !sh.getString("prefSizeOrderNumber", "-1").equals("-1");
        showzona = !sh.getString("prefSizePedZona", "-1").equals("-1");
        // The preference default of true overrides the field's initial false. Without a saved
        // value, takeaway orders can therefore be marked ready before all their lines are.
        EnableDeliverWithoutReady = sh.getBoolean("prefEnableDeliverWithoutReady", true);
        AllowCancelLine = sh.getBoolean("prefAllowCancelLine", true);
        AllowTransferLine = sh.getBoolean("prefAllowTransferLine", true);
        ShowSuspended = sh.getBoolean("prefShowSuspended", true);

        // Parsed after the show flags. A hidden field keeps the size -1, and the line timer check
        // in generateSpannedContent relies on that through SizeTimer > 0.
        SizePedLine = Integer.parseInt(sh.getString("prefSizePedLine", "18"));
        SizePedParent = Integer.parseInt(sh.getString("prefSizePedParent", "18"));
        SizePedNum = Integer.parseInt(sh.getString("prefSizePedNum", "18"));
        SizeTimer = Integer.parseInt(sh.getString("prefSizeTimer", "18"));
        SizeTableNum = Integer.parseInt(sh.getString("prefSizeTableNum", "18"));
        SizeDeliver = Integer.parseInt(sh.getString("prefSizeDeliver", "18"));
        SizeEmp = Integer.parseInt(sh.getString("prefSizeEmpregado", "18"));
        SizePedPessoasMesa = Integer.parseInt(sh.getString("prefSizePedPessoasMesa", "12"));
        SizePedZona = Integer.parseInt(sh.getString("prefSizePedZona", "12"));
        SizeClientName = Integer.parseInt(sh.getString("prefSizeClientName", "18"));
        SizeClientContact = Integer.parseInt(sh.getString("prefSizeClientContact", "18"));
        SizeOrderNumber = Integer.parseInt(sh.getString("prefSizeOrderNumber", "18"));
        // The colours are stored as ints and can be overridden in preferences; the parsed strings
        // are only the defaults.
        orderTakeawayColor = sh.getInt("prefOrderTakeawayColor", Color.parseColor("#DC143C"));
        orderDeliveryColor = sh.getInt("prefOrderDeliveryColor", Color.parseColor("#32CD32"));
        orderDineInColor = sh.getInt("prefOrderDineInColor", Color.parseColor("#fcba03"));

        // numcols and isFlexbox only affect how onCreateViewHolder sizes each card.
        this.numcols = numcols;
        this.isFlexbox = isFlexbox;
    }

    /**
     * Walks the list in order and returns the first match, or null when nothing matches. An
     * impressora of 0 matches on number alone. For example, getPedido(57, 0) returns the first
     * order 57 on any printer, while getPedido(57, 3) needs printer 3 as well.
     */
    @Override
    public Pedido getPedido(int numero, int impressora) {
        for (Pedido iter : pedidos) {
            if (impressora != 0) {
                if (iter.getNumero() == numero && iter.getImpressora() == impressora) {
                    return iter;
                }
            } else {
                if (iter.getNumero() == numero) {
                    return iter;
                }
            }
        }
        return null;
    }

    /**
     * Delegates to the shared filter in MonitorAdapter, using the list currently held.
     */
    public List<Pedido> getPedidosMesa(int mesa, int lugar) {
        return MonitorAdapter.pedidosMesa(pedidos, mesa, lugar);
    }

    // stores the list of orders
    @Override
    public void setPedidos(List<Pedido> pedidosInput, boolean allFromSameCenter) {
        // Keeps a reference to the caller's list rather than a copy, so later changes the caller
        // makes to that list are what binding and lookups see.
        pedidos = pedidosInput;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent but without attaching, so the parent's layout params exist and
        // can be resized below.
        View view = mInflater.inflate(R.layout.pedido_item, parent, false);

        // In flexbox mode each card takes an equal share of the root view's width, less the gaps
        // between columns. Before the root has been measured its width is 0, and the card keeps
        // its inflated width.
        if (isFlexbox) {
            int screenWidth = parent.getRootView().getWidth();

            if ((numcols > 0) && (screenWidth > 0)) {
                screenWidth = screenWidth / numcols;
                // Worked example: a 1080 px root with 4 columns gives 270 px. If 2 dp were 4 px,
                // the three gaps take 12 px, leaving 258 px per card.
                screenWidth = screenWidth - (Global.dpToPx(mContext, 2) * (numcols - 1));
                view.setMinimumWidth(screenWidth);
                view.getLayoutParams().width = screenWidth;
                view.requestLayout();
            }
        } else {
            // -1 is MATCH_PARENT, so in list mode each card spans the full width.
            view.getLayoutParams().width = -1;
        }

        return new ViewHolder(view);
    }

    // binds the order data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the field into a local so the whole bind works on one list. The position check
        // skips binding when the position lies past the list's end.
        List<Pedido> pedidos = this.pedidos;
        if (pedidos.size() > 0 && position < pedidos.size()) {
            Pedido ped = pedidos.get(position);
            // An external id is shown only when it is non-null and non-empty. This flag also keeps
            // the table container visible.
            boolean hasExternalId = ped.getId_externo() != null && !ped.getId_externo().isEmpty();
            // The client box appears when at least one of name, contact or order reference is both
            // enabled and non-empty. Each of the three is checked again below to decide which rows
            // inside the box show.
            boolean hasClientInfo = (showclientname && ped.getNomeCliente() != null && !ped.getNomeCliente().isEmpty()) ||
                    (showclientcontact && ped.getContactoCliente() != null && !ped.getContactoCliente().isEmpty()) ||
                    (showordernum && ped.getReferenciaEncomenda() != null && !ped.getReferenciaEncomenda().isEmpty());

            // 0. Visibility initialization
            holder.pedidoNumber.setVisibility(shownumped ? View.VISIBLE : View.GONE);
            holder.pedidoTime.setVisibility(showtimer ? View.VISIBLE : View.GONE);
            holder.pedidoEmpregado.setVisibility(showemp ? View.VISIBLE : View.GONE);

            holder.pedidoTable.setVisibility(showtable ? View.VISIBLE : View.GONE);
            // Zone is shown only for a positive zone number; its text is set further down under
            // the same condition.
            holder.pedidoZona.setVisibility(showzona && ped.getZona() > 0 ? View.VISIBLE : View.GONE);
            holder.pedidoNumPessoas.setVisibility(showpessoasmesa ? View.VISIBLE : View.GONE);
            holder.pedidoExternalId.setVisibility(hasExternalId ? View.VISIBLE : View.GONE);

            // Hide the table container if none of its sub-elements are shown
            holder.mainTableContainer.setVisibility(showpessoasmesa || showtable || showzona || hasExternalId ? View.VISIBLE : View.GONE);
            holder.clientInfoContainer.setVisibility(hasClientInfo ? View.VISIBLE : View.GONE);

            // Each client row sets its visibility in both branches, because a recycled holder may
            // still carry the previous order's state.
            if (hasClientInfo) {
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
            }

            // 1. External ID Logic
            if (hasExternalId) {
                String extId = ped.getId_externo();
                // Keeps only the last OrderNumberDigits characters when the id is longer. For
                // example, "12345" with 3 digits shows "345". A setting of 0 or less keeps the
                // whole id.
                if (extId.length() > Global.getInstance().OrderNumberDigits && Global.getInstance().OrderNumberDigits > 0) {
                    extId = extId.substring(extId.length() - Global.getInstance().OrderNumberDigits);
                }
                holder.pedidoExternalId.setText(extId);
            }

            // 2. People Logic
            MyStringBuilder pessoasText = new MyStringBuilder(mContext)
                    .image(R.drawable.persons, 20)
                    .append(String.valueOf(ped.getPessoas()));
            holder.pedidoNumPessoas.setText(pessoasText);

            // 3. Employee
            holder.pedidoEmpregado.setText(ped.getNomeEmpregado());

            // 4. Table
            String tableDescription = Utils.getMesaDescription(ped.getMesa(), " ", ped.getIntegrador());
            // The suffix depends on which side of 2000 the table number falls. Below 2000, a
            // positive group is shown as a table description of group + 2000. Above 2000, a
            // positive associated table is shown as it is. A table numbered exactly 2000 gets no
            // suffix.
            if (ped.getMesa() < 2000 && ped.getMesaGrupo() > 0) {
                tableDescription += (" (" + Utils.getMesaDescription(ped.getMesaGrupo() + 2000, " ", ped.getIntegrador()) + ")");
            } else if (ped.getMesa() > 2000 && ped.getMesaAssociada() > 0) {
                tableDescription += (" (" + Utils.getMesaDescription(ped.getMesaAssociada(), " ", ped.getIntegrador()) + ")");
            }
            holder.pedidoTable.setText(tableDescription);

            // 4.5 Zona
            if (showzona && ped.getZona() > 0) {
                holder.pedidoZona.setText(ped.zonaNome);
            }

            // 5. Deliver Date
            try {
                holder.pedidoDeliverDate.setVisibility(View.GONE);
                // Hidden first, so a recycled row, a failed parse or a missing date all leave it
                // hidden. The date is shown only when it is after the fixed lower bound parsed
                // from formatComplete, and formatComplete.parse can throw ParseException, which
                // the catch handles.
                if (showdeliver && ped.getEntrega() != null && ped.getEntrega().compareTo(formatComplete.parse("00:00 01-01-1900")) > 0) {
                    // For a delivery today, two lines are shown: the production time taken from
                    // getFim, then the delivery time, both as HH:mm. For any other day, one line
                    // with the full date and time is shown.
                    if (DateUtils.isToday(ped.getEntrega().getTime())) {
                        String sDeliverAt = mContext.getResources().getString(R.string.capDeliverAt) + " " + formatShort.format(ped.getEntrega());
                        String sProductionAt = mContext.getResources().getString(R.string.capProductionAt) + " " + formatShort.format(ped.getFim()) + "\n" + sDeliverAt;
                        holder.pedidoDeliverDate.setText(sProductionAt);
                    } else {
                        holder.pedidoDeliverDate.setText(mContext.getResources().getString(R.string.capDeliverAt) + " " + formatComplete.format(ped.getEntrega()));
                    }
                    holder.pedidoDeliverDate.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 6. Order Num logic
            if (Global.getInstance().isTakeAway) {
                String temp = String.valueOf(ped.getNumero());
                if (temp.length() > Global.getInstance().OrderNumberDigits && Global.getInstance().OrderNumberDigits > 0) {
                    temp = temp.substring(temp.length() - Global.getInstance().OrderNumberDigits);
                }
                holder.pedidoNumber.setText("#" + temp);
            } else {
                holder.pedidoNumber.setText("#" + Integer.toString(ped.getNumero()));
            }

            // 7. Apply dynamic text sizes
            holder.pedidoNumber.setTextSize(SizePedNum);
            holder.pedidoTime.setTextSize(SizeTimer);
            holder.pedidoDeliverDate.setTextSize(SizeDeliver);
            holder.pedidoEmpregado.setTextSize(SizeEmp);
            holder.pedidoTable.setTextSize(SizeTableNum);
            holder.pedidoNumPessoas.setTextSize(SizePedPessoasMesa);
            holder.pedidoExternalId.setTextSize(SizeTableNum);
            holder.pedidoZona.setTextSize(SizePedZona);

            holder.clientName.setTextSize(SizeClientName);
            holder.clientContact.setTextSize(SizeClientContact);
            holder.orderNumber.setTextSize(SizeOrderNumber);

            // 8. Update layout parameters based on size
            if (SizePedNum > SizeTableNum) {
                ((RelativeLayout.LayoutParams) holder.pedidoNumber.getLayoutParams()).removeRule(RelativeLayout.ALIGN_BOTTOM);
            }
            // The sizes are fixed for the adapter's lifetime, so these removals give every row the
            // same result. A header field larger than the table text no longer aligns its bottom
            // edge with that text.
            if (SizeTimer > SizeTableNum) {
                ((RelativeLayout.LayoutParams) holder.pedidoTime.getLayoutParams()).removeRule(RelativeLayout.ALIGN_BOTTOM);
            }
            if (SizeEmp > SizeTableNum) {
                ((RelativeLayout.LayoutParams) holder.pedidoEmpregado.getLayoutParams()).removeRule(RelativeLayout.ALIGN_BOTTOM);
            }

            // 9. Button Options & Logic
            if (showoptions && !Global.getInstance().ReadOnly) {
                // Options show only when enabled in preferences and the app is not read-only. Each
                // bind sets new listeners, so they capture this row's ped.
                holder.pedidoOptions.setVisibility(View.VISIBLE);
                holder.btReady.setVisibility(View.VISIBLE);

                holder.btReady.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Read on click rather than at bind time, so the order captured at bind is
                        // the one whose printer is used.
                        int impressora = ped.getImpressora();
                        if (Global.getInstance().isTakeAway) {
                            // Unless delivery without ready is allowed, every line must be READY,
                            // cancelled (by monitor or POS), DELIVERED or ALL_DELIVERED. The first
                            // line in any other state shows a toast and returns without calling
                            // the service.
                            if (!EnableDeliverWithoutReady) {
                                for (Pedidoext iterext : ped.getPedidosext()) {
                                    if (iterext.getStatus() != OrderStatus.READY &&
                                            iterext.getStatus() != OrderStatus.CANCELLED_MON &&
                                            iterext.getStatus() != OrderStatus.CANCELLED_POS &&
                                            iterext.getStatus() != OrderStatus.DELIVERED &&
                                            iterext.getStatus() != OrderStatus.ALL_DELIVERED) {
                                        Toast.makeText(mContext, "Linhas do pedido ainda não estão prontas.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            // In takeaway the ready call is sent with printer 0 instead of the
                            // order's own printer.
                            impressora = 0;
                        }
                        // Passes the order's full line list so the service acts on all of its
                        // lines.
                        RepositoryManager.serviceReady(mContext, ped.getNumero(), impressora, ped.getPedidosext(), null);
                    }
                });

                // Cancel and transfer exist only outside takeaway. Each one is then shown or
                // hidden again by its own preference.
                if (!Global.getInstance().isTakeAway) {
                    holder.btCancel.setVisibility(View.VISIBLE);
                    holder.btTransfer.setVisibility(View.VISIBLE);

                    if (AllowCancelLine) {
                        holder.btCancel.setVisibility(View.VISIBLE);
                        holder.btCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
                            public void onClick(View v) {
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

            // 10. Detail Content Processing
            if (showdetails) {
                // With grouping on, the grouped list built by generateContent is shown instead of
                // the raw lines. Its size decides whether the product area appears.
                ArrayList<Pedidoext> pedidosext = ped.getPedidosext();
                if (Global.getInstance().agruparqtd) {
                    pedidosext = ped.getGroupedpedidosext();
                }

                // With an empty line list, pedidoProducts and suspendedWarning are hidden in
                // this bind.
                if (pedidosext.size() > 0) {
                    // Suspended Warning processing
                    if (ShowSuspended) {
                        // Only the first line's suspended count is checked. That line is also the
                        // one passed to the click listener.
                        final Pedidoext first = pedidosext.get(0);
                        if (first != null && first.getSuspensos() > 0) {
                            holder.suspendedWarning.setVisibility(View.VISIBLE);
                            if (first.getSuspensos() > 1) {
                                holder.suspendedWarning.setText(suspendedIcon + " " + nf.format(first.getSuspensos()) + "   suspensos");
                            } else {
                                holder.suspendedWarning.setText(suspendedIcon + " " + nf.format(first.getSuspensos()) + "   suspenso");
                            }

                            holder.suspendedWarning.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mClickListener.onSuspendedClick(v, first);
                                }
                            });
                        } else {
                            holder.suspendedWarning.setVisibility(View.GONE);
                        }
                    } else {
                        holder.suspendedWarning.setVisibility(View.GONE);
                    }

                    // The zone colour is set first. Any matching order type below then replaces
                    // it; if more than one type check matched, the last one (dine-in) would win. A
                    // zone colour string that Color.parseColor cannot read throws
                    // IllegalArgumentException.
                    if (ped.zonaColor != null && !ped.zonaColor.isEmpty()) {
                        holder.pedidoProducts.setBackgroundColor(Color.parseColor(ped.zonaColor));
                    } else {
                        holder.pedidoProducts.setBackgroundColor(0);
                    }

                    // Color logic based on order type
                    if (Utils.isMesaTakeaway(ped.getMesa())) {
                        // Text in the client box uses a contrast colour that
                        // Utils.getContrastColor picks from the same background, so it stays
                        // readable.
                        holder.pedidoProducts.setBackgroundColor(orderTakeawayColor);
                        holder.clientInfoContainer.setBackgroundColor(orderTakeawayColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderTakeawayColor));
                    }
                    // Checked separately rather than with else-if, so this and the dine-in check
                    // run even after a takeaway match.
                    if (Utils.isMesaDelivery(ped.getMesa())) {
                        holder.pedidoProducts.setBackgroundColor(orderDeliveryColor);
                        holder.clientInfoContainer.setBackgroundColor(orderDeliveryColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderDeliveryColor));
                    }
                    if (Utils.isMesaDineIn(ped.getMesa())) {
                        holder.pedidoProducts.setBackgroundColor(orderDineInColor);
                        holder.clientInfoContainer.setBackgroundColor(orderDineInColor);
                        holder.clientName.setTextColor(Utils.getContrastColor(orderDineInColor));
                        holder.clientContact.setTextColor(Utils.getContrastColor(orderDineInColor));
                        holder.orderNumber.setTextColor(Utils.getContrastColor(orderDineInColor));
                    }

                    // Shows the Spanned text cached by generateContent at the size for order
                    // lines. The line text itself scaled its icons from the same size.
                    holder.pedidoProducts.setText(ped.contentText);
                    holder.pedidoProducts.setTextSize(SizePedLine);

                    // The product text has its own listener, because LinkMovementMethod on this
                    // view takes its touches for the timer spans. Any other tap opens the order at
                    // the holder's current position.
                    holder.pedidoProducts.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getAdapterPosition is read at click time, so moves made after
                            // binding are still followed. An invalid position gives null through
                            // getItem.
                            mClickListener.onItemClick(v, getItem(holder.getAdapterPosition()));
                        }
                    });
                    holder.pedidoProducts.setVisibility(View.VISIBLE);
                } else {
                    holder.pedidoProducts.setVisibility(View.GONE);
                    holder.suspendedWarning.setVisibility(View.GONE);
                }
            } else {
                holder.pedidoProducts.setVisibility(View.GONE);
            }

            // Center color logic
            if (ped.centroColor != null && !ped.centroColor.isEmpty()) {
                // The row root's background must be a GradientDrawable or the cast fails. With no
                // centre colour, the plain background comes back.
                GradientDrawable gd = (GradientDrawable) holder.pedidoContent.getBackground().mutate();
                // mutate lets this card's stroke change without affecting other cards that share
                // the same background drawable. The stroke is 3 dp wide, in the centre's colour.
                gd.setStroke(Global.dpToPx(mContext, 3), Color.parseColor(ped.centroColor));
            } else {
                // Resetting the resource replaces any stroke a recycled card kept from an earlier
                // order that had a centre colour.
                holder.pedidoContent.setBackgroundResource(R.drawable.card_background);
            }

            // time left between the current (server) date and the order's end date
            Date dataAtual = new Date();
            // Prefers the server's date so countdowns match the server; the device clock is used
            // only when no server date is known.
            if (RepositoryManager.getInstance(mContext).getServerDate() != null) {
                dataAtual = RepositoryManager.getInstance(mContext).getServerDate();
            }
            // The breakdown below treats this value as milliseconds.
            long diffSegundos = Utils.timeDiff(ped.getFim(), dataAtual);
            // There are three header states. A past end time gives red. Remaining time at most
            // half of the start-to-end span gives yellow; more than half gives green. For example,
            // a 20-minute order with 8 minutes left is yellow, since 8 ≤ 10.
            if (ped.getFim().getTime() >= dataAtual.getTime()) {
                // Yellow uses dark text on the header. Green and red use white for number and
                // time, and yellow for the delivery and employee text.
                if (diffSegundos <= Utils.timeDiff(ped.getInicio(), ped.getFim()) / 2) {
                    holder.pedidoHeader.setBackgroundResource(R.drawable.header_yellow);
                    holder.pedidoNumber.setTextColor(Color.BLACK);
                    holder.pedidoTime.setTextColor(Color.BLACK);
                    holder.pedidoDeliverDate.setTextColor(Color.BLUE);
                    holder.pedidoEmpregado.setTextColor(Color.BLUE);
                } else {
                    holder.pedidoHeader.setBackgroundResource(R.drawable.header_green);
                    holder.pedidoNumber.setTextColor(Color.WHITE);
                    holder.pedidoTime.setTextColor(Color.WHITE);
                    holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                    holder.pedidoEmpregado.setTextColor(Color.YELLOW);
                }
            } else {
                holder.pedidoHeader.setBackgroundResource(R.drawable.header_red);
                holder.pedidoNumber.setTextColor(Color.WHITE);
                holder.pedidoTime.setTextColor(Color.WHITE);
                holder.pedidoDeliverDate.setTextColor(Color.YELLOW);
                holder.pedidoEmpregado.setTextColor(Color.YELLOW);
            }

            // Time diff formatting
            long hours = TimeUnit.MILLISECONDS.toHours(diffSegundos);
            // Splits the remaining time into hours, minutes and seconds. For example, 3,725,000 ms
            // is 1 h, then 125,000 ms is 2 m, and the final 5,000 ms is 5 s.
            diffSegundos -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diffSegundos);
            diffSegundos -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(diffSegundos);

            String timeText;
            // Only the two largest units are shown. The example above shows "1h2m"; 125,000 ms
            // alone would show "2m5s", and under a minute shows seconds only.
            if (hours > 0) {
                timeText = String.format("%dh%dm", hours, minutes);
            } else if (minutes > 0) {
                timeText = String.format("%dm%ds", minutes, seconds);
            } else {
                timeText = String.format("%ds", seconds);
            }

            holder.pedidoTime.setText(" " + timeText);

            // An order that has not started by the current date has no countdown. This hides the
            // timer even when showtimer made it visible above.
            if (ped.getInicio().after(dataAtual)) {
                holder.pedidoTime.setVisibility(View.GONE);
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the RecyclerView can be attached before setPedidos
        // is called.
        return pedidos != null ? pedidos.size() : 0;
    }

    /**
     * Fills the derived fields that onBindViewHolder only reads. Run it on every order before it
     * is shown, and again whenever its lines or the grouping setting change. A null order is
     * ignored.
     */
    public void generateContent(Pedido ped) {

        if (ped != null) {
            // The grouped lines must exist before the text is built, because
            // generateSpannedContent reads them when grouping is on.
            if (Global.getInstance().agruparqtd) {
                Utils.buildGroupedQtd(ped);
            }

            // The text is built once here, not on each bind. A line timer in it therefore shows
            // the time left as of this call.
            ped.contentText = generateSpannedContent(ped);
            // Uses the colour of the order's own printer. When there is none, it falls back to the
            // first line's printer, and it can still end up null, which binding treats as no
            // centre colour.
            ped.centroColor = Global.getCentroColor(ped.getImpressora());
            if (ped.centroColor == null && ped.getPedidosext() != null && !ped.getPedidosext().isEmpty()) {
                ped.centroColor = Global.getCentroColor(ped.getPedidosext().get(0).getImpressora());
            }
            // zonaColor is applied as the product background, and zonaNome is shown as the zone
            // label.
            ped.zonaColor = Global.getZonaColor(ped.zona);
            ped.zonaNome = Global.getZonaNome(ped.zona);
        }

    }


    /**
     * Builds the multi-line product list. Each line carries a status icon, a status colour, an
     * optional parent heading, an optional countdown and its comment lines. With no lines, the
     * result is empty.
     */
    public Spanned generateSpannedContent(final Pedido ped) {
        MyStringBuilder content = new MyStringBuilder(mContext);
        ArrayList<Pedidoext> pedidosext = ped.getPedidosext();

        // Uses the grouped lines that Utils.buildGroupedQtd prepared in generateContent.
        if (Global.getInstance().agruparqtd) {
            pedidosext = ped.getGroupedpedidosext();
        }

        if (pedidosext != null && !pedidosext.isEmpty()) {

            // The icon size follows the line text size and is truncated to an int. For example, 18
            // gives 19 (from 19.8), which is then converted to pixels through dpToPx.
            int imgsize = (int) (SizePedLine * 1.1);
            // Holds both parent ids and line ids (ID2). A parent heading is printed only once, and
            // not at all when the parent line itself was already listed earlier.
            LinkedHashSet<Object> IdsParentAlreadyAdded = new LinkedHashSet<>();
            for (final Pedidoext iterext : pedidosext) {
                // An informative line that is listed on its own primary centre is not shown.
                if (iterext.getTipoCentro() == TipoCentro.INFORMATIVO && iterext.getImpressora() == iterext.getCentro_primario()) {
                    continue;
                }

                // Each shown line starts on a new line, except the first.
                if (content.length() > 0) {
                    content.lf();
                }

                // A parent heading is added when the line's printer differs from its parent's
                // printer, the parent has not been seen, the parent description is non-empty and
                // parents are enabled. A blank line separates it from the line above.
                if (iterext.getImpressora() != iterext.getParentImpressora() && !IdsParentAlreadyAdded.contains(iterext.getParentId()) && iterext.getParentDesc() != null && !iterext.getParentDesc().isEmpty() && showparent) {
                    if (content.length() > 0) {
                        content.lf();
                    }
                    Drawable indentImage = mContext.getResources().getDrawable(R.drawable.ic_empty);
                    indentImage.setBounds(0, 0, Global.dpToPx(mContext, imgsize), Global.dpToPx(mContext, imgsize));
                    content.image(indentImage);
                    // The heading is scaled against the line size: bigger, smaller or the same.
                    if (SizePedParent > SizePedLine) {
                        content.big(iterext.getParentDesc(), Color.LTGRAY);
                    } else if (SizePedParent < SizePedLine) {
                        content.small(iterext.getParentDesc(), Color.LTGRAY);
                    } else {
                        content.font(iterext.getParentDesc(), Color.LTGRAY, 0);
                    }
                    content.lf();
                    // Recording the line's own id lets a later child of this line skip the
                    // heading.
                    IdsParentAlreadyAdded.add(iterext.getParentId());
                    IdsParentAlreadyAdded.add(iterext.getID2());
                } else {
                    IdsParentAlreadyAdded.add(iterext.getID2());
                }


                // The status picks icon and colour. READY is green; a POS cancel is red and struck
                // through; a monitor cancel is red with the cancel icon; delivered is green; a
                // started timer is yellow with a clock. Any other status stays white with an empty
                // icon.
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_empty);
                int color = Color.WHITE;
                boolean strikethrough = false;
                if (iterext.getStatus() == OrderStatus.READY) {
                    drawable = mContext.getResources().getDrawable(R.drawable.ic_empty);
                    color = Color.GREEN;
                } else if (iterext.getStatus() == OrderStatus.CANCELLED_POS) {
                    drawable = mContext.getResources().getDrawable(R.drawable.ic_empty);
                    color = Color.RED;
                    strikethrough = true;
                } else if (iterext.getStatus() == OrderStatus.CANCELLED_MON) {
                    drawable = mContext.getResources().getDrawable(R.drawable.cancel);
                    color = Color.RED;
                } else if (iterext.getStatus() == OrderStatus.DELIVERED || iterext.getStatus() == OrderStatus.ALL_DELIVERED) {
                    drawable = mContext.getResources().getDrawable(R.drawable.ic_delivered);
                    color = Color.GREEN;
                } else if (iterext.getStatus() == OrderStatus.STARTED_TIMER) {
                    drawable = mContext.getResources().getDrawable(R.drawable.ic_clock);
                    color = Color.YELLOW;
                }

                // The style code passed to font. Informative lines and child lines switch to 3.
                int textstyle = 1;
                String description = iterext.getDescricao();
                // Informative lines add their primary centre's name, and show in light grey while
                // IN_PROGRESS.
                if (iterext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                    description += " (" + Global.getCentroNome(iterext.getCentro_primario()) + ")";
                    color = (iterext.getStatus() == OrderStatus.IN_PROGRESS) ? Color.LTGRAY : color;
                    // A delivered informative line gets an info icon before its delivered icon.
                    // Any other informative line has its status icon replaced by the info icon.
                    if (iterext.getStatus() == OrderStatus.DELIVERED || iterext.getStatus() == OrderStatus.ALL_DELIVERED) {
                        Drawable indentInfoImage = mContext.getResources().getDrawable(R.drawable.ic_info);
                        indentInfoImage.setBounds(0, 0, Global.dpToPx(mContext, imgsize), Global.dpToPx(mContext, imgsize));
                        content.image(indentInfoImage);
                    } else {
                        drawable = mContext.getResources().getDrawable(R.drawable.ic_info);
                    }
                    textstyle = 3;
                }

                drawable.setBounds(0, 0, Global.dpToPx(mContext, imgsize), Global.dpToPx(mContext, imgsize));
                content.image(drawable).space();

                // Child lines get a double-space indent, plus a "+" marker in the line colour when
                // the parent has a positive printer.
                if (iterext.getParentId() > 0) {

                    if (iterext.getParentImpressora() > 0) {
                        content.doublespace().font("+", color, 3, strikethrough).space();
                    } else {
                        // indent the child elements
                        content.doublespace();
                    }

                    textstyle = 3;
                }
                // Quantity, then description, in the same colour, style and strike-through.
                content.
                        font(nf.format(iterext.getQtd()), color, textstyle, strikethrough).
                        space().
                        font(description, color, textstyle, strikethrough);

                // A countdown is added only when timers are enabled and sized, the line is in
                // progress or timing, and the line is not informative.
                if (SizeTimer > 0 && linetimer &&
                        (iterext.getStatus() == OrderStatus.IN_PROGRESS
                                || iterext.getStatus() == OrderStatus.STARTED_TIMER)
                        && iterext.getTipoCentro() != TipoCentro.INFORMATIVO) {

                    // The default window runs from the order start to the line's end date derived
                    // from it.
                    Date dtTimer = ped.getInicio();
                    Date dtFinal = iterext.getDataFim(dtTimer);

                    // Caso não tenha sido definido um tempo de preparação previa, então deverá removar as horas do dtFinal
                    // Caso tenha horas de preparação previa então deve somar às horas calculadas para o timer
                    if (iterext.getStatus() == OrderStatus.STARTED_TIMER && iterext.getStatusUpdated() != null) {
                        // somar a hora de preparação previa
                        dtTimer = iterext.getStatusUpdated();
                        // For a started timer, the window starts at the moment the status changed
                        // and is extended by the preparation time.
                        dtFinal = iterext.getStatusUpdated();
                        // The preparation value is read as a time of day through the shared
                        // calendar. Only its hour, minute and second are used; for example,
                        // 00:15:00 ends the window 15 minutes after the status change.
                        cal.setTime(iterext.getPreparacao());
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);
                        // A zero preparation time leaves the end equal to the start, so the line
                        // already counts as overdue on its next build.
                        if (hour != 0 || minute != 0 || second != 0) {
                            cal.setTime(dtFinal);
                            cal.add(Calendar.HOUR_OF_DAY, hour);
                            cal.add(Calendar.MINUTE, minute);
                            cal.add(Calendar.SECOND, second);
                            dtFinal = cal.getTime();
                        }
                    }

                    // time left between the current (server) date and the line's end date
                    Date dataAtual = new Date();
                    if (RepositoryManager.getInstance(mContext).getServerDate() != null) {
                        dataAtual = RepositoryManager.getInstance(mContext).getServerDate();
                    }

                    // Uses the same rule as the card header: past end, at most half the window
                    // left, or more than half left. Each case picks its own ARGB highlight.
                    long diffSegundos = Utils.timeDiff(dtFinal, dataAtual);
                    int highlightColor = Color.WHITE;
                    if (dtFinal.getTime() >= dataAtual.getTime()) {
                        if (diffSegundos <= (Utils.timeDiff(dtTimer, dtFinal) / 2)) {
                            highlightColor = Color.parseColor("#EEe8ea34");
                        } else {
                            highlightColor = Color.parseColor("#9976fb06");
                        }
                    } else {
                        highlightColor = Color.parseColor("#99ff0000");
                    }

                    // time diff
                    long hours = TimeUnit.MILLISECONDS.toHours(diffSegundos);
                    // Same unit breakdown and two-unit format as the header countdown.
                    diffSegundos -= TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(diffSegundos);
                    diffSegundos -= TimeUnit.MINUTES.toMillis(minutes);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(diffSegundos);

                    String timeText;
                    if (hours > 0) {
                        timeText = String.format("%dh%dm", hours, minutes);
                    } else if (minutes > 0) {
                        timeText = String.format("%dm%ds", minutes, seconds);
                    } else {
                        timeText = String.format("%ds", seconds);
                    }

                    // format the string
                    content.doublespace();
                    // The first index of the bracketed timer text.
                    int start = content.length();
                    content.font("[ ", Color.WHITE, 0);
                    content.font(timeText, highlightColor, 1);
                    content.font(" ]", Color.WHITE, 0);
                    int end = content.length();

                    // The spans run from start + 1 to end - 1, dropping only the outer bracket
                    // characters. For "[ 5m3s ]" (8 chars), that covers indices 1 to 7, the spaces
                    // included.
                    RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.2f);
                    // span covers the timer text inside the brackets
                    content.setSpan(bigSizeSpan, start + 1, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Outside takeaway, tapping the timer opens it through the listener with the
                    // line and all of the order's lines. This only works because pedidoProducts
                    // uses LinkMovementMethod.
                    if (!Global.getInstance().isTakeAway) {

                        content.setSpan(new MyClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                mClickListener.onItemTimerClick(widget, iterext, ped.getPedidosext());
                            }
                        }, start + 1, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }

                // Each comment line goes on its own row, indented by an empty icon and a double
                // tab, in yellow. getComentario must not return null, since trim is called on it.
                String comentario = iterext.getComentario().trim();
                if (!comentario.isEmpty()) {
                    String[] splited = comentario.split("\n");
                    for (String comm : splited) {
                        content.lf();
                        content.image(R.drawable.ic_empty, imgsize);
                        content.doubletab();
                        content.font(comm, Color.YELLOW, 0);
                    }
                }
            }
        }
        // MyStringBuilder is returned directly as the Spanned.
        return content;
    }

    // convenience method for getting data at click position
    public Pedido getItem(int id) {
        // Returns null for any position outside the list, including the -1 that getAdapterPosition
        // gives while a row has no position.
        List<Pedido> pedidos = this.pedidos;
        if (pedidos != null && pedidos.size() > 0 && id >= 0 && id < pedidos.size()) {
            return pedidos.get(id);
        } else {
            return null;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(OrderClickListener itemClickListener) {
        // Used by the card, product text, suspended warning and timer spans.
        this.mClickListener = itemClickListener;
    }

    // receives the click events of the items
    public interface ItemClickListener {

        /**
         * Click callbacks that take a list position rather than a Pedido.
         */
        void onItemClick(View view, int position);

        void onSuspendedClick(View view, Pedidoext data);

        void onItemTimerClick(View view, Pedidoext data, ArrayList<Pedidoext> pedidoexts);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Holds the card's views, found once in the constructor. Binding then sets every field's
         * visibility again, because holders are reused for different orders.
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

        // Table and client info containers
        public LinearLayout mainTableContainer;
        public LinearLayout clientInfoContainer;
        public TextView clientName;
        public TextView clientContact;
        public TextView orderNumber;

        public Button suspendedWarning;
        public TextView pedidoProducts;


        /**
         * The layout must contain every id looked up here. The buttons are found inside
         * pedidoOptions, and the client rows inside clientInfoContainer.
         */
        ViewHolder(View itemView) {
            super(itemView);

            pedidoHeader = itemView.findViewById(R.id.pedidoHeader);
            // The root view, whose background carries the centre colour stroke.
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

            // Table and client info containers and views
            mainTableContainer = itemView.findViewById(R.id.mesaContainer);

            clientInfoContainer = itemView.findViewById(R.id.clientInfoContainer);
            clientName = clientInfoContainer.findViewById(R.id.clientName);
            clientContact = clientInfoContainer.findViewById(R.id.clientContact);
            orderNumber = clientInfoContainer.findViewById(R.id.orderNumber);

            suspendedWarning = itemView.findViewById(R.id.suspendedWarning);

            pedidoProducts = itemView.findViewById(R.id.pedidoProducts);
            // Without LinkMovementMethod, the clickable timer spans in the product text would not
            // receive taps.
            pedidoProducts.setMovementMethod(LinkMovementMethod.getInstance());
            // The holder is the click listener for the whole card.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // No-op until a listener is set. Otherwise it sends the order at the current position,
            // which is null when the position is invalid.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getItem(getAdapterPosition()));
            }
        }
    }

}
