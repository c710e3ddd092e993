/*
 * Renders a customer-facing order board with three parts: a wide column of orders in preparation,
 * a fixed-width column of ready orders with an optional pulsing main order, and a footer holding a
 * clock, a logo and messages. The first ScreenCustomerOrders collects the view model's state and
 * passes it to the second, which only reads that state and reports user input through onAction.
 * The first also owns a notification ringtone and consumes one-shot events. Before each grid is
 * laid out, the widest order text is measured with a TextMeasurer to size its cells. OrderItem
 * draws one order, optionally framed, with an integrator label and a live delivery countdown.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import android.media.RingtoneManager
import android.util.Log
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.rememberAsyncImagePainter
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.theme.zsNumberStyle
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Width in dp of the ready column. It is also the width available to readyColumns and
 * fitNumberSize, and the width of the footer message, so that message sits directly under the
 * ready column.
 */
private const val COLUM_READY_WIDTH = 400
/**
 * Passed to readyColumns together with the ready column width and the widest measured ready text.
 */
private const val READY_COLUMNS = 2

/**
 * Stateful entry point: it wires the view model to the stateless overload below, and adds the
 * ringtone, event and kiosk-mode side effects.
 */
@Composable
fun ScreenCustomerOrders(
    model: CustomerOrdersViewModel = koinViewModel(),
    navigateBack: () -> Unit,
    enableKioskMode: () -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates pause while the screen is in the background.
    val uiState by model.uiState.collectAsStateWithLifecycle()

    // The screen content is drawn by the stateless overload. Everything after this call is a side
    // effect with no layout of its own.
    ScreenCustomerOrders(
        uiState = uiState,
        onAction = model::onAction,
    )

    val context = LocalContext.current

    // Keyed on context, so the ringtone is looked up once per context rather than on every
    // recomposition. Any exception gives null, so the stopper and the event collector both receive
    // a possibly null ringtone.
    val ringtone = remember(context) {
        try {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        } catch (e: Exception) {
            // The failure is logged at debug level and otherwise swallowed, so the screen still
            // shows without sound.
            Log.d("CustomerOrdersViewModel", "getRingtone: ${e.stackTraceToString()}")
            null
        }
    }

    // RingtoneStopper supplies the effect's dispose result for this ringtone. That result runs
    // when the screen leaves composition or when the ringtone instance changes.
    DisposableEffect(ringtone) { RingtoneStopper(ringtone) }

    // Collection starts once and restarts only if a different eventFlow instance is exposed. Each
    // event goes to CustomerOrdersEventCollector, which receives the back-navigation callback and
    // the ringtone.
    LaunchedEffect(model.eventFlow) {
        model.eventFlow.collect(CustomerOrdersEventCollector(navigateBack, ringtone))
    }

    // Keyed on the flag, so enableKioskMode runs each time kioskMode becomes true, including when
    // it is true at first composition. It does not repeat on every recomposition, and turning the
    // flag off does nothing here.
    LaunchedEffect(uiState.kioskMode) {
        if (uiState.kioskMode)
            enableKioskMode()
    }
}

