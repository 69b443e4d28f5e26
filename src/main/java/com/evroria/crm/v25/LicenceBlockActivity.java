/*
 * Shows a full-screen block built in code, with a fixed title, a message and code taken from
 * intent extras, and a button that closes the whole task. onCreate builds the views and fills them
 * from the launching intent. onNewIntent refills the same views when the activity is brought back
 * with a new intent.
 */
package com.evroria.crm.v25;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Blocking screen opened by V25State.onBlocked for licence codes other than read_only.
 * Shows the server's message; the only way on is to close the app.
 */
public class LicenceBlockActivity extends AppCompatActivity {

    /**
     * Kept as fields so that show can refill them on every new intent without rebuilding the
     * layout.
     */
    private TextView tvMessage;
    private TextView tvCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 24 dp to pixels, so at density 2.0 the padding is 48 px and the message gets 24
        // px above and below.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Access paused");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        tvMessage = new TextView(this);
        tvMessage.setTextSize(16);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(tvMessage);

        tvCode = new TextView(this);
        tvCode.setTextSize(12);
        tvCode.setGravity(Gravity.CENTER);
        root.addView(tvCode);

        Button close = new Button(this);
        close.setText("Close app");
        // finishAffinity finishes this activity and every activity below it in the task that
        // shares its affinity.
        close.setOnClickListener(v -> finishAffinity());
        root.addView(close);

        setContentView(root);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent rather than the one the
        // activity was first created with.
        setIntent(intent);
        show(intent);
    }

    private void show(Intent i) {
        // A null intent or a missing extra gives null, and the message then falls back to the
        // built-in text.
        String msg = i == null ? null : i.getStringExtra("message");
        String code = i == null ? null : i.getStringExtra("code");
        tvMessage.setText(msg == null || msg.isEmpty()
                ? "This company's licence does not allow using the app right now. Please contact your admin."
                : msg);
        // With no code, or an empty one, the line is blank rather than showing a bare "Code: ".
        tvCode.setText(code == null || code.isEmpty() ? "" : "Code: " + code);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app instead of returning to the blocked screens.
        moveTaskToBack(true);
    }
}
