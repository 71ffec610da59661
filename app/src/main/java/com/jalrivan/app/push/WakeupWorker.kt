package com.jalrivan.app.push

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalrivan.app.JalriVanApp
import com.jalrivan.app.db.MessageDao
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.mute.MuteStore
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.storage.KeyStore
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Background wakeup worker: opens a relay connection, drains pending
 * envelopes for a bounded time and shows notifications for received
 * messages.
 *
 * Flow:
 *  1. AppContainer.openRelay() — opens the relay connection, bounded by
 *     CONNECT_TIMEOUT_MS
 *  2. drainEnvelopes() — acks envelopes addressed to us, looks up the stored
 *     message rows and shows notifications
 */
class WakeupWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as? JalriVanApp)?.container ?: run {
            Log.e(TAG, "applicationContext is not JalriVanApp — skipping")
            return Result.failure()
        }
        if (!container.keyStore.hasIdentity()) {
            Log.w(TAG, "no identity — skipping (not onboarded)")
            // Failure rather than retry, since rerunning cannot succeed until onboarding is done.
            return Result.failure()
        }
        val myPub = container.keyStore.loadIdentity()?.identityKey?.encodedPublicKey()
            ?: return Result.failure()

        // Wrap in a timeout so a stuck handshake doesn't pin the worker;
        // a timeout asks WorkManager to retry later.
        val relay = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            container.openRelay()
        } ?: run {
            Log.w(TAG, "relay connect timed out — retrying")
            return Result.retry()
        }

        val settings = applicationContext.getSharedPreferences(
            "settings",
            Context.MODE_PRIVATE,
        )
        val muteStore = MuteStore(applicationContext)
        val presenter = NotificationPresenter(applicationContext, settings, muteStore)
        drainEnvelopes(relay, myPub,
            container.messageDao, container.keyStore, presenter)
        // Success is returned even when the drain received nothing.
        return Result.success()
    }

    companion object {
        const val TAG = "WakeupWorker"
        const val CONNECT_TIMEOUT_MS = 15_000L
        const val TOTAL_DEADLINE_MS = 20_000L
        const val IDLE_TIMEOUT_MS = 2_000L

        /**
         * Retry [messageDao.findById] every [delayMs] for up to [attempts]
         * rounds. Returns the first non-null result, or null after all
         * attempts exhausted.
         */
        internal suspend fun findInsertedWithRetry(
            messageDao: MessageDao,
            id: String,
            attempts: Int = 10,
            delayMs: Long = 100L,
        ): MessageEntity? {
            // With the defaults this makes up to 10 lookups and sleeps 100 ms after each miss,
            // about 1 s per envelope. That time is not bounded by the deadline, so a drain can run
            // past it.
            for (i in 0 until attempts) {
                messageDao.findById(id)?.let { return it }
                delay(delayMs)
            }
            return null
        }

        /**
         * Collect envelopes from [relay], acking each one addressed to [myPub]
         * and surfacing notifications via [presenter]. Stops after [totalDeadlineMs]
         * or after [idleTimeoutMs] of silence, whichever comes first.
         */
        suspend fun drainEnvelopes(
            relay: RelayConnection,
            myPub: String,
            messageDao: MessageDao,
            keyStore: KeyStore,
            presenter: NotificationPresenter,
            totalDeadlineMs: Long = TOTAL_DEADLINE_MS,
            idleTimeoutMs: Long = IDLE_TIMEOUT_MS,
        ) {
            val deadline = System.currentTimeMillis() + totalDeadlineMs
            val seen = mutableSetOf<String>()
            while (System.currentTimeMillis() < deadline) {
                val remaining = deadline - System.currentTimeMillis()
                // Each wait is capped by the time left, e.g. with 500 ms remaining of a 20 000 ms
                // deadline the wait is 500 ms, not the 2 000 ms idle timeout.
                val waitMs = min(idleTimeoutMs, remaining)
                // The clock may pass the deadline between the loop check and this line, leaving a
                // zero or negative wait.
                if (waitMs <= 0) break
                val envelope = withTimeoutOrNull(waitMs) {
                    relay.incomingEnvelopes.first()
                } ?: break  // idle timeout — done

                // Every id is recorded before the recipient check, so a repeated envelope, even
                // one not for us, is skipped without a second ack or notification.
                if (!seen.add(envelope.id)) continue // dedupe by relay-assigned id
                if (envelope.toPubKey != myPub) continue // defensive: not for us

                // The recipient acks each envelope addressed to it.
                relay.sendEnvelopeAck(envelopeId = envelope.id, from = envelope.fromPubKey)
                Log.d(TAG, "ack envelope=${envelope.id.take(8)} from=${envelope.fromPubKey.take(8)}")

                // The stored row may land shortly after the envelope is emitted,
                // so look it up with a bounded retry.
                val stored = findInsertedWithRetry(
                    messageDao, envelope.id,
                )
                // A row still missing after the retries, or one we sent, is acked without a
                // notification.
                if (stored != null && !stored.isSentByMe) {
                    val contact = keyStore.loadContacts()
                        .firstOrNull { it.identityPubKey == envelope.fromPubKey }
                    // Only a display name starting with "@" yields a handle, e.g. "@alice" becomes
                    // "alice"; any other name gives null.
                    val senderHandle = contact
                        ?.displayName?.takeIf { it.startsWith("@") }?.drop(1)
                    presenter.present(
                        senderPubkey = envelope.fromPubKey,
                        displayName = contact?.displayName,
                        username = senderHandle,
                        plaintext = stored.plaintext,
                    )
                }
            }
        }
    }
}
