/*
 * Shows one incoming CentroMessage in a modal dialog that is left only by confirming. A subtitle
 * is built from the message's origin and creation time. The message text is shown large in a
 * scrollable box above a full-width OK button. Back presses and outside taps are turned off, and
 * every remaining close path calls onConfirm.
 */
package com.dorririx.zmonitor2.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton

import java.text.SimpleDateFormat
import java.util.Locale

@Composable 
fun IncomingMessageDialog(
   message: CentroMessage,
   onConfirm: () -> Unit
) {
   // Null when criadoEm is null; otherwise a 24-hour time in the device locale, such as "14:05".
   val hora = message.criadoEm?.let {
      SimpleDateFormat("HH:mm", Locale.getDefault()).format(it)
   }

   // Drops a blank origin and a missing time. For example, "Central" and "09:30" give "Central ·
   // 09:30", a time alone gives "09:30", and neither gives an empty string.
   val subtitulo = listOfNotNull(
      message.origem?.takeIf { it.isNotBlank() },
      hora
   ).joinToString(" · ")

   // With both dismiss flags false and an empty onDismissRequest, the dialog stays composed until
   // the caller reacts to onConfirm and stops showing it.
   Dialog(
      onDismissRequest = {
         /* Solo se cierra con el botón */
      },
      properties = DialogProperties(
         dismissOnBackPress = false,
         dismissOnClickOutside = false
      )
   ) {
      // The scaffold's own dismiss action is routed to onConfirm, so closing it counts as
      // confirming.
      ZsDialogScaffold(
         title = stringResource(id = R.string.messageReceivedTitle),
         onDismiss = onConfirm,
         maxWidth = 480.dp,
         dismissOnBackPress = false
      ) {
         // Skipped when empty so no padded blank line appears.
         if (subtitulo.isNotEmpty()) {
            Text(
               modifier = Modifier.padding(bottom = 10.dp),
               text = subtitulo,
               color = MaterialTheme.colorScheme.onSurfaceVariant,
               fontSize = 15.sp
            )
         }

         // weight with fill = false lets the box shrink to its text but never push the button off
         // screen, because long text scrolls instead. A minimum height of 100dp with centred
         // arrangement keeps short messages in a visible block.
         Column(
            modifier = Modifier.Companion
               .weight(1f, fill = false)
               .fillMaxWidth()
               .clip(shape = MaterialTheme.shapes.medium)
               .background(MaterialTheme.colorScheme.surfaceContainerHigh)
               .heightIn(min = 100.dp)
               .verticalScroll(rememberScrollState())
               .padding(14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
         ) {
            Text(
               text = message.texto,
               color = MaterialTheme.colorScheme.onSurface,
               fontSize = 26.sp,
               fontWeight = FontWeight.Companion.Bold
            )
         }

         Row(
            modifier = Modifier.Companion
               .fillMaxWidth()
               .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
         ) {
            // Calls the same onConfirm as the scaffold's dismiss action.
            ZsPrimaryButton(
               text = stringResource(id = R.string.ok),
               onClick = onConfirm,
               modifier = Modifier.Companion
                  .fillMaxWidth()
                  .height(56.dp)
            )
         }
      }
   }
}
