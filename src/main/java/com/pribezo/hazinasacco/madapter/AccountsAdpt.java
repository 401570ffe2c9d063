package com.pribezo.hazinasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.custobjects.AccountsMD;

import java.util.ArrayList;

/**
 * Create the Accounts Adapter that holds all the Accounts Information
 * Model Class is AccountsMD
 */

public class AccountsAdpt extends ArrayAdapter<AccountsMD> {

    //The data set backing the list
    private ArrayList<AccountsMD> data;

    //Context used for inflating the row layout
    private Context mContext;

    //Create the constructor for the accounts details to pass the context and data array
    public AccountsAdpt(Context context, ArrayList<AccountsMD> account_data) {
        // The default layout id is never used because getView inflates its own row. The count
        // comes from account_data.
        super(context, android.R.layout.simple_list_item_1, account_data);

        // getView reads this list by position, so it must be the same list that super counts.
        this.data = account_data;
        this.mContext = context;
    }

    //Override the View Class w.r.t. element position in the data tree
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Inflate a new row when there is no recycled view
        if (convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            convertView = layoutInflater.inflate(R.layout.activity_member_accounts_list_item,null);
        }

        //Map and initialize the Layout Views w.r.t. the element in Model Class
        TextView labelTV = convertView.findViewById(R.id.accMemberAccountsName);
        TextView nameTV = convertView.findViewById(R.id.accMemberAccountsNo);

        //Bind the data to the Layout Items w.r.t. the element tree position
        AccountsMD accountsMD = data.get(position);
        labelTV.setText(accountsMD.getLabel());
        nameTV.setText(accountsMD.getName());

        //return the view
        return convertView;
    }
}
