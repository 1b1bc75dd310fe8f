/*
 * Wraps a file operation as a one-argument function: invoke unboxes its Number argument to an int
 * and passes it to AppCore.runFileTask with the stored file, the two strings and the current name.
 */
package unnamed;

import java.io.File;

public final class FileTask extends BaseLambda implements UnaryFunction {
    public final int kind;
    public final File file;
    public final ValueRef nameRef;
    public final String first;
    public final String second;

    public FileTask(File file, ValueRef nameRef, String first, String second, int kind) {
        super(1);
        this.kind = kind;
        this.file = file;
        this.nameRef = nameRef;
        this.first = first;
        this.second = second;
    }

    @Override // unnamed.UnaryFunction
    public final Object invoke(Object argument) {
        int intValue = ((Number) argument).intValue();
        switch (this.kind) {
            case 0:
                // nameRef.value is read at call time, so a name set after construction is the one
                // used; both branches make the same call.
                return AppCore.runFileTask(this.file, (String) this.nameRef.value, this.first, this.second, intValue);
            default:
                return AppCore.runFileTask(this.file, (String) this.nameRef.value, this.first, this.second, intValue);
        }
    }
}
