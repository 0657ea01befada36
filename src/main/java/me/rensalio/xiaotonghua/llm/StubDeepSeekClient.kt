package me.rensalio.xiaotonghua.llm

import kotlinx.coroutines.delay

/**
 * Stand-in for DeepSeek. Returns a short warm reply; ordinary turns pick one of a few fixed
 * replies based on the history length, so it *feels* live.
 */
class StubDeepSeekClient : LlmClient {

    override val providerName: String = "DeepSeek (stub)"

    override val isStub: Boolean = true

    override suspend fun reply(
        systemPrompt: String,
        history: List<ChatTurn>,
        userText: String,
    ): String {
        // Fixed pause so the stub still feels like a network call.
        delay(450)
        val trimmed = userText.trim()
        // Goodbye is checked before the name and empty cases, so it wins when several match.
        if (trimmed.contains("再见") || trimmed.contains("拜拜")) {
            return "好呀，小安也跟你说再见。去找爸爸妈妈抱一下，我们下次再打电话。"
        }
        if (trimmed.contains("名字")) {
            return "我是小安，是你的大朋友。你今天想聊什么呀？"
        }
        if (trimmed.isEmpty()) {
            return "小安在这儿。你想跟小安说什么，都可以慢慢说。"
        }
        // Picks by history size modulo 4, e.g. 5 prior turns gives the second reply.
        return REPLIES[history.size % REPLIES.size]
    }

    private companion object {
        val REPLIES = listOf(
            "然后呢？我还想听下去。",
            "嗯，小安听见了。你再说一点，好不好？",
            "听起来你今天过得很认真呀。还想告诉小安一件小事吗？",
            "好呀。那我们看看窗外是什么颜色的，你看到了什么？",
        )
    }
}