/**
 * Stateless layout driven entirely by uiState. The opt-in covers combinedClickable.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ScreenCustomerOrders(
    uiState: CustomerOrdersUiState,
    onAction: (CustomerOrdersViewModel.CustomerOrdersActions) -> Unit
) {
    // Layout: a Row takes all height left over by the footer; in it, the in-progress column takes
    // all width left over by the fixed ready column. The footer Row follows below.
    Scaffold(
        Modifier.testTag("ScreenCustomerOrders_Scaffold")
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .testTag("ScreenCustomerOrders_Column")
        ) {

            Row(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("ScreenCustomerOrders_Row")
            ) {
                // These values are read once and shared by all three width computations below.
                // baseStyle and density are also remember keys, so a change of theme text style or
                // display density triggers a new measurement.
                val measurer = rememberTextMeasurer()
                val baseStyle = LocalTextStyle.current
                val density = LocalDensity.current

                // A framed grid keeps a blank integrator line when any of its orders shows a label.
                fun reservesLabel(orders: List<Order>): Boolean =
                    uiState.numberFrame && orders.any { showsIntegrator(it, uiState.groupByType) }

                // Every nullable colour in uiState is an ARGB Int, wrapped in Color when present
                // and otherwise replaced by a ClientScreenDefaults colour.
                Column(
                    verticalArrangement = Arrangement.Top, modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(uiState.inProgressBackgroundColor?.let { Color(it) } ?: ClientScreenDefaults.surface)
                        .testTag("ScreenCustomerOrders_InProgressColumn")
                ) {
                    // onClick is an empty lambda because combinedClickable requires one. Only a
                    // long press on this header does anything: it sends OnFooterLongPressed.
                    Box(
                        modifier = Modifier
                            .background(uiState.inProgressHeaderBackgroundColor?.let { Color(it) } ?: ClientScreenDefaults.ink)
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    onAction(CustomerOrdersViewModel.CustomerOrdersActions.OnFooterLongPressed)
                                }
                            )
                            .testTag("ScreenCustomerOrders_InProgressHeaderBox")
                    ) {
                        // A configured title replaces the string resource; either one is
                        // upper-cased before display.
                        Text(
                            modifier = Modifier.padding(horizontal = 64.dp, vertical = 16.dp),
                            text = uiState.inProgressTitle?.uppercase() ?: stringResource(R.string.capServiceInProgress).uppercase(),
                            color = uiState.inProgressHeaderTextColor?.let { Color(it) } ?: ClientScreenDefaults.surface,
                            style = MaterialTheme.typography.displaySmall,
                        )
                    }

                    val inProgressColor = uiState.inProgressTextColor?.let { Color(it) } ?: ClientScreenDefaults.ink

                    // Recomputed only when the preparation list, number size, grouping, framing,
                    // base style or density changes. The widest text is measured in pixels and
                    // converted to dp. For example, 240 px at density 2.0 becomes 120.dp.
                    // preparationCellWidth then turns that into the minimum cell width for the
                    // adaptive grid.
                    val inProgressCellWidth = remember(
                        uiState.preparationOrders,
                        uiState.orderNumberSize,
                        uiState.groupByType,
                        uiState.numberFrame,
                        baseStyle,
                        density
                    ) {
                        val widestText = with(density) {
                            // In-progress numbers are measured with no font weight, whereas the
                            // ready column below measures with bold.
                            widestOrderText(
                                measurer,
                                uiState.preparationOrders,
                                uiState.groupByType,
                                uiState.orderNumberSize.numberStyle(null),
                                baseStyle.integratorStyle(uiState.orderNumberSize)
                            ).toDp()
                        }
                        preparationCellWidth(uiState.orderNumberSize, widestText, uiState.numberFrame)
                    }

                    // The label line is reserved per grid, so the in-progress and ready grids
                    // decide independently.
                    val reservesLabelInProgress = reservesLabel(uiState.preparationOrders)

                    // The item content is built once per composition and called for every index,
                    // instead of a new lambda being captured per item.
                    val inProgressContent = OrderItemContent(uiState.preparationOrders, inProgressColor, uiState, reservesLabelInProgress)
                    // Adaptive cells fit as many columns as allow each cell at least
                    // inProgressCellWidth. SpaceBetween spreads any leftover width between the
                    // columns.
                    LazyVerticalGrid(
                        GridCells.Adaptive(inProgressCellWidth),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("ScreenCustomerOrders_InProgressGrid"),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The key combines the order id with its displayed number, so a changed
                        // number for the same id makes a new grid item.
                        items(
                            uiState.preparationOrders.size,
                            KeyAtIndex({ (it as Order).id + it.displayedNumber }, uiState.preparationOrders),
                            contentType = ContentTypeAtIndex(DefaultItemKey, uiState.preparationOrders),
                        ) { inProgressContent(this, it) }
                    }
                }

                // Fixed width, so the in-progress column to its left takes whatever horizontal
                // space remains.
                Column(
                    Modifier
                        .width(COLUM_READY_WIDTH.dp)
                        .fillMaxHeight()
                        .background(uiState.readyBackgroundColor?.let { Color(it) } ?: ClientScreenDefaults.ready)
                        .testTag("ScreenCustomerOrders_ReadyColumn"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // CircleShape rounds each corner by half the size. With the top corners set to
                    // zero, only the bottom of the header is rounded into a pill end.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape.copy(topStart = CornerSize(0.dp), topEnd = CornerSize(0.dp)))
                            .background(uiState.readyHeaderBackgroundColor?.let { Color(it) } ?: ClientScreenDefaults.surface)
                            .testTag("ScreenCustomerOrders_ReadyHeaderBox")
                    ) {
                        Text(
                            modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
                            text = uiState.readyTitle?.uppercase() ?: stringResource(R.string.capServiceReady).uppercase(),
                            color = uiState.readyHeaderTextColor?.let { Color(it) } ?: ClientScreenDefaults.ready,
                            style = MaterialTheme.typography.displaySmall
                        )
                    }

                    val readyTextColor = uiState.readyTextColor?.let { Color(it) } ?: ClientScreenDefaults.surface

                    // Column count and number size come from one measurement of the widest ready
                    // text, in bold, and are remembered as a pair. Both depend on the same inputs,
                    // and both use COLUM_READY_WIDTH as the available width.
                    val (readyColumnCount, readyNumberSize) = remember(
                        uiState.readyOrders, uiState.orderNumberSize, uiState.groupByType,
                        uiState.numberFrame, baseStyle, density
                    ) {
                        val widestReady = with(density) {
                            widestOrderText(
                                measurer, uiState.readyOrders, uiState.groupByType,
                                uiState.orderNumberSize.numberStyle(FontWeight.Bold),
                                baseStyle.integratorStyle(uiState.orderNumberSize)
                            ).toDp()
                        }
                        readyColumns(
                            widestReady,
                            ClientNumberFrame.of(uiState.orderNumberSize, uiState.numberFrame),
                            COLUM_READY_WIDTH.dp,
                            READY_COLUMNS
                        ) to fitNumberSize(
                            uiState.orderNumberSize, widestReady, COLUM_READY_WIDTH.dp, uiState.numberFrame)
                    }
                    // The label line is reserved only when the ready orders themselves need it,
                    // not when the in-progress column does.
                    val reservesLabelReady = reservesLabel(uiState.readyOrders)

                    // A blank timer line is reserved only for framed numbers, with timers enabled,
                    // when at least one ready order has an expiry time. When no order has one,
                    // cells stay compact.
                    val showTimerForReady = uiState.numberFrame && uiState.showDeliveryTimer &&
                        uiState.readyOrders.any { it.deliveryExpiryTime != null }

                    // The main order starts at one and a half times the configured size, truncated
                    // to an Int: 70 gives 105, and 75 gives 112 (from 112.5). It is then measured
                    // at that size and passed to fitNumberSize against the column width. With no
                    // main order the base value is kept, although nothing uses it then.
                    val mainReadyOrderNumberSize = remember(
                        uiState.mainReadyOrder, uiState.orderNumberSize, uiState.groupByType,
                        uiState.numberFrame, baseStyle, density
                    ) {
                        val base = (uiState.orderNumberSize * 1.5).toInt()
                        uiState.mainReadyOrder?.let { mainReadyOrder ->
                            val widestMain = with(density) {
                                widestOrderText(
                                    measurer, listOf(mainReadyOrder), uiState.groupByType,
                                    base.numberStyle(FontWeight.Bold), baseStyle.integratorStyle(base)
                                ).toDp()
                            }
                            fitNumberSize(base, widestMain, COLUM_READY_WIDTH.dp, uiState.numberFrame)
                        } ?: base
                    }

                    // Ready cells use the fitted size and the reserve flags, so they share a
                    // height even when only some orders carry a label or a timer.
                    val readyContent = ReadyOrderItemContent(
                        uiState.readyOrders, readyTextColor, uiState, readyNumberSize, reservesLabelReady, showTimerForReady,
                    )
                    // A fixed count is used here, unlike the adaptive in-progress grid, because
                    // readyColumns already chose how many columns fit.
                    LazyVerticalGrid(
                        GridCells.Fixed(readyColumnCount),
                        modifier = Modifier.testTag("ScreenCustomerOrders_ReadyGrid"),
                        contentPadding = PaddingValues(top = 16.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // The main order is added as the first grid item, ahead of the regular
                        // ready orders, and only when one is set.
                        if (uiState.mainReadyOrder != null) {
                            // maxLineSpan makes the item fill every one of the readyColumnCount
                            // columns in its row.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // The main ready order pulses across the whole row.
                                val fade by rememberInfiniteTransition("infinite transition").animateFloat(
                                    initialValue = 0f,
                                    targetValue = 1f,
                                    animationSpec = infiniteRepeatable(
                                        tween(1000, easing = FastOutSlowInEasing),
                                        RepeatMode.Reverse
                                    ),
                                    label = "fade"
                                )
                                // The alpha goes from 0 to 1 over 1000 ms and then back in
                                // reverse, so one full pulse lasts two seconds. The Box centres
                                // the item within the full-width span.
                                Box(Modifier.alpha(fade), contentAlignment = Alignment.Center) {
                                    // The main order gets no reserve flags, so its height follows
                                    // its own content. Its minimum width is one column's share by
                                    // Int division: 400 / 2 = 200 dp, and 400 / 3 would give 133
                                    // dp.
                                    OrderItem(
                                        uiState.mainReadyOrder,
                                        readyTextColor,
                                        uiState.groupByType,
                                        mainReadyOrderNumberSize,
                                        FontWeight.Bold,
                                        showDeliveryTimer = uiState.showDeliveryTimer,
                                        numberFrame = uiState.numberFrame,
                                        modifier = Modifier.widthIn(min = (COLUM_READY_WIDTH / readyColumnCount).dp)
                                    )
                                }
                            }
                        }

                        // Regular ready items use the same id-plus-number key scheme as the
                        // in-progress grid.
                        items(
                            uiState.readyOrders.size,
                            ReadyKeyAtIndex({ (it as Order).id + it.displayedNumber }, uiState.readyOrders),
                            contentType = ReadyContentTypeAtIndex(ReadyDefaultItemKey, uiState.readyOrders),
                        ) { readyContent(this, it) }
                    }
                }
            }

            // The footer background and text colours fall back to the same defaults as the
            // in-progress header.
            val mFooterBackgroundColor = uiState.footerBackgroundColor?.let { Color(it) } ?: ClientScreenDefaults.ink
            val mFootTextColor = uiState.footerTextColor?.let { Color(it) } ?: ClientScreenDefaults.surface

            // Initialised once at first composition and refreshed every second.
            val clockText = remember { mutableStateOf(getCurrentTime()) }
            // Unit as the key means the ticker starts once and runs until this composition leaves.
            // tickCurrentTime receives the state holder that the clock Text reads.
            LaunchedEffect(key1 = Unit) { tickCurrentTime(clockText) }

            Row(
                Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 50.dp)
                    .background(mFooterBackgroundColor)
                    .testTag("ScreenCustomerOrders_FooterRow"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(16.dp))

                // A clockSize of zero or below hides the clock, and a 54 dp spacer takes its place
                // in front of the logo.
                if (uiState.clockSize > 0) {
                    Text(
                        modifier = Modifier.testTag("ScreenCustomerOrders_Clock"),
                        text = clockText.value, color = mFootTextColor, fontSize = uiState.clockSize.sp, style = zsNumberStyle
                    )
                    Spacer(Modifier.width(16.dp))
                } else {
                    Spacer(Modifier.width(54.dp))
                }

                // A custom logo URI is loaded asynchronously through Coil and limited to 80 to 200
                // dp wide and 80 dp high. Without one, the bundled drawable is shown at a fixed 80
                // dp.
                if (uiState.customLogoURI != null) {
                    Image(
                        painter = rememberAsyncImagePainter(uiState.customLogoURI), contentDescription = null,
                        modifier = Modifier
                            .sizeIn(minWidth = 80.dp, minHeight = 80.dp, maxWidth = 200.dp, maxHeight = 80.dp)
                            .padding(vertical = 16.dp)
                            .testTag("ScreenCustomerOrders_FooterImage")
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.zone_soft_color_white), contentDescription = null,
                        modifier = Modifier
                            .size(80.dp)
                            .padding(horizontal = 8.dp, vertical = 16.dp)
                            .testTag("ScreenCustomerOrders_FooterImage")
                    )
                }

                // The footer label is drawn only when present; otherwise nothing stands between
                // the logo and the flexible spacer.
                uiState.footerLabel?.let { footerLabel ->
                    Text(
                        text = footerLabel,
                        color = mFootTextColor, style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.testTag("ScreenCustomerOrders_FooterText")
                    )
                }

                // The weighted spacer absorbs all free width, pushing the footer message to the
                // right edge.
                Spacer(Modifier.weight(1f))

                // The message is as wide as the ready column and centred within it, so it lines up
                // under that column.
                Text(
                    text = uiState.footerMessage,
                    modifier = Modifier
                        .width(COLUM_READY_WIDTH.dp)
                        .testTag("ScreenCustomerOrders_FooterMessageText"),
                    color = mFootTextColor, style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Draws one order: an optional label line, the number, and an optional countdown line. The reserve
 * flags swap a missing label or timer for a blank line of the same style.
 */
