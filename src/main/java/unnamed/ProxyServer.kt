package unnamed

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * HTTP proxy of the hotspot on host:port: each request (CONNECT or plain) goes out through the
 * SOCKS port [portProvider] gives (accept loop ProxyTask 11, one client ProxyTask 12).
 */
class ProxyServer(@JvmField val host: String, @JvmField val portProvider: () -> Int) {
    /** The listening socket; null once closed, which ends the accept loop. */
    @JvmField @Volatile var serverSocket: ServerSocket? = null
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool(NumberedThreadFactory(1))

    /** Binds host:port and starts the accept loop; false when the port cannot be bound. */
    fun bind(port: Int): Boolean {
        val ss = ServerSocket()
        try {
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(host, port), 50)
        } catch (e: Exception) {
            try { ss.close() } catch (ignored: Exception) {}
            return false
        }
        serverSocket = ss
        Thread(ProxyTask(this, 11, ss), "TcHotSpot-accept").apply { isDaemon = true }.start()
        return true
    }

    fun close() {
        val ss = serverSocket
        serverSocket = null
        try { ss?.close() } catch (ignored: Exception) {}
        executor.shutdownNow()
    }

    /** Copies both ways until one side ends: remote to client on a worker, client to remote here. */
    fun pipe(client: Socket, remote: Socket) {
        executor.execute(ProxyTask(remote, 10, client))
        ProxyTask(client, 10, remote).run()
    }
}
