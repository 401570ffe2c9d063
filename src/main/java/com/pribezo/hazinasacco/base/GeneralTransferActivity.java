/*
 * Transfer menu whose three cards each open one transfer screen. onCreate inflates the layout, and
 * openOnClick wires each card id to its activity class, so adding a kind of transfer takes one
 * more openOnClick call.
 */
package com.pribezo.hazinasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pribezo.hazinasacco.R;

/**
 * Transfer menu: each card opens one kind of transfer.
 */
public class GeneralTransferActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_cash);
        openOnClick(R.id.Card_btwmyacc, FrontOfficeTransferBTNMyacc.class);
        openOnClick(R.id.Card_tootherbosaacc, FrontOfficeTransferOTHER.class);
        openOnClick(R.id.Card_tobosaacc, BackOfficeTransfer.class);
    }

    private void openOnClick(int cardId, final Class<?> screen) {
        findViewById(cardId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), screen);
                // With CLEAR_TOP, a target screen already in the task is brought forward and the
                // screens above it are closed, instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
}
