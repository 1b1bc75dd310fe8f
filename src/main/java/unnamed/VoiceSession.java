package unnamed;

import android.content.Context;
import android.service.voice.VoiceInteractionSession;

/** The assistant session TcInteractionSessionService opens; it shows no UI of its own. */
public final class VoiceSession extends VoiceInteractionSession {
    public VoiceSession(Context context) {
        super(context);
    }
}
