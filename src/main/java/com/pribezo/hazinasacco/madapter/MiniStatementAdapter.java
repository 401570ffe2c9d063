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
 * Creates the MiniStatement Main Page Adapter
 * Model Class is MiniStatementMD
 */

public class MiniStatementAdapter extends ArrayAdapter<MiniStatementMD> {

    //The data set backing the list
    private ArrayList<MiniStatementMD> data ;

    //Context passed in by the caller
    private Context mContext ;

    //Create the constructor for the MiniStatement- with the context and the data.
    public MiniStatementAdapter(Context context, ArrayList<MiniStatementMD> m_data) {
        // m_data sets the row count. The default layout id is never inflated because getView
        // supplies the row.
        super(context, android.R.layout.simple_list_item_1, m_data);

        this.data = m_data ;
        this.mContext = context ;
    }

    //Override the view of the data position in the tree
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Inflate a new row when there is no recycled view
        if (convertView == null){

            // Uses the same row layout as LoansAdapter. Passing parent with false applies layout
            // params without attaching.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_m_statement_list_items,parent,false);
        }
        //Map and initialize the Layout Views w.r.t. the element in Model Class
        TextView dateTV = convertView.findViewById(R.id.myAccMiniStatementDate);
        TextView descriptionTV = convertView.findViewById(R.id.myAccMiniStatementDescription);
        TextView amountTV = convertView.findViewById(R.id.myAccMiniStatementAmount);

        //Bind the data to the Layout w.r.t. the array position of the data set
        MiniStatementMD miniStatementMD = data.get(position);
        dateTV.setText(miniStatementMD.getDate());
        descriptionTV.setText(miniStatementMD.getDescription());
        amountTV.setText(miniStatementMD.getAmount());

        //Return the view of the layout data
        return convertView;
    }
}
