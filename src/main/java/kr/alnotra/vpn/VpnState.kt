package kr.alnotra.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** VPN 연결 공유 상태(프로세스 내 단일 소스). */
object VpnState {
    enum class Status { IDLE, CONNECTING, CONNECTED_ENGINE, CONNECTED, FAILED }

    /**
     * Only set and fail write these, and other code gets read-only views.
     */
    private val _status = MutableStateFlow(Status.IDLE)
    val status: StateFlow<Status> = _status

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error

    @Volatile var connectedAt: Long = 0L
    /** 세션 시작 시점의 누적 (수신, 송신) 바이트. */
    @Volatile var baseline: Pair<Long, Long> = 0L to 0L
    @Volatile var session: Long = 0L

    /**
     * Any non-FAILED status clears the message, while set(FAILED) keeps whatever message was
     * already there.
     */
    fun set(s: Status) {
        if (s != Status.FAILED) _error.value = ""
        _status.value = s
    }
    /**
     * The error is written before the status, so a collector that sees FAILED already reads the
     * new message.
     */
    fun fail(msg: String) { _error.value = msg; _status.value = Status.FAILED }

    /** 현재 연결 세션의 서버명. */
    @Volatile var sessionServer: String = ""
    /** 현재 연결 세션의 프로토콜 라벨. */
    @Volatile var sessionProto: String = ""
    /** 연결 시도 중인 프로토콜 라벨. */
    @Volatile var sessionProtoTrying: String = ""

    /** 최근 연결 실패가 동시접속 한도 초과 때문인지. */
    val tooMany = MutableStateFlow(false)

    /** 접속 중인 기기 수(-1 = 아직 모름). */
    val devicesOn = MutableStateFlow(-1)
    /** 동시접속 안내 상태. */
    val devNote = MutableStateFlow(0)

    @Volatile var noteAt: Long = 0L

    @Volatile var noteKey: String = ""

    @Volatile var noteSnooze: Long = 0L
}
