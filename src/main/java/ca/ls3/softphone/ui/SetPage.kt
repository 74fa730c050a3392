/*
 * Defines the settings sub-pages as a fixed enum, where each entry pairs a plain-text title with a
 * filled Material icon; the declaration order is also each entry's ordinal and the order `entries`
 * returns.
 */
package ca.ls3.softphone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.ui.graphics.vector.ImageVector

// The settings sub-pages, each with its title and icon.
enum class SetPage(val title: String, val icon: ImageVector) {
    /**
     * Reordering these lines changes ordinals and iteration order, so any code that stores or
     * sorts by ordinal sees different pages.
     */
    Lines("Phone lines", Icons.Filled.Call),
    Sounds("Sounds & alerts", Icons.Filled.VolumeUp),
    Chat("Chat", Icons.Filled.ChatBubble),
    Calendar("Calendar", Icons.Filled.CalendarMonth),
    /**
     * "Network alerts" and "Advanced networking" below are separate pages, each with its own icon.
     */
    Network("Network alerts", Icons.Filled.Router),
    Display("Display", Icons.Filled.FormatSize),
    Audio("Audio devices", Icons.Filled.Headset),
    Advanced("Advanced networking", Icons.Filled.Public),
    About("About", Icons.Filled.Info)
}
