/*
 * Strips one surrounding Markdown fence, with an optional language tag, from a model reply so the
 * JSON inside can be parsed.
 */
package com.altatix.ai

/** Reading JSON that a model wrote. */
object ModelJson {
    /**
     * DOT_MATCHES_ALL lets the captured body span lines. The whole trimmed reply must be the
     * fence, so any text outside it leaves the reply as it is.
     */
    private val FENCE = Regex("""^```[\w-]*\s*\n(.*)\n\s*```$""", RegexOption.DOT_MATCHES_ALL)

    /** The reply without a Markdown code fence around it; a reply with none is returned trimmed. */
    fun unfenced(reply: String): String {
        val text = reply.trim()
        return FENCE.matchEntire(text)?.groupValues?.get(1)?.trim() ?: text
    }
}
