package me.rensalio.xiaotonghua.llm

/**
 * A chat model that answers the kid's latest turn, given a system prompt and the prior history.
 */
interface LlmClient {
    val providerName: String
    /**
     * True when replies are canned; distillation is skipped for such clients.
     */
    val isStub: Boolean

    suspend fun reply(
        systemPrompt: String,
        history: List<ChatTurn>,
        userText: String,
    ): String
}
