/*
 * Renders one chat message as a themed bubble. Outgoing bubbles sit at the end edge and incoming
 * ones at the start edge. Each bubble shows an optional sender name, the message text with
 * clickable links, a timestamp and, for outgoing messages only, a status glyph. MessageBubble
 * calls StatusTick, which maps the status through statusGlyph, and linkified, which scans the text
 * with URL_REGEX and trims trailing punctuation with TRAIL_PUNCT before attaching URL annotations.
 */
package com.jalrivan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.jalrivan.app.ui.formatTimestamp
import com.jalrivan.app.ui.theme.AvatarPalette
import com.jalrivan.app.ui.theme.LocalMeshColors
import com.jalrivan.app.ui.theme.bubbleShape

private val URL_REGEX = Regex(
    "(https?://[^\\s<>\"']+|mesh://[^\\s<>\"']+|www\\.[^\\s<>\"']+)",
    RegexOption.IGNORE_CASE
)

// Trailing punctuation users often type right after a URL ("see https://x.com."); keep
// it out of the underlined region and out of the link.
private val TRAIL_PUNCT = Regex("[.,!?;:)\\]}>\"']+$")

/** Pure status → (glyph, testTag) mapping; null when there is nothing to show.
 *  A single check once sent, a double check once delivered or read, a cross on
 *  failure, and a clock while still sending. */
internal fun statusGlyph(status: String?): Pair<String, String>? = when (status) {
    "sending" -> "🕓" to "status_sending"   // clock face: still sending
    "sent" -> "✓" to "status_sent"
    "delivered" -> "✓✓" to "status_delivered"
    "read" -> "✓✓" to "status_read"
    "failed" -> "✗" to "status_failed"
    else -> null
}

@Composable
fun StatusTick(status: String?) {
    // A null or unknown status makes the composable return before emitting anything, so no glyph
    // and no test tag appear.
    val (glyph, tag) = statusGlyph(status) ?: return
    // Delivered and read share the same double-check glyph, so only this tint tells them apart.
    val tint = when (status) {
        "read" -> LocalMeshColors.current.tickRead
        "failed" -> MaterialTheme.colorScheme.error
        else -> LocalContentColor.current.copy(alpha = 0.6f)
    }
    Text(
        glyph,
        style = MaterialTheme.typography.labelSmall,
        color = tint,
        // Expose the semantic tag so tests can assert which status is shown.
        modifier = Modifier.testTag(tag).semantics { contentDescription = tag }
    )
}

@Composable
fun MessageBubble(
    text: String,
    isOut: Boolean,
    status: String?,
    timestamp: Long,
    // Shown above incoming bubbles; null hides it.
    senderName: String? = null,
    /** Key for the sender name colour; falls back to senderName when null. */
    avatarKey: String? = null,
    modifier: Modifier = Modifier
) {
    val colors = LocalMeshColors.current
    // The outer box fills the row width so that contentAlignment can push the bubble to the end
    // edge for outgoing messages and to the start edge for incoming ones.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = if (isOut) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // Capping the width at 300dp makes long messages wrap instead of spanning the whole
        // screen.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                // Bubble shape and colours come from the theme. See bubbleShape().
                .background(
                    if (isOut) colors.bubbleOut else colors.bubbleIn,
                    bubbleShape(isOut)
                )
                .padding(horizontal = 11.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                // The name is shown only on incoming bubbles, so senderName is ignored for
                // outgoing ones.
                if (!isOut && senderName != null) {
                    // The colour is keyed on avatarKey when given, so it follows that key rather
                    // than the displayed name.
                    val nickColor = AvatarPalette[
                        avatarColorIndex(avatarKey ?: senderName)
                    ]
                    Text(
                        senderName,
                        style = MaterialTheme.typography.labelSmall,
                        color = nickColor,
                        fontWeight = FontWeight.Medium
                    )
                }
                Text(
                    text = linkified(text),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Aligning to End inside the Column places the time and status row at the bubble's
                // trailing edge.
                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = formatTimestamp(timestamp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Status is only drawn for outgoing messages, and any status passed for an
                    // incoming one is ignored.
                    if (isOut) {
                        Spacer(Modifier.width(4.dp))
                        StatusTick(status)
                    }
                }
            }
        }
    }
}

// Turns URLs in the text into underlined links; bare www. hosts get an https:// prefix.
@Composable
private fun linkified(text: String): AnnotatedString {
    val linkColor = MaterialTheme.colorScheme.primary
    // The result is cached per text and link colour, so a theme change that alters the primary
    // colour rebuilds the links.
    return remember(text, linkColor) {
        buildAnnotatedString {
            var last = 0
            // Matches are found in order and never overlap, so last never passes m.range.first,
            // and the gap between matches is appended as plain text.
            URL_REGEX.findAll(text).forEach { m ->
                append(text.substring(last, m.range.first))
                val raw = m.value
                val trail = TRAIL_PUNCT.find(raw)?.value ?: ""
                val urlPart = raw.dropLast(trail.length)
                val target = if (urlPart.startsWith("http", true) ||
                    urlPart.startsWith("mesh://", true)
                ) {
                    urlPart
                } else {
                    "https://$urlPart"
                }
                withLink(
                    LinkAnnotation.Url(
                        url = target,
                        styles = TextLinkStyles(
                            SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline
                            )
                        )
                    )
                ) { append(urlPart) }
                append(trail)
                // range.last is inclusive, so adding one points just past the match.
                last = m.range.last + 1
            }
            // This appends the remainder after the last link, or the whole text when nothing
            // matched.
            append(text.substring(last))
        }
    }
}
