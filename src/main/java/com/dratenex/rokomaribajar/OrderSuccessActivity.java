/*
 * Shows the order id passed in the intent, with actions to copy it, return to the home screen or
 * open the order list, each navigation finishing this screen.
 */
package com.dratenex.rokomaribajar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown after a placed order. CheckoutActivity starts it with the order id in "order_id" and
 * clears the task, so both ways on start a fresh screen rather than going back.
 */
public class OrderSuccessActivity extends AppCompatActivity {

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);

        orderId = getIntent().getStringExtra("order_id");
        // A missing extra becomes an empty string, so the label shows just "#" and copy puts empty
        // text rather than null on the clipboard.
        if (orderId == null) orderId = "";

        TextView tvOrderId = findViewById(R.id.tvOrderId);
        View btnCopy = findViewById(R.id.btnCopyOrderId);
        View btnContinue = findViewById(R.id.btnContinueShopping);
        View btnTrack = findViewById(R.id.btnTrackOrder);

        tvOrderId.setText("#" + orderId);

        btnCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The label "Order ID" describes the clip; only orderId is copied.
            clipboard.setPrimaryClip(ClipData.newPlainText("Order ID", orderId));
            Toast.makeText(this, "Order ID Copied", Toast.LENGTH_SHORT).show();
        });

        btnContinue.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task leaves MainActivity as the only activity, so Back cannot return to
            // checkout or to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        btnTrack.setOnClickListener(v -> {
            // Started on top of the current task without clearing it, so Back from the order list
            // goes to whatever lies below this finished screen.
            Intent intent = new Intent(this, OrdersActivity.class);
            startActivity(intent);
            finish();
        });
    }
}
