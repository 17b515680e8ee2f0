// Stand-in for the Baidu speech recognition service (com.baidu.speech.VoiceRecognitionService): no recogniser here, so every listen ends in an error.
package com.baidu.speech;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Log;

public class VoiceRecognitionService extends RecognitionService {
    private static final String TAG = "VoiceRecognition";

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            listener.error(SpeechRecognizer.ERROR_CLIENT);
        } catch (RemoteException e) {
            Log.w(TAG, "recogniser client gone", e);
        }
    }

    /**
     * Stop and cancel do nothing here; the Baidu service ends its running recording on them.
     */
    @Override
    protected void onStopListening(Callback listener) {
    }

    @Override
    protected void onCancel(Callback listener) {
    }
}
