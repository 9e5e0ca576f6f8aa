package cc.galvevo.quiz.parent

import android.content.Context
import android.os.Build
import android.provider.Settings

// Best-effort human-readable device model. Build.MODEL is often an opaque
// model number, so common marketing-name properties are consulted in order,
// and finally Settings.Global device_name, falling back to empty so callers
// can show Build.MODEL instead of inventing a name. Result is cached for the
// process.
object DeviceName {
  /**
   * An empty result is cached too, so a failed lookup is not retried for the rest of the process.
   */
  @Volatile private var cached: String? = null

  /**
   * Returns a trimmed value, or "" when the property is unset or neither lookup works.
   */
  fun prop(k: String): String {
    val viaReflection = runCatching {
      val c = Class.forName("android.os.SystemProperties")
      (c.getMethod("get", String::class.java).invoke(null, k) as? String).orEmpty()
    }
    // if the hidden API can't be reached, fall back to reading the
    // output of the `getprop` binary
    return viaReflection.getOrElse {
      runCatching {
        Runtime.getRuntime().exec(arrayOf("getprop", k)).inputStream.bufferedReader().use { it.readText() }
      }.getOrDefault("")
    }.trim()
  }

  fun market(ctx: Context): String {
    if (cached != null) return cached!!
    // marketing-name candidates in priority order
    listOf(
      "ro.product.marketname",
      "ro.product.vendor.marketname",
      "ro.product.odm.marketname",
      "ro.vivo.market.name",
      "ro.vendor.oplus.market.name",
      "ro.oppo.market.name",
      "ro.config.marketing_name",
      "ro.product.model.display"
    ).asSequence().mapNotNull { p ->
      prop(p).takeIf { it.isNotBlank() && !it.equals(Build.MODEL, true) }
    }.firstOrNull()?.let { cached = it.take(60); return cached!! }

    // Reading the setting can throw; that counts as no name.
    val dn = runCatching {
      Settings.Global.getString(ctx.contentResolver, "device_name")
    }.getOrNull()?.trim().orEmpty()
    // the user-set device name is only used when it is plain ASCII and not
    // a possessive such as "<owner>'s phone"
    val useful = dn.isNotBlank() && !dn.any { it.code > 0x7F } && !dn.contains("'s", true) &&
      !dn.equals(Build.MODEL, true)
    // Both the property and the setting results are capped at 60 characters.
    cached = (if (useful) dn else "").take(60)
    return cached!!
  }
}
