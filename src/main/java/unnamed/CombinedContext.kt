/*
 * Stores a coroutine context as a left-leaning chain: each node holds one element, with the rest
 * of the context on its left, and the chain ends in a plain Element. get searches from the newest
 * element to the oldest. minusKey rebuilds only the nodes it must. plus folds the added context
 * in, so a newer element replaces an older one that has the same key. equals compares node counts
 * first and then looks up each element of this in the other.
 */
package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Nodes built by plus and minusKey never get an empty left; that case collapses to the lone
 * element.
 */
class CombinedContext(val left: CoroutineContext, val element: CoroutineContext.Element) : CoroutineContext, Serializable {

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur: CombinedContext = this
        while (true) {
            // The element found nearest the right is returned, which is the most recently added
            // one for that key.
            cur.element[key]?.let { return it }
            val next = cur.left
            // At the end of the chain, the plain element gives itself for a matching key and null
            // otherwise.
            if (next !is CombinedContext) return next[key]
            cur = next
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is CombinedContext) {
                // Both counts start at 2 because the last node holds two elements: its own and its
                // plain left. Different counts mean the contexts are unequal.
                var otherSize = 2
                var otherCursor: CombinedContext? = other
                var thisSize = 2

                while (true) {
                    otherCursor = otherCursor!!.left as? CombinedContext
                    if (otherCursor == null) {
                        var thisCursor: CombinedContext? = this

                        while (true) {
                            thisCursor = thisCursor!!.left as? CombinedContext
                            if (thisCursor == null) {
                                if (thisSize == otherSize) {
                                    var thisContainsOther = false
                                    var cursor: CombinedContext = this

                                    while (true) {
                                        val current = cursor.element
                                        // The first element that is missing from the other
                                        // context, or differs there, ends the check with false.
                                        if (other[current.key] != current) {
                                            thisContainsOther = false
                                            break
                                        }

                                        val next = cursor.left
                                        if (next !is CombinedContext) {
                                            // The cast relies on the end of the chain always being
                                            // a plain Element.
                                            val last = next as CoroutineContext.Element
                                            // Since the counts match and keys are unique, finding
                                            // every element makes the contexts equal whatever
                                            // their order. Example: [A, B] equals [B, A].
                                            thisContainsOther = other[last.key] == last
                                            break
                                        }

                                        cursor = next
                                    }

                                    if (thisContainsOther) {
                                        return true
                                    }
                                }

                                return false
                            }

                            ++thisSize
                        }
                    }

                    ++otherSize
                }
            } else {
                return false
            }
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        // A sum does not depend on order, which fits an equals that ignores order.
        return this.left.hashCode() + this.element.hashCode()
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        val current = element[key]
        val next = left
        // Dropping this node's element leaves just the left side.
        if (current != null) return next
        val newLeft = next.minusKey(key)
        return when {
            // An unchanged left returns this without building a new node, and an emptied left
            // leaves only the element.
            newLeft === next -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        // The left is folded first, so elements are visited from oldest to newest.
        return operation(left.fold(initial, operation), element)
    }

    override fun toString(): String {
        // Example: a chain of A then B prints "[A, B]".
        return "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
    }

    override fun plus(context: CoroutineContext): CoroutineContext {
        // Adding the empty context returns this unchanged. Example: [A(k1), B(k2)] plus C(k1)
        // removes A, leaving B, and then gives [B, C].
        return if (context === EmptyCoroutineContext) this else context
            .fold<CoroutineContext>(this) { acc, element ->
                // The element replaces any element of the accumulated context under the same key.
                val rest = acc.minusKey(element.key)
                if (rest === EmptyCoroutineContext) element else CombinedContext(rest, element)
            }
    }
}
