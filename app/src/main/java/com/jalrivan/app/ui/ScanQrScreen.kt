/*
 * Lets the user photograph a QR code and hands the decoded text to the caller. The button checks
 * the camera permission and asks for it if it is missing, then launches a preview photo capture.
 * The returned bitmap is copied into an int array and decoded by zxing in decodeQr. Two remembered
 * flags drive the error texts: one for a photo with no readable code, one for a refused
 * permission.
 */
package com.jalrivan.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalrivan.app.R
import com.jalrivan.app.ui.components.MeshTopBar

/**
 * Scans a QR code with the system camera: the photo comes back as a bitmap and is decoded with
 * zxing. The decoded text goes to [onScanned]; a photo without a readable code shows
 * scan_qr_unrecognized and the user can try again.
 */
@Composable
fun ScanQrScreen(
    onScanned: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // These flags use plain remember, so both are lost when the screen is recreated.
    var unrecognized by remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }

    // A dismissed camera returns null and leaves the screen as it was.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // Decoding runs synchronously inside the result callback, before any state changes.
            val text = decodeQr(bitmap)
            // A successful decode clears the flag and calls onScanned. A failed one sets the flag
            // and stays on this screen so the user can retry.
            unrecognized = text == null
            if (text != null) onScanned(text)
        }
    }
    // A refusal sets permissionDenied. A grant clears it and opens the camera at once, so the user
    // does not have to press the button again.
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        if (granted) takePicture.launch(null)
    }
    // Each attempt first clears the unrecognized message. permissionDenied keeps its old value
    // until the permission dialog answers.
    val scan = {
        unrecognized = false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture.launch(null)
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.scan_qr_title),
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("nav_back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.qr_scan_note), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = scan, modifier = Modifier.testTag("scan_qr_button")) {
                Text(stringResource(R.string.scan_qr))
            }
            if (unrecognized) {
                Text(
                    stringResource(R.string.scan_qr_unrecognized),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("scan_qr_unrecognized"),
                )
            }
            if (permissionDenied) {
                Text(stringResource(R.string.camera_permission_required), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** The text of the QR code in [bitmap], or null when zxing finds none. */
internal fun decodeQr(bitmap: Bitmap): String? {
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h)
    // A stride of w copies every row into one ARGB array, so a 4×3 bitmap fills 12 ints, row after
    // row.
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds them
    // locally into black and white for the reader.
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))
    return try {
        // TRY_HARDER makes zxing search more thoroughly at some cost in time.
        QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: ReaderException) {
        null
    }
}