@Composable
internal fun OrderItem(
    order: Order, color: Color, groupByType: GroupByType, orderNumberSize: Int, weight: FontWeight? = null,
    showDeliveryTimer: Boolean = false,
    // Whether to wrap the number in a border.
    numberFrame: Boolean = true,
    // Keep blank lines where the integrator label / timer would go, so cells in a grid share a height.
    reserveIntegratorLine: Boolean = false,
    reserveTimerLine: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The label and the timer are each shown only when their data is present and the caller
    // enables them.
    val hasIntegrator = showsIntegrator(order, groupByType)
    val hasDeliveryTimer = showDeliveryTimer && order.deliveryExpiryTime != null
    // The text starts empty, so the timer line is blank until the effect first runs.
    var remainingText by remember { mutableStateOf("") }
    // The effect exists only while a timer is shown; when hasDeliveryTimer turns false, it leaves
    // composition and its loop is cancelled. Keying on the expiry time restarts the loop when the
    // expiry changes.
    if (hasDeliveryTimer) {
        LaunchedEffect(order.deliveryExpiryTime) {
            while (true) {
                // The expiry is non-null here because hasDeliveryTimer requires it. If 90,500 ms
                // remain, the text is 01:30. Once the expiry has passed, the text stays at 00:00
                // rather than going negative.
                val remainingMillis = order.deliveryExpiryTime!! - System.currentTimeMillis()
                remainingText = if (remainingMillis > 0) formatRemainingTime(remainingMillis) else "00:00"
                delay(1000)
            }
        }
    }
    // frame supplies the margin, border width, corner radius and padding used below. These values
    // come from ClientNumberFrame.of even when numberFrame is false, in which case only the border
    // modifier is left out.
    val frame = ClientNumberFrame.of(orderNumberSize, numberFrame)
    val bordered = if (numberFrame)
        Modifier.testTag("ScreenCustomerOrders_OrderFrame").border(frame.border, color, RoundedCornerShape(frame.cornerRadius))
    else Modifier
    // Modifier order matters: the outer margin comes first, then the border, then inner padding
    // equal to the border width plus the frame padding, so the text never overlaps the stroke.
    Column(
        modifier = modifier
            .padding(frame.margin)
            .then(bordered)
            .padding(horizontal = frame.border + frame.paddingHorizontal, vertical = frame.border + frame.paddingVertical),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is drawn at 70 percent alpha. Its placeholder uses the same style so both take
        // the same height, and clearAndSetSemantics hides the blank text from accessibility and
        // from tests.
        if (hasIntegrator) {
            Text(
                text = order.integratorLabel!!,
                modifier = Modifier.testTag("ScreenCustomerOrders_IntegratorLabel"),
                color = color.copy(.7f), textAlign = TextAlign.Center,
                softWrap = false, maxLines = 1,
                style = LocalTextStyle.current.integratorStyle(orderNumberSize),
            )
        } else if (reserveIntegratorLine) {
            Text(
                text = " ",
                modifier = Modifier.clearAndSetSemantics {},
                maxLines = 1,
                style = LocalTextStyle.current.integratorStyle(orderNumberSize),
            )
        }
        // The number never wraps, which matches how widestOrderText measured it.
        Text(
            modifier = Modifier.testTag("ScreenCustomerOrders_OrderNumber"),
            text = order.displayedNumber, color = color, textAlign = TextAlign.Center,
            softWrap = false, maxLines = 1, style = orderNumberSize.numberStyle(weight)
        )
        // The countdown is drawn at 80 percent alpha. Its placeholder keeps the same height when
        // another cell in the grid has a timer.
        if (hasDeliveryTimer) {
            Text(
                text = remainingText,
                modifier = Modifier.testTag("ScreenCustomerOrders_DeliveryTimer"),
                color = color.copy(.8f), textAlign = TextAlign.Center,
                softWrap = false, maxLines = 1,
                style = orderNumberSize.timerStyle(),
            )
        } else if (reserveTimerLine) {
            Text(
                text = " ",
                modifier = Modifier.clearAndSetSemantics {},
                maxLines = 1,
                style = orderNumberSize.timerStyle(),
            )
        }
    }
}

