package unnamed

import java.io.File

/** Joins, sets and sorts as Kotlin's collection functions do. */
object SetUtils {
    @JvmStatic
    fun join(items: Iterable<*>, separator: CharSequence, prefix: Any?, postfix: Any?, transform: Any?, mask: Int): String =
        items.joinToString(separator)

    @JvmStatic fun toSet(items: Iterable<*>): Set<Any?> = items.toSet()

    @JvmStatic fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)
}

object ListUtil {
    @JvmStatic fun listOf(values: Array<out Any?>): List<Any?> = values.asList()
}

object CollectionUtil {
    /** The size of a collection, else 10: a capacity for a list built from the items. */
    @JvmStatic fun sizeOrDefault(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}

object MutableLists {
    @JvmStatic fun addAll(target: MutableCollection<in Any?>, items: Iterable<*>): Boolean = target.addAll(items)
}

/** The one empty list. */
object EmptyLists : AbstractList<Any?>(), RandomAccess {
    override val size: Int get() = 0
    override fun get(index: Int): Any? = throw IndexOutOfBoundsException("Empty list has no element at $index")
}

/** A collection over an array, for copying it into a list. */
class ArrayWrapper(private val values: Array<out Any?>, private val isVarargs: Boolean) : AbstractCollection<Any?>() {
    override val size: Int get() = values.size
    override fun iterator(): Iterator<Any?> = values.iterator()
}

class HostPortPair<A, B>(@JvmField val host: A, @JvmField val port: B)

/** The files under a folder. */
class DirectoryWalk(@JvmField val root: File)

/** Iterates a [DirectoryWalk], each folder's children before the folder. */
class DirectoryWalkIterator(walk: DirectoryWalk) : Iterator<File> by walk.root.walkBottomUp().iterator()
