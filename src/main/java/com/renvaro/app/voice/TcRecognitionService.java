package com.renvaro.app.voice;

import android.content.Intent;
import android.speech.RecognitionService;

/** Serviço de reconhecimento mínimo: todos os callbacks são vazios. */
public final class TcRecognitionService extends RecognitionService {
    @Override
    public final void onStartListening(Intent recognizerIntent, Callback listener) { }

    @Override
    public final void onStopListening(Callback listener) { }

    @Override
    public final void onCancel(Callback listener) { }
}
