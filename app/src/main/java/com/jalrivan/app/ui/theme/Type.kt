package com.jalrivan.app.ui.theme

import androidx.compose.material3.Typography

/**
 * The Material 3 type scale, used as is.
 */
val meshTypography = Typography()
