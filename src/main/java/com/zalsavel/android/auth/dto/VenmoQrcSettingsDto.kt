package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

/** The Venmo QR-code settings as the settings payload gives them; a flag may be missing (null). */
@Keep
class VenmoQrcSettingsDto(val isEnabled: Boolean?, val isCheckoutEnabled: Boolean?)
