package unnamed

import java.lang.ref.WeakReference

/** Registry of the live [RegistryListener]s, held weakly, and the state they apply. */
abstract class ListenerRegistry {
    companion object {
        @JvmField @Volatile var state = 0
        @JvmField val lock = Any()
        @JvmField val listeners = KeySetView(IndexedMap())
    }
}

/** Registers itself on creation; [applyState] takes the registry's current state. */
class RegistryListener : ListenerRegistry() {
    @Volatile var appliedState = 0

    init {
        synchronized(lock) { listeners.map.add(WeakReference(this)) }
    }

    fun applyState(recreate: Boolean, force: Boolean): Boolean {
        val changed = appliedState != state
        appliedState = state
        return changed || force
    }
}
