/*
 * Wraps a delegate SSLSocketFactory so each socket is TLS layered over a plain connection and is
 * named by the configured serverName rather than by the caller's host. Every createSocket overload
 * funnels into the layered one. That overload builds the socket through the delegate, then
 * replaces its server name list with a single entry derived from serverName.
 */
package unnamed

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * SSLSocketFactory that sets SNI (TLS server_name extension) to the provided hostname.
 * Every SSL socket it creates gets the configured hostname as its server name
 * via SSLParameters before the handshake starts.
 */
class SniSocketFactory(delegate: SSLSocketFactory, serverName: String, mode: Int) : SSLSocketFactory() {
    private val mode = mode
    private val serverName = serverName
    private val socketFactory = delegate
    override fun getDefaultCipherSuites(): Array<String> = socketFactory.getDefaultCipherSuites()
    override fun getSupportedCipherSuites(): Array<String> = socketFactory.getSupportedCipherSuites()
    override fun createSocket(host: String, port: Int): Socket = createSocket(Socket(InetSocketAddress(host, port).address, port), serverName, port, true)
    /**
     * The local address and port are dropped, and the connection is made through the two-argument
     * overload.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = createSocket(host, port)
    override fun createSocket(address: InetAddress, port: Int): Socket = createSocket(Socket(address, port), serverName, port, true)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = createSocket(address, port)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // The host argument is ignored, and serverName is passed to the delegate instead.
        val socket = socketFactory.createSocket(s, serverName, port, autoClose) as SSLSocket
        val params = socket.getSSLParameters()
        ForegroundHelper.prepare()
        params.setServerNames(CoreHelpers.singletonListOf(ForegroundHelper.hostNames(serverName)))
        // SSLParameters is a copy, so the new server name takes effect only once it is set back,
        // before the handshake.
        socket.setSSLParameters(params)
        return socket
    }
}
