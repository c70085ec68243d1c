/* Stand-in for an auth page of the one-key (operator) login SDK; this machine never shows it. */
package com.chuanglan.shanyan_sdk.view;

import android.app.Activity;
import android.widget.Button;

public class ShanYanOneKeyActivity extends Activity {
    private Button e;
}
