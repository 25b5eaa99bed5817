/*
 * Stand-in for React Native's ReactActivity. React Native is a JavaScript engine and renderer that
 * can't run here: this Activity shows, as its content, the name of the component that React
 * Native would render.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {

    /**
     * Abstract here; React Native's version returns null unless overridden.
     */
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView root = new TextView(this);
        root.setText(getMainComponentName());
        setContentView(root);
    }
}
