/*
 * Fetches a JSON version file over HTTP on the IO dispatcher, parses it into a RemoteVersion and
 * compares its versionCode with the caller's local code. check sends a GET through the shared
 * client, passes the body to parse, and turns every outcome into one CheckResult: UpdateAvailable,
 * UpToDate, or Failed with a message for the user.
 */
package me.rensalio.xiaotonghua.update

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * 拉取远端版本文件并与本地 versionCode 比对。版本文件取不到或读不懂时返回 Failed。
 */
object AppUpdateChecker {

    const val LANDING_URL = "https://app-site.example/"
    const val VERSION_JSON_URL = "https://app-site.example/version.json"

    /**
     * One client is shared by all checks, with 12-second connect and read timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val tabletApkUrl: String,
        val notes: String,
    ) {
        /** 按设备身形决定 APK 地址（平板地址为空时退回手机地址） */
        fun downloadUrl(isTablet: Boolean = false): String =
            if (isTablet) tabletApkUrl.ifBlank { apkUrl } else apkUrl
    }

    sealed class CheckResult {
        data class UpdateAvailable(val remote: RemoteVersion) : CheckResult()
        data class UpToDate(val remote: RemoteVersion?) : CheckResult()
        data class Failed(val message: String) : CheckResult()
    }

    /** 拉取版本号比对；url 缺省为版本文件地址 */
    suspend fun check(localVersionCode: Int, url: String = VERSION_JSON_URL): CheckResult =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .get()
                    .build()
                // use closes the response on every path, including the early Failed returns.
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        return@withContext CheckResult.Failed("暂时查不到新版本，稍后再试。")
                    }
                    // A missing body becomes an empty string, which JSONObject rejects, so parse
                    // returns null and the result is Failed.
                    val body = resp.body?.string().orEmpty()
                    val remote = parse(body)
                        ?: return@withContext CheckResult.Failed("版本信息读不懂，稍后再试。")
                    // The comparison is strict: with local 12 and remote 12 the result is
                    // UpToDate.
                    if (remote.versionCode > localVersionCode) {
                        CheckResult.UpdateAvailable(remote)
                    } else {
                        CheckResult.UpToDate(remote)
                    }
                }
            } catch (e: Exception) {
                // Timeouts, I/O errors and a malformed url all end here.
                CheckResult.Failed("网络有点问题，过一会儿再检查更新。")
            }
        }

    internal fun parse(body: String): RemoteVersion? = try {
        val json = JSONObject(body)
        // A missing or non-numeric versionCode becomes -1, so parse returns null.
        val code = json.optInt("versionCode", -1)
        if (code < 0) null else RemoteVersion(
            versionCode = code,
            versionName = json.optString("versionName").ifBlank { code.toString() },
            apkUrl = json.optString("apkUrl").ifBlank { LANDING_URL },
            tabletApkUrl = json.optString("tabletApkUrl").ifBlank {
                // The tablet URL falls back first to apkUrl and then to LANDING_URL, so it is
                // never blank after parsing.
                json.optString("apkUrl").ifBlank { LANDING_URL }
            },
            notes = json.optString("notes").trim(),
        )
    } catch (e: Exception) {
        null
    }
}