// MM:SS under an hour, HH:MM:SS afterwards.
private fun formatRemainingTime(millis: Long): String {
    // Integer division drops partial seconds. For example, 3,725,000 ms is 3725 s, which is 62 min
    // and 1 h, and prints as 01:02:05. 3,599,000 ms prints as 59:59.
    val totalSeconds = millis / 1000
    val minutes = totalSeconds / 60
    val hours = minutes / 60
    return if (hours > 0) {
        "%02d:%02d:%02d".format(hours, minutes % 60, totalSeconds % 60)
    } else {
        "%02d:%02d".format(minutes, totalSeconds % 60)
    }
}

/**
 * The label is 35 percent of the number size: 70 gives 24.5 sp.
 */
private fun TextStyle.integratorStyle(orderNumberSize: Int): TextStyle = copy(
    fontSize = (orderNumberSize * .35).sp,
)

/**
 * The receiver is the number size in sp. The weight separates unweighted in-progress numbers from
 * bold ready numbers.
 */
private fun Int.numberStyle(weight: FontWeight?): TextStyle = zsNumberStyle.copy(
    fontSize = this.sp, fontWeight = weight,
)

/**
 * The timer is 40 percent of the number size: 70 gives 28 sp.
 */
private fun Int.timerStyle(): TextStyle = zsNumberStyle.copy(
    fontSize = (this * .4).sp,
)

