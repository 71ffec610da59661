package com.jalrivan.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Only small, medium and large are set; the other sizes keep Material defaults.
 */
val MeshShapes = Shapes(small = RoundedCornerShape(8.dp), medium = RoundedCornerShape(12.dp), large = RoundedCornerShape(18.dp))

// The bottom corner on the sender's side is kept tight.
fun bubbleShape(isMine: Boolean): RoundedCornerShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = if (isMine) 5.dp else 16.dp, bottomStart = if (isMine) 16.dp else 5.dp)
