package unnamed

import java.io.Serializable

class O5(val left: n7, val element: l7) : n7, Serializable {

    override fun d(key: m7): l7? {
        var cur: O5 = this
        while (true) {
            cur.element.d(key)?.let { return it }
            val next = cur.left
            if (next !is O5) return next.d(key)
            cur = next
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is O5) {
                var otherSize = 2
                var otherCursor: O5? = other
                var thisSize = 2

                while (true) {
                    otherCursor = otherCursor!!.left as? O5
                    if (otherCursor == null) {
                        var thisCursor: O5? = this

                        while (true) {
                            thisCursor = thisCursor!!.left as? O5
                            if (thisCursor == null) {
                                if (thisSize == otherSize) {
                                    var thisContainsOther = false
                                    var cursor: O5 = this

                                    while (true) {
                                        val current = cursor.element
                                        if (other.d(current.key) != current) {
                                            thisContainsOther = false
                                            break
                                        }

                                        val next = cursor.left
                                        if (next !is O5) {
                                            val last = next as l7
                                            thisContainsOther = other.d(last.key) == last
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
        return this.left.hashCode() + this.element.hashCode()
    }

    override fun r(key: m7): n7 {
        val current = element.d(key)
        val next = left
        if (current != null) return next
        val newLeft = next.r(key)
        return when {
            newLeft === next -> this
            newLeft === P9.b -> element
            else -> O5(newLeft, element)
        }
    }

    override fun t(initial: Any?, operation: Wb): Any? {
        return operation.d(left.t(initial, operation), element)
    }

    override fun toString(): String {
        return "[" + (this.t("", N5.d) as String) + "]"
    }

    override fun x(context: n7): n7 {
        return if (context === P9.b) this else context
            .t(this, N5.e) as n7
    }
}
