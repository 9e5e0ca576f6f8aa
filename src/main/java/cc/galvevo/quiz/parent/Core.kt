/*
 * Shared helpers: subject lists read from a server copy cached in Store, with a built-in fallback,
 * a grade-code table, a background-work runner and a toast shortcut. refreshSubjects fills the
 * cache that SUBJECTS parses again on every read.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.content.Context
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONArray

/** 机器 key → 展示名（内置兜底；展示优先走 Store 里缓存的 subjectsJson） */
private val BUILTIN_SUBJECTS = linkedMapOf(
    "chinese" to "语文", "math" to "数学", "english" to "英语",
    "science" to "科学", "history" to "历史", "baike" to "百科", "nature" to "自然"
)

/** 语音年级码 → 展示名。
 *  小/中/大班的码用负数和 0，免撞 1..9。 */
val VOICE_GRADES: Map<String, String> = linkedMapOf(
    "-2" to "小班", "-1" to "中班", "0" to "大班",
    "1" to "一年级", "2" to "二年级", "3" to "三年级", "4" to "四年级", "5" to "五年级", "6" to "六年级",
    "7" to "初一", "8" to "初二", "9" to "初三"
)

/** 可选学科（key→展示名），优先取服务端下发并缓存在 Store 的清单，无则内置兜底 */
val SUBJECTS: Map<String, String>
    get() = runCatching {
        val arr = JSONArray(Store.subjectsJson)
        val m = mutableMapOf<String, String>()
        for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); m[o.getString("key")] = o.getString("name") }
        // A parse error or an empty array makes the getter return the built-in map.
        if (m.isEmpty()) null else m
    }.getOrNull() ?: BUILTIN_SUBJECTS

/** 联网刷新学科清单缓存（服务端给空清单时不覆盖缓存） */
fun refreshSubjects() {
    // Any network or JSON failure is swallowed and leaves the cache unchanged.
    runCatching {
        val arr = Api.req("GET", "/api/bank/index").getJSONArray("subjects")
        if (arr.length() > 0) Store.subjectsJson = arr.toString()
    }
}

/** 后台跑 work，回主线程处理结果 */
fun <T> Activity.bg(work: () -> T, onError: (Throwable) -> Unit = { toast(it.message ?: it.toString()) }, done: (T) -> Unit) {
    thread(true) {
        val r = runCatching(work)
        runOnUiThread {
            // If the activity is finishing, the result is dropped, so neither done nor onError
            // runs.
            if (isFinishing) return@runOnUiThread
            r.onSuccess(done)
            r.onFailure(onError)
        }
    }
}

/** 任意 Context（Activity/Service/Receiver 都行）弹提示 */
fun Context.toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