// Integrator labels are only shown when grouping by external id.
private fun showsIntegrator(order: Order, groupByType: GroupByType?): Boolean =
    groupByType == GroupByType.EXTERNAL_ID && !order.integratorLabel.isNullOrBlank()

/**
 * For each order, the width is the wider of its number and its label (the label counts only when
 * showsIntegrator allows it). The result is the maximum over all orders, in pixels. For example, a
 * 180 px number with a 210 px label counts as 210. An empty list gives 0.
 */
private fun widestOrderText(
    measurer: TextMeasurer, orders: List<Order>, groupByType: GroupByType?,
    numberStyle: TextStyle, integratorStyle: TextStyle
): Int = orders.maxOfOrNull { order ->
    val numberWidth = measurer.measure(order.displayedNumber, numberStyle, softWrap = false, maxLines = 1).size.width
    val integratorWidth = if (showsIntegrator(order, groupByType))
        measurer.measure(order.integratorLabel!!, integratorStyle, softWrap = false, maxLines = 1).size.width
    else 0
    maxOf(numberWidth, integratorWidth)
} ?: 0

/**
 * Design-time preview of the first sample screen inside ZsMonitorTheme.
 */
@Preview
@Composable
fun Preview1() {
    ZsMonitorTheme(true) {
        ScreenCustomerOrdersPreview1()
    }
}

/**
 * Formats the current time as a 24-hour HH:mm string, such as 14:05, using a new formatter on each
 * call.
 */
internal fun getCurrentTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

/**
 * Design-time preview of the second sample screen inside ZsMonitorTheme.
 */
@Preview
@Composable
fun Preview2() {
    ZsMonitorTheme(true) {
        ScreenCustomerOrdersPreview2()
    }
}
