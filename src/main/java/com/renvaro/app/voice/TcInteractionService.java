package com.renvaro.app.voice;

import android.service.voice.VoiceInteractionService;

/** Serviço de assistente de voz; guarda a instância ativa enquanto está pronta. */
public final class TcInteractionService extends VoiceInteractionService {
    public static volatile TcInteractionService instance = null;

    @Override
    public final void onReady() {
        super.onReady();
        instance = this;
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
