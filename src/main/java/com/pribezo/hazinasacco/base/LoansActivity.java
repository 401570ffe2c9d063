/*
 * Shows the loans menu and opens the chosen loan screen. Changevisibility maps each tapped view ID
 * to a target activity, with an image and its caption sharing one case, and starts it with
 * FLAG_ACTIVITY_CLEAR_TOP, while the toolbar's back arrow acts like the Back button.
 */
package com.pribezo.hazinasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pribezo.hazinasacco.R;

public class LoansActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loans);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.setTitle("Loans");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The back arrow closes this screen the same way the system Back button does.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }//Toolbar
    }

    /**
     * Both the icon and the label of an entry open the same screen through case fall-through, and
     * IDs not listed do nothing. With CLEAR_TOP, if the target already sits in this task's back
     * stack, the activities above it are closed and it comes to the front instead of a copy being
     * stacked on top.
     */
    public void Changevisibility(View view){

        switch (view.getId()){

            case R.id.img_eloan :
            case R.id.txt_eloan :
                Intent i = new Intent(LoansActivity.this, AdvanceActivitynew.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.img_loanquarantor :

            case R.id.txt_loanguarantor :
                Intent j = new Intent(LoansActivity.this, LoanGuarantorActivity.class);
                j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(j);
                break;

            case R.id.img_loanqurantee :
            case R.id.txt_loanguarantee:
                Intent k = new Intent(LoansActivity.this, LoanGuarantee.class);
                k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(k);
                break;
            case R.id.img_loanrepayment:
            case R.id.txtimg_loanrepayment:
                Intent l = new Intent(LoansActivity.this, LoanRepayment.class);
                l.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(l);

                break;
            case R.id.img_myloans:
            case R.id.txtmyloans:
                Intent m = new Intent(LoansActivity.this, MyLoansActivity.class);
                m.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(m);
                break;
            case R.id.txt_calc1:
            case R.id.txtmycalculator:
                Intent n = new Intent(LoansActivity.this, LnCalc.class);
                n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(n);
                break;

            default:
                break;
        }
    }
}
