package com.jalrivan.app.ui

/**
 * How serious an [IdentityChangedBanner] is: [Info] only informs, [Blocking] means sending stays
 * blocked until the user acts.
 */
enum class BannerSeverity { Info, Blocking }
