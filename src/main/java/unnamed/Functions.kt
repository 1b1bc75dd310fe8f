package unnamed

/** A Java-callable `() -> Any?`. */
interface NullaryFunction : Function0<Any?>

/** Second name of [NullaryFunction] for tasks that return a result. */
interface ResultTask : NullaryFunction

/** A Java-callable `(Any?) -> Any?`. */
interface UnaryFunction : Function1<Any?, Any?>

/** Base of the numbered lambda classes; [arity] is the number of arguments invoke takes. */
abstract class BaseLambda(@JvmField val arity: Int)

/** Second name of [BaseLambda]. */
abstract class BaseTask(arity: Int) : BaseLambda(arity)

/** A mutable holder read at call time. */
class ValueRef {
    @JvmField var value: Any? = null
}
