package com.pribezo.hazinasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.custobjects.AccBalancesMD;

import java.util.ArrayList;

/**
 * Creates the adapter that holds the Account Balances and Ledger Data.
 * AccountBalances MD is the model class.
 */

public class AccBalanceAdp extends ArrayAdapter<AccBalancesMD>{

    //The data set backing the list
    private ArrayList<AccBalancesMD> data;

    //Context used for inflating the row layout
    private Context mContext;

    //Create the constructor for the accountBalances details
    public AccBalanceAdp(Context context, ArrayList<AccBalancesMD> account_data) {
        // The layout id given to super is never inflated, because getView is overridden. Super
        // still keeps account_data, so getCount() and the ListView's positions follow that list.
        super(context, android.R.layout.simple_list_item_1, account_data);

        // getView reads rows from this field by position, so it must hold the same items that
        // super counts.
        this.data = account_data;
        this.mContext = context;
    }

    //Override the view and position of the element in the data tree
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Inflate a new row when there is no recycled view
        if (convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            // The row is inflated without a parent, so the ListView attaches it and supplies its
            // layout parameters.
            convertView = layoutInflater.inflate(R.layout.activity_bal_list_items,null);
        }

        //Map and initialize the Layout Views w.r.t. the element in Model Class i.e. Accounts Balances DataModel
        TextView accountName = convertView.findViewById(R.id.accNameTV);
        TextView accountInfoLabel = convertView.findViewById(R.id.accNameLabelTV);
        TextView accountValue = convertView.findViewById(R.id.amountTV);

        //Bind the data w.r.t. position to the Text properties to Table Rows
        AccBalancesMD accBalancesMD = data.get(position);
        accountName.setText(accBalancesMD.getAccount_name());
        accountInfoLabel.setText(accBalancesMD.getAccount_balance_label());
        accountValue.setText(accBalancesMD.getAccount_balance_value());

        //return the view with the bound data
        return convertView;
    }
}
