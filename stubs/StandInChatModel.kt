/*
 * STAND-IN, not a real model: a langchain4j ChatModel for the model provider, which no machine here
 * can reach. It reads the endpoints that ModelApiDescriptions sends in the user message and answers
 * with a JSON array of {"id","description"}, each description made from that endpoint's own evidence.
 */
import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

class StandInChatModel : ChatModel {
    override fun doChat(request: ChatRequest): ChatResponse {
        // Only user messages are read, and request parameters are ignored, whereas a
        // provider-backed ChatModel sends them all to the model.
        val endpoints = request.messages().filterIsInstance<UserMessage>().flatMap { Json.mapper.readTree(it.singleText()) }
        val answer = endpoints.map { endpoint ->
            val source = endpoint.get("source")
            val lines = "${source.get("startLine").asInt()}-${source.get("endLine").asInt()}"
            mapOf(
                "id" to endpoint.get("id").asString(),
                "description" to "Serves ${endpoint.get("method").asString()} ${endpoint.get("path").asString()}, " +
                    "handled in ${source.get("file").asString()} (lines $lines).",
            )
        }
        return ChatResponse.builder().aiMessage(AiMessage.from(Json.write(answer))).build()
    }
}
