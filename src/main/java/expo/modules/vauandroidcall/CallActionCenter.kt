package expo.modules.vauandroidcall

/**
 * Passes call action events to at most one attached sink. While nothing is attached, it holds one
 * pending event for consumePending to take later. A shared lock guards the sink and pending
 * fields.
 */
object CallActionCenter {
    private val lock = Any()
    @Volatile
    private var eventSink: ((CallActionEvent) -> Unit)? = null
    private var pending: CallActionEvent? = null
    @Volatile
    var hostResumed = false

    fun attach(sink: (CallActionEvent) -> Unit) {
        synchronized(lock) {
            eventSink = sink
        }
    }

    fun detach() {
        synchronized(lock) {
            eventSink = null
        }
    }

    fun deliver(event: CallActionEvent) {
        val sink = synchronized(lock) {
            val attached = eventSink
            // With no sink, a new event replaces the pending one; a duplicate is kept only if
            // nothing is pending yet.
            if (attached == null && (!event.duplicate || pending == null)) {
                pending = event
            }
            attached
        }
        // The sink is called outside the lock, with the sink taken while the lock was held.
        sink?.invoke(event)
    }

    fun consumePending(): CallActionEvent? = synchronized(lock) {
        pending.also { pending = null }
    }
}
