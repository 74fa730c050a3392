package ca.ls3.softphone.ui

import ca.ls3.softphone.core.UpdateCheck

/** Platform tag sent with a grant; "unknown" when it cannot be determined. */
internal fun getUpdateCheckPlatform(): String = try {
    // Any Throwable, errors included, falls back to unknown so the grant request still goes out.
    UpdateCheck.platform
} catch (e: Throwable) {
    "unknown"
}
