/*
 * Draws one row of a lazy network list: a status dot, the network name, a one-line summary, and a
 * trailing chevron. Each call reads the network at the given index from items and builds the row
 * from its name, location count, device, down, pending and alert counts. Clicking the row runs a
 * NetworkOpenAction built from state, network and that entry. Colours come from the
 * SoftphoneColors passed in, and facilities and health supply the first two parts of the summary
 * text.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.NetNetwork
import ca.ls3.softphone.core.PairedNetwork

internal class NetworkListItem(
    private val items: List<NetNetwork>,
    private val colors: SoftphoneColors,
    private val state: NetworkState,
    private val network: PairedNetwork,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or get throws IndexOutOfBoundsException.
        val n = items.get(index)
        // The click handler is remembered on state, network and n, so recomposition reuses one
        // NetworkOpenAction until one of them changes.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(onClick = remember(state, network, n) { NetworkOpenAction(state, network, n) })
                .heightIn(min = 56.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot uses the danger colour when any device is down and the accent colour
            // otherwise; a 5dp corner radius on a 10dp box makes it a circle.
            Box(
                modifier = Modifier.size(10.dp)
                    .background(if (n.down > 0) colors.danger else colors.accent, RoundedCornerShape(5.dp))
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all remaining width, which pushes the chevron to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    n.name,
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sans
                )
                val summary = facilities(n.locations.size)
                val devices = n.devices
                val down = n.down
                // Total pending count across all locations of this network
                var pending = 0
                // A network with no locations gives a pending total of 0.
                for (location in n.locations) {
                    pending += location.pending
                }
                // With 2 open alerts the line reads "<facilities> · <health> · 2 open alerts",
                // with 1 it ends in "1 open alert", and with 0 the alert part is left off; the
                // text colour follows the same down rule as the dot.
                Text(
                    summary + (" \u00b7 " + health(devices, down, pending)) + (if (n.alerts > 0) (" \u00b7 " + n.alerts + " open alert" + ((if (n.alerts == 1) "" else "s"))) else ""),
                    color = if (n.down > 0) colors.danger else colors.muted,
                    fontSize = 12.sp,
                    fontFamily = sans
                )
            }
            // The null content description marks the chevron as decorative for accessibility
            // services.
            Icon(
                Icons.Filled.ChevronRight,
                null,
                modifier = Modifier.size(18.dp),
                tint = colors.muted
            )
        }
    }
}
