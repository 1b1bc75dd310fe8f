package unnamed;

/** A completion callback: invoke takes the Throwable the job completed with, or null. */
public interface CompletionLambda extends UnaryFunction {
}
