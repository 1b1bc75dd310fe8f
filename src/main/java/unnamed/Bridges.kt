package unnamed

import java.util.concurrent.Executor

/** Takes text messages. */
fun interface TextSink {
    fun send(text: String)
}

/** Passes each text on through [executor], as the ProxyTask of [kind]; a failing send is dropped. */
abstract class TextBridge(private val executor: Executor, private val kind: Int) : TextSink {
    override fun send(text: String) = executor.execute(ProxyTask(this, kind, text))
}

class ClientBridge(@JvmField val delegate: TextSink, executor: Executor) : TextBridge(executor, 2)

class ServerBridge(@JvmField val peer: TextSink, executor: Executor) : TextBridge(executor, 3)

class ControlBridge(@JvmField val peer: TextSink, executor: Executor) : TextBridge(executor, 4)
