/* Stand-in for an auth page of the one-key (operator) login SDK; this machine never shows it. */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.view.View;

public class GenLoginAuthActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
    }
}
