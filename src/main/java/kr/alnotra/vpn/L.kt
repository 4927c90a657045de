/*
 * Turns Korean source strings into text in the active UI language, and keeps the user's language
 * choice. init() reads the saved choice once from shared preferences, resolves "auto" against the
 * device locale and publishes the result in the Compose state lang. set() stores a new choice and
 * publishes it the same way. t() reads lang on every call, so composables that call it recompose
 * when the language changes. It takes a template from UiCfg first, then from the built-in ko →
 * (en, zh) map, and otherwise uses the Korean key. k() fills placeholders the same way but never
 * looks anything up.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * 다국어 엔진 — 한국어 원문 키, 다국어 정적 사전(lang, ko/en/zh)을 구동.
 */
object L {
    /**
     * Sentinel choice meaning "follow the device language". It is also the default when the "lang"
     * preference is absent or null, and resolve() is the only place it is turned into a real
     * language code.
     */
    const val AUTO = "auto"

    /** 최종 적용 언어 — 상태 관측을 위해 Compose State. t() 에서 읽어 자동 리컴포즈. */
    val lang: MutableState<String> = mutableStateOf("ko")

    /** 언어 선택 — 자동(기기 언어) 또는 언어 코드. */
    var choice: String = AUTO
        /**
         * Only init() and set() assign the choice, so it always matches what was last read from or
         * written to the "lang" preference in this process.
         */
        private set

    /**
     * Marked volatile so a thread calling init() sees a true value written by another thread. It
     * is what makes later init() calls return at once.
     */
    @Volatile
    private var ready = false

