/*
 * Groups the two API keys and the parent PIN, all empty by default.
 */
package me.rensalio.xiaotonghua.parent

data class SecretsSnapshot(
    val deepseekApiKey: String = "",
    val bailianApiKey: String = "",
    val parentPin: String = "",
)
