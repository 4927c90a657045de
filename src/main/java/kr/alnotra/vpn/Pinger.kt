package kr.alnotra.vpn

import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// Round-trip latency without ICMP privileges: time a TCP handshake to port 443
// (then 80 as a fallback); the system `ping` binary runs alongside and is used
// only if neither port answers.
object Pinger {

    private val re = Regex("time[=<]([0-9.]+) ?ms")

    // One TCP sample in ms. Any failure is a miss (null), except a refused
    // connection: it is timed like a completed handshake and counts as a hit
    // as long as it came back within the 2s timeout.
    private fun tcp(addr: InetAddress, port: Int): Int? {
        val t = System.nanoTime()
        return try {
            // A timeout throws SocketTimeoutException, not ConnectException, so it lands in the
            // generic miss below.
            Socket().use { it.connect(InetSocketAddress(addr, port), 2000) }
            ((System.nanoTime() - t) / 1_000_000).toInt()
        } catch (e: ConnectException) {
            // completed in <2s → alive. ≥2s → count as miss.
            val ms = ((System.nanoTime() - t) / 1_000_000).toInt()
            if (ms < 2000) ms else null
        } catch (e: Exception) {
            null
        }
    }

    private fun icmp(host: String): Int? = try {
        val p = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "2", host)
            .redirectErrorStream(true).start()
        // Output is read to the end before waitFor so the child never stalls on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // Matches "time=12.7 ms" or "time<1ms"; the fraction is truncated, so 12.7 gives 12. No
        // match gives null.
        re.find(out)?.groupValues?.get(1)?.toDouble()?.toInt()
    } catch (e: Exception) {
        null
    }

    // Two samples per port, keep the best.
    private fun tcpTwice(addr: InetAddress, port: Int): Int? {
        val a = tcp(addr, port) ?: return null   // dead port/host: skip retry
        // If the second sample fails, the first stands: 40 then null gives 40; 40 then 35 gives
        // 35.
        return minOf(a, tcp(addr, port) ?: a)
    }

    // Single round trip in ms, or null if unreachable.
    suspend fun once(host: String): Int? = coroutineScope {
        val addr = try {
            withContext(Dispatchers.IO) { InetAddress.getByName(host) }
        } catch (e: Exception) {
            // A name that does not resolve counts as unreachable.
            return@coroutineScope null
        }
        val p443 = async(Dispatchers.IO) { tcpTwice(addr, 443) }
        val p80 = async(Dispatchers.IO) { tcpTwice(addr, 80) }
        val p = async(Dispatchers.IO) { icmp(addr.hostAddress ?: host) }

        // A TCP answer wins and the ping is dropped; otherwise the ping decides.
        (p443.await() ?: p80.await())?.let {
            p.cancel(); return@coroutineScope it
        }
        p.await()
    }

    // Probe every host concurrently, reporting as each answers.
    suspend fun all(
        hosts: List<String>,
        each: (String, Int?) -> Unit = { _, _ -> },
    ): Map<String, Int?> = coroutineScope {
        // Duplicates are probed once; callbacks arrive in completion order, not list order.
        hosts.distinct().map { h ->
            async { h to once(h).also { each(h, it) } }
        }.awaitAll().toMap()
    }

    // Thresholds for what counts as a good or slow connection, read from UiCfg.
    val GOOD_MS: Int  get() = UiCfg.int("ping", "good_ms", 100)
    val SLOW_MS: Int  get() = UiCfg.int("ping", "slow_ms", 250)
}
