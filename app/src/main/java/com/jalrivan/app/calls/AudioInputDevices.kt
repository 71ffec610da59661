package com.jalrivan.app.calls

import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Helpers for selecting which microphone a call uses.
 *
 * The choice is persisted as an [AudioDeviceInfo] type constant. During a call
 * it is applied via [AudioManager.setCommunicationDevice], which is API 31+.
 */
object AudioInputDevices {

    private const val KEY = "audio_input_device_type"

    /** Sentinel meaning "no preference — use the system default". */
    const val NO_DEVICE = -1

    /**
     * Returns NO_DEVICE when no preference was ever stored.
     */
    fun getPreferredType(prefs: SharedPreferences): Int =
        prefs.getInt(KEY, NO_DEVICE)

    fun setPreferredType(prefs: SharedPreferences, type: Int) {
        // apply() writes asynchronously, but a later getInt on the same prefs already sees the new
        // value.
        prefs.edit().putInt(KEY, type).apply()
    }

    /**
     * Returns the communication devices the system currently exposes that have a
     * microphone. Uses [AudioManager.getAvailableCommunicationDevices] (API 31+), which
     * lists output devices only; a device counts when an input of its type is present.
     */
    fun availableInputs(am: AudioManager): List<AudioDeviceInfo> {
        // This property is API 31+. Callers must check the SDK version first, as apply() does.
        val inputTypes = am.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type }
        return am.availableCommunicationDevices
            .filter { it.type in inputTypes } // headsets with microphones, not speakers/output-only
    }

    /**
     * Applies the persisted preference to the audio manager.
     *
     * Behaviour:
     *  - [NO_DEVICE]: clears any previous communication device (system default).
     *  - A specific type: sets it as the communication device if present;
     *    otherwise clears it.
     *  - No-op on API < 31.
     */
    fun apply(am: AudioManager, prefs: SharedPreferences) {
        // Every AudioManager call below needs API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        val preferred = getPreferredType(prefs)
        if (preferred == NO_DEVICE) {
            // Clearing, rather than just returning, removes a device chosen earlier in the call.
            am.clearCommunicationDevice()
            return
        }

        // Devices are matched only by type, so when two devices share a type, the first one listed
        // wins.
        val target = availableInputs(am).firstOrNull { it.type == preferred }
        if (target != null) {
            am.setCommunicationDevice(target)
        } else {
            // Preferred device not present: fall back to the system default.
            am.clearCommunicationDevice()
        }
    }
}
