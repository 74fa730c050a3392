package ca.ls3.softphone.ui

import androidx.compose.ui.graphics.ImageBitmap

import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.PairedNetwork

/** Fetch a photo for `net` and decode it for Compose. */
internal fun decodeNetworkImage(
    client: NetPortalClient,
    net: PairedNetwork,
    id: Int,
    thumb: Boolean,
): ImageBitmap? = Platform.decodeImage(client.image(net.host, net.token, id, thumb))
