package com.jalrivan.app.calls

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * Process-wide holder of a single [PeerConnectionFactory] and [EglBase],
 * created lazily on first use.
 */
object PeerConnectionFactoryHolder {
    @Volatile
    private var factory: PeerConnectionFactory? = null
    @Volatile
    private var eglBase: EglBase? = null

    fun get(context: Context): PeerConnectionFactory {
        // The lock ensures initialize and the build run once, even when threads race on first use.
        synchronized(this) {
            if (factory == null) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .createInitializationOptions(),
                )
                // Set before the build because both codec factories read its context.
                eglBase = EglBase.create()
                val options = PeerConnectionFactory.Options()
                factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    // Encoder and decoder use the same EGL context that [sharedEglBase] returns.
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
                    .createPeerConnectionFactory()
            }
            // Later calls ignore context and return the cached factory.
            return factory!!
        }
    }

    /** Returns the shared [EglBase], initializing the factory first if needed. */
    fun sharedEglBase(context: Context): EglBase {
        // synchronized is reentrant, so the nested get call cannot deadlock.
        synchronized(this) {
            get(context)  // ensure initialized
            return eglBase!!
        }
    }
}
