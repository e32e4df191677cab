/*
 * Wraps an optional langchain4j ChatModel. settings reports whether a model is present, and chat
 * runs the blocking model call on the IO dispatcher. An absent model becomes AI_OFF, and any
 * runtime failure becomes MODEL_FAILED, with the purpose in its message.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The chat model chosen in Settings; a null [model] is AI off. */
class AiModels(private val model: ChatModel?) {
    data class Settings(val available: Boolean)

    val settings: Settings get() = Settings(available = model != null)

    /** Sends [request] for [purpose] to the chosen model. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        val model = model ?: throw AiFailure("AI_OFF", "AI is off. Choose a model provider in Settings.")
        return try {
            // runInterruptible lets coroutine cancellation interrupt the blocking call. The
            // cancellation is rethrown before the RuntimeException branch, so it is never reported
            // as a model failure.
            runInterruptible(Dispatchers.IO) { model.chat(request) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: RuntimeException) {
            throw AiFailure("MODEL_FAILED", "The model could not answer ($purpose): ${error.message}")
        }
    }
}
