/*
 * Filters a list of orders into one of two display sets, either orders still being prepared or
 * orders that are ready, and renders each one as a colored tile in a list view. Settings are read
 * once in the constructor. setPedidos applies the mode and grouping rules and then notifies the
 * view. getView picks the displayed identifier, the background color and an optional delivery
 * countdown, and makes recently updated tiles blink. While an expired ready order is on screen and
 * expired orders are hidden, getView schedules the main-thread runnable, which runs setPedidos
 * again on the current list.
 */
package com.dorririx.zmonitor2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.Utils;
import com.dorririx.zmonitor2.view.TriangleView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PedidosClienteAdapter extends BaseAdapter  {

    /**
     * Chooses which of the two filtered sets setPedidos keeps. The mode is fixed at construction.
     */
    public static final int MODE_PREPARE=0;
    public static final int MODE_READY=1;

    /**
     * Values of the prefClientField preference held in GroupBy. They decide whether READY
     * sub-orders count in setPedidos and which identifier getView shows as the large number.
     */
    public static final int GROUP_NUMPED=0;
    public static final int GROUP_MESA=1;
    public static final int GROUP_IDEXTERNO=2;


    private int MODE = MODE_PREPARE;
    private Context mContext;
    private ArrayList<Pedido> pedidos = new ArrayList<>();
    private int pedSize = 18;
    private int GroupBy = 0;
    private int colorInProgress;
    private int colorReady;
    private int colorReady1;
    private int colorReady2;
    /**
     * Countdown length in milliseconds. A value of 0 turns off the countdown, the deadline colors
     * and the hiding of expired orders.
     */
    private long deliverTime = 0;
    /**
     * Seconds on each side of now within which a last status update makes a tile blink. A value of
     * 0 or less disables blinking.
     */
    private int animateNewOrdersDelay = 5;
    private SharedPreferences settings;
    private boolean HideDeliveryExpired = false;

    /**
     * Bound to the main looper so the reload and its notifyDataSetChanged run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filters the current list again against a fresh clock, so ready orders past their deadline
     * drop out when hiding is enabled.
     */
    Runnable RunReloadPedidos = new Runnable() {
        @Override
        public void run() {
            // setPedidos replaces the field before looping, while its argument still refers to the
            // old list, so passing the current list back iterates the old contents.
            setPedidos(getPedidos());
        }
    };

    public PedidosClienteAdapter(Context context, int mode) {
        this.mContext = context;
        this.MODE=mode;
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // These preferences are stored as strings. A non-numeric value makes parseInt throw
        // NumberFormatException out of the constructor, because only prefDeliverTimer is guarded
        // below.
        this.pedSize=Integer.parseInt(settings.getString("prefSizePedNumtk", "18"));
        GroupBy = Integer.parseInt(settings.getString("prefClientField", "0"));
        HideDeliveryExpired = settings.getBoolean("prefHideDeliverExpired", false);
        colorInProgress=settings.getInt("prefClientInProgressColor",Color.parseColor("#DB240F"));
        colorReady=settings.getInt("prefClientReadyColor",Color.parseColor("#018e0a"));
        this.colorReady1 = settings.getInt("prefReadyHalfTimeBgColor", Color.parseColor("#FFD700"));
        this.colorReady2 = settings.getInt("prefReadyFullBgColor", Color.parseColor("#8B0000"));
        animateNewOrdersDelay=Integer.parseInt(Objects.requireNonNull(settings.getString("prefAnimateNewOrdersDelay", "5")));
        try{
            // Converts minutes to milliseconds. The cast comes before the multiplication by 1000,
            // so fractional seconds are dropped: "1.5" gives 90 * 1000 = 90000 ms, while "0.01"
            // gives 0.6 s, which truncates to 0 and disables the countdown.
            deliverTime=(long)(Double.parseDouble(settings.getString("prefDeliverTimer", "0"))*60)*1000;
        }
        catch (NumberFormatException ex){
            deliverTime=0;
        }

    }

    public ArrayList<Pedido> getPedidos() {
        return pedidos;
    }

    public void setPedidos(ArrayList<Pedido> pedidos) {
        this.pedidos = new ArrayList<>();

        for (Pedido p: pedidos) {

            // isInProgress starts true and is cleared by any IN_PROGRESS sub-order, so it means
            // that no counted sub-order is in progress. An order whose sub-orders are all
            // INFORMATIVO keeps it true and lands in the ready set.
            boolean isReady = false;
            boolean isInProgress = true;
            boolean isDelivered = false;
            boolean deadlineReached = false;

            for (Pedidoext pe: p.getPedidosext()) {

                // INFORMATIVO sub-orders affect neither the flags nor the deadline check.
                if(pe.getTipoCentro()==TipoCentro.INFORMATIVO)
                    continue;

                // READY sub-orders count only when grouping by table.
                if(pe.getStatus() == OrderStatus.READY && GroupBy==GROUP_MESA){
                    isReady=true;
                }

                if(pe.getStatus() == OrderStatus.IN_PROGRESS){
                    isInProgress=false;
                }

                if(pe.getStatus() == OrderStatus.DELIVERED || pe.getStatus() == OrderStatus.FINISHED){
                    isDelivered = true;
                }

                // This runs after each sub-order using the flags gathered so far. With deliverTime
                // 0 the countdown is off, so no order is hidden.
                if((isReady||isInProgress||isDelivered) && HideDeliveryExpired && deliverTime>0) {
                    Date now = new Date();
                    if (RepositoryManager.getInstance(mContext).getServerDate() != null)
                        now = RepositoryManager.getInstance(mContext).getServerDate();
                    long deadline = p.getLastStatusUpdate().getTime() + deliverTime;
                    // only the latest check decides whether the deadline has been reached
                    deadlineReached = now.getTime() > deadline;
                }
            }

            // Example with sub-orders IN_PROGRESS and READY. Under GROUP_NUMPED all three flags
            // end false, so the order is shown only in MODE_PREPARE. Under GROUP_MESA isReady is
            // true, so it is shown in MODE_READY unless its deadline was reached.
            if ((isReady||isInProgress||isDelivered)){

                // deadlineReached can be true only when hiding is on and deliverTime is positive.
                // Otherwise every order reaching this branch is kept in ready mode.
                if(!deadlineReached && MODE == MODE_READY){
                    this.pedidos.add(p);
                }
            } else if (!(isInProgress||isReady||isDelivered)){

                if(MODE == MODE_PREPARE)
                    this.pedidos.add(p);
            }

        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(pedidos==null || pedidos.size()<=0)
            return 0;
        else
            return pedidos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View c = convertView;

        // Rows are recycled, so every property set below has to be set again on each call. That is
        // why orderNumber and timeReady start as GONE.
        if(c == null){
            LayoutInflater inflate = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            c=inflate.inflate(R.layout.pedido_cliente, null);
        }

        Pedido pedido = pedidos.get(position);

        TriangleView v = c.findViewById(R.id.halfColor);
        TextView number = c.findViewById(R.id.txtNumPed);
        TextView idName = c.findViewById(R.id.pedIdName);
        TextView orderNumber = c.findViewById(R.id.pedOrderNumber);
        TextView timeReady = c.findViewById(R.id.timeReady);

        orderNumber.setVisibility(View.GONE);
        timeReady.setVisibility(View.GONE);

        v.setVisibility(View.VISIBLE);

        idName.setText(Utils.INSTANCE.getMesaSigla(pedido.getMesa(),pedido.getIntegrador()));

        number.setTextSize(pedSize);

        String numPed = String.valueOf(pedido.getNumero());
        boolean inProgress=false;

        if(GroupBy==GROUP_NUMPED){
            // Keeps only the last OrderNumberDigitsDigitalSign characters when that setting is
            // positive and the text is longer. With a setting of 3, "12345" becomes "345".
            if(numPed.length()> Global.getInstance().OrderNumberDigitsDigitalSign &&  Global.getInstance().OrderNumberDigitsDigitalSign>0)
                numPed=numPed.substring(numPed.length()-Global.getInstance().OrderNumberDigitsDigitalSign);

            idName.setVisibility(View.GONE);
        }

        if(GroupBy==GROUP_MESA){

            // The table number, or the external id when one is present, becomes the large number.
            // The real order number moves to the smaller orderNumber field.
            numPed = String.valueOf(Utils.INSTANCE.getMesaNumber(pedido.getMesa()));
            if(pedido.getId_externo()!=null && !pedido.getId_externo().isEmpty())
                numPed=pedido.getId_externo();

            if(numPed.length()> Global.getInstance().OrderNumberDigitsDigitalSign &&  Global.getInstance().OrderNumberDigitsDigitalSign>0)
                numPed=numPed.substring(numPed.length()- Global.getInstance().OrderNumberDigitsDigitalSign);

            orderNumber.setVisibility(View.VISIBLE);
            orderNumber.setText(String.valueOf(pedido.getNumero()));

            idName.setVisibility(View.VISIBLE);

            // Unlike setPedidos, this loop does not skip INFORMATIVO sub-orders. Any IN_PROGRESS,
            // DELIVERED or FINISHED sub-order sets inProgress, and in MODE_READY that draws the
            // triangle in colorInProgress.
            for (Pedidoext pedidoext: pedido.getPedidosext()) {

                if( pedidoext.getStatus() == OrderStatus.IN_PROGRESS || pedidoext.getStatus() == OrderStatus.DELIVERED || pedidoext.getStatus() == OrderStatus.FINISHED){
                    inProgress=true;
                    break;
                }
            }

        }

        if(GroupBy==GROUP_IDEXTERNO) {
            numPed = String.valueOf(pedido.getNumero());

            if(pedido.getId_externo()!=null && !pedido.getId_externo().isEmpty()) {

                numPed=pedido.getId_externo();

                if(numPed.length()> Global.getInstance().OrderNumberDigitsDigitalSign &&  Global.getInstance().OrderNumberDigitsDigitalSign>0)
                    numPed=numPed.substring(numPed.length()- Global.getInstance().OrderNumberDigitsDigitalSign);
            }else {
                // Without an external id the large number stays getNumero, untruncated, and the
                // table label set above is blanked.
                idName.setText("");
            }

            idName.setVisibility(View.VISIBLE);
        }

        number.setText(numPed);

        int colorPed = colorInProgress;

        Date now = new Date();
        // Prefers the repository's server date, so the countdown and blink window are measured on
        // the same clock as the order timestamps. It falls back to the device clock.
        if(RepositoryManager.getInstance(mContext).getServerDate()!=null)
            now = RepositoryManager.getInstance(mContext).getServerDate();


        if(MODE==MODE_READY) {
            if (inProgress) {
                v.setDimensions(c.getMeasuredWidth(),c.getMeasuredHeight());
                v.setVisibility(View.VISIBLE);
                v.setColor(colorInProgress);
                v.setDirection(TriangleView.Direction.LEFT);
            } else
                v.setVisibility(View.GONE);
            // Default ready background, which the countdown below may replace.
            colorPed = colorReady;


            //Setup deliver time count down
            if(deliverTime>0){
                timeReady.setVisibility(View.VISIBLE);

                long readyAt  = pedido.getLastStatusUpdate().getTime();
                long currentDate = now.getTime();
                long deadline = readyAt + deliverTime;
                // Example with 10 minutes (600000 ms): yellow starts at readyAt + 300000 and red
                // at readyAt + 600000. At readyAt + 400000 the tile is colorReady1 with 200000 ms
                // left, shown as 00:03:20.
                long yellowTime = readyAt + (deliverTime / 2);
                // Past the deadline the absolute value makes the text count up as overdue time. At
                // 11 minutes after readyAt it shows 00:01:00 on colorReady2.
                long diff = Math.abs(deadline - currentDate);
                if(currentDate < deadline){
                    //the order is still on time ready
                    if(currentDate < yellowTime){
                        //Half of the time has not been reached yet. Order still ok to be delivered keep default ready color (green)
                        colorPed = colorReady;
                    }else{
                        //Half of time (yellow deadline) has been reached show the yellow color
                        colorPed = colorReady1;
                    }
                }else{
                    //currentDate >= deadline -> the deadline has been reached show red color
                    colorPed = colorReady2;
                }

                // Splits diff into parts. 3725000 ms is 1 hour, which leaves 125000 ms; that is 2
                // minutes, which leaves 5000 ms, or 5 seconds, shown as "01:02:05".
                long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
                long diffMinutes =  diff - TimeUnit.HOURS.toMillis(diffHours);
                diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diffMinutes);
                long diffSeconds = diff - TimeUnit.HOURS.toMillis(diffHours) - TimeUnit.MINUTES.toMillis(diffMinutes);
                diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffSeconds);

                timeReady.setText(String.format("%02d:%02d:%02d",diffHours,diffMinutes,diffSeconds));

                if(currentDate > deadline && HideDeliveryExpired){
                    // Each expired row cancels the pending reload before posting a new one, so
                    // binding many rows still leaves a single reload one second later.
                    handler.removeCallbacks(RunReloadPedidos);
                    handler.postDelayed(RunReloadPedidos, 1000);
                }
            }else{
                timeReady.setVisibility(View.GONE);
            }

        }

        c.setBackgroundColor(colorPed);

        // Text color is derived from the final background, so it follows whichever of the four
        // configured colors was chosen.
        int textColor = Utils.getContrastColor(colorPed);
        number.setTextColor(textColor);
        idName.setTextColor(textColor);
        timeReady.setTextColor(textColor);

        //Animate
        setAnimation(c, pedido.getLastStatusUpdate(),now);



        return c;
    }

    /**
     * Starts the blink animation on a row whose last status update lies strictly within
     * animateNewOrdersDelay seconds before or after now.
     */
    private void setAnimation(View viewToAnimate, Date updated, Date now)
    {
        /*
        Animate all orders updated within the delay setting in seconds.
        To activate the animation the prefAnimateNewOrdersDelay setting should have a value > 0
        */
        if(animateNewOrdersDelay>0) {
            try {

                Calendar counter = Calendar.getInstance();
                counter.setTime(now);
                //Fecha actual restada en segundos
                counter.add(Calendar.SECOND, -animateNewOrdersDelay);
                //Fecha acutal menos el retraso seleccionado
                Date startDate = counter.getTime();

                // The calendar already sits at now minus the delay, so adding twice the delay
                // lands on now plus the delay. With a delay of 5, an update 3 seconds ago falls
                // inside the window.
                counter.add(Calendar.SECOND, animateNewOrdersDelay * 2);
                Date endDate = counter.getTime();
                //Fecha actual menos el retraso más el doble del retraso seleccionado
                //Producirá una ventana de tiempo que cubra la duración de la animación.

                //Si estamos dentro de la ventana de tiempo ...
                if (updated.after(startDate) && updated.before(endDate)) {
                    //y si la vista nunca ha sido animada
                    if (viewToAnimate.getAnimation() == null || (
                            viewToAnimate.getAnimation() != null && (
                                    !viewToAnimate.getAnimation().hasStarted() || viewToAnimate.getAnimation().hasEnded()
                            )
                    )) {

                        Global.log("animation", "animating view updated at " + updated);
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.blink);
                        viewToAnimate.startAnimation(animation);
                    }
                }
            } catch (Exception e){
                // Any exception is only printed, and the row is shown without animation.
                e.printStackTrace();
            }
        }

    }

}
