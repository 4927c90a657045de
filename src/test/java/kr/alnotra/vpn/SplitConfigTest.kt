/*
 * Checks that the China-sites-direct option reaches the engine config: Split.cnRules merges the
 * bundled list with the config's cn_extra, and Profiles.build turns the result into route and dns
 * rules. Off, no ip_cidr rule exists; after Split.setCn, both rule kinds go to "direct".
 * vlessServer is shared with other tests in the package.
 */
package kr.alnotra.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A vless server as the config lists it, at this machine. */
internal fun vlessServer() = JSONObject().put("name", "hk1").put("vless", JSONObject().put("address", "127.0.0.1")
        .put("port", 443).put("uuid", "u").put("sni", "localhost").put("public_key", "k").put("short_id", "s"))

/** "China sites direct" reaches the engine: Split.cnRules (bundled list + the config's cn_extra) into Profiles.build. */
@RunWith(RobolectricTestRunner::class)
class SplitConfigTest {
    private val server = vlessServer()

    // First rule under c[path].rules that has key; null when there are no rules or none has it.
    private fun rule(c: JSONObject, path: String, key: String) = c.getJSONObject(path).optJSONArray("rules")
        ?.let { r -> (0 until r.length()).map { r.getJSONObject(it) }.firstOrNull { it.has(key) } }

    @Test fun chinaRulesGoAroundTheTunnel() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // cn_extra holds a padded, upper-case, dotted name and a CIDR block, so the checks below
        // show how entries are normalised.
        ctx.getSharedPreferences("nuri", 0).edit().putString("config", JSONObject()
            .put("cn_extra", JSONArray().put(" .CN.localhost").put("127.1.0.0/16")).toString()).commit()
        // The option is off by default, so no ip_cidr rule is built.
        assertNull(rule(JSONObject(Profiles.build(server, "vless", null, Split.cnRules(ctx))), "route", "ip_cidr"))

        Split.setCn(ctx, true)
        val c = JSONObject(Profiles.build(server, "vless", null, Split.cnRules(ctx)))
        val ips = rule(c, "route", "ip_cidr")!!
        assertEquals("direct", ips.getString("outbound"))
        // Filtering to two entries checks both are present and that the bundled one comes before
        // the extra.
        assertEquals(listOf("1.0.1.0/24", "127.1.0.0/16"), ips.getJSONArray("ip_cidr").let { a ->
            (0 until a.length()).map { a.getString(it) } }.filter { it == "1.0.1.0/24" || it.startsWith("127.") })
        val names = rule(c, "route", "domain_suffix")!!
        assertEquals("direct", names.getString("outbound"))
        // The padded name arrives trimmed, lower-cased and without its leading dot.
        assertEquals(true, names.getJSONArray("domain_suffix").toString().let { "\"cn.localhost\"" in it && "\"qq.com\"" in it })
        // DNS for those names goes to the "local" server.
        assertEquals("local", rule(c, "dns", "domain_suffix")!!.getString("server"))
    }
}
