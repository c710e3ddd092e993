/*
 * Base for the monitor screens: it keeps a once-per-second poll of the order repository running,
 * turns each batch of changed orders into a filtered and sorted list, and leaves display to
 * subclasses through onNewDataLoaded, onUpdateTimers, setStatus and showOrderSummmary. initialize
 * copies preferences into the Global singleton and restarts the poll, onStart restarts it too, and
 * each return through settingsLauncher or activityLauncher resets the connection state so the next
 * tick reconnects. The flags initialized, isEnabled and the static isPressed are read by the
 * polling executor and written from the UI thread, and they decide what each tick does. Menu
 * handlers open the other screens, clear orders or unlock products. checkCompletedTakeAwayOrders
 * marks take-away orders ready while pausing fetches.
 */
package com.dorririx.zmonitor2.activity.monitor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.activity.LauncherActivity;
import com.dorririx.zmonitor2.activity.action.DesbloquearProdutosActivity;
import com.dorririx.zmonitor2.activity.action.RecuperarPedidosActivity;
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity;
import com.dorririx.zmonitor2.db.IRepository;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.model.TopCurCentros;
import com.dorririx.zmonitor2.model.TopCurZonas;
import com.dorririx.zmonitor2.screens.customerOrder.CustomerOrdersActivity;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MonitorBaseActivity extends BaseFullscreenActivity
{
	/**
	 * Request code that activityLauncher passes to onActivityResult; any code other than
	 * RESULT_SETTINGS only resets the polling state there.
	 */
	public static final int RESULT_ACTIVITY = 2001;
	public static final int RESULT_CLIENTE = 2002;

	/**
	 * Repository used by the poll; initialize swaps it for a fresh RepositoryManager instance, so
	 * code should read this field rather than keep its own copy.
	 */
	public IRepository DB;
	/**
	 * False until a tick has connected and loaded centros and zonas; startAutoRefresh, initialize
	 * and onActivityResult clear it to force that setup on the next tick.
	 */
	public boolean initialized = false;
	/**
	 * When false, each tick reports OFFLINE and fetches nothing; initialize and onActivityResult
	 * set it back to true.
	 */
	public boolean isEnabled = true;
	/**
	 * Static, so it is shared by every instance and by checkCompletedTakeAwayOrders; while true,
	 * ticks still connect and report ONLINE but skip the change check and the fetch.
	 */
	public static boolean isPressed;
	public SharedPreferences settings;
	/**
	 * Read from prefAllowChangeCentros in initialize; together with take-away mode it decides
	 * whether the production centre menu item is visible.
	 */
	public boolean AllowChangeCentros = true;

	public enum Status
	{
		LOADING,	// Loading and connecting
		OFFLINE,	// Not connected
		ONLINE		// Connected
	}

	/**
	 * Bound to the main looper, so every post of loadDataRunnable runs its guard on the UI thread
	 * before the work is handed to the executor.
	 */
	Handler mHandler;
	/**
	 * True from the moment a tick is handed to the executor until its finally block posts the next one.
	 */
	volatile boolean ticking = false;
	/**
	 * Single dialog created in onCreate and reused by showLoader and hideLoader.
	 */
	ProgressDialog pd;

	/**
	 * Receives a new ArrayList built by the tick after filtering, sorting and moving deliveries to
	 * the front.
	 */
	public abstract void onNewDataLoaded(ArrayList<Pedido> pedidos);
	/**
	 * Called by a tick when the repository reports no changes, so views can refresh elapsed times
	 * without new data.
	 */
	public abstract void onUpdateTimers();
	public abstract void setStatus(Status status);
	public abstract void showOrderSummmary();

	/**
	 * Milliseconds from requestSent to requestReceived for the last tick that saw changes; the
	 * span includes the time spent in onNewDataLoaded.
	 */
	long avgTime = 0;
	long requestSent =  0;
	long requestReceived = 0;

	public static final int RESULT_SETTINGS = 2000;

	/**
	 * Used only inside the tick to parse the 1900 marker date; an entrega at or before that marker
	 * does not count as a delivery.
	 */
	private SimpleDateFormat formatComplete = new SimpleDateFormat("HH:mm dd-MM-yyyy");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The action bar shows no title or home icon, and the navigation is hidden again whenever
		// its overflow menu closes, keeping the fullscreen look.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
				@Override
				public void onMenuVisibilityChanged(boolean isVisible)
				{
					if (!isVisible)
					{
						hideNavigation();
					}
				}
			});
		}

		mHandler = new Handler(Looper.getMainLooper());
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		pd = new ProgressDialog(this);
		// Fetched here so that onStart, which runs after onCreate, can call forceReload through
		// startAutoRefresh.
		DB = RepositoryManager.getInstance(this);
	}

	public void initialize()
	{
		// Drops the orders held in Global and rebuilds the repository singleton, so the next tick
		// starts from an empty list and a new connection.
		Global.getInstance().pedidos = new CopyOnWriteArrayList<>();
		RepositoryManager.destroy();
		this.DB = RepositoryManager.getInstance(this);
		this.DB.forceReload();
		isEnabled = true;
		// Cleared so the next tick connects again and refetches centros and zonas.
		initialized = false;

		// Centros and zonas are resolved against the All lists already in Global; the tick that
		// connects loads fresh All lists and resolves the selections again.
		reloadCentros();

		reloadZonas();

		this.AllowChangeCentros = settings.getBoolean("prefAllowChangeCentros", false);
		// List preferences are stored as strings and parsed here; the defaults give sort order 0,
		// line order 0 and group mode 0, and 5 order digits further down.
		Global.getInstance().SortOrder = Integer.parseInt(settings.getString("prefSortOrder", "0"));
		Global.getInstance().SortOrderLines = Integer.parseInt(settings.getString("prefSortOrderLines", "0"));
		Global.getInstance().GroupByOrder = Integer.parseInt(settings.getString("prefGroupBy", "0"));
		Global.getInstance().agruparqtd = settings.getBoolean("prefGroupQty", false);
		Global.getInstance().isTakeAway = settings.getBoolean("prefTakeAway", false);
		Global.getInstance().printersInTakeAway = settings.getBoolean("prefTakeAwayCentrosEnable", false);
		Global.getInstance().allowRecover = settings.getBoolean("prefAllowRecover", true);
		Global.getInstance().ReadOnly = settings.getBoolean("prefReadOnly", false);
		Global.getInstance().ShowUntilSetAllReady = settings.getBoolean("prefShowUntilSetAllReady", false);
		Global.getInstance().FinishInfoOrderLines = settings.getBoolean("prefFinishInfoOrderLines", false);
		Global.getInstance().ShowCancelledUntilDismissed = settings.getBoolean("prefShowCancelledUntilDismissed", false);
		Global.getInstance().OrderNumberDigits = Integer.parseInt(settings.getString("prefNumDigitsOrder", "5"));
		Global.getInstance().ShowOnlyToday = settings.getBoolean("prefShowOnlyToday", false);
		Global.getInstance().ShowDeliveryOnTop = settings.getBoolean("prefShowDeliveryOnTop", true);
		Global.getInstance().ShowInfoOnBottom =  settings.getBoolean("prefShowInfoOnBottom", true);


		// In take-away mode the customer display opens on top unless prefLaunchClientScreen is
		// turned off.
		if (Global.getInstance().isTakeAway)
		{
			//if enabled, the app will launch the customer display
			if (settings.getBoolean("prefLaunchClientScreen", true))
			{
				Intent intent = new Intent(MonitorBaseActivity.this, CustomerOrdersActivity.class);
				startActivity(intent);
			}
		}
		// Restarts the poll with the new settings; startAutoRefresh removes any pending post
		// first, so one tick stays queued.
		startAutoRefresh();
	}

	/**
	 * Fills Global.SelectedCentros from the JSON saved under selectedCentros. If the parsed object
	 * or its list is null or empty, every centro is selected by copying AllCentros. Any exception,
	 * including a null AllCentros reaching the copy constructor, leaves the selection empty.
	 */
	public void reloadCentros()
	{
		try
		{
			TopCurCentros json = new Gson().fromJson(settings.getString("selectedCentros", "{}"), TopCurCentros.class);
			if (json != null && json.centros != null && json.centros.size() > 0)
			{
				// The parsed list is stored as it is, not copied.
				Global.getInstance().SelectedCentros = json.centros;
			}

			else
			{
				Global.getInstance().SelectedCentros = new CopyOnWriteArrayList<>(Global.getInstance().AllCentros);
			}
		}
		catch (Exception ex)
		{
			Global.getInstance().SelectedCentros = new CopyOnWriteArrayList<>();
		}
	}

	/**
	 * Same rules as reloadCentros, applied to selectedZonas, TopCurZonas and AllZonas.
	 */
	public void reloadZonas()
	{
		try
		{
			TopCurZonas json = new Gson().fromJson(settings.getString("selectedZonas", "{}"), TopCurZonas.class);
			if (json != null && json.zonas != null && json.zonas.size() > 0)
			{
				Global.getInstance().SelectedZonas = json.zonas;
			}
			else
			{
				Global.getInstance().SelectedZonas = new CopyOnWriteArrayList<>(Global.getInstance().AllZonas);
			}
		}
		catch (Exception ex)
		{
			Global.getInstance().SelectedZonas = new CopyOnWriteArrayList<>();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the pause flag that onPause set, so ticks fetch orders again.
		isPressed = false;
		// The menu items stay null until onCreateOptionsMenu has run once, hence the checks; here
		// visibility follows the take-away flag in Global.
		if (itemClientMonitor != null)
		{
			itemClientMonitor.setVisible(Global.getInstance().isTakeAway);
		}
		if (itemCentrosProd != null)
		{
			itemCentrosProd.setVisible(!Global.getInstance().isTakeAway && AllowChangeCentros);
		}
		if (itemResumo != null)
		{
			itemResumo.setVisible(!Global.getInstance().isTakeAway);
		}

		// invalidate options menu
		invalidateOptionsMenu();

		Log.d("log", "Resume activity...");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Ticks keep running in the background, but with this flag set they fetch no orders.
		isPressed = true;
		Log.d("log", "Pause activity...");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isPressed = false;
		// Each start restarts the poll and forces a reconnect; the poll stops only in onDestroy.
		startAutoRefresh();
	}

	public void startAutoRefresh()
	{
		Log.d("Timer", "Restarting autoRefresh...");
		// Forces the first-tick setup and a full reload, then replaces any pending tick with one
		// posted now; if a tick is still running, its guard drops this post and the running tick's
		// finally block posts the next one.
		initialized = false;
		DB.forceReload();
		setStatus(Status.LOADING);
		mHandler.removeCallbacks(loadDataRunnable);
		mHandler.post(loadDataRunnable);
	}

	/**
	 * Can be called from the polling thread, so the dialog work is posted to the UI thread;
	 * cancelable lets the back key dismiss the dialog.
	 */
	public void showLoader(final boolean cancelable)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					pd.setMessage("Por favor aguarde...");
					pd.setIndeterminate(true);
					pd.setCancelable(cancelable);
					Window window = pd.getWindow();
					try
					{
						if (window != null)
						{
							pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
							pd.show();
							pd.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
							pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						}
						else
							pd.show();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

	}

	public void hideLoader()
	{
		// Posted to the UI thread like showLoader; a dialog that is not showing is left alone.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (pd != null && pd.isShowing())
					{
						pd.dismiss();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * Each result from settingsLauncher or activityLauncher arrives here. A settings result reruns
	 * initialize first. Then, for any request, the orders are cleared and the connection state is
	 * reset, so the next tick reconnects and reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_SETTINGS)
		{
			initialize();
		}

		isPressed = false;
		initialized = false;
		DB.forceReload();
		Global.getInstance().pedidos = new CopyOnWriteArrayList<>();
		isEnabled = true;
	}

	/**
	 * Registered in field initializers, which run during construction, before the activity is
	 * created, as registerForActivityResult requires; each launcher forwards to onActivityResult
	 * with its own request code.
	 */
	public final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					MonitorBaseActivity.this.onActivityResult(RESULT_SETTINGS, result.getResultCode(), result.getData());
				}
			});
	public final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					MonitorBaseActivity.this.onActivityResult(RESULT_ACTIVITY, result.getResultCode(), result.getData());
				}
			});

	/**
	 * Polling loop: the main-thread handler hands each tick to RepositoryManager's serial
	 * executor, and the finally block always posts the next tick 1000 ms later, even after an
	 * early return or an exception. setStatus, onNewDataLoaded and onUpdateTimers are therefore
	 * called off the main thread, so subclasses must post any view work themselves. A post that
	 * finds a tick still running, or the activity destroyed, is dropped, and each finally block
	 * replaces any post still pending, so a restart leaves one loop running and destroy ends it.
	 */
	Runnable loadDataRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (ticking || isDestroyed()) return;
			ticking = true;
			RepositoryManager.getSerialExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Disabled and offline ticks report OFFLINE without touching the
						// repository.
						if (!MonitorBaseActivity.this.isEnabled)
						{
							setStatus(Status.OFFLINE);
							return;
						}
						if (!Utils.INSTANCE.isOnline(MonitorBaseActivity.this))
						{
							setStatus(Status.OFFLINE);
							return;
						}
						// First tick after a reset: it connects, loads centros and zonas from the
						// repository and reapplies the saved selections. On success it falls
						// through to the block below in the same tick, so connect is called a
						// second time.
						if (!initialized)
						{
							setStatus(Status.LOADING);
							showLoader(true);
							boolean retOK = DB.connect(MonitorBaseActivity.this);
							if (!retOK)
							{
								initialized = false;
								setStatus(Status.OFFLINE);
							}
							else
							{
								Global.getInstance().AllCentros = DB.getCentros();
								reloadCentros();

								Global.getInstance().AllZonas = DB.getZonas();
								reloadZonas();

								setStatus(Status.ONLINE);
								initialized = true;
							}
							// Dismissed on either outcome; after a failed connect, initialized
							// stays false and the next tick tries again.
							hideLoader();
						}
						if (initialized)
						{
							boolean retOK = DB.connect(MonitorBaseActivity.this);
							if (!retOK)
							{
								setStatus(Status.OFFLINE);
							}
							else
							{
								// While paused, the tick skips the change check but still reports
								// ONLINE below.
								if (!isPressed)
								{
									// The order list is fetched and rebuilt only when the
									// repository reports a change; otherwise only the timers are
									// refreshed.
									boolean hasChanges = DB.hasChanges(true);
									if (hasChanges)
									{
										setStatus(Status.LOADING);
										requestSent = System.currentTimeMillis();
										Log.d("MonitorCallback", "DB.hasChanges()=true");

										List<Pedido> allPedidos;
										// Take-away mode fetches its own order set, passing
										// whether informative printers are shown; otherwise the
										// active orders are fetched.
										if (Global.getInstance().isTakeAway)
											allPedidos = DB.getPedidosTakeAway(Global.getInstance().printersInTakeAway, false);
										else
											allPedidos = DB.getPedidosActivos();
										// A null result skips onNewDataLoaded, leaving the last
										// list on screen, but the timing fields are still updated.
										if (allPedidos != null)
										{
											ArrayList<Pedido> pedidosActivos = new ArrayList<>();
											for (Pedido newPedido : allPedidos)
											{
												try
												{
													// A delivery is an order whose entrega is after the
													// 1900 marker. If entrega or inicio is null, getTime
													// throws and the exception is printed; the order
													// then skips the today filter and goes on to the
													// zone check.
													boolean isDelivery = newPedido.getEntrega() != null && newPedido.getEntrega().compareTo(formatComplete.parse("00:00 01-01-1900")) > 0;
													long dataEntrega = newPedido.getEntrega().getTime();
													long dataPedido = newPedido.getInicio().getTime();

													// With ShowOnlyToday, a delivery stays only if both
													// its delivery time and its start time fall today;
													// one placed yesterday for delivery today is
													// dropped. Orders that are not deliveries always
													// pass.
													boolean isToday = (DateUtils.isToday(dataEntrega));
													boolean isTodayPedido = (DateUtils.isToday(dataPedido));
													//if should hide deliveries not placed and due today, then ignore
													if (Global.getInstance().ShowOnlyToday && isDelivery && !(isToday && isTodayPedido))
														continue;
												} catch (Exception ex)
												{
													ex.printStackTrace();
												}
												// Orders outside the selected zonas are dropped in
												// both modes.
												if (!Global.INSTANCE.isZonaSelected(newPedido.getZona()))
													continue;

												if (Global.getInstance().isTakeAway)
												{
													//keep only "primary" lines (and informative ones, if enabled), without repeated ID2
													ArrayList<Pedidoext> newPedidoExt = new ArrayList<>();
													// Remembers the ID2 values already taken, so only
													// the first matching line per ID2 stays; lines with
													// ID2 7, 7 and 9 leave the first 7 and the 9.
													LinkedHashSet<Integer> centroProd = new LinkedHashSet<>();
													for (Pedidoext pedidoext : newPedido.getPedidosext())
													{
														if (pedidoext.getTipoCentro() == TipoCentro.PRIMARIO
																|| (Global.getInstance().printersInTakeAway
																&& pedidoext.getTipoCentro() == TipoCentro.INFORMATIVO))
														{
															//add all matched centro prod. to hashset
															if (centroProd.contains(pedidoext.getID2()))
																continue;
															newPedidoExt.add(pedidoext);
															centroProd.add(pedidoext.getID2());
														}
													}
													// The order's line list is replaced in place by the
													// filtered one.
													newPedido.setPedidosext(newPedidoExt);

													//only keep the order if any line is left
													if (!newPedidoExt.isEmpty())
														pedidosActivos.add(newPedido);
												}
												else
												{
													// Outside take-away, an order stays if it is
													// cancelled and waiting for finalization, or if any
													// non-informative line is IN_PROGRESS or
													// STARTED_TIMER; other orders are dropped.
													boolean isValidPedido = newPedido.isCancelledAndWaitingForFinalization();
													if (!isValidPedido)
														for (Pedidoext pedidoext : newPedido.getPedidosext())
														{
															if (pedidoext.getTipoCentro() != TipoCentro.INFORMATIVO)
															{

																if (pedidoext.getStatus() == OrderStatus.IN_PROGRESS || pedidoext.getStatus() == OrderStatus.STARTED_TIMER)
																{
																	isValidPedido = true;
																	break;
																}
															}
														}

													if (isValidPedido)
													{
														pedidosActivos.add(newPedido);
													}
												}
											}

											//here we have pedidosActivos, so we apply all sort orders
											if (Global.getInstance().SortOrder == 0)//Numero do pedido
											{
												// SortOrder picks one sort: 0 and 1 sort by number,
												// ascending or descending; 2 and 3 by mesa; 4 and 5
												// by last centro date; 6 and 7 split orders by ready
												// time; 8 sorts by delivery locality. Any other
												// value keeps the fetch order.
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														return o1.getNumero() - o2.getNumero();
													}
												});
											}
											if (Global.getInstance().SortOrder == 1) //numero do pedido mais recente primeiro
											{
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														return o2.getNumero() - o1.getNumero();
													}
												});
											}

											if (Global.getInstance().SortOrder == 2) //Mesa
											{
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														return o1.getMesa() - o2.getMesa();
													}
												});
											}

											if (Global.getInstance().SortOrder == 3) // Mesa mais recente primeiro
											{
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														return o2.getMesa() - o1.getMesa();
													}
												});
											}

											if (Global.getInstance().SortOrder == 4) //ultimo pedido a entrar no centro
											{
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														// Ascending by getLastCentroDate, earliest first;
														// SortOrder 5 reverses it.
														return o1.getLastCentroDate().compareTo(o2.getLastCentroDate());
													}
												});
											}
											if (Global.getInstance().SortOrder == 5) //ultimo pedido a entrar no centro
											{
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														return o2.getLastCentroDate().compareTo(o1.getLastCentroDate());
													}
												});
											}

											if (Global.getInstance().SortOrder == 6) //ready (sort only ones with finished items)
											{
												// The server date is used when there is one, so
												// ready times are judged on the server clock; the
												// device clock is the fallback.
												Date serverDate = RepositoryManager.getInstance(MonitorBaseActivity.this).getServerDate();
												if (serverDate == null)
													serverDate = new Date();
												ArrayList<Pedido> finished = new ArrayList<>();
												ArrayList<Pedido> notFinished = new ArrayList<>();
												for (Pedido p : pedidosActivos)
												{
													// An order with no fim goes into neither list, so it
													// is left out of the list this sort produces.
													Date ready = p.getFim();
													if (ready == null)
														continue;
													// A timeDiff from fim to the server date of zero or
													// more counts the order as finished.
													if (Utils.timeDiff(ready, serverDate) >= 0)
														finished.add(p);
													else
														notFinished.add(p);
												}
												// Finished orders are sorted ascending by fim and
												// not-finished ones descending; the result lists the
												// not-finished orders first, then the finished ones.
												Collections.sort(finished, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														long l1 = o1.getFim().getTime();
														long l2 = o2.getFim().getTime();
														if (l1 == l2)
															return 0;
														return l1 > l2 ? 1 : -1;

													}
												});
												Collections.sort(notFinished, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														long l1 = o1.getFim().getTime();
														long l2 = o2.getFim().getTime();
														if (l1 == l2)
															return 0;
														return l1 < l2 ? 1 : -1;
													}
												});
												pedidosActivos.clear();
												pedidosActivos.addAll(notFinished);
												pedidosActivos.addAll(finished);
											}

											// Same split as SortOrder 6 with both directions
											// reversed: finished descending by fim, not-finished
											// ascending, and not-finished still placed first.
											if (Global.getInstance().SortOrder == 7) //ready (last first)
											{
												Date serverDate = RepositoryManager.getInstance(MonitorBaseActivity.this).getServerDate();
												if (serverDate == null)
													serverDate = new Date();
												ArrayList<Pedido> finished = new ArrayList<>();
												ArrayList<Pedido> notFinished = new ArrayList<>();

												for (Pedido p : pedidosActivos)
												{
													Date ready = p.getFim();
													if (ready == null)
														continue;
													if (Utils.timeDiff(ready, serverDate) >= 0)
														finished.add(p);
													else
														notFinished.add(p);
												}
												Collections.sort(finished, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														long l1 = o1.getFim().getTime();
														long l2 = o2.getFim().getTime();
														if (l1 == l2)
															return 0;
														return l1 < l2 ? 1 : -1;

													}
												});
												Collections.sort(notFinished, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														long l1 = o1.getFim().getTime();
														long l2 = o2.getFim().getTime();
														if (l1 == l2)
															return 0;
														return l1 > l2 ? 1 : -1;
													}
												});
												pedidosActivos.clear();
												pedidosActivos.addAll(notFinished);
												pedidosActivos.addAll(finished);
											}

											if (Global.getInstance().SortOrder == 8) // Delivery Location
											{
												Collections.sort(pedidosActivos, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														// Case-sensitive String order of the delivery
														// locality.
														return o1.getEntregaLocalidade().compareTo(o2.getEntregaLocalidade());
													}
												});
											}

											//order the pedidosExt based on finish time (if enabled for pedidoExt)
											if (Global.getInstance().SortOrderLines == 3 || Global.getInstance().SortOrderLines == 4 || Global.getInstance().ShowInfoOnBottom)
											{
												// Line sorting runs for SortOrderLines 3 or 4 and
												// for ShowInfoOnBottom, and sorts each order's line
												// list in place.
												Date serverDate = RepositoryManager.getInstance(MonitorBaseActivity.this).getServerDate();
												if (serverDate == null)
													serverDate = new Date();
												for (Pedido p : pedidosActivos)
												{
													if (Global.getInstance().SortOrderLines == 3 || Global.getInstance().SortOrderLines == 4)
													{
														// Copied into locals that the comparator can
														// capture; each line's end time is derived from its
														// order's start time.
														Date dataInicio = p.getInicio();
														Date dt = serverDate;
														Collections.sort(p.getPedidosext(), new Comparator<Pedidoext>()
														{
															@Override
															public int compare(Pedidoext pe1, Pedidoext pe2)
															{
																Date time1 = pe1.getDataFim(dataInicio);
																Date time2 = pe2.getDataFim(dataInicio);
																// Lines are ranked by the timeDiff from their end
																// time to the server date; SortOrderLines 3 sorts
																// that difference ascending and 4 descending.
																long r1 = Utils.timeDiff(time1, dt);
																long r2 = Utils.timeDiff(time2, dt);
																if (r1 == r2)
																	return 0;
																//latest added last
																if (Global.getInstance().SortOrderLines == 3)
																	return r1 > r2 ? 1 : -1;
																else
																	//latest added first
																	if (Global.getInstance().SortOrderLines == 4)
																		return r1 < r2 ? 1 : -1;
																	else
																		return 0;
															}
														});
													}
													//if show info on bottom, order array list to place non-informative items on top
													//no need to order informative ones
													if (Global.getInstance().ShowInfoOnBottom)
													{
														// Only pairs that involve an informative line are
														// ranked, by tipo code; other pairs compare equal,
														// and because Collections.sort is stable, the
														// non-informative lines keep the order set above.
														Collections.sort(p.getPedidosext(), new Comparator<Pedidoext>()
														{
															@Override
															public int compare(Pedidoext o1, Pedidoext o2)
															{
																if (o1.getTipoCentro() == TipoCentro.INFORMATIVO || o2.getTipoCentro() == TipoCentro.INFORMATIVO)
																{
																	return Integer.compare(o1.getTipoCentro().getTipo(), o2.getTipoCentro().getTipo());
																}
																return 0;
															}
														});
													}
												}
											}

											//now organize based on delivery time or not
											if (Global.getInstance().ShowDeliveryOnTop)
											{
												// find pedidos with delivery - use later for sort order
												ArrayList<Pedido> pedidosEntregas = new ArrayList<>();
												// Deliveries are found with the same 1900 marker as
												// the filter; a ParseException here falls to the
												// outer catch.
												for (Pedido p : pedidosActivos)
													if (p.getEntrega() != null && p.getEntrega().compareTo(formatComplete.parse("00:00 01-01-1900")) > 0)
														pedidosEntregas.add(p);
												//order entregas based on delivery or location
												Collections.sort(pedidosEntregas, new Comparator<Pedido>()
												{
													@Override
													public int compare(Pedido o1, Pedido o2)
													{
														//order use delivery time, unless delivery location is used
														if (Global.getInstance().SortOrder == 8)
															return o1.getEntregaLocalidade().compareTo(o2.getEntregaLocalidade());
														// Deliveries sort by entrega, earliest first, or by
														// locality when SortOrder is 8; this replaces the
														// main sort for these orders.
														return o1.getEntrega().compareTo(o2.getEntrega());
													}
												});
												//remove them from pedidosAtivos, then add again on top
												for (Pedido p : pedidosEntregas)
													pedidosActivos.remove(p);
												// Removed by equality and reinserted at index 0, so
												// the deliveries form one block ahead of every other
												// order.
												pedidosActivos.addAll(0, pedidosEntregas);
											}

											onNewDataLoaded(pedidosActivos);
										}
										requestReceived = System.currentTimeMillis();

										avgTime = requestReceived - requestSent;
									}
									else
									{
										// No changes: subclasses only refresh their timers.
										MonitorBaseActivity.this.onUpdateTimers();
									}
								}
								// Reached whether the tick was paused or not and whether it found
								// changes or not.
								setStatus(Status.ONLINE);
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						//1 second refresh
						ticking = false;
						mHandler.removeCallbacks(loadDataRunnable);
						mHandler.postDelayed(loadDataRunnable, 1000);
					}
				}
			});

		}
	};

	/**
	 * Set in onCreateOptionsMenu; onResume uses them to change visibility without rebuilding the
	 * menu.
	 */
	public MenuItem itemCentrosProd, itemClientMonitor, itemResumo;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Reads the preferences directly, so the menu shows the saved values even before
		// initialize copies them into Global.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean shouldEnable = prefs.getBoolean("prefAllowClear", true);
		menu.findItem(R.id.action_clear).setVisible(shouldEnable);
		itemClientMonitor = menu.findItem(R.id.action_openClientMonitor);
		if (itemClientMonitor != null)
		{
			itemClientMonitor.setVisible(prefs.getBoolean("prefTakeAway", false));
		}
		itemCentrosProd = menu.findItem(R.id.action_selectProduction);
		if (itemCentrosProd != null)
		{
			itemCentrosProd.setVisible(!prefs.getBoolean("prefTakeAway", false) && AllowChangeCentros);
		}
		itemResumo = menu.findItem(R.id.action_resumo);
		if (itemResumo != null)
		{
			itemResumo.setVisible(true);
		}

		//if in readonly, then disable buttons by default
		if (Global.getInstance().ReadOnly)
		{
			menu.findItem(R.id.action_clear).setVisible(false);
			menu.findItem(R.id.action_desbloquear).setVisible(false);
			menu.findItem(R.id.action_selectProduction).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		// Asks for confirmation before clearing orders through RepositoryManager; both buttons
		// hide the navigation again.
		if (id == R.id.action_clear)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.clear);
			builder.setTitle(R.string.ClearRequests);
			builder.setMessage(getResources().getString(R.string.ClearRequestsConfirm));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dlgInterface, int which)
				{
					RepositoryManager.INSTANCE.clearPedidos(MonitorBaseActivity.this);
					hideNavigation();
					if (dlgInterface != null)
					{
						try
						{
							dlgInterface.dismiss();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dlgInterface, int which)
				{
					hideNavigation();
					if (dlgInterface != null)
					{
						try
						{
							dlgInterface.dismiss();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			});
			AlertDialog dlg = builder.create();
			Window window = dlg.getWindow();
			if (window != null)
			{
				// Shown with the same unfocusable-then-focusable sequence as showLoader, to keep
				// the fullscreen flags.
				dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dlg.show();
				dlg.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
				dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			else
				dlg.show();
		}
		else
		{
			if (id == R.id.action_desbloquear)
			{
				// The list of locked products is fetched off the UI thread and checked back on it:
				// an empty list shows a toast, while a non-empty or null list opens the unlock
				// screen.
				RepositoryManager.getParallelExecutor().execute(new Runnable()
				{
					@Override
					public void run()
					{
						Global.getInstance().esgotados = DB.getEsgotados();


						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (Global.getInstance().esgotados != null && Global.getInstance().esgotados.isEmpty())
								{
									Utils.showToast(MonitorBaseActivity.this, R.string.NoProductsLocked);
								}
								else
								{
									Intent intent = new Intent(MonitorBaseActivity.this, DesbloquearProdutosActivity.class);
									activityLauncher.launch(intent);
								}
							}
						});
					}
				});
			}
			else
			{
				if (id == R.id.action_recuperar)
				{
					Intent intent = new Intent(MonitorBaseActivity.this, RecuperarPedidosActivity.class);
					activityLauncher.launch(intent);
				}
				else
				{
					if (id == R.id.action_resumo)
					{
						showOrderSummmary();
					}
					else
					{
						if (id == R.id.action_selectProduction)
						{
							// Selecting centros is refused while Global records the connection
							// status as OFFLINE.
							if (Global.getInstance().ConnectionStatus != Status.OFFLINE)
							{
								Intent intent = new Intent(MonitorBaseActivity.this, SelectCentrosActivity.class);
								activityLauncher.launch(intent);
							}
							else
							{
								Utils.showToast(MonitorBaseActivity.this, R.string.ErrorSelectCentrosOffline);
							}
						}
						else
						{
							// The customer display opens only while Global is in take-away mode.
							if (id == R.id.action_openClientMonitor && Global.getInstance().isTakeAway)
							{
								Intent intent = new Intent(MonitorBaseActivity.this, CustomerOrdersActivity.class);
								activityLauncher.launch(intent);
							}
						}
					}
				}
			}
		}
		// Returns true for every item, unknown ids included, so no selection is passed to the
		// superclass.
		return true;
	}

	/**
	 * returns true if any loaded pedido has a line whose impressora
	 * is currently selected
	 *
	 * @return true if such a line exists
	 */
	public boolean hasPedidosProdCenters()
	{
		for (Pedido p : Global.getInstance().pedidos)
		{
			for (Pedidoext ext : p.getPedidosext())
			{
				//if item is from selected print center
				if (Global.isImpressoraSelected(ext.getImpressora()))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops any pending tick; a tick already on the executor still reposts, but the tick after
		// it sees isDestroyed and stops.
		mHandler.removeCallbacks(loadDataRunnable);
		DB.closeConnection();
	}

	/**
	 * Asks for confirmation, then restarts the whole process with ProcessPhoenix, starting again
	 * at LauncherActivity; the dialog is not cancelable, so only its buttons close it.
	 */
	public void restartApp()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pref_restartAppTitle)
				.setMessage(R.string.pref_restartAppMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.pref_restartAppBtn, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent intent = new Intent(MonitorBaseActivity.this, LauncherActivity.class);
						ProcessPhoenix.triggerRebirth(MonitorBaseActivity.this, intent);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

		Dialog dlg = builder.create();
		Window window = dlg.getWindow();
		if (window != null)
		{
			dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dlg.show();
			dlg.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
			dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		else
			dlg.show();
	}

	/**
	 * Static, so it needs no monitor instance. In take-away mode with prefEnableAutoPrint on, each
	 * loaded order that has no IN_PROGRESS line is reported ready through
	 * RepositoryManager.serviceReady.
	 */
	public static void checkCompletedTakeAwayOrders(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		//if in take away mode and auto-printing is enabled
		if (Global.getInstance().isTakeAway && settings.getBoolean("prefEnableAutoPrint", false))
		{
			if (Global.getInstance().pedidos == null)
				return;
			for (Pedido p : Global.getInstance().pedidos)
			{
				// An order with no lines at all also counts as having nothing pending.
				boolean havePending = false;
				for (Pedidoext ext : p.getPedidosext())
				{
					if (ext.getStatus() == OrderStatus.IN_PROGRESS)
					{
						havePending = true;
						break;
					}
				}
				if (!havePending)
				{
					//no line in progress: mark the order as ready, pausing refresh meanwhile
					isPressed = true;
					Log.d("AutoPrinting", "AutoPrint started, disabling refresh...");
					RepositoryManager.serviceReady(context, p.getNumero(), 0, p.getPedidosext(), new RepositoryManager.OnActionCompleteListener()
					{
						@Override
						public void OnActionComplete()
						{
							isPressed = false;
							Log.d("AutoPrinting", "AutoPrint finished, resuming refresh...");
						}
					});

				}
			}
		}
	}
}
