/*
 * Renders each production as a seven-label row. The labels hold its name, an order description
 * built from OrderType and OrderID, its production id, and target hours, cost and quantity strings
 * that become empty when the value is null. Every getView call inflates a new
 * datarow_project_production row and reads all its data from the productions list by position, and
 * the seventh label is always cleared.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.Production;

import java.util.List;

public class SubProductionsAdapter extends ArrayAdapter<Production>
{
	Context context;
	List<Production> productions;
	private final LayoutInflater mInflater;
	OnHandleClickListener mClickListener;

	public SubProductionsAdapter(Context context, List<Production> productions, OnHandleClickListener itemClickListener)
	{
        super(context, R.layout.datarow_project_production, productions);
        this.context = context;
        this.productions = productions;
        this.mClickListener = itemClickListener;
        mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
 	   	LayoutInflater inflater = (LayoutInflater) this.mInflater;
 	   	final View rowView = inflater.inflate(R.layout.datarow_project_production, parent, false);

 	   	// Get references to the views in the row
 	   	TextView lblColumn1  = rowView.findViewById(R.id.lblColumn1);
 	   	TextView lblColumn2  = rowView.findViewById(R.id.lblColumn2);
 	   	TextView lblColumn3  = rowView.findViewById(R.id.lblColumn3);
 	   	TextView lblColumn4  = rowView.findViewById(R.id.lblColumn4);
 	   	TextView lblColumn5  = rowView.findViewById(R.id.lblColumn5);
 	   	TextView lblColumn6  = rowView.findViewById(R.id.lblColumn6);
 	   	TextView lblColumn7  = rowView.findViewById(R.id.lblColumn7);

 	   	// OrderType 1 maps to "Contract" and 2 to "Change Order"; null or any other value leaves
 	   	// the type text empty.
 	   	String OrderType = "";
        if (productions.get(position).OrderType != null)
        {
            if (productions.get(position).OrderType == 1)
            {
				OrderType = "Contract";
            }
            else if (productions.get(position).OrderType == 2)
            {
				OrderType = "Change Order";
            }
        }

        // Combines both parts: OrderType 2 with OrderID "A12" gives "( Change Order - A12 )",
        // OrderType 1 with no OrderID gives "( Contract )", and neither gives an empty label.
        String OrderId = productions.get(position).OrderID;
		if (OrderId != null)
		{
			OrderId = "( " + OrderType + " - " + OrderId + " )";
		}
		else
		{
			if (OrderType.equals(""))
			{
				OrderId = "";
			}
			else
			{
				OrderId = "( " + OrderType + " )";
			}
		}

		// A null unit becomes empty so that the quantity text never ends in "null" from string
		// concatenation.
		String UomName;
		if (productions.get(position).UomName == null)
		{
			UomName = "";
		}
		else
		{
			UomName = productions.get(position).UomName;
		}

        Long TargetHours;
        if (productions.get(position).TargetHours == null)
        {
            TargetHours = null;
        }
        else
        {
        	// The long cast drops the fraction toward zero, so 7.9 target hours is shown as 7.
        	TargetHours = (long)Double.valueOf(productions.get(position).TargetHours).doubleValue();
        }

        Long TargetCosts;
        if (productions.get(position).TargetCosts == null)
        {
            TargetCosts = null;
        }
        else
        {
        	// Costs are truncated the same way, so 1250.75 is shown as 1250 $.
        	TargetCosts = (long)Double.valueOf(productions.get(position).TargetCosts).doubleValue();
        }

        Double TargetQty;
        if (productions.get(position).TargetQty == null)
        {
			TargetQty = null;
        }
        else
        {
			// Quantity keeps its fraction, and String.valueOf on a Double prints a decimal part,
			// so 12 with unit "m" is shown as "12.0 m".
			TargetQty = Double.valueOf(productions.get(position).TargetQty.doubleValue()).doubleValue();
        }

		String strTarget = "";
		String strCost = "";
		String strQty = "";
		if (TargetHours == null)
		{
			strTarget = "";
		}
		else
		{
			// Each non-empty target string starts with a space, for example " 40 Hours".
			strTarget = " " + String.valueOf(TargetHours) + " Hours";
		}

		if (TargetCosts == null)
		{
			strCost = "";
		}
		else
		{
			strCost = " " + String.valueOf(TargetCosts) + " $";
		}

		if (TargetQty == null)
		{
			strQty = "";
		}
		else
		{
			strQty = " " + String.valueOf(TargetQty) + " " + UomName;
		}

		// Set Text for TextView
		lblColumn1.setText(productions.get(position).ProductionName);
		lblColumn2.setText(OrderId);
		// ProductionId must be non-null, since replace is called on it directly; two literal
		// character sequences are removed before display.
		lblColumn3.setText(productions.get(position).ProductionId.replace("ï¿½", "").replace("ï¿½", ""));
		lblColumn4.setText(strTarget);
		lblColumn5.setText(strCost);
		lblColumn6.setText(strQty);
		lblColumn7.setText("");

		rowView.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v)
	        {
	        }
	      });

		return rowView;
	}

}
