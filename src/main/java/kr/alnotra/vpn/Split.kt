/*
 * Keeps split-tunnel settings in the "nuri" preferences and turns them into inputs for the engine
 * and the UI. The mode plus the chosen app set become allowed or disallowed package lists. A
 * separate cn_direct flag becomes domain and IP rules. anyOn and tag also require the "split"
 * switch in UiCfg, while forEngine, summary and cnRules read the preferences directly.
 */
package kr.alnotra.vpn

import android.content.Context

import org.json.JSONObject

/** 스플릿 터널: 모드(off/exclude/include) + 대상 앱. */
object Split {
    /**
     * forEngine and summary treat any stored mode other than EXCLUDE or INCLUDE like OFF.
     */
    const val OFF = "off"
    const val EXCLUDE = "exclude"   // 고른 앱만 VPN 밖
    const val INCLUDE = "include"   // 고른 앱만 VPN 안

    /** 중국앱 번들 기본 목록. */
    val CHINA_APPS = listOf(
        "com.tencent.mm", "com.eg.android.AlipayGphone", "com.taobao.taobao",
        "com.tmall.wireless", "com.jingdong.app.mall", "com.xunmeng.pinduoduo",
        "com.sankuai.meituan", "me.ele", "com.sdu.didi.psnger", "com.autonavi.minimap",
        "com.baidu.BaiduMap", "com.tencent.mobileqq", "com.ss.android.ugc.aweme",
        "com.xingin.xhs", "com.sina.weibo", "com.tencent.qqmusic", "tv.danmaku.bili",
        "com.UCMobile", "com.unionpay", "cn.gov.tax.its"
    )

    /** '중국 직접 접속' 토글용 대표 중국 도메인 — cnRules()가 도메인 규칙으로 넘긴다. */
    private val CN_DOMAINS = listOf(
        "cn", "qq.com", "weixin.qq.com", "wechat.com", "tencent.com", "gtimg.com", "qpic.cn",
        "alipay.com", "alipayobjects.com", "alicdn.com", "aliyun.com", "taobao.com", "tmall.com",
        "jd.com", "360buyimg.com", "pinduoduo.com", "yangkeduo.com", "meituan.com", "meituan.net",
        "ele.me", "didiglobal.com", "xiaojukeji.com", "baidu.com", "bdstatic.com", "douyin.com",
        "douyinpic.com", "bytedance.com", "amap.com", "autonavi.com", "dianping.com", "ctrip.com",
        "12306.cn", "bilibili.com", "hdslb.com", "xiaohongshu.com", "xhscdn.com", "weibo.com",
        "sinaimg.cn", "163.com", "126.net", "kuaishou.com"
    )

    /**
     * The same preference file also holds the "config" JSON that cnRules reads.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = prefs(ctx).getString("split_mode", OFF)!!
    /**
     * toSet hands callers their own set instead of the one SharedPreferences returned.
     */
    fun apps(ctx: Context): Set<String> = prefs(ctx).getStringSet("split_apps", emptySet())!!.toSet()

    /** 마스터 토글 켜짐 && (앱 우회 적용 || 중국 사이트 직결) */
    fun anyOn(ctx: Context): Boolean {
        // With the master switch off, both app rules and CN direct count as off, whatever is
        // stored.
        if (!UiCfg.on("split")) return false
        val m = mode(ctx)
        // App rules count only with a non-OFF mode and at least one app. For example, EXCLUDE with
        // no apps and cn_direct false returns false.
        return (m != OFF && apps(ctx).isNotEmpty()) || cnOn(ctx)
    }

    /** 켜져 있는 것 태그 목록: apps, cn */
    fun tag(ctx: Context): String {
        if (!UiCfg.on("split")) return ""
        // INCLUDE with apps and CN on gives "apps,cn". CN alone gives "cn".
        return listOfNotNull(
            if (mode(ctx) != OFF && apps(ctx).isNotEmpty()) "apps" else null,
            if (cnOn(ctx)) "cn" else null
        ).joinToString(",")
    }

    fun save(ctx: Context, mode: String, apps: Set<String>) {
        // Mode and app set are written in one edit, so they change together.
        prefs(ctx).edit().putString("split_mode", mode).putStringSet("split_apps", apps).apply()
    }

    /** 엔진에 넘길 (allowed, disallowed) — 자기 앱은 항상 VPN 안. */
    fun forEngine(ctx: Context): Pair<List<String>, List<String>> {
        val self = ctx.packageName
        val list = apps(ctx)
        return when (mode(ctx)) {
            // An empty INCLUDE list applies no restriction, rather than allowing only this app, so
            // every app stays in the VPN.
            INCLUDE -> if (list.isEmpty()) Pair(emptyList(), emptyList())
                       else Pair((list + self).toList(), emptyList())
            // The own package is removed so it is never excluded. For example, {a, self} becomes
            // [a].
            EXCLUDE -> Pair(emptyList(), (list - self).toList())
            else -> Pair(emptyList(), emptyList())
        }
    }

    fun summary(ctx: Context): String {
        val base = when (mode(ctx)) {
            // The {0} placeholder receives the stored app count.
            EXCLUDE -> L.t("\uace0\ub978 \uc571 {0}\uac1c\ub294 VPN \ubc16\uc73c\ub85c", apps(ctx).size)
            INCLUDE -> L.t("\uace0\ub978 \uc571 {0}\uac1c\ub9cc VPN \uc0ac\uc6a9", apps(ctx).size)
            else -> L.t("\ubaa8\ub4e0 \uc571 VPN \uc0ac\uc6a9")
        }
        // The CN suffix is appended whenever cn_direct is set, regardless of mode or the UiCfg
        // switch.
        return base + if (cnOn(ctx)) " · " + L.t("중국 사이트 제외") else ""
    }

    // 중국 사이트 직접 접속 토글
    fun cnOn(ctx: Context): Boolean = prefs(ctx).getBoolean("cn_direct", false)
    fun setCn(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("cn_direct", on).apply()
    }

    /** 엔진에 넘길 중국 직결 규칙: (중국 도메인 목록, 중국 IP CIDR 목록) — 토글 꺼짐이면 null.
     *  IP는 assets/cn-ipv4.txt에서 읽는다. */
    fun cnRules(ctx: Context): Pair<List<String>, List<String>>? {
        // Returning null lets the caller skip CN rules entirely.
        if (!cnOn(ctx)) return null
        val domains = CN_DOMAINS.toMutableList()
        // A missing or unreadable asset leaves the IP list empty while the domains still apply.
        val ips = try {
            ctx.assets.open("cn-ipv4.txt").bufferedReader().readLines()
                .map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        } catch (_: Exception) { mutableListOf<String>() }
        // 설정의 cn_extra 병합
        try {
            // Invalid JSON or a missing cn_extra array leaves both lists as built above.
            val cfg = JSONObject(prefs(ctx).getString("config", "{}")!!)
            cfg.optJSONArray("cn_extra")?.let { a ->
                for (i in 0 until a.length()) {
                    // Entries are normalised: " .Example.CN " becomes "example.cn".
                    val d = a.optString(i).trim().lowercase().trimStart('.')
                    if (d.isEmpty()) continue
                    // "1.2.3.0/24" 형태는 IP 규칙으로 합류
                    if (d.contains("/")) ips.add(d) else domains.add(d)
                }
            }
        } catch (_: Exception) {}
        // The lists are not de-duplicated.
        return Pair(domains, ips)
    }
}
