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
 * Create the Adapter for Loan Guarantee Set that includes the Details of Guarantee while Loan Applicaion
 * MiniStatement Model Class is Used
 */
public class Loansguarantee extends ArrayAdapter<MiniStatementMD> {

    //The data set backing the list
    private ArrayList<MiniStatementMD> data;

    //Context passed in by the caller
    private Context mContext;

    //The Constructor for the Loan Data to Pass the context & Structural Elements
    public Loansguarantee(Context context, ArrayList<MiniStatementMD> child_data){
        // The count comes from child_data. The default layout id is replaced by the row inflated
        // in getView.
        super(context, android.R.layout.simple_list_item_1, child_data);

        this.data = child_data;
        this.mContext = context;
    }

    //Override the View method to bind the element at the given position
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){

            // Passing parent with false resolves layout params but leaves attaching to the
            // ListView.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_m_list_loanguarantee,parent,false);
        }

        //Map and initialize the Layout Views w.r.t. the element in Model Class
        TextView desTV = convertView.findViewById(R.id.myloanguaranteedetails);
        TextView nameTV = convertView.findViewById(R.id.myloanguaranteename);

        //Bind the Data with Corresponding Position to the Layout Views w.r.t. Model Class
        MiniStatementMD miniStatementMD = data.get(position);
        // The date field fills the details view. The name view is hidden on every bind and never
        // shown again, so every row, recycled or not, looks the same.
        desTV.setText(miniStatementMD.getDate());
        nameTV.setVisibility(View.GONE);

        //Return the view with the connected dataset w.r.t. the object position
        return convertView;
    }
}
