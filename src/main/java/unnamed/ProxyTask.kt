/*
 * Runs one of many unrelated background jobs, chosen by the integer id, with first and second cast
 * to the types that job needs. Ids 0 to 7 are short dispatch jobs: running a queued task and then
 * advancing a serial executor, sending a string to a web view or to one of three bridge peers,
 * logging lines from a reader, scheduling a profile-install runnable, and delivering a font. Ids
 * 8, 11 and 13 are accept loops that wrap each accepted socket in a new ProxyTask with id 9, 12 or
 * 14 and submit it to the owner's executor. Those per-connection jobs perform a SOCKS5 or HTTP
 * proxy handshake and then hand the connection to a pipe or relay method, while id 10 copies a
 * single direction of a socket pair.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.HandlerCompat
import androidx.profileinstaller.ProfileInstallerInitializer
import com.jcraft.jsch.ChannelDirectTCPIP
import com.renvaro.app.MainActivity
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.Random
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max

/**
 * Each id expects fixed runtime types for first and second. A mismatched pair fails with
 * ClassCastException inside run, so every place that creates a task must follow the branch table
 * below. The else branch handles id 14 and any other id.
 */
class ProxyTask(val first: Any?, val id: Int, val second: Any?) : Runnable {

    override fun run() {
        when (id) {
            0 -> {
                val c = first as SerialExecutor
                val task = second as Runnable
                try {
                    task.run()
                } finally {
                    // The finally block calls scheduleNext even when the task throws, so one
                    // failing task cannot stall the serial queue behind it.
                    c.scheduleNext()
                }
            }

            1 -> {
                val c = first as MainActivity
                val d = second as String
                try {
                    // If webView is null this does nothing. Any exception from evaluation is
                    // swallowed.
                    c.webView?.evaluateJavascript(d, null)
                } catch (ignored: Exception) {
                }
            }

            2 -> {
                val c = first as ClientBridge
                val d = second as String
                try {
                    c.delegate.send(d)
                } catch (ignored: Exception) {
                }
            }

            3 -> {
                val c = first as ServerBridge
                val d = second as String
                try {
                    c.peer.send(d)
                } catch (ignored: Exception) {
                }
            }

            4 -> {
                val c = first as ControlBridge
                val d = second as String
                try {
                    c.peer.send(d)
                } catch (ignored: Exception) {
                }
            }

            5 -> {
                val c = first as BufferedReader
                val d = second as String
                try {
                    var line: String? = c.readLine()
                    while (line != null) {
                        // Blank lines are skipped and every other line is logged with d as its
                        // prefix. The loop ends at end of stream or on any Throwable.
                        if (!line.isBlank()) AppLog.log(d + line)
                        line = c.readLine()
                    }
                } catch (ignored: Throwable) {
                }
            }

            6 -> {
                first as ProfileInstallerInitializer
                val context = second as Context
                // On API 28 and above, createAsync makes a handler whose messages are
                // asynchronous. Older versions fall back to a plain main-looper handler.
                val handler = if (Build.VERSION.SDK_INT >= 28)
                    HandlerCompat.createAsync(Looper.getMainLooper())
                else
                    Handler(Looper.getMainLooper())
                // nextInt(1000) returns 0 to 999, so the delay ranges from 5000 to 5999 ms. For
                // example, a draw of 250 posts the runnable after 5250 ms.
                val jitterMax = Random().nextInt(max(1000, 1))
                val delay = 5000 + jitterMax
                handler.postDelayed(ProfileInstallRunnable(context, 1), delay.toLong())
            }

            7 -> {
                val c = first as ResourcesCompat.FontCallback
                val tf = second as Typeface
                c.onFontRetrieved(tf)
            }

            8 -> {
                val c = first as DnsBridge
                val ss = second as ServerSocket
                // running is checked only between accepts. A blocked accept ends only when it
                // throws, and that throw breaks the loop.
                while (c.running.get()) {
                    val client: Socket
                    try {
                        client = ss.accept()
                    } catch (e: IOException) {
                        break
                    }
                    try {
                        // If the executor rejects the task, the accepted client is closed so the
                        // socket is not left open.
                        c.executor.execute(ProxyTask(c, 9, client))
                    } catch (e: RejectedExecutionException) {
                        try {
                            client.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }

            9 -> {
                val c = first as DnsBridge
                val client = second as Socket
                var socksSock: Socket? = null
                try {
                    client.tcpNoDelay = true
                    socksSock = Socket()
                    // Connects to the SOCKS server on c.port with a 10 second timeout.
                    socksSock.connect(InetSocketAddress("", c.port), 10_000)
                    socksSock.tcpNoDelay = true

                    val socksIn = socksSock.getInputStream()
                    val socksOut = socksSock.getOutputStream()

                    // SOCKS5 greeting
                    socksOut.write(byteArrayOf(5, 1, 0))
                    socksOut.flush()

                    // The server must answer version 5 with method 0 (no authentication). Any
                    // other answer closes both sockets.
                    val authResp = ByteArray(2)
                    DnsBridge.readFully(socksIn, authResp)
                    if (authResp[0] != 5.toByte() || authResp[1] != 0.toByte()) {
                        client.close()
                        socksSock.close()
                        return
                    }

                    // SOCKS5 CONNECT request to the configured host, port 53
                    val hostBytes = c.host.toByteArray(Charsets.UTF_8)
                    val req = ByteArrayOutputStream()
                    // VER 5, CMD 1 (CONNECT), RSV 0, ATYP 3 (domain name). Then come a length
                    // byte, the host bytes, and the port as two big-endian bytes, 0 and 53.
                    req.write(byteArrayOf(5, 1, 0, 3))
                    req.write(hostBytes.size)
                    req.write(hostBytes)
                    req.write(0)
                    req.write(53) // port 53
                    socksOut.write(req.toByteArray())
                    socksOut.flush()

                    // SOCKS5 reply header
                    val resp4 = ByteArray(4)
                    DnsBridge.readFully(socksIn, resp4)
                    // Byte 1 of the reply is the status, and only 0 means success.
                    if (resp4[1] != 0.toByte()) {
                        client.close()
                        socksSock.close()
                        return
                    }
                    // skip bound address
                    val bndAddrLen: Int = when (resp4[3].toInt()) {
                        1 -> 6  // ipv4 4 + port 2
                        4 -> 18 // ipv6 16 + port 2
                        3 -> socksIn.read() + 2
                        else -> 0
                    }
                    if (bndAddrLen > 0) {
                        DnsBridge.readFully(socksIn, ByteArray(bndAddrLen))
                    }

                    DnsBridge.pipe(client, socksSock)
                } catch (e: Exception) {
                    // Any failure during the handshake or the pipe closes both sockets.
                    try {
                        client.close()
                    } catch (ignored: Exception) {
                    }
                    if (socksSock != null) {
                        try {
                            socksSock.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }

            // Copies c to d in a single direction. On end of stream or on error, only d is closed
            // here, not c.
            10 -> {
                val c = first as Socket
                val d = second as Socket
                try {
                    val buf = ByteArray(4096)
                    while (true) {
                        // Each read returns up to 4096 bytes. The flush after every chunk forwards
                        // the data immediately instead of waiting for a full buffer.
                        val n = c.getInputStream().read(buf)
                        if (n == -1) break
                        d.getOutputStream().write(buf, 0, n)
                        d.getOutputStream().flush()
                    }
                } catch (ignored: Exception) {
                } finally {
                    try {
                        d.close()
                    } catch (ignored: Exception) {
                    }
                }
            }

            11 -> {
                val c = first as ProxyServer
                val ss = second as ServerSocket
                // The loop stops once serverSocket is null or accept throws.
                while (c.serverSocket != null) {
                    val client: Socket
                    try {
                        client = ss.accept()
                    } catch (e: Exception) {
                        break
                    }
                    try {
                        c.executor.execute(ProxyTask(c, 12, client))
                    } catch (e: RejectedExecutionException) {
                        try {
                            client.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }

            12 -> {
                val c = first as ProxyServer
                val client = second as Socket
                var socksSock: Socket? = null
                try {
                    client.tcpNoDelay = true
                    val clientIn = client.getInputStream()
                    // upper bound on the request header read
                    val MAX_HEADER = 16384
                    val headerBytes = StringBuilder()
                    // Bytes are read one at a time and reading stops as soon as the blank line
                    // ending the headers appears, so no body bytes are taken from the stream
                    // before piping. Each byte becomes a char in the range 0 to 255, which the
                    // ISO_8859_1 encoding below turns back into the same byte.
                    while (headerBytes.length < MAX_HEADER) {
                        val b = clientIn.read()
                        if (b < 0) break
                        headerBytes.append(b.toChar())
                        if (headerBytes.length >= 4) {
                            if (headerBytes.contains("\r\n\r\n")) break
                        }
                    }
                    // lines() also splits on CRLF, and trim removes leftover whitespace from the
                    // request line.
                    val firstLine = headerBytes.lines().firstOrNull()?.trim() ?: ""
                    if (firstLine.isBlank()) { client.close(); return }
                    val parts = firstLine.split(" ")
                    if (parts.size < 2) { client.close(); return }
                    val method = parts[0].uppercase(Locale.ROOT)
                    val targetHostPort: Pair<String, Int>
                    if (method == "CONNECT") {
                        // CONNECT host:port HTTP/1.1
                        val hp = parts[1].split(":")
                        // "CONNECT host:8443" gives (host, 8443). With no port or a non-numeric
                        // port, the target is port 443.
                        targetHostPort = hp[0] to (hp.getOrNull(1)?.toIntOrNull() ?: 443)
                    } else {
                        // GET http://host:port/path HTTP/1.1
                        val uri = URI(parts[1])
                        targetHostPort = (uri.host ?: "") to (if (uri.port > 0) uri.port else 80)
                    }
                    val (targetHost, targetPort) = targetHostPort
                    if (targetHost.isBlank()) { client.close(); return }
                    // portProvider is read for every connection, and a value outside 1 to 65535
                    // closes the client.
                    val socksPort = c.portProvider()
                    if (socksPort !in 1..65535) { client.close(); return }
                    // createUnresolved passes the hostname to the SOCKS server unresolved instead
                    // of resolving it locally. The connect times out after 15 seconds.
                    socksSock = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort)))
                    socksSock.tcpNoDelay = true
                    socksSock.connect(
                        InetSocketAddress.createUnresolved(targetHost, targetPort),
                        15_000
                    )
                    val clientOut = client.getOutputStream()
                    if (method == "CONNECT") {
                        // A CONNECT client gets a 200 response and then a raw tunnel. For other
                        // methods, the headers already read are forwarded unchanged, request line
                        // included.
                        clientOut.write("HTTP/1.1 200 OK\r\nProxy-Agent: SampleProxy\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
                        clientOut.flush()
                    } else {
                        // Forward the already-read HTTP request headers
                        socksSock.getOutputStream().write(headerBytes.toString().toByteArray(Charsets.ISO_8859_1))
                        socksSock.getOutputStream().flush()
                    }
                    c.pipe(client, socksSock)
                } catch (e: Exception) {
                    try {
                        client.close()
                    } catch (ignored: Exception) {
                    }
                    if (socksSock != null) {
                        try {
                            socksSock.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }

            13 -> {
                val c = first as Socks5Server
                val ss = second as ServerSocket
                // The loop ends when running is false or accept throws, as in the id 8 loop.
                while (c.running.get()) {
                    val client: Socket
                    try {
                        client = ss.accept()
                    } catch (e: IOException) {
                        break
                    }
                    try {
                        c.executor.execute(ProxyTask(c, 14, client))
                    } catch (e: RejectedExecutionException) {
                        try {
                            client.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }

            else -> {
                val c = first as Socks5Server
                val client = second as Socket
                try {
                    client.tcpNoDelay = true
                    val cIn = client.getInputStream()
                    val cOut = client.getOutputStream()

                    // SOCKS5 greeting: VER NMETHODS METHOD...
                    val ver = cIn.read()
                    if (ver != 5) { client.close(); return }
                    // The client's method list is read and discarded, and method 0 is always
                    // selected. If the stream ends here, read returns -1, ByteArray(-1) throws,
                    // and the outer catch closes the client.
                    val nMethods = cIn.read()
                    Socks5Server.readFully(cIn, ByteArray(nMethods))
                    // method selection reply
                    cOut.write(byteArrayOf(5, 0))
                    cOut.flush()

                    // SOCKS5 CONNECT request: VER CMD RSV ATYP DST.ADDR DST.PORT
                    val reqVer = cIn.read()
                    val cmd    = cIn.read()
                    /* rsv */    cIn.read()
                    val atyp   = cIn.read()

                    if (reqVer != 5 || cmd != 1) { // only CONNECT supported
                        // Every reply is 10 bytes: VER, REP, RSV, ATYP 1, four zero address bytes
                        // and two zero port bytes. REP 7 means command not supported.
                        cOut.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); cOut.flush()
                        client.close(); return
                    }

                    // An unknown ATYP is answered with REP 8 (address type not supported).
                    val destHost: String = when (atyp) {
                        1 -> { // IPv4
                            val ipBytes = ByteArray(4)
                            Socks5Server.readFully(cIn, ipBytes)
                            // A literal address needs no lookup. The fallback builds dotted
                            // decimal, masking with 0xFF so that signed bytes print as 0 to 255.
                            InetAddress.getByAddress(ipBytes).hostAddress
                                ?: ipBytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
                        }
                        3 -> { // domain
                            val len = cIn.read()
                            val domainBytes = ByteArray(len)
                            Socks5Server.readFully(cIn, domainBytes)
                            String(domainBytes, Charsets.UTF_8)
                        }
                        4 -> { // IPv6
                            val ipBytes = ByteArray(16)
                            Socks5Server.readFully(cIn, ipBytes)
                            InetAddress.getByAddress(ipBytes).hostAddress ?: "::"
                        }
                        else -> { cOut.write(byteArrayOf(5, 8, 0, 1, 0, 0, 0, 0, 0, 0)); cOut.flush(); client.close(); return }
                    }
                    val portBytes = ByteArray(2)
                    Socks5Server.readFully(cIn, portBytes)
                    // The port is big-endian, so the bytes 0x01 and 0xBB give 443.
                    val destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)

                    AppLog.log("SOCKS5: CONNECT $destHost:$destPort - abrindo channel direct-tcpip")

                    // Open an SSH direct-tcpip channel to destHost:destPort
                    val channel = try {
                        // A failure to open the channel is answered with REP 1 (general failure).
                        // A failure in connect is answered with REP 5 (connection refused).
                        val ch = c.session.openChannel("direct-tcpip") as ChannelDirectTCPIP
                        ch.setHost(destHost)
                        ch.setPort(destPort)
                        ch
                    } catch (e: Exception) {
                        AppLog.log("SOCKS5: openChannel falhou: ${e.javaClass.simpleName}: ${e.message}")
                        cOut.write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0)); cOut.flush(); client.close(); return
                    }
                    val chIn  = channel.getInputStream()
                    val chOut = channel.getOutputStream()
                    try {
                        val t0 = System.currentTimeMillis()
                        channel.connect(15_000)
                        AppLog.log("SOCKS5: channel.connect OK em ${System.currentTimeMillis()-t0} ms ($destHost:$destPort)")
                    } catch (e: Exception) {
                        AppLog.log("SOCKS5: channel.connect falhou ($destHost:$destPort): ${e.javaClass.simpleName}: ${e.message}")
                        cOut.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); cOut.flush(); client.close(); return
                    }

                    // Send success response; if the client is gone the channel is closed too
                    try {
                        // The success reply carries a zero bound address and port.
                        cOut.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                        cOut.flush()
                    } catch (e: Exception) {
                        // The channel is disconnected and the exception is rethrown, so the outer
                        // catch also closes the client.
                        channel.disconnect(); throw e
                    }

                    // From here on, relay carries the data between the client socket and the SSH
                    // channel streams.
                    Socks5Server.relay(client, channel, chIn, chOut)
                } catch (e: Exception) {
                    try {
                        client.close()
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }
}