    /**
     * Must run before the first t() call, or lang keeps its initial "ko" and UiCfg has not been
     * loaded by this method. Repeat calls are cheap no-ops, so it can be called from several entry
     * points.
     */
    fun init(ctx: Context) {
        // After the first completed pass, the preference is never re-read here. Later language
        // changes reach lang only through set().
        if (ready) return
        // Uses the same preferences file and key as set(), so a choice saved there is what the
        // next process start reads back.
        val prefs = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE)
        // getString returns its default when the key is missing, and the elvis covers a stored
        // null. Either way the choice becomes AUTO.
        choice = prefs.getString("lang", AUTO) ?: AUTO
        // Writing the state here updates every composable that has already read lang. It happens
        // before ready is set and before UiCfg.load runs.
        lang.value = resolve(choice)
        ready = true
        // Runs only on the init() call that got past the ready check, so the UI overrides that t()
        // consults through UiCfg.str are loaded once per process by this path.
        UiCfg.load(ctx)
    }

    /**
     * The code c is stored as given, with no check against ko/en/zh. Passing AUTO makes the app
     * follow the device language again on this and later starts.
     */
    fun set(ctx: Context, c: String) {
        choice = c
        // apply() writes the preference asynchronously. The next line updates lang right away,
        // without waiting for the write to finish.
        ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE).edit().putString("lang", c).apply()
        // Changing lang triggers recomposition of every composable that read it through t() or
        // code. Strings built earlier outside composition keep their old language.
        lang.value = resolve(c)
    }

    /** 현재 적용된 언어 코드(ko/en/zh). */
    val code: String get() = lang.value

    /**
     * Maps a stored choice to the code that t() uses. Any value other than AUTO is returned
     * unchanged. For example, if the choice is AUTO and the device language is "fr", the result is
     * "en".
     */
    private fun resolve(c: String): String {
        if (c != AUTO) return c
        // Locale.getDefault() is the JVM default locale at the time of the call, so an AUTO choice
        // follows the device language as of init() or set(), not later locale changes.
        val loc = Locale.getDefault().language
        // Only Korean and Chinese device languages keep their own text. Every other language code,
        // including an empty one, falls back to English.
        return when (loc) {
            "ko" -> "ko"
            "zh" -> "zh"
            else -> "en"
        }
    }

    // ── 정적 번역 사전: 한국어 원문 → 영문·중문 ─────
    // k(): 번역 없이 {0}, {1} … 자리에 인자를 차례로 넣는다.
    // t(): UiCfg.str(원문, 언어) 값이 있으면 그 값을, 없으면 이 맵, 그것도 없으면 한국어 원문을 쓰고 인자를 넣는다.
    fun k(ko: String, vararg a: Any?): String {
        // The ko text is used as is, with no UiCfg or map lookup, even when lang is not Korean.
        // Only placeholder substitution happens here.
        var s = ko
        // Arguments replace "{0}", "{1}" … by position. Every occurrence of a marker is replaced,
        // and markers without a matching argument stay in the text. A null argument becomes the
        // text "null". Replacement is sequential, so text inserted for "{0}" is itself scanned for
        // "{1}" and later markers.
        a.forEachIndexed { i, v -> s = s.replace("{$i}", v.toString()) }
        return s
    }
    /**
     * Call with the exact Korean key from the translations map or UiCfg, since lookup is by
     * full-string equality, including spaces, punctuation and line breaks. For example, t("서버 응답
     * 오류 ({0})", 502) in English with no UiCfg entry gives "Server error (502)".
     */
    fun t(ko: String, vararg a: Any?): String {
        // Reading lang.value here, rather than a plain field, is what registers the calling
        // composable for recomposition when set() or init() changes the language.
        val cur = lang.value
        // 1) UiCfg 에 이 원문·언어의 문자열이 있으면 그 값.
        // 2) 없으면 아래 코드 내장 맵(translations[원문]). 한국어면 원문 그대로.
        // 3) 둘 다 없으면 한국어. 이어서 인자를 {0}, {1} … 자리에 치환.
        val template = UiCfg.str(ko, cur)
            ?: if (cur == "ko") ko else (translations[ko]?.let { if (cur == "en") it.first else it.second } ?: ko)
        // Precedence works like this: any non-null UiCfg.str result is used, even in Korean. Next
        // comes the Korean key itself when cur is "ko". Then comes the map entry: first element
        // for "en", second element for any other code. A key missing from the map falls back to
        // the Korean text.
        var s = template
        // Substitution runs after the template is chosen, so every source (UiCfg, map or Korean
        // key) must use the same "{n}" markers as the Korean key. For example, template "Trying
        // {0} · {1} ({2}/{3})" with arguments "Seoul", "UDP", 1, 3 gives "Trying Seoul · UDP
        // (1/3)".
        a.forEachIndexed { i, v -> s = s.replace("{$i}", v.toString()) }
        // The result is a plain String and is not cached. Each call repeats the lookup and
        // substitution, so callers outside composition have to call again after a language change
        // to get the new text.
        return s
    }

    /** ko → (en, zh). */
    private val translations: Map<String, Pair<String, String>> = mapOf(
        "1시간 동안 보지 않기" to ("Don't show for 1 hour" to "1小时内不再提示"),
        "같은 아이디로 다른 기기가 접속하려다 동시접속 대수({0}대)를 넘어 연결되지 않았습니다. 쓰지 않는 기기의 VPN을 꺼 주세요.\n\n이 기기의 연결은 그대로 유지됩니다." to ("Another device tried to connect with your ID but was blocked because it exceeded the device limit ({0}). Please turn off the VPN on devices you are not using.\n\nThis device stays connected." to "有其他设备尝试使用您的账号连接，但因超过同时在线设备数（{0} 台）而未能连接。请关闭不使用的设备上的 VPN。\n\n本设备的连接保持不变。"),
        "다른 기기가 막혔습니다" to ("Another device was blocked" to "其他设备被阻止连接"),
        "설치 중 보안 경고가 나오면 '무시하고 설치' 또는 '검사 없이 설치'(세부정보 더보기 안)를 눌러 주세요" to ("If a security warning appears during installation, tap 'Install anyway' or 'Install without scanning' (under More details)" to "安装时如出现安全警告，请点击“仍然安装”或“不扫描直接安装”（在“更多详情”中）"),
        "자세히 보기" to ("How to install" to "查看详细步骤"),
        "네트워크 상태를 확인할 수 없습니다. 와이파이(또는 데이터)를 껐다 켠 뒤 다시 연결해 주세요" to ("Can't detect the phone's network. Turn Wi-Fi (or mobile data) off and on, then connect again" to "无法识别手机网络状态。请关闭再打开 Wi-Fi（或移动数据）后重新连接"),
        "인증서가 맞지 않음" to ("Certificate mismatch" to "证书不匹配"),
        "서버 응답 오류 ({0})" to ("Server error ({0})" to "服务器响应错误（{0}）"),
        "다른 기기({0})에서 이 접속을 끊었습니다" to ("This connection was disconnected from another device ({0})" to "此连接已被其他设备（{0}）断开"),
        "다른 기기에서 이 접속을 끊었습니다" to ("This connection was disconnected from another device" to "此连接已被其他设备断开"),
        "연결 중" to ("Connecting" to "正在连接"),
        "연결 설정 오류입니다. 앱을 최신 버전으로 업데이트해 주세요" to ("Connection setup error. Please update the app to the latest version" to "连接设置错误，请将应用更新到最新版本"),
        "연결 엔진 오류입니다. 다시 시도해 주세요" to ("Connection engine error. Please try again" to "连接引擎错误，请重试"),
        "VPN 연결" to ("VPN connection" to "VPN 连接"),
        "누리 VPN" to ("ExampleCorp VPN" to "ExampleCorp VPN"),
        "VPN 권한이 없습니다" to ("VPN permission not granted" to "没有 VPN 权限"),
        "VPN 을 만들지 못했습니다" to ("Could not create the VPN" to "无法创建 VPN"),
        "접속할 수 있는 방식이 없습니다" to ("No available connection method" to "没有可用的连接方式"),
        "시간 안에 연결하지 못했습니다" to ("Could not connect in time" to "未能在规定时间内连接"),
        "{0} {1} 연결 안 됨" to ("{0} {1} connection failed" to "{0} {1} 连接失败"),
        "{0} · 다른 서버를 골라 보세요" to ("{0} · Please try another server" to "{0} · 请尝试其他服务器"),
        "연결이 끊겼습니다. 다시 연결해 주세요" to ("Disconnected. Please connect again" to "连接已断开，请重新连接"),
        "목록을 받지 못했습니다" to ("Could not load the list" to "无法获取列表"),
        "끊지 못했습니다" to ("Could not disconnect" to "无法断开"),
        "내 접속 기기" to ("My devices" to "我的在线设备"),
        "지금 접속 중" to ("Connected now" to "当前在线"),
        " / {0}대" to (" / {0}" to " / {0} 台"),
        "새로고침" to ("Refresh" to "刷新"),
        "⛔ 동시접속 대수를 넘었습니다" to ("⛔ Device limit exceeded" to "⛔ 已超过同时在线设备数"),
        "이 요금제는 {0}대까지 접속할 수 있습니다. 다른 기기의 접속을 끊으면 이 기기로 연결할 수 있습니다." to ("This plan allows up to {0} devices. Disconnect another device to connect this one." to "此套餐最多可同时连接 {0} 台设备。断开其他设备后即可在本设备连接。"),
        "이 요금제는 정해진 대수까지 접속할 수 있습니다. 다른 기기의 접속을 끊으면 이 기기로 연결할 수 있습니다." to ("This plan allows a limited number of devices. Disconnect another device to connect this one." to "此套餐的同时在线设备数有限。断开其他设备后即可在本设备连接。"),
        "끊는 중…" to ("Disconnecting…" to "正在断开…"),
        "가장 오래된 접속 끊고 연결" to ("Disconnect the oldest and connect" to "断开最早的连接并连接"),
        "확인 중…" to ("Checking…" to "正在确认…"),
        "지금 접속 중인 기기가 없습니다" to ("No devices are connected" to "当前没有在线设备"),
        "이 기기" to ("This device" to "本设备"),
        "다른 기기 {0}대" to ("Other devices ({0})" to "其他设备 {0} 台"),
        "최근 끊기 기록" to ("Recent disconnections" to "最近断开记录"),
        "{0} 접속을 끊음" to ("Disconnected {0}" to "已断开 {0}"),
        "{0} · {1}에서" to ("{0} · from {1}" to "{0} · 由 {1} 操作"),
        "내 아이디로 접속한 기기만 보입니다.\n끊은 기기는 30초 안에 연결이 해제됩니다." to ("Only devices signed in with your ID are shown.\nA disconnected device is released within 30 seconds." to "仅显示用您的账号连接的设备。\n断开的设备将在 30 秒内解除连接。"),
        "이 접속을 끊을까요?" to ("Disconnect this connection?" to "要断开此连接吗？"),
        "이 기기의 접속을 끊을까요?" to ("Disconnect this device?" to "要断开本设备的连接吗？"),
        "서버에 남아 있는 이 기기의 접속을 정리합니다. 연결 중이면 VPN 연결도 끊어집니다." to ("This clears this device's remaining connection on the server. If connected, the VPN will also be disconnected." to "清理服务器上本设备残留的连接。若正在连接，VPN 也会断开。"),
        "끊기" to ("Disconnect" to "断开"),
        "취소" to ("Cancel" to "取消"),
        "방금 접속" to ("Just connected" to "刚刚连接"),
        "{0}분째 접속 중" to ("Connected for {0} min" to "已连接 {0} 分钟"),
        "{0}시간 {1}분째 접속 중" to ("Connected for {0} h {1} min" to "已连接 {0} 小时 {1} 分钟"),
        "{0}일째 접속 중" to ("Connected for {0} days" to "已连接 {0} 天"),
        "보냈습니다. 고맙습니다" to ("Sent. Thank you" to "已发送，谢谢"),
        "보내지 못했습니다 ({0})" to ("Could not send ({0})" to "发送失败（{0}）"),
        "새 버전 {0}" to ("New version {0}" to "新版本 {0}"),
        "새 버전이 나왔습니다." to ("A new version is available." to "有新版本可用。"),
        "받는 중 {0}%" to ("Downloading {0}%" to "正在下载 {0}%"),
        "업데이트" to ("Update" to "更新"),
        "나중에" to ("Later" to "稍后"),
        "확인" to ("OK" to "确定"),
        "(누리차이나 VPN)" to ("(ExampleCorp VPN)" to "（ExampleCorp VPN）"),
        "중국에서도 빠르고 안정적인 연결" to ("Fast, stable connection, even in China" to "在中国也能快速稳定连接"),
        "누리차이나 아이디로 로그인" to ("Sign in with your ExampleCorp ID" to "使用 ExampleCorp 账号登录"),
        "아이디" to ("ID" to "账号"),
        "비밀번호" to ("Password" to "密码"),
        "숨기기" to ("Hide" to "隐藏"),
        "보기" to ("Show" to "显示"),
        "아이디·비밀번호 저장" to ("Remember ID and password" to "保存账号和密码"),
        "로그인 실패" to ("Sign-in failed" to "登录失败"),
        "로그인" to ("Sign in" to "登录"),
        "누리" to ("ExampleCorp" to "ExampleCorp"),
        "서버 목록을 받지 못했습니다 (저장된 목록 사용)" to ("Could not load the server list (using saved list)" to "无法获取服务器列表（使用已保存的列表）"),
        "{0} · {1} 시도 중 ({2}/{3})" to ("Trying {0} · {1} ({2}/{3})" to "正在尝试 {0} · {1}（{2}/{3}）"),
        "사용이 정지된 계정입니다" to ("This account is suspended" to "此账号已被停用"),
        "사용 기간이 끝났습니다" to ("Your subscription has expired" to "使用期限已到期"),
        "연결을 끊을까요?" to ("Disconnect?" to "要断开连接吗？"),
        "끊으면 VPN 없이 인터넷을 사용하게 됩니다." to ("You will use the internet without the VPN." to "断开后将不经过 VPN 上网。"),
        "다른 기기에서 접속 중입니다 ({0}대 요금제)" to ("Another device is connected ({0}-device plan)" to "其他设备正在连接（{0} 台套餐）"),
        "\n\n설정 → 내 접속 기기에서 확인 후 끊고 다시 연결해 주세요." to ("\n\nGo to Settings → My devices, disconnect one, then connect again." to "\n\n请在 设置 → 我的在线设备 中断开后再重新连接。"),
        "내 접속 기기 열기" to ("Open My devices" to "打开我的在线设备"),
        "닫기" to ("Close" to "关闭"),
        "업데이트 {0}" to ("Update {0}" to "更新 {0}"),
        "공지" to ("Notices" to "公告"),
        "설정" to ("Settings" to "设置"),
        "연결됨" to ("Connected" to "已连接"),
        "연결 중…" to ("Connecting…" to "正在连接…"),
        "연결 실패" to ("Connection failed" to "连接失败"),
        "눌러서 연결" to ("Tap to connect" to "点击连接"),
        "연결되지 않음" to ("Not connected" to "未连接"),
        "자동" to ("Auto" to "自动"),
        "연결됨 · {0}" to ("Connected · {0}" to "已连接 · {0}"),
        "📌 고정IP는 '{0}' 서버로 연결할 때만 적용됩니다" to ("📌 Your fixed IP applies only when connected to '{0}'" to "📌 固定IP 仅在连接 '{0}' 服务器时生效"),
        "📌 고정IP 서버를 준비하고 있습니다. 고정IP가 배정되면 여기에 나옵니다 (잠시 뒤 위쪽 ⟳ 새로고침)" to ("📌 Your fixed IP server is being prepared. It will appear here once assigned (tap ⟳ at the top shortly)" to "📌 正在准备固定IP 服务器。分配后将显示在此处（稍后点击上方 ⟳ 刷新）"),
        "내 고정IP 서버" to ("My fixed IP server" to "我的固定IP 服务器"),
        "예비 서버 (고정IP 아님)" to ("Backup servers (not fixed IP)" to "备用服务器（非固定IP）"),
        "아래 서버들은 고정IP가 적용되지 않습니다. 고정IP 서버가 안 될 때나, 고정IP가 꼭 필요하지 않을 때 쓰세요." to ("The servers below do not use your fixed IP. Use them when the fixed IP server doesn't work or a fixed IP isn't needed." to "以下服务器不使用固定IP。固定IP 服务器无法使用或不需要固定IP 时可使用。"),
        "서버 자동 선택" to ("Auto-select server" to "自动选择服务器"),
        "붐비지 않고 가장 빠른 서버 · " to ("Fastest, least busy server · " to "最快且不拥挤的服务器 · "),
        "지금: {0}" to ("Now: {0}" to "当前：{0}"),
        "자동 선택 (추천)" to ("Auto-select (recommended)" to "自动选择（推荐）"),
        "선택됨" to ("Selected" to "已选择"),
        "지금 가장 쾌적한 서버로 연결합니다" to ("Connects to the smoothest server right now" to "连接当前最流畅的服务器"),
        "고객센터로 문의해 주세요." to ("Please contact customer support." to "请联系客服。"),
        "{0}에 사용 기간이 끝났습니다.\n기간을 연장한 뒤 다시 사용할 수 있습니다." to ("Your subscription expired on {0}.\nPlease renew to continue." to "使用期限已于 {0} 到期。\n续费后即可继续使用。"),
        "사용이 정지된 계정입니다. 고객센터로 문의해 주세요." to ("This account is suspended. Please contact customer support." to "此账号已被停用，请联系客服。"),
        "사용 기간이 끝났습니다. 기간을 연장한 뒤 다시 사용할 수 있습니다." to ("Your subscription has expired. Please renew to continue." to "使用期限已到期，续费后即可继续使用。"),
        "오늘 사용 기간이 끝납니다." to ("Your subscription expires today." to "使用期限今天到期。"),
        "사용 기간이 {0}일 남았습니다." to ("{0} days left on your subscription." to "使用期限还剩 {0} 天。"),
        "새 공지가 없습니다." to ("No new notices." to "没有新公告。"),
        "중요" to ("Important" to "重要"),
        "고른 앱 {0}개는 VPN 밖으로" to ("{0} selected apps bypass the VPN" to "所选 {0} 个应用不走 VPN"),
        "고른 앱 {0}개만 VPN 사용" to ("Only {0} selected apps use the VPN" to "仅所选 {0} 个应用使用 VPN"),
        "모든 앱 VPN 사용" to ("All apps use the VPN" to "所有应用使用 VPN"),
        "뒤로" to ("Back" to "返回"),
        " · 동시접속 {0}대" to (" · {0} devices" to " · 同时在线 {0} 台"),
        "기간 끝남" to ("Expired" to "已到期"),
        "오늘까지" to ("Until today" to "今天到期"),
        "{0}까지" to ("Until {0}" to "{0} 到期"),
        "연결" to ("Connection" to "连接"),
        "내 아이디로 접속 중인 기기 보기·끊기" to ("View or disconnect devices using your ID" to "查看或断开使用您账号的设备"),
        "분할 터널링" to ("Split tunneling" to "分应用代理"),
        "분할 터널링 켜짐" to ("Split tunneling on" to "分应用代理已开启"),
        "앱" to ("App" to "应用"),
        "새 공지 {0}" to ("{0} new" to "{0} 条新公告"),
        "업데이트 확인" to ("Check for updates" to "检查更新"),
        "보내는 중…" to ("Sending…" to "正在发送…"),
        "문제 보내기" to ("Report a problem" to "反馈问题"),
        "연결 문제 자동 보내기" to ("Send connection problems automatically" to "自动发送连接问题"),
        "연결이 안 될 때 앱 기록과 사이트 접속 확인 결과를 누리차이나로 보냅니다. 비밀번호와 접속 주소는 보내기 전에 지웁니다" to ("When a connection fails, sends app logs and site-check results to ExampleCorp. Passwords and visited addresses are removed first." to "连接失败时，向 ExampleCorp 发送应用日志和网站检测结果。密码和访问地址会先被删除。"),
        "켜짐" to ("On" to "开"),
        "꺼짐" to ("Off" to "关"),
        "안 될 때 누르면 앱 기록을 누리차이나로 보냅니다" to ("Sends app logs to ExampleCorp when something isn't working" to "无法使用时，点击将应用日志发送给 ExampleCorp"),
        "버전" to ("Version" to "版本"),
        "로그아웃" to ("Sign out" to "退出登录"),
        "최신 버전입니다" to ("You're on the latest version" to "已是最新版本"),
        "연결이 안 되는 원인을 찾을 수 있게 앱 기록(연결 시도·오류 내용)을 누리차이나로 보냅니다. 비밀번호는 보내지 않습니다.\n\n보낼까요?" to ("To help find the cause, the app's logs (connection attempts and errors) will be sent to ExampleCorp. Your password is not sent.\n\nSend now?" to "为帮助查找无法连接的原因，将把应用日志（连接尝试和错误信息）发送给 ExampleCorp。不会发送密码。\n\n要发送吗？"),
        "보내기" to ("Send" to "发送"),
        "로그아웃하면 VPN 연결도 끊깁니다." to ("Signing out will also disconnect the VPN." to "退出登录后 VPN 也会断开。"),
        "고른 앱만 VPN 밖으로 (예: 중국 앱)" to ("Selected apps bypass the VPN (e.g. Chinese apps)" to "所选应用不走 VPN（例如中国应用）"),
        "고른 앱만 VPN 사용" to ("Only selected apps use the VPN" to "仅所选应用使用 VPN"),
        "중국 사이트는 VPN 없이" to ("Chinese sites without VPN" to "中国网站不走 VPN"),
        "누리차이나 홈페이지" to ("ExampleCorp website" to "ExampleCorp 官网"),
        "연장·결제·사용 안내" to ("Renewal, payment and guides" to "续费、付款、使用指南"),
        "중국 사이트 제외" to ("Chinese sites excluded" to "中国网站除外"),
        "위챗·알리페이·타오바오·중국 은행 등 중국 사이트를 VPN 을 거치지 않고 바로 엽니다. 어느 앱에서 열든 적용됩니다. 켜면 자동 연결 때 {0}는 맨 뒤로 갑니다." to ("Opens Chinese sites such as WeChat, Alipay, Taobao and Chinese banks directly, without the VPN, in any app. When on, {0} is tried last in automatic mode." to "微信、支付宝、淘宝、中国银行等中国网站不经过 VPN 直接打开，对所有应用有效。开启后自动连接时 {0}排在最后。"),
        "다시 연결하면 적용됩니다. {0}로 연결할 때는 적용되지 않습니다." to ("Applies after reconnecting. Not applied to {0} connections." to "重新连接后生效。使用{0}连接时不适用。"),
        "일반 모드" to ("Standard" to "标准模式"),
        "스텔스 모드" to ("Stealth" to "隐身模式"),
        "시스템 모드" to ("System" to "系统模式"),
        "UDP 모드" to ("UDP" to "UDP 模式"),
        "클래식 모드" to ("Classic" to "经典模式"),
        "앱 찾기" to ("Search apps" to "搜索应用"),
        "중국 앱 고르기" to ("Select Chinese apps" to "选择中国应用"),
        "고른 앱 {0}개" to ("{0} apps selected" to "已选 {0} 个应用"),
        "앱 목록을 읽는 중…" to ("Loading apps…" to "正在读取应用列表…"),
        "요금제" to ("Plan" to "套餐"),
        "동시접속 {0}대" to ("{0} devices" to "同时在线 {0} 台"),
        "남은 기간" to ("Remaining" to "剩余时间"),
        " · {0}대" to (" · {0} devices" to " · {0} 台"),
        " · 접속 {0}/{1}대" to (" · {0}/{1} online" to " · 在线 {0}/{1} 台"),
        "앱 업데이트" to ("App updates" to "应用更新"),
        "누리 VPN 새 버전 {0}" to ("ExampleCorp VPN new version {0}" to "ExampleCorp VPN 新版本 {0}"),
        "눌러서 업데이트하세요" to ("Tap to update" to "点击更新"),
        "받는 중 0%" to ("Downloading 0%" to "正在下载 0%"),
        "설치 화면에서 '설치'를 눌러 주세요" to ("Tap 'Install' on the install screen" to "请在安装界面点击“安装”"),
        "'이 출처 허용'을 켠 뒤 다시 '업데이트'를 눌러 주세요" to ("Turn on 'Allow from this source', then tap 'Update' again" to "请开启“允许此来源”后再次点击“更新”"),
        "받기 실패" to ("Download failed" to "下载失败"),
        "받기 실패 ({0})" to ("Download failed ({0})" to "下载失败（{0}）"),
        "받은 파일이 손상되었습니다. 다시 시도해 주세요" to ("The downloaded file is corrupted. Please try again" to "下载的文件已损坏，请重试"),
        "연결 시간 {0}" to ("Connected {0}" to "连接时长 {0}"),
        "받음 {0} · 보냄 {1}" to ("Down {0} · Up {1}" to "下载 {0} · 上传 {1}"),
        "쾌적" to ("Fast" to "流畅"),
        "원활" to ("Normal" to "正常"),
        "바쁨" to ("Busy" to "繁忙"),
        "점검 중" to ("Maintenance" to "维护中"),
        "언어" to ("Language" to "语言"),
        "자동 (폰 언어)" to ("Auto (phone language)" to "自动（手机语言）"),
        "계정" to ("Account" to "账号"),
        "비밀번호 바꾸기" to ("Change password" to "修改密码"),
        "지금 비밀번호" to ("Current password" to "当前密码"),
        "새 비밀번호" to ("New password" to "新密码"),
        "(4자 이상, 띄어쓰기·따옴표 없이)" to ("(4+ characters, no spaces or quotes)" to "（至少 4 位，不含空格和引号）"),
        "새 비밀번호 한 번 더" to ("Confirm new password" to "再次输入新密码"),
        "바꾸면 이 기기만 로그인과 연결이 그대로 유지됩니다. 다른 기기는 로그아웃되고 접속이 끊기니, 새 비밀번호로 다시 로그인해 주세요. 옛 비밀번호로 설정한 기기(휴대폰 기본 VPN 등)는 더 이상 접속할 수 없습니다." to ("After changing, only this device stays signed in and connected. Other devices are signed out and disconnected — sign in again with the new password. Devices set up with the old password (e.g. a phone's built-in VPN) can no longer connect." to "修改后仅本设备保持登录和连接。其他设备将退出登录并断开，请用新密码重新登录。使用旧密码设置的设备（如手机自带 VPN）将无法再连接。"),
        "🔒 모르는 기기인가요?" to ("🔒 Don't recognize this device?" to "🔒 不认识这台设备？"),
        "우리 앱이 아닌 곳에서 내 아이디로 접속한 기기입니다. 끊어도 다시 붙으면 비밀번호를 바꾸세요. 바꾸면 이 기기만 남고 다른 접속은 모두 끊기며, 옛 비밀번호로는 다시 접속할 수 없습니다." to ("This device connected with your ID from outside our app. If it reconnects after you disconnect it, change your password. Only this device will stay connected, and the old password will no longer work." to "这是在我们应用之外使用您账号连接的设备。若断开后仍重新连接，请修改密码。修改后仅保留本设备，旧密码将无法再连接。"),
        "비밀번호를 입력해 주세요." to ("Please enter your password." to "请输入密码。"),
        "새 비밀번호가 서로 다릅니다." to ("The new passwords don't match." to "两次输入的新密码不一致。"),
        "비밀번호를 바꿨습니다" to ("Password changed" to "密码已修改"),
        "다른 기기는 새 비밀번호로 다시 로그인해 주세요." to ("Sign in again on your other devices with the new password." to "请在其他设备上用新密码重新登录。"),
        "최근 비밀번호를 바꿨다면 새 비밀번호를 입력해 주세요." to ("If you recently changed your password, enter the new one." to "如果最近修改过密码，请输入新密码。"),
        "지금 비밀번호가 맞지 않습니다." to ("The current password is incorrect." to "当前密码不正确。"),
        "새 비밀번호는 4~64자, 띄어쓰기·따옴표 없이 정해 주세요." to ("The new password must be 4–64 characters with no spaces or quotes." to "新密码须为 4~64 位，不含空格和引号。"),
        "지금과 다른 비밀번호를 정해 주세요." to ("Please choose a password different from the current one." to "请设置与当前不同的密码。"),
        "잠시 후 다시 시도해 주세요." to ("Please try again in a moment." to "请稍后再试。"),
        "자동 선택이 더 잘 됩니다" to ("Auto works better" to "自动选择效果更好"),
        "지금은 {0}를 직접 골라 두셨습니다. 자동으로 두면 그때그때 가장 잘 되는 모드와 서버로 연결합니다. 자동으로 바꿀까요?" to ("You currently have {0} selected manually. With Auto, the app picks the mode and server that work best at the moment. Switch to Auto?" to "您目前手动选择了 {0}。设为自动后，应用会随时选择最合适的模式和服务器。要改为自动吗？"),
        "바꾸기" to ("Switch" to "改为自动"),
        "그대로" to ("Keep" to "保持不变"),
    )
}
