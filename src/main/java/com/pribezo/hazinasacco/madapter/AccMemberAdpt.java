package com.pribezo.hazinasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.custobjects.MemberDetailsMD;

import java.util.ArrayList;

/**
 * This Adapter creates the Details page content including Account Details, Contacts, Account Name & No.
 * The model class is the MemberDetailsMD
 */

public class AccMemberAdpt extends ArrayAdapter<MemberDetailsMD> {

    //The data set backing the list
    private ArrayList<MemberDetailsMD> data;

    //Context used for inflating the row layout
    private Context mContext;

    //Create the constructor for the MemberDetails to pass the context and the array of MemberDetails
    public AccMemberAdpt(Context context, ArrayList<MemberDetailsMD> member_data) {
        // The layout id given to super is unused because getView inflates its own row. Super still
        // holds member_data, which sets the row count.
        super(context, android.R.layout.simple_list_item_1, member_data);

        // getView indexes this list with the ListView's position, so it must be the list passed to
        // super.
        this.data = member_data;
        this.mContext = context;
    }

    //Override the view of the adapter layout and set an increment for data tree position
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Inflate a new row when there is no recycled view
        if (convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            // Inflated with a null root, so the ListView attaches the row and gives it layout
            // parameters.
            convertView = layoutInflater.inflate(R.layout.activity_member_list_item,null);
        }

        //Map and initialize the Layout Views w.r.t. the element in Model Class i.e. MemberDetailsMD
        TextView labelTV = convertView.findViewById(R.id.accMemberDetailsLabel);
        TextView nameTV = convertView.findViewById(R.id.accMemberDetailsName);

        //Bind the data w.r.t. position to the Text properties of Layout Items
        MemberDetailsMD memberDetailsMD = data.get(position);
        labelTV.setText(memberDetailsMD.getLabel());
        nameTV.setText(memberDetailsMD.getName());

        //return the view with the bound data
        return convertView;
    }
}
