package unnamed

import org.json.JSONObject

/** One server of the cached `config` array; its JSON keys are these field names. */
class ServerConfig(
    @JvmField val id: Int,
    @JvmField val groupId: Int,
    @JvmField val name: String,
    @JvmField val protocol: String,
    @JvmField val sorter: Int,
    @JvmField val overrides: Overrides,
    @JvmField val dnsServers: DnsServers,
    /** TLS server name: when set, SSH goes through TLS with this SNI. */
    @JvmField val sni: String,
    /** The server's UDP gateway port, forwarded over SSH; 0 when none. */
    @JvmField val udpgwPort: Int,
    /** DNSTT client settings of an SSH_DNSTT config. */
    @JvmField val dnsttDomain: String,
    @JvmField val dnsttKey: String,
    @JvmField val dnsttResolver: String,
    /** WebSocket path and TLS of an Xray/V2Ray config. */
    @JvmField val path: String,
    @JvmField val tls: Boolean,
) {
    class Overrides(@JvmField val host: String?, @JvmField val port: String?, @JvmField val uuid: String?)

    class DnsServers(@JvmField val dns1: String, @JvmField val dns2: String)

    companion object {
        @JvmStatic
        fun fromJson(o: JSONObject): ServerConfig {
            val ov = o.optJSONObject("overrides") ?: JSONObject()
            val dns = o.optJSONObject("dnsServers") ?: JSONObject()
            return ServerConfig(
                o.optInt("id"), o.optInt("groupId"), o.optString("name"), o.optString("protocol", "SSH"), o.optInt("sorter"),
                Overrides(ov.optString("host"), ov.optString("port"), ov.optString("uuid")),
                DnsServers(dns.optString("dns1"), dns.optString("dns2")),
                o.optString("sni"), o.optInt("udpgwPort"), o.optString("dnsttDomain"), o.optString("dnsttKey"),
                o.optString("dnsttResolver"), o.optString("path", "/"), o.optBoolean("tls"),
            )
        }
    }
}

/** One group of servers (the cached `category` array). */
class MenuGroup(@JvmField val id: Int, @JvmField val name: String, @JvmField val color: String, @JvmField val sorter: Int) {
    companion object {
        @JvmStatic
        fun fromJson(o: JSONObject) = MenuGroup(o.optInt("id"), o.optString("name"), o.optString("color"), o.optInt("sorter"))
    }
}

/** The decoded contents of the `tc_cache` preferences. */
class CachedConfig(
    @JvmField val config: String?,
    @JvmField val category: String?,
    @JvmField val cdn: String?,
    @JvmField val text: String?,
    @JvmField val layout: String?,
)

/** 3: groups by sorter; 5: a group's configs by sorter, then name; 4: ungrouped configs by name. */
class SortComparator(private val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        3 -> (a as MenuGroup).sorter.compareTo((b as MenuGroup).sorter)
        5 -> compareBy<ServerConfig>({ it.sorter }, { it.name }).compare(a as ServerConfig, b as ServerConfig)
        else -> (a as ServerConfig).name.compareTo((b as ServerConfig).name, ignoreCase = true)
    }
}
