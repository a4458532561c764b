/*
 * Converts a settings DTO into a ToggleState, passing a null enabled or checkout flag on as false.
 */
package app.venmo

import app.auth3.ToggleState
import com.zalsavel.android.auth.dto.VenmoQrcSettingsDto

class VenmoQrcSettingsMapper {
    fun toState(from: VenmoQrcSettingsDto): ToggleState {
        return ToggleState(
            from.isEnabled ?: false,
            from.isCheckoutEnabled ?: false
        )
    }
}
