/*
 * Passes any error it receives on to the supplied function, and labels itself with that function's
 * class name and an identity hex string for debugging.
 */
package unnamed;

public final class UserCompletionHandler implements ErrorHandler {
    public final UnaryFunction callback;

    public UserCompletionHandler(CompletionLambda completionLambda) {
        this.callback = completionLambda;
    }

    @Override // unnamed.ErrorHandler
    public final void onError(Throwable th) {
        this.callback.invoke(th);
    }

    @Override
    public final String toString() {
        return "InternalCompletionHandler.UserSupplied[" + this.callback.getClass().getSimpleName() + "@" + CoroutineBuilders.identityHex(this) + "]";
    }
}
