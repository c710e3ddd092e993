/*
 * Keeps a kitchen monitor in sync with a server through an MQTT broker and an HTTP service on the
 * same host. connect opens a local MemDB, connects synchronously and subscribes to static data,
 * sold-out, pending and worker-status topics, whose listeners decode JSON into fields on executor
 * threads. waitForInitialData polls until all of those fields are filled, builds a Retrofit
 * client, runs a first paged order fetch into MemDB, and only then subscribes to order-update
 * notices, each of which triggers another fetch. Reads turn MemDB orders plus the pending list and
 * static data into Pedido lists. Writes update MemDB and publish SQL text to a worker topic, often
 * followed by history inserts. The wasChanged flag is set by listeners, fetches and local status
 * updates, and hasChanges reads and clears it.
 */
package com.dorririx.zmonitor2.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.Esgotado;
import com.dorririx.zmonitor2.model.Order;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.Pending;
import com.dorririx.zmonitor2.model.StaticData;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.model.User;
import com.dorririx.zmonitor2.model.Zona;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.OrderUtils;
import com.dorririx.zmonitor2.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class MQTTRepository implements IRepository, MqttCallbackExtended {
    /**
     * Local order store. connect opens it and closeConnection closes and nulls it, so every read
     * path checks it for null before use.
     */
    private MemDB memdb;
    /**
     * Stays null until waitForInitialData builds it after initial data arrives, so
     * getOrdersFromServer does nothing until then.
     */
    private KitchenService api;
    /**
     * How long, in milliseconds, waitForInitialData polls for the four subscribed payloads (30 s).
     */
    private static final int TIMEOUT_INITIALDATA = 30000;
    /**
     * Page size for kitchen/orders. A page that returns exactly this many order lines makes
     * getOrdersFromServer request the next page.
     */
    private static final int FETCH_RECORDS_LIMIT = 10000;
    private static final String TOPIC_STATIC = "zmonitor/static";
    private static final String TOPIC_ORDERS_ALL = "orders/all";
    private static final String TOPIC_ORDERS_UPDATED = "orders/updated";
    private static final String TOPIC_SOLD_OUT = "soldout/all";
    private static final String TOPIC_PENDING = "pending/all";
    private static final String TOPIC_WORKER_STATUS = "zmonitor/worker/status";
    /**
     * Messages on this topic carry raw SQL text built by the write methods and sent through
     * ExecSQL.
     */
    private static final String TOPIC_WORKER_TASKS = "zmonitor/worker/execsql";

    /**
     * A null value means disconnected. connectionLost, closeConnection and a failed connect all
     * null it, and the write methods skip their work while it is null.
     */
    private MqttAndroidClient mqttClient;
    private Status LastStatus;
    /**
     * Taken from the worker status's current_datetime and returned by getServerDate. It stays null
     * until the first status that carries a date.
     */
    private Date LastServerDate = null;
    /**
     * Holds the previous status total, so a change in the count raises wasChanged.
     */
    private int LastTotalOrders = 0;
    /**
     * Epoch milliseconds of the last page that carried orders. Zero means no successful fetch yet,
     * which keeps hasChanges from scheduling the periodic refetch.
     */
    private long LastServerFetch = 0;
    /**
     * Marks a running fetch. It is volatile so a thread waiting in getOrdersFromServer sees the
     * reset made by the fetching thread.
     */
    private volatile boolean isFetching = false;

    /**
     * Each of these three is replaced whole by its listener on an executor thread and read by the
     * query methods.
     */
    private StaticData mStaticData;
    private OrderUtils.AllSoldOut SoldOutList;
    private OrderUtils.AllPending PendingList;

    private Gson gson = new Gson();

    /**
     * Set by the worker-status and pending listeners, by successful fetch pages and by
     * updateInternalStatus. Only hasChanges resets it.
     */
    private boolean wasChanged = false;

    /**
     * Gson fills these fields from the worker-status JSON by matching field names. Only
     * total_orders and current_datetime are read here.
     */
    static class Status {
        int total_orders = 0;
        String current_datetime;
        int cycle_execution_time_ms;
        int total_execution_time_s;
        String last_exception;
    }

    /**
     * Body of kitchen/orders. lastupdate comes from MemDB and stays fixed across pages, page
     * counts from zero, and limit is the page size.
     */
    public static class OrdersRequest {
        public String lastupdate;
        public int page;
        public int limit;

        public OrdersRequest(String lastupdate, int page, int limit) {
            this.lastupdate = lastupdate;
            this.page = page;
            this.limit = limit;
        }
    }

    /**
     * Body of kitchen/delete, carrying MemDB's last-delete marker.
     */
    public static class DeleteRequest {
        public String lastupdate;

        public DeleteRequest(String lastupdate) {
            this.lastupdate = lastupdate;
        }
    }

    /**
     * The HTTP replies wrap their payload in a content object; callers null-check both the wrapper
     * and its lists.
     */
    public static class OrdersResponse {
        OrderUtils.AllOrders content;
    }

    public static class OrdersDeleteResponse {
        OrderUtils.AllDelete content;
    }

    /**
     * Retrofit builds this interface against a base URL made from the broker's host and the
     * configured HttpPort. Both endpoints are POST with a JSON body.
     */
    public interface KitchenService {
        @POST("kitchen/orders")
        Call<OrdersResponse> getOrders(@Body OrdersRequest request);

        @POST("kitchen/delete")
        Call<OrdersDeleteResponse> getOrdersToDelete(@Body DeleteRequest request);
    }

    /**
     * True only once the worker status, the static data with its users, centers, configuration and
     * operators, the sold-out list and the pending list have all arrived. Zones are not required.
     */
    private boolean hasInitialData() {
        return (LastStatus != null &&
                mStaticData != null && mStaticData.users != null && mStaticData.centers != null && mStaticData.configuration != null && mStaticData.operators != null &&
                SoldOutList != null &&
                PendingList != null);
    }

    /**
     * Blocks the calling thread. It returns false at once when the client is not connected, which
     * makes connect close the connection.
     */
    private boolean waitForInitialData() {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                long start = System.currentTimeMillis();
                // Polls every 10 ms, because the fields are filled asynchronously by listeners on
                // executor threads after subscribeTopics. It gives up after 30 s.
                while (!hasInitialData() && (System.currentTimeMillis() < start + TIMEOUT_INITIALDATA)) {
                    Thread.sleep(10);
                }

                if (hasInitialData()) {
                    // Copies configuration values into Global before the HTTP client is built.
                    getConfigs();
                    String hostnam = Uri.parse(mqttClient.getServerURI()).getHost();
                    if (hostnam != null) {
                        String baseurl = "http://" + hostnam + ":" + mStaticData.configuration.HttpPort + "/";
                        // Connection attempts time out after 10 s. Reads and writes get 60 s,
                        // since a single page can hold up to 10000 order lines.
                        OkHttpClient client = new OkHttpClient()
                                .newBuilder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .build();

                        Retrofit retrofit = new Retrofit.Builder()
                                .client(client)
                                .baseUrl(baseurl)
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();

                        api = retrofit.create(KitchenService.class);

                        // The first fetch runs synchronously, and the update subscription comes
                        // after it, so update notices can only arrive once api exists.
                        getOrdersFromServer();
                        mqttClient.subscribe(TOPIC_ORDERS_UPDATED, 1, ordersUpdatedListener);
                    } else {
                        // Without a parsable host there is no HTTP service, and later fetches do
                        // nothing.
                        api = null;
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure, including the first fetch, is only printed. The return value still
            // reports whether the initial data is present.
            ex.printStackTrace();
        }

        return hasInitialData();
    }

    /**
     * Publishes with QoS 1 and without the retained flag. It returns true once the client accepts
     * the publish, not when delivery completes; deliveryComplete only logs that. With no client,
     * or if publish throws, it returns false.
     */
    private boolean publishMessage(String topic, String message) {
        try {
            if (mqttClient != null) {
                Log.d("MQTT", "Sending message to '" + topic + "' : " + message);
                mqttClient.publish(topic, message.getBytes(), 1, false);
                return true;
            }
        } catch (Exception ignore) { ignore.printStackTrace(); }

        return false;
    }

    /**
     * A null or empty statement is not sent. For example, setProdutoEsgotado with no checked lines
     * builds an empty string, and nothing is published.
     */
    private boolean ExecSQL(String sql) {
        if (sql == null || sql.isEmpty())
            return false;

        return publishMessage(TOPIC_WORKER_TASKS, sql);
    }

    /**
     * Decoding runs on the parallel executor so the MQTT callback returns at once.
     */
    private IMqttMessageListener workerStatusListener = (topic, message) ->
            RepositoryManager.getParallelExecutor().execute(new Runnable() {
        @Override
        public void run() {
            try {
                String json = new String(message.getPayload());
                LastStatus = gson.fromJson(json, Status.class);

                if (LastStatus != null) {
                    // A null datetime leaves LastServerDate unchanged. An empty string sets it to
                    // the current time, and so does a string that fails to parse, because dt
                    // starts as now.
                    String strdate = LastStatus.current_datetime;
                    if (strdate != null) {
                        Date dt = new Date();
                        if (!strdate.isEmpty()) {
                            try {
                                dt = OrderUtils.getDateFormat().parse(strdate);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        LastServerDate = dt;
                    }

                    // A reported total of zero empties the local order tables, even before any
                    // fetch runs.
                    if (LastStatus.total_orders == 0 && memdb != null)
                        memdb.clearOrders();

                    // For example, a status that moves the total from 12 to 13 raises wasChanged.
                    // A repeated 13 does not.
                    if (LastTotalOrders != LastStatus.total_orders)
                        wasChanged = true;

                    LastTotalOrders = LastStatus.total_orders;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    });

    /**
     * Each message replaces the whole static data object. A decode failure keeps the previous
     * object.
     */
    private IMqttMessageListener staticDataListener = (topic, message) ->
        RepositoryManager.getParallelExecutor().execute(new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("MQTT", "STATIC DATA MSG RECEIVED : " + new String(message.getPayload()));
                String json = new String(message.getPayload());
                mStaticData = gson.fromJson(json, StaticData.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    });

    /**
     * The payload is only logged; its content is not used. Each notice starts a full incremental
     * fetch on the executor, and getOrdersFromServer serialises concurrent notices.
     */
    private IMqttMessageListener ordersUpdatedListener = (topic, message) -> {
        Log.d("MQTT", "ORDERS UPDATED MSG RECEIVED : " + new String(message.getPayload()));
        RepositoryManager.getParallelExecutor().execute(new Runnable() {
            @Override
            public void run() {
                getOrdersFromServer();
            }
        });
    };

    /**
     * Replaces the sold-out list without raising wasChanged.
     */
    private IMqttMessageListener soldOutListener = (topic, message) ->
        RepositoryManager.getParallelExecutor().execute(new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("MQTT", "SOLD OUT MSG RECEIVED : " + new String(message.getPayload()));
                String json = new String(message.getPayload());
                SoldOutList = gson.fromJson(json, OrderUtils.AllSoldOut.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    });

    /**
     * Raises wasChanged because the pending list feeds every Pedido conversion and getSuspensos.
     */
    private IMqttMessageListener allPendingListener = (topic, message) ->
            RepositoryManager.getParallelExecutor().execute(new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("MQTT", "ALL PENDING MSG RECEIVED : " + new String(message.getPayload()));
                String json = new String(message.getPayload());
                PendingList = gson.fromJson(json, OrderUtils.AllPending.class);
                wasChanged = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    });

    /**
     * Only reconnects resubscribe here, since on the first connect connect() calls subscribeTopics
     * itself. Automatic reconnect is switched off in connect.
     */
    @Override
    public void connectComplete(boolean b, String serverURI) {
        Log.d("MQTT", "Connected to " + serverURI + " isReconnect="+b);
        if (b) {
            subscribeTopics();
        }
    }

    /**
     * Releases the client and nulls it, so isConnected turns false and the next connect builds a
     * new client. The cached data and MemDB are left as they are.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        Log.d("MQTT", "Connection lost");
        try {
            if (mqttClient != null) {
                mqttClient.unregisterResources();
                mqttClient.close();
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        mqttClient = null;
    }

    /**
     * Messages on topics without their own listener are only logged.
     */
    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        Log.d("MQTT", "Uncaught MSG on "+ s);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.d("MQTT", "Delivery completed : "+ iMqttDeliveryToken.toString());
    }

    /**
     * Fetches server deletions, then new or changed orders, into MemDB. The wait and the flag set
     * happen under the object's lock, so only one caller can claim the fetch; others sleep in 10
     * ms steps while holding that lock.
     */
    private void getOrdersFromServer() {
        synchronized (this) {
            try {
                while (isFetching)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            isFetching = true;
        }
        try {
            if (api != null && memdb != null) {
                long sync = System.currentTimeMillis();
                Log.d("ORDERS", "LOADING ORDERS TO DELETE....");

                // Deletions are applied before the order pages, using MemDB's last-delete marker
                // as the cursor.
                OrdersDeleteResponse deleteResponse = (OrdersDeleteResponse) api.getOrdersToDelete(new DeleteRequest(memdb.getLastDelete())).execute().body();
                Log.d("ORDERS", "GOT DELETE RESPONSE IN " + (System.currentTimeMillis() - sync) + "ms");

                if (deleteResponse != null && deleteResponse.content != null && deleteResponse.content.orders != null) {
                    sync = System.currentTimeMillis();
                    Log.d("ORDERS", "DELETING ORDERS FROM SQLITE....");
                    if (memdb != null) memdb.deleteOrders(deleteResponse.content.orders);
                    Log.d("ORDERS", "DELETED ORDERS IN " + (System.currentTimeMillis() - sync) + "ms");
                }

                Log.d("ORDERS", "LOADING ORDERS FROM SERVER....");

                // Pages are requested with the same lastupdate cursor and a growing page number.
                // For example, 25000 new lines arrive as pages 0 and 1 with 10000 each, then page
                // 2 with 5000, which ends the loop. The count uses order lines, not orders.
                int page = 0;
                int nrecs = 0;
                String lastupdt = memdb.getLastUpdate();

                do {
                    OrdersResponse response = (OrdersResponse) api.getOrders(new OrdersRequest(lastupdt, page, FETCH_RECORDS_LIMIT)).execute().body();
                    // On the first page this elapsed time still counts from the start of the
                    // delete request.
                    Log.d("ORDERS", "GOT ORDERS RESPONSE IN " + (System.currentTimeMillis() - sync) + "ms");

                    if (response != null && response.content != null && response.content.orders != null
                            && response.content.orderlines != null) {
                        nrecs = response.content.orderlines.size();

                        sync = System.currentTimeMillis();
                        Log.d("ORDERS", "INSERTING INTO SQLITE....");
                        if (memdb != null) memdb.insertOrders(response.content.orders);
                        if (memdb != null)memdb.insertOrderLines(response.content.orderlines);
                        Log.d("ORDERS", "INSERTED ORDERS IN " + (System.currentTimeMillis() - sync) + "ms");

                        // Only pages that carried data move LastServerFetch, so a failing server
                        // keeps the last success time.
                        wasChanged = true;
                        LastServerFetch = System.currentTimeMillis();
                        page += 1;
                    } else {
                        // A missing or partial response ends the paging, and the remaining pages
                        // wait for the next fetch.
                        nrecs = 0;
                    }

                } while (nrecs == FETCH_RECORDS_LIMIT);
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        // Reset outside the lock so it also runs after an exception. Waiters see it through the
        // volatile field.
        isFetching = false;
    }

    /**
     * Subscribes the four topics that hasInitialData depends on, each with QoS 1. It does nothing
     * when the client is not connected.
     */
    private void subscribeTopics() {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.subscribe(TOPIC_STATIC, 1, staticDataListener);
                mqttClient.subscribe(TOPIC_SOLD_OUT, 1, soldOutListener);
                mqttClient.subscribe(TOPIC_PENDING, 1, allPendingListener);
                mqttClient.subscribe(TOPIC_WORKER_STATUS, 1, workerStatusListener);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Connects and loads initial data, returning true only when hasInitialData holds. An already
     * connected client returns true without any other work.
     */
    @Override
    public boolean connect(Context ctx) {
        try {
            if (mqttClient != null && mqttClient.isConnected())
                return true;

            // Any earlier MemDB and client are torn down first, so each successful connect starts
            // with a fresh store and a fresh client.
            try { if (memdb != null) memdb.close(); } catch (Exception ex) { ex.printStackTrace(); }
            try { if (mqttClient != null) closeConnection(); } catch (Exception ex) { ex.printStackTrace(); }

            // Read hostname / ip from settings
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // With no hostname set, nothing is opened and the result is false.
            String hostname = prefs.getString("prefMQTTHostname", "");
            if (!hostname.isEmpty()) {

                memdb = new MemDB(ctx);
                memdb.open();

                // The client id is derived from the device's ANDROID_ID, so the same device
                // reconnects under the same id.
                String clientId = "ZMON_" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

                MqttConnectOptions options = new MqttConnectOptions();
                // Clean sessions mean the broker keeps no subscriptions between connects, which is
                // why subscribeTopics runs after every connect and reconnect.
                options.setAutomaticReconnect(false);
                options.setCleanSession(true);

                options.setUserName(prefs.getString("prefMQTTUsername", "zs"));
                options.setPassword(prefs.getString("prefMQTTPassword", "<MQTT_PASSWORD>").toCharArray());

                // The will message carries this client's id, so other clients can tell which
                // monitor dropped off.
                options.setWill("clients/disconnected", clientId.getBytes(), 1, false);    // Last will
                options.setKeepAliveInterval(5); // seconds

                options.setConnectionTimeout(10);

                mqttClient = new MqttAndroidClient(ctx.getApplicationContext(), "tcp://" + hostname, clientId);
                mqttClient.setCallback(this);
                // Blocks until the connect finishes, and throws on failure; the outer catch then
                // returns false.
                mqttClient.connect(options).waitForCompletion();

                subscribeTopics();
                boolean connected = waitForInitialData();
                // Failing to gather initial data resets all state, so the caller sees a clean
                // disconnect.
                if (!connected) {
                    closeConnection();
                }

                return connected;

            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            mqttClient = null;
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        return (mqttClient != null && mqttClient.isConnected());
    }

    /**
     * Unsubscribes each topic, then detaches the callback before disconnecting so connectionLost
     * does not run for this close. It then clears every cached field, so hasInitialData is false
     * until the next connect.
     */
    @Override
    public void closeConnection() {
        try {
            if (mqttClient != null) {
                mqttClient.unsubscribe("*");
                mqttClient.unsubscribe(TOPIC_STATIC);
                mqttClient.unsubscribe(TOPIC_ORDERS_ALL);
                mqttClient.unsubscribe(TOPIC_SOLD_OUT);
                mqttClient.unsubscribe(TOPIC_PENDING);
                mqttClient.unsubscribe(TOPIC_WORKER_STATUS);
                mqttClient.unsubscribe(TOPIC_ORDERS_UPDATED);

                mqttClient.setCallback(null);
                // Waits up to 10000 ms for in-flight work before disconnecting.
                mqttClient.disconnect(10000);
            }

        } catch (Exception ex) { ex.printStackTrace(); }

        try { if (memdb != null) memdb.close(); } catch (Exception ex) { ex.printStackTrace(); }
        memdb = null;
        mqttClient = null;
        LastStatus = null;
        mStaticData = null;
        PendingList = null;
        SoldOutList = null;
        LastServerFetch = 0;
        isFetching = false;
    }

    /**
     * A null or empty digit setting keeps Global's previous value. A non-numeric one throws from
     * parseInt.
     */
    @Override
    public void getConfigs() {
        if (mStaticData != null && mStaticData.configuration != null) {
            if (mStaticData.configuration.PrintOrderNumberDigits != null && !mStaticData.configuration.PrintOrderNumberDigits.isEmpty()) {
                Global.getInstance().OrderNumberDigitsDigitalSign = Integer.parseInt(mStaticData.configuration.PrintOrderNumberDigits);
            }

            Global.getInstance().LevooTakeawayTable = mStaticData.configuration.LevooTakeawayTable;
            Global.getInstance().LevooDeliveryTable = mStaticData.configuration.LevooDeliveryTable;
            Global.getInstance().LevooRestaurantTable = mStaticData.configuration.LevooRestaurantTable;
        }
    }

    /**
     * Null until a worker status with a date arrives, and after connectionLost it still holds the
     * last value.
     */
    @Override
    public Date getServerDate() {
        return LastServerDate;
    }

    /**
     * Schedules a background fetch when the last successful one is more than a minute old, a fetch
     * has succeeded before, and none is running. For example, a fetch at 1,000,000 ms checked at
     * 1,061,000 ms starts one. It then returns the flag and resets it.
     */
    @Override
    public boolean hasChanges(boolean clear) {
        long now = System.currentTimeMillis();
        if (now > LastServerFetch + 60*1000 && LastServerFetch > 0 && !isFetching)
            RepositoryManager.getParallelExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    getOrdersFromServer();
                }
            });

        boolean changed = wasChanged;
        wasChanged = false;

        return changed;
    }

    @Override
    public void forceReload() {

    }

    /**
     * Loads one order from MemDB and converts it with the pending list and static data. It returns
     * an empty list when MemDB, the order, the pending list or the converted Pedido is missing.
     */
    @Override
    public List<Pedidoext> getExtsFromNumero(int numero) {
        List<Pedidoext> pedidosext = new ArrayList<>();

        if (memdb != null) {
            Order order = memdb.getOrder(numero);
            if (order != null && PendingList != null) {
                Pedido pedido = OrderUtils.OrderToPedido(order, PendingList.pending, mStaticData);
                if (pedido != null)
                    pedidosext.addAll(pedido.getPedidosext());
            }
        }

        return pedidosext;
    }

    /**
     * Builds the takeaway list, optionally limited to the selected production centres and merged
     * by table. Pedidos whose lines have all reached the closing status are dropped.
     */
    @Override
    public List<Pedido> getPedidosTakeAway(boolean useFilterCentros, boolean combinePedidosByTable) {
        List<Pedido> pedidos = new ArrayList<>();

        if (memdb != null) {
            StringBuilder filter = new StringBuilder();
            // With centre codes 3 and 5 selected, the fragment becomes pedidosext.impressora IN
            // (3,5). Without filtering, 1=1 matches every row.
            if (useFilterCentros) {
                StringBuilder centros = new StringBuilder();
                for (CentroProducao centroProducao : Global.getInstance().SelectedCentros) {
                    if (!centros.toString().isEmpty()) centros.append(",");
                    centros.append(centroProducao.getCodigo());
                }
                filter.append("pedidosext.impressora IN (").append(centros).append(")");
            } else
                filter.append("1=1");

            if (!filter.toString().isEmpty()) {
                long start = System.currentTimeMillis();
                List<Order> orders = memdb.getActiveOrdersTK(filter.toString());
                Log.d("Takeway", "Finished getActiveOrdersTK in " + String.valueOf(System.currentTimeMillis() - start) + "ms");
                if (orders != null && !orders.isEmpty()) {
                    start = System.currentTimeMillis();
                    pedidos.addAll(OrderUtils.OrdersToPedidos(orders, PendingList.pending, mStaticData));
                    Log.d("Takeway", "Finished OrdersToPedidos in " + String.valueOf(System.currentTimeMillis() - start) + "ms");
                }
            }

            // Merges pedidos by table number. The first pedido seen for a table becomes the base
            // through Pedido.duplicatePedido, and each pedido's lines whose table matches its own
            // are appended to that base.
            if (combinePedidosByTable) {
                ArrayList<Pedido> tmpPedidos = new ArrayList<>();

                for (Pedido pedido : pedidos) {
                    Pedido pedidoExists = null;
                    for (Pedido timepedido : tmpPedidos) {
                        if (timepedido.getMesa() == pedido.getMesa()) {
                            pedidoExists = timepedido;
                            break;
                        }
                    }

                    ArrayList<Pedidoext> currentPedidoext = new ArrayList<>();
                    for (Pedidoext pedidoext : pedido.getPedidosext()) {
                        if (pedido.getMesa() == pedidoext.getMesa())
                            currentPedidoext.add(pedidoext);
                    }

                    if (pedidoExists == null) {
                        pedidoExists = Pedido.duplicatePedido(pedido);
                        tmpPedidos.add(pedidoExists);
                    }

                    if (pedidoExists.getPedidosext() != null)
                        pedidoExists.getPedidosext().addAll(currentPedidoext);
                    else
                        pedidoExists.setPedidosext(currentPedidoext);
                }

                pedidos.clear();
                pedidos.addAll(tmpPedidos);
            }

            // The loop runs over a copy so pedidos can be removed while iterating. A pedido is
            // dropped when every non-informative line is FINISHED (with ShowUntilSetAllReady) or
            // DELIVERED (without it). A pedido with no lines is also dropped.
            List<Pedido> tmpPedidos = new ArrayList<>(pedidos);
            for (Pedido pedido : tmpPedidos) {
                boolean allReady = true;
                for (Pedidoext pedidoext : pedido.getPedidosext()) {
                    if (Global.getInstance().ShowUntilSetAllReady && pedidoext.getStatus() != OrderStatus.FINISHED
                            || !Global.getInstance().ShowUntilSetAllReady && pedidoext.getStatus() != OrderStatus.DELIVERED) {

                        // Informative lines never hold a pedido on screen, whatever their status.
                        if (pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO) continue;

                        allReady = false;
                        break;
                    }
                }

                if (allReady)
                    pedidos.remove(pedido);
            }
        }

        return pedidos;
    }

    /**
     * Recovery list for takeaway, with no centre filter.
     */
    @Override
    public List<Pedido> getPedidosRecuperarTakeAway() {
        List<Pedido> pedidos = new ArrayList<>();
        if (memdb != null) {
            List<Order> orders = memdb.getRecoveryOrdersTK();
            if (orders != null && !orders.isEmpty()) {
                pedidos.addAll(OrderUtils.OrdersToPedidos(orders, PendingList.pending, mStaticData));
            }
        }

        return pedidos;
    }

    /**
     * The selected centre codes are joined with commas and passed as the filter. With no centres
     * selected, the result is an empty list and MemDB is not queried.
     */
    @Override
    public List<Pedido> getPedidosActivos() {
        List<Pedido> pedidos = new ArrayList<>();
        if (memdb != null) {
            StringBuilder centrosString = new StringBuilder();
            for (CentroProducao centroProducao : Global.getInstance().SelectedCentros) {
                if (!centrosString.toString().isEmpty()) centrosString.append(",");
                centrosString.append(centroProducao.getCodigo());
            }

            String filter = centrosString.toString();
            if (!filter.isEmpty()) {
                List<Order> orders = memdb.getActiveOrders(filter);
                if (orders != null && !orders.isEmpty()) {
                    pedidos.addAll(OrderUtils.OrdersToPedidos(orders, PendingList.pending, mStaticData));
                }
            }
        }

        return pedidos;
    }

    /**
     * Same centre filtering as getPedidosActivos, applied to MemDB's recovery query.
     */
    @Override
    public List<Pedido> getPedidosRecuperar() {
        List<Pedido> pedidos = new ArrayList<>();

        if (memdb != null) {
            StringBuilder centrosString = new StringBuilder();
            for (CentroProducao centroProducao : Global.getInstance().SelectedCentros) {
                if (!centrosString.toString().isEmpty()) centrosString.append(",");
                centrosString.append(centroProducao.getCodigo());
            }

            String filter = centrosString.toString();
            if (!filter.isEmpty()) {
                List<Order> orders = memdb.getRecoveryOrders(filter);
                if (orders != null && !orders.isEmpty()) {
                    pedidos.addAll(OrderUtils.OrdersToPedidos(orders, PendingList.pending, mStaticData));
                }
            }
        }

        return pedidos;
    }

    /**
     * Returns what Utils.duplicate gives for the static centres. The TypeToken supplies the list's
     * element type, which is erased at runtime. It returns an empty list when static data is
     * missing.
     */
    @Override
    public List<CentroProducao> getCentros() {
        List<CentroProducao> centros = new ArrayList<>();
        if (mStaticData != null && mStaticData.centers != null) {
            centros = (List<CentroProducao>) Utils.duplicate(mStaticData.centers, new TypeToken<List<CentroProducao>>() {}.getType());
        }
        return centros;
    }

    /**
     * Same pattern for the sold-out items, returning an empty list until the first sold-out
     * message.
     */
    @Override
    public List<Esgotado> getEsgotados() {
        List<Esgotado> items = new ArrayList<>();
        if (SoldOutList != null && SoldOutList.soldout != null)
            items = (List<Esgotado>) Utils.duplicate(SoldOutList.soldout, new TypeToken<List<Esgotado>>() {}.getType());
        return items;
    }

    /**
     * Lists pending items for a table and seat as one line each, in the form quantity, space,
     * description. For example, quantities 2.5 and 3.0 print as 2.5 and 3 under the ##.###
     * pattern.
     */
    @Override
    public String getSuspensos(int mesa, int lugar, int impressora) {
        StringBuilder suspensos = new StringBuilder();
        if (PendingList != null && PendingList.pending != null) {
            NumberFormat formatter = new DecimalFormat("##.###");
            List<Integer> allowedPrinters = new ArrayList<>();

            // In takeaway mode with printersInTakeAway, any selected centre counts. Otherwise only
            // the given printer does.
            if (Global.getInstance().printersInTakeAway && Global.getInstance().isTakeAway) {
                for (int i = 0; i < Global.getInstance().SelectedCentros.size(); i++) {
                    allowedPrinters.add(Global.getInstance().SelectedCentros.get(i).getCodigo());
                }
            } else
                allowedPrinters.add(impressora);

            for (Pending pending : PendingList.pending) {
                // The pending fields are compared with equals against the autoboxed int arguments.
                if (pending.mesa.equals(mesa) && pending.lugar.equals(lugar) && allowedPrinters.contains(pending.impressora)) {
                    if (suspensos.length() > 0)
                        suspensos.append("\n");
                    suspensos.append(formatter.format(pending.qtd)).append(" ").append(pending.descricao);
                }
            }
        }

        return suspensos.toString();
    }

    @Override
    public List<Zona> getZonas() {
        List<Zona> zonas = new ArrayList<>();
        if (mStaticData != null && mStaticData.zones != null) {
            zonas = (List<Zona>) Utils.duplicate(mStaticData.zones, new TypeToken<List<Zona>>() {}.getType());
        }
        return zonas;
    }

    @Override
    public List<User> getUtilizadores() {
        List<User> users = new ArrayList<>();
        if (mStaticData != null && mStaticData.users != null) {
            users = (List<User>) Utils.duplicate(mStaticData.users, new TypeToken<List<User>>() {}.getType());
        }
        return users;
    }

    /**
     * Publishes one DELETE for the rows of all selected centres. MemDB is not changed here.
     */
    @Override
    public void clearPedidos() {
        if (mqttClient != null) {
            StringBuilder centrosString = new StringBuilder();
            for (CentroProducao centroProducao : Global.getInstance().SelectedCentros) {
                if (centrosString.length() > 0) centrosString.append(",");
                centrosString.append(centroProducao.getCodigo());
            }

            ExecSQL("DELETE FROM pedidosext WHERE impressora IN (" + centrosString + ")");

            forceReload();
        }
    }

    /**
     * Writes the new status into MemDB for each checked line and raises wasChanged, so the screen
     * reflects it before any server round trip.
     */
    public void updateInternalStatus(List<Pedidoext> pedidosext, OrderStatus status){

        if (memdb != null) {
            for (Pedidoext pedidoext : pedidosext) {
                if (pedidoext.isChecked()) {
                    memdb.updateStatus(pedidoext.getID(), status.getStatus());
                    wasChanged = true;
                }
            }
        }
    }

    /**
     * Applies a status locally, then collects the checked, non-informative lines whose object
     * status differs, and sends one UPDATE for them. It returns the changed parent lines for the
     * history writers.
     */
    private List<Pedidoext> updateStatus(List<Pedidoext> pedidosext, OrderStatus status) {
        updateInternalStatus(pedidosext, status);

        List ids = new ArrayList();
        List ids2 = new ArrayList();
        List<Pedidoext> updated = new ArrayList<>();

        if (mqttClient != null) {
            for (Pedidoext pedidoext : pedidosext) {
                if (pedidoext.isChecked() && pedidoext.getStatus() != status && pedidoext.getTipoCentro() != TipoCentro.INFORMATIVO) {
                    pedidoext.setStatus(status);

                    // With quantity grouping on, a grouped line stands for its children, so the
                    // children's ids are sent and the parent's own ids are not.
                    if (Global.getInstance().agruparqtd && pedidoext.getGroupChilds() != null && pedidoext.getGroupChilds().size() > 0) {
                        for (Pedidoext child : pedidoext.getGroupChilds()) {
                            child.setStatus(status);
                            ids.add(child.getID());
                            ids2.add(child.getID2());
                        }
                    } else {
                        ids.add(pedidoext.getID());
                        ids2.add(pedidoext.getID2());
                    }

                    updated.add(pedidoext);
                }
            }

            if (!ids.isEmpty() && !ids2.isEmpty()) {

                StringBuilder sql = new StringBuilder();
                // For example, ids 10,11 and id2s 20,21 produce WHERE (id IN (10,11)) OR (id2 IN
                // (20,21) AND tipo_centro = 2).
                sql.append("UPDATE pedidosext WITH (ROWLOCK) SET status=").append(status.getStatus()).append(", status_updated = GETDATE()");
                sql.append(" WHERE (id IN (");
                StringBuilder idList = new StringBuilder();
                for (Integer id: (ArrayList<Integer>) ids) {
                    if (!idList.toString().isEmpty()) idList.append(",");
                    idList.append(id);
                }
                sql.append(idList.toString());
                sql.append(")) OR (id2 IN (");
                StringBuilder id2List = new StringBuilder();
                for (Integer id: (ArrayList<Integer>) ids2) {
                    if (!id2List.toString().isEmpty()) id2List.append(",");
                    id2List.append(id);
                }
                sql.append(id2List);
                sql.append(")");
                sql.append(" AND tipo_centro = 2)");

                ExecSQL(sql.toString());
            }
        }
        return updated;
    }

    /**
     * Lines already delivered, finished or cancelled, and informative lines, are skipped. A
     * printer of 0 selects lines for every printer, otherwise only that printer's lines.
     */
    @Override
    public void setPedidoPronto(int numero, int impressora) {
        List<Pedidoext> pedidosext = getExtsFromNumero(numero);
        List<Pedidoext> checkedPedidoext = new ArrayList<>();

        for (Pedidoext pedidoext : pedidosext) {
            // Se estiver Entregue/Cancelada/Finalizada ou for informativa não deve alterar o Status
            if (pedidoext.getStatus() == OrderStatus.DELIVERED || pedidoext.getStatus() == OrderStatus.FINISHED || pedidoext.getStatus() == OrderStatus.CANCELLED_MON || pedidoext.getStatus() == OrderStatus.CANCELLED_POS || pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO)
                continue;

            if (impressora != 0) {
                if (pedidoext.getImpressora() == impressora) {
                    pedidoext.setChecked(true);
                    checkedPedidoext.add(pedidoext);
                }
            } else {
                pedidoext.setChecked(true);
                checkedPedidoext.add(pedidoext);
            }
        }

        setLinhaPronta(checkedPedidoext);
    }

    @Override
    public void setLinhaPronta(List<Pedidoext> pedidosext) {
        if (mqttClient != null) {
            List<Pedidoext> updated = updateStatus(pedidosext, OrderStatus.READY);
            // Writes history event 6 directly rather than through orderLineReady.
            updateHistory(updated, 6, 0);
            forceReload();
        }

    }

    /**
     * Unlike setPedidoPronto, lines are selected regardless of their current status.
     */
    @Override
    public void setPedidoEntregueTakeAway(int numero, int impressora) {
        if (mqttClient != null) {
            List<Pedidoext> pedidosext = getExtsFromNumero(numero);
            List<Pedidoext> checkedPedidoext = new ArrayList<>();

            for (Pedidoext pedidoext : pedidosext) {

                if (impressora != 0) {
                    if (pedidoext.getImpressora() == impressora) {
                        pedidoext.setChecked(true);
                        checkedPedidoext.add(pedidoext);
                    }
                } else {
                    pedidoext.setChecked(true);
                    checkedPedidoext.add(pedidoext);
                }
            }

            // The target status matches the filter in getPedidosTakeAway, so once all
            // non-informative lines reach it the pedido leaves the takeaway list.
            OrderStatus status = OrderStatus.DELIVERED;

            if(Global.getInstance().ShowUntilSetAllReady)
                status = OrderStatus.FINISHED;

            setLinhaEntregueTakeAway(checkedPedidoext, status);
        }
    }

    @Override
    public void setLinhaEntregueTakeAway(List<Pedidoext> pedidosext, OrderStatus status) {
        if (mqttClient != null) {
            List<Pedidoext> updated = updateStatus(pedidosext, status);
            // History is written through orderLineDelivered even when the target status is
            // FINISHED.
            orderLineDelivered(updated);
            forceReload();
        }

    }

    /**
     * A printer of 0 cancels lines on every printer. The status used is CANCELLED_MON.
     */
    @Override
    public void cancelPedido(int numero, int impressora) {
        if (mqttClient != null) {
            List<Pedidoext> pedidosext = getExtsFromNumero(numero);
            List<Pedidoext> checkedPedidoext = new ArrayList<>();

            for (Pedidoext pedidoext : pedidosext) {
                if (impressora != 0) {
                    if (pedidoext.getImpressora() == impressora) {
                        pedidoext.setChecked(true);
                        checkedPedidoext.add(pedidoext);
                    }
                } else {
                    pedidoext.setChecked(true);
                    checkedPedidoext.add(pedidoext);
                }
            }
            cancelLinha(checkedPedidoext);
        }
    }

    @Override
    public void cancelLinha(List<Pedidoext> pedidosext) {
        if (mqttClient != null) {
            List<Pedidoext> updated = updateStatus(pedidosext, OrderStatus.CANCELLED_MON);
            orderLineCancelled(updated);
            forceReload();
        }

    }

    /**
     * Same selection as cancelPedido, ending in finalizarLinha with FINISHED.
     */
    @Override
    public void finalizarPedido(int numero, int impressora) {
        if (mqttClient != null) {
            List<Pedidoext> pedidosext = getExtsFromNumero(numero);
            List<Pedidoext> checkedPedidoext = new ArrayList<>();

            for (Pedidoext pedidoext : pedidosext) {
                if (impressora != 0) {
                    if (pedidoext.getImpressora() == impressora) {
                        pedidoext.setChecked(true);
                        checkedPedidoext.add(pedidoext);
                    }
                } else {
                    pedidoext.setChecked(true);
                    checkedPedidoext.add(pedidoext);
                }
            }
            finalizarLinha(checkedPedidoext);
        }
    }

    @Override
    public void finalizarLinha(List<Pedidoext> pedidosext) {
        if (mqttClient != null) {
            List<Pedidoext> updated = updateStatus(pedidosext, OrderStatus.FINISHED);
            orderLineFinished(updated);
            forceReload();
        }

    }

    /**
     * Moves lines between printers with a single multi-statement SQL message, then writes transfer
     * history for the moved lines. Informative lines are collected from the whole list, whatever
     * selectedOnly says.
     */
    @Override
    public void transferirPedido(int fromImpressora, int toImpressora, List<Pedidoext> pedidosext, boolean selectedOnly) {
        if (mqttClient != null) {
            List ids = new ArrayList();
            List ids2 = new ArrayList();
            List<Pedidoext> transferred = new ArrayList<>();

            for (Pedidoext pedidoext : pedidosext) {
                // Unchecked lines are skipped only when selectedOnly is set. Informative lines are
                // always left out of the direct move.
                if ((!pedidoext.isChecked() && selectedOnly) || pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO) continue;

                ids.add(pedidoext.getID());
                ids2.add(pedidoext.getID2());
                transferred.add(pedidoext);
            }


            StringBuilder idList = new StringBuilder();
            for (int id : (List<Integer>)ids) {
                if (!idList.toString().isEmpty()) idList.append(",");
                idList.append(String.valueOf(id));
            }

            StringBuilder id2List = new StringBuilder();
            for (int id2 : (List<Integer>)ids2) {
                if (!id2List.toString().isEmpty()) id2List.append(",");
                id2List.append(String.valueOf(id2));
            }

            StringBuilder informativo_id2List = new StringBuilder();
            for (Pedidoext pedidoext: pedidosext) {
                if (pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                    if (!informativo_id2List.toString().isEmpty()) informativo_id2List.append(",");
                    informativo_id2List.append(pedidoext.getID2());
                }
            }

            StringBuilder sql = new StringBuilder();

            if (!idList.toString().isEmpty()) {
                // For example, ids 7,8 moved from printer 1 to 4 give UPDATE ... SET impressora=4
                // ... WHERE tipo_centro <> 2 AND impressora=1 AND id IN (7,8).
                sql.append("UPDATE pedidosext WITH (ROWLOCK) SET impressora=").append(toImpressora)
                        .append(", status_updated = GETDATE()")
                        .append(" WHERE tipo_centro <> 2 AND impressora=").append(fromImpressora)
                        .append(" AND id IN (").append(idList.toString()).append(");\n");
            }

            if (!id2List.toString().isEmpty()) {
                // Child rows that point at a moved line through parentId get the new
                // parentImpressora.
                sql.append("UPDATE pedidosext WITH (ROWLOCK) SET parentImpressora=").append(toImpressora)
                        .append(", status_updated = GETDATE()")
                        .append(" WHERE tipo_centro <> 2 AND parentId IN (").append(id2List.toString()).append(");\n");
            }

            if (!informativo_id2List.toString().isEmpty()) {
                // Informative rows are copied rather than moved. Any copy already at the target is
                // deleted first, so repeating a transfer does not duplicate them. New copies of
                // the source rows are then inserted with the target printer and a fresh timestamp.
                sql.append("DELETE FROM pedidosext WHERE tipo_centro = 2 AND impressora=").append(toImpressora)
                        .append(" AND id2 IN (").append(informativo_id2List.toString()).append(");\n")
                        .append("INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora, parentId, parentDesc, parentImpressora, codOrigem, status_updated, tipo_centro, zona, pessoas, mesagrupo) (SELECT numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2,").append(toImpressora)
                        .append(", parentId, parentDesc, parentImpressora, codOrigem, GETDATE(), tipo_centro, zona, pessoas, mesagrupo FROM pedidosext WHERE tipo_centro = 2 AND impressora=").append(fromImpressora)
                        .append(" AND id2 IN (").append(informativo_id2List.toString()).append("));\n");
            }

            // Removes tipo_centro 2 rows left on printers that no longer have any other kind of
            // row.
            sql.append("DELETE FROM pedidosext WHERE tipo_centro = 2 AND impressora NOT IN (SELECT impressora FROM pedidosext WHERE tipo_centro <> 2);\n");



            if (!sql.toString().isEmpty()) {
                ExecSQL(sql.toString());
                // Add to orderline history
                transferOrderLine(transferred, toImpressora);
            }

            forceReload();
        }
    }

    /**
     * For each checked line, deletes and then re-inserts its product code, so a code appears in
     * esgotados once however often it is marked.
     */
    @Override
    public void setProdutoEsgotado(List<Pedidoext> pedidosext) {
        if (mqttClient != null) {
            StringBuilder sql = new StringBuilder();

            for (Pedidoext pedidoext : pedidosext) {
                if (pedidoext.isChecked()) {
                    sql.append("DELETE FROM esgotados WHERE codigo =").append(pedidoext.getCodigo()).append(";\n");
                    sql.append("INSERT INTO esgotados VALUES (").append(pedidoext.getCodigo()).append(");\n");
                }
            }

            ExecSQL(sql.toString());
        }
    }

    /**
     * One DELETE per checked item. With none checked, the string is empty and ExecSQL sends
     * nothing.
     */
    @Override
    public void desbloquearEsgotado(List<Esgotado> esgotados) {
        if (mqttClient != null) {
            StringBuilder sql = new StringBuilder();

            for (Esgotado esgotado : esgotados) {
                if (esgotado.isChecked()) {
                    sql.append("DELETE FROM esgotados WHERE codigo =").append(esgotado.getCodigo()).append(";\n");
                }
            }

            ExecSQL(sql.toString());
        }
    }

    /**
     * A printer of 0 selects every line, whatever its status, then recuperarLinha sets them to
     * IN_PROGRESS.
     */
    @Override
    public void recuperarPedido(int numero, int impressora) {
        if (mqttClient != null) {
            List<Pedidoext> pedidosext = getExtsFromNumero(numero);
            List<Pedidoext> checkedPedidoext = new ArrayList<>();

            for (Pedidoext pedidoext : pedidosext) {
                if (impressora != 0) {
                    if (pedidoext.getImpressora() == impressora) {
                        pedidoext.setChecked(true);
                        checkedPedidoext.add(pedidoext);
                    }
                } else {
                    pedidoext.setChecked(true);
                    checkedPedidoext.add(pedidoext);
                }
            }
            recuperarLinha(checkedPedidoext);
        }
    }

    @Override
    public void recuperarLinha(List<Pedidoext> pedidosext) {
        if (mqttClient != null) {
            List<Pedidoext> updated = updateStatus(pedidosext, OrderStatus.IN_PROGRESS);
            orderLineRecovered(updated);
            forceReload();
        }

    }

    /**
     * Unlike the other line actions, starting a timer writes no history entry.
     */
    @Override
    public void setLinhaIniciada(List<Pedidoext> pedidosext) {
        if (mqttClient != null) {
            updateStatus(pedidosext, OrderStatus.STARTED_TIMER);
            forceReload();
        }
    }

    /**
     * Sends one INSERT per line, joined by semicolons and newlines, in a single worker message. An
     * empty list builds an empty string, so nothing is published.
     */
    private void updateHistory(List<Pedidoext> pedidosext, int evento, int targetprinter) {
        if (mqttClient != null) {

            StringBuilder sql = new StringBuilder();

            for (Pedidoext pedidoext : pedidosext) {
                sql.append(getHistoryQuery(pedidoext.getMesa(), pedidoext.getLugar(), evento, pedidoext.getID2(),
                        pedidoext.getCodigo(), pedidoext.getImpressora(), targetprinter, pedidoext.getComentario(), pedidoext.getQtd()));
                sql.append(";").append("\n");
            }

            ExecSQL(sql.toString());
        }
    }

    /**
     * Fills the fixed columns with an empty doc and serie, numero 0, sync 1, and destination table
     * and seat 0. qtd is appended as a Java double, so 2 appears as 2.0.
     */
    private String getHistoryQuery(int mesa, int lugar, int evento, int id_linha,
                                   int codigo, int c_impressora, int targetprinter, String comentario, double qtd) {
        // Single quotes are doubled so the comment stays inside its SQL literal
        String safeComentario = comentario == null ? "" : comentario.replace("'", "''");

        return "INSERT INTO historico_mesas (datahora, mesa, evento, centro_prod_origem, centro_prod_destino, doc, serie, numero, lugar, sync, id_linha, codigo, comentario, qtd, mesadestino, lugardestino) VALUES (GETDATE(), " +
                mesa + ", " + evento + ", " + c_impressora + ", " + targetprinter + ", '', '', 0, " + lugar + ", 1, " + id_linha + ", " +
                codigo + ", '" + safeComentario + "', " + qtd + ", 0, 0)";
    }

    /**
     * The only history path that passes a target printer; all other events pass 0.
     */
    @Override
    public void transferOrderLine(List<Pedidoext> pedidosext, int targetprinter) {
        updateHistory(pedidosext, 3, targetprinter);
    }

    @Override
    public void orderLineReady(List<Pedidoext> pedidosext) {
        //6 - ready
        updateHistory(pedidosext, 6, 0);
    }

    /**
     * Writes event code 9 with no target printer.
     */
    @Override
    public void orderLineDelivered(List<Pedidoext> pedidosext) {
        updateHistory(pedidosext, 9, 0);
    }

    /**
     * Writes event code 10 with no target printer.
     */
    @Override
    public void orderLineCancelled(List<Pedidoext> pedidosext) {
        updateHistory(pedidosext, 10, 0);
    }

    @Override
    public void orderLineRecovered(List<Pedidoext> pedidosext) {
        //11 - recovered
        updateHistory(pedidosext, 11, 0);
    }

    @Override
    public void orderLineFinished(List<Pedidoext> pedidosext) {
        //12 - finished
        updateHistory(pedidosext, 12, 0);
    }

    /**
     * Changes only the server row, with qtd appended as a double (1.5 gives qtd = 1.5). MemDB and
     * history are not touched.
     */
    @Override
    public void setConsumptionQty(int id, double qtd) {
        if (mqttClient != null) {
            ExecSQL("UPDATE pedidosext SET qtd = " + qtd + " WHERE id = " + id);
        }
    }

}
