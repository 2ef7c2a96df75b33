/*
 * Confirms a placed order with a message built from the "order_no" intent extra. It offers two
 * ways back, the home text and the back icon, and both open MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and then finish this screen.
 */
package com.valtalor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class OrderConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_conf);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView textViewHome = (TextView) findViewById(R.id.textViewHome);
        assert textViewHome != null;
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the
        // task, so going home does not leave the order flow on the back stack. finish also drops
        // this screen.
        textViewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homIntent = new Intent(OrderConfirmActivity.this, MainActivity.class);
                homIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homIntent);
                finish();
            }
        });
        // getExtras() is dereferenced directly, so the launching intent must carry extras that
        // include order_no.
        String order_no = getIntent().getExtras().getString("order_no");
        TextView text_order_no = (TextView) findViewById(R.id.textOrderNO);
        assert text_order_no != null;
        text_order_no.setText("Your Order " + order_no + " has been confirmed. \nWe are working on it and will update you once its out for delivery. \n\nIn case you've changed your mind, go to My Orders for cancellations.");

        setSupportActionBar(toolbar);

        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        assert imageViewBack != null;
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homIntent = new Intent(OrderConfirmActivity.this, MainActivity.class);
                homIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homIntent);
                finish();
            }
        });
    }

}
