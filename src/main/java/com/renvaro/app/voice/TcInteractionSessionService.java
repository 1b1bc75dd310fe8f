package com.renvaro.app.voice;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import unnamed.VoiceSession;

/** Cria uma {@link VoiceSession} a cada nova sessão do assistente. */
public final class TcInteractionSessionService extends VoiceInteractionSessionService {
    @Override
    public final VoiceInteractionSession onNewSession(Bundle args) {
        return new VoiceSession(this);
    }
}
