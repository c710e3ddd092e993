/*
 * Renders PrepSheetDialog in the IDE preview pane at 420 by 720 dp, once with a panel holding only
 * code, product name and steps and once with a photo, so both layouts can be compared; dismissal
 * does nothing.
 */
package com.dorririx.zmonitor2.screens.prepSheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.tooling.preview.Preview
import com.dorririx.zmonitor2.screens.monitor.PrepSheetPanel

@Preview(name = "PrepSheetDialog · caption only", widthDp = 420, heightDp = 720, showBackground = true)
@Composable
private fun PrepSheetDialog_CaptionPreview() {
    // Photo is omitted here, so the panel's default for it applies.
    PrepSheetDialog(
        panel = PrepSheetPanel(
            codigo = 1234,
            produto = "Bitoque de Vaca",
            steps = PREVIEW_STEPS,
        ),
        onDismiss = {},
    )
}

@Preview(name = "PrepSheetDialog · with image", widthDp = 420, heightDp = 720, showBackground = true)
@Composable
private fun PrepSheetDialog_ImagePreview() {
    // A blank bitmap stands in for a loaded image.
    PrepSheetDialog(
        panel = PrepSheetPanel(
            codigo = 1234,
            produto = "Bitoque de Vaca",
            steps = PREVIEW_STEPS,
            photo = ImageBitmap(600, 450),
        ),
        onDismiss = {},
    )
}
