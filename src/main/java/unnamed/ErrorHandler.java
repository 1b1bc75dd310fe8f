package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Handles the throwable a job completed with; as a completion handler, a Job passes it the cause. */
public interface ErrorHandler extends Function1<Throwable, Unit> {
    void onError(Throwable th);

    @Override
    default Unit invoke(Throwable th) {
        onError(th);
        return Unit.INSTANCE;
    }
}
