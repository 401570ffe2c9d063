package com.pribezo.hazinasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.custobjects.MiniStatementMD;

import java.util.ArrayList;

/**
 * This Adapter class creates the Loans Activity Page for use when displaying the Loans Layout
 * Model Class is MiniStatementMD
 */
public class LoansAdapter extends ArrayAdapter<MiniStatementMD> {

    //The data set backing the list
    private ArrayList<MiniStatementMD> data;

    //Context passed in by the caller
    private Context mContext;

    //Create the constructor for the Loans details to pass the context and the array of Loans
    public LoansAdapter(Context context, ArrayList<MiniStatementMD> child_data){
        // The row count comes from child_data. The default layout id is replaced by the inflated
        // row in getView.
        super(context, android.R.layout.simple_list_item_1, child_data);

        this.data = child_data;
        this.mContext = context;
    }

    //Override the View of the layout w.r.t. the position of the view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing convertView is inflated. A recycled one is reused and fully rebound
        // below.
        if (convertView == null){

            // This row layout is shared with MiniStatementAdapter. Passing parent with false
            // resolves layout params without attaching, which the ListView does itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_m_statement_list_items,parent,false);
        }

        //Map and initialize the Layout Views w.r.t. the element in Model Class
        TextView dateTV = convertView.findViewById(R.id.myAccMiniStatementDate);
        TextView descriptionTV = convertView.findViewById(R.id.myAccMiniStatementDescription);
        TextView amountTV = convertView.findViewById(R.id.myAccMiniStatementAmount);

        //Bind the data to the layout items w.r.t to the element position in the tree
        MiniStatementMD miniStatementMD = data.get(position);
        dateTV.setText(miniStatementMD.getDate());
        descriptionTV.setText(miniStatementMD.getDescription());
        amountTV.setText(miniStatementMD.getAmount());

        //Return the view
        return convertView;
    }
}
