package unnamed;

/** Handles the throwable a job completed with. */
public interface ErrorHandler {
    void onError(Throwable th);
}
