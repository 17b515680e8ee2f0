// Stand-in for the Baidu speech dialog that answers com.baidu.action.RECOGNIZE_SPEECH: no recogniser here, so it returns no result.
package com.baidu.speech;

import android.app.Activity;
import android.os.Bundle;

public class RecognizeSpeechActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
