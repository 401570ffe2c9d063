/*
 * Shows a bottom navigation bar whose item selection replaces the text of one message view with a
 * matching string resource. The listener is attached in onCreate after the view is looked up, so
 * mTextMessage is set before any selection arrives.
 */
package com.pribezo.hazinasacco.base;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;

public class LogiUserActivity extends AppCompatActivity {

    private TextView mTextMessage;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true marks the tapped item as selected; any other item ID returns false
            // and leaves both the selection and the text unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_findus:
                    mTextMessage.setText(R.string.str_findus);
                    return true;
                case R.id.navigation_loancalc:
                    mTextMessage.setText(R.string.str_loancalc);
                    return true;
                case R.id.navigation_coopATM:
                    mTextMessage.setText(R.string.str_coopATM);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logi_user);
        mTextMessage = (TextView) findViewById(R.id.message);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigationbottom);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

    }
}
