package com.optimizely.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.optimizely.Optimizely;
import com.optimizely.Variable.LiveVariable;

/**
 * An app screen that starts the SDK and uses it: a live variable names the buy button, which has an
 * Optimizely id for visual changes and tap goals, and a tap tracks the "purchase" event.
 */
public class ExampleActivity extends Activity {
    static final String API_TOKEN = "abc~123";

    Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buyButton = new Button(this);
        // The id is given before startOptimizely, which runs last in onCreate.
        Optimizely.setOptimizelyId("buyButton", buyButton);
        // The button shows the variable's current value, or "Purchase" if it has none; the
        // callback renames it on each later change.
        buyButton.setText(Optimizely.stringForKey("buttonText", "Purchase", new LiveVariable.Callback<String>() {
            @Override
            public void onChange(String variableKey, String newValue) {
                buyButton.setText(newValue);
            }
        }).get());
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Optimizely.trackEvent("purchase");
            }
        });
        setContentView(buyButton);
        // Runs only after the button has its id, text and click listener.
        Optimizely.startOptimizely(API_TOKEN, getApplication());
    }
}
