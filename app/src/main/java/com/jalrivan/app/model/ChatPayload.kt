package com.jalrivan.app.model

import com.jalrivan.app.protocol.GroupMessageEnvelopeWire
import com.jalrivan.app.protocol.SenderKeyDistributionWire
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload одного сообщения чата.
 * Все поля необязательны; заполняются только нужные.
 */
@Serializable
data class ChatPayload(
    val text: String? = null,
    val attachment: AttachmentRefWire? = null,
    /** Сообщение в группе. */
    @SerialName("group") val group: GroupMessageEnvelopeWire? = null,
    /** Распределение sender-key группы. */
    @SerialName("group_skdm") val groupSkdm: SenderKeyDistributionWire? = null,
    @SerialName("call_signal") val callSignal: CallSignal? = null,
    /** Отдельно доставленный ключ медиа. */
    @SerialName("media_key") val mediaKey: MediaKey? = null,
    /** Квитанция о прочтении. */
    @SerialName("read_receipt") val readReceipt: ReadReceiptWire? = null,
    /** Данные профиля отправителя. */
    val profile: ProfileWire? = null,
    /** Запрос на сброс сессии. */
    @SerialName("session_reset") val sessionReset: Boolean? = null,
    /** Цель синхронизации. */
    @SerialName("sync_to") val syncTo: String? = null
)
