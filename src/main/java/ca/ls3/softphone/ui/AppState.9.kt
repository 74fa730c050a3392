package ca.ls3.softphone.ui

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.SoftphoneEngine
import ca.ls3.softphone.core.StoredAccount

class AppState(activity: Activity) {
    private val configStore = ConfigStore(activity)
    /**
     * Must be set before a fresh profile reaches applyPortal, which reads it on every fresh sync.
     */
    private lateinit var deviceName: String
    private var engine: SoftphoneEngine? = null

    // Network grants, synced from the portal profile.
    val network = NetworkState(activity)

    // The phone is on when the voip feature is shown or any line is stored.
    val phoneOn: Boolean get() = shows("voip") || accounts.isNotEmpty()

    // True when the portal manages the whole phone-line list. Backed by Compose
    // state so toggling it recomposes.
    var linesManaged by mutableStateOf(false)
        private set

    // Setting keys for the portal's line keys and line labels.
    private val PORTAL_LINES: String
    private val PORTAL_LABELS: String

    // Identify a line by its server and extension, not its display label.
    private fun lineKey(a: StoredAccount): String = "${a.server.lowercase()}|${a.extension}"

    // Keys of the lines the portal pushed on its last sync, so portal lines can be
    // told apart from the user's own lines.
    private fun portalKeys(): Set<String> =
        (configStore.setting("portal.lines") ?: return emptySet()).split(",")
            .filter { it.isNotBlank() }.toSet()

    // Writes the account store and the per-line settings together.
    private fun persist(list: List<StoredAccount>) {
        // Portal lines aren't kept in the account store, so their on/off state
        // and ringtone are kept in settings by line key.
        val portalKeys = portalKeys()
        list.filter { lineKey(it) in portalKeys }.forEach { a ->
            configStore.setSetting("off.${lineKey(a)}", if (a.enabled) null else "1")
            // Keep the per-line ringtone too (uri + display name).
            configStore.setSetting("ringtone.${lineKey(a)}", a.ringtoneUri?.let { "$it\n${a.ringtoneName ?: ""}" })
            // Also mirror the ringtone uri under the line's display label.
            configStore.setSetting("ringtone.label.${a.label}", a.ringtoneUri)
        }
        // Only non-portal lines go to the account store. Portal lines are rebuilt from each fresh
        // profile plus the settings written above.
        configStore.save(list.filterNot { lineKey(it) in portalKeys })
        val lastRegistered = list.filter { lineKey(it) in portalKeys }
        // Remember the labels of the portal lines, one per line.
        configStore.setSetting(PORTAL_LABELS, lastRegistered.joinToString("\n") { it.label }.ifEmpty { null })
    }

    private fun portalLabels(): Set<String> =
        (configStore.setting(PORTAL_LABELS) ?: return emptySet()).split("\n").filter { it.isNotBlank() }.toSet()

    fun applyPortal(p: PortalProfile) {
        features = p.features
        // A stale profile changes no grants, lines or settings.
        if (!p.fresh) return // a stale profile only updates the features.
        // A portal no longer granting the network feature clears the grants.
        if ("network" !in p.features) network.syncGrants(emptyList(), deviceName)
        else p.network?.let { network.syncGrants(it, deviceName) }
        // Portal line labels before this sync (for clearing only disappeared ones later).
        val portalLabelsBefore = portalLabels()
        // Whether the portal manages the whole line list.
        linesManaged = p.managed

        // The lines the portal wants; none unless voip is granted.
        val incoming = if ("voip" in p.features) p.accounts else emptyList()
        // Only the lines the previous portal sync put in place are eligible to be
        // dropped on this sync, unless the portal manages the whole list.
        val portalKeys = configStore.setting(PORTAL_LINES)?.split(",")
            ?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        // For example, server "Pbx" and extension "101" give the key "pbx|101".
        val incomingKeys = incoming.map { lineKey(it) }.toSet()
        // Removal runs before the add loop, so an incoming line can take a label freed here
        // without getting the extension suffix. Lines are matched by key, so a changed label alone
        // never drops a line.
        accounts.filter { lineKey(it) !in incomingKeys && (p.managed || lineKey(it) in portalKeys) }.forEach { removeAccount(it.label) }
        // Remember which lines the portal owns so user-added lines survive the next sync.
        configStore.setSetting(PORTAL_LINES, incomingKeys.joinToString(",").ifEmpty { null })

        for (a in incoming) {
            // The server is compared ignoring case, matching the lowercased server in lineKey.
            val existing = accounts.find { it.server.equals(a.server, true) && it.extension == a.extension }
            if (existing == null) {
                val prefs = configStore.setting("ringtone.${lineKey(a)}")?.split("\n")
                // The stored value is uri, newline, name. A blank name part becomes null, so a
                // value ending in a bare newline seeds the uri with no name.
                val seeded = if (prefs != null && prefs[0].isNotBlank()) {
                    a.copy(ringtoneUri = prefs[0], ringtoneName = prefs.getOrNull(1)?.ifBlank { null }) // Preserve user ringtone across saves.
                } else a
                // Only "1" marks a line off, which matches what persist writes for disabled portal
                // lines.
                val toSave = if (configStore.setting("off.${lineKey(a)}") == "1") seeded.copy(enabled = false) else seeded
                // Never put a portal line onto a label the user already has;
                // suffix the extension when the plain label is taken.
                val label = if (accounts.any { it.label == a.label }) "${a.label} ${a.extension}" else a.label
                saveAccount(toSave.copy(label = label))
            } else if (existing.password != a.password || existing.port != a.port) {
                // Password or port changed in the portal; update the stored account.
                updateAccount(existing.label, existing.copy(port = a.port, password = a.password))
            }
        }
        // Must run after the add loop and before the engine cleanup below. It rewrites the portal
        // label list that the cleanup compares with portalLabelsBefore, and it moves the portal
        // lines' on/off state and ringtone into settings.
        persist(accounts)

        // Unregister portal lines that disappeared this sync and have no stored account left.
        engine?.let { e ->
            val live = runCatching { e.accountLabels() }.getOrDefault(emptySet())
            (portalLabelsBefore - portalLabels()).filter { it in live }
                .filter { lbl -> accounts.none { it.label == lbl } }
                .forEach { lbl -> runCatching { e.removeAccount(lbl) } }
        }
    }
}
