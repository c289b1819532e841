package com.syvoto.android.autowifienable;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * All state is static and shared by every instance; the most recent constructor call decides the
 * context, list and inflater.
 */
public class MyListAdapter extends BaseAdapter {

	final public static String TAG = "MyListAdapter";
	public static MainActivity context = null;  

	//to get the name & displays
	public static ArrayList<WifiConfiguration> wconfiglist = null;

	public static LayoutInflater lytinflate = null;

	public static boolean checkAll = false;
	public static ArrayList<WifiConfiguration> selectlist = new ArrayList<WifiConfiguration>();

	//Adapt set layout for List View
	MyListAdapter(MainActivity ctx) {
		context = ctx;
		// This aliases the activity's list, which MainActivity changes in place before calling
		// notifyDataSetChanged.
		wconfiglist = ctx.wconfiglist;
		lytinflate = (LayoutInflater)ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return wconfiglist.size();
	}

	@Override
	public WifiConfiguration getItem(int position) {

		return wconfiglist.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int pos, View convertview, ViewGroup parent) {

		View v = convertview;

		if (v == null)  //will be null when no views are created
			v = lytinflate.inflate(R.layout.dialoglistitem, parent, false);

		String obj = getItem(pos).toString();
		
		// The text is cut before the character that precedes "FQDN"; this expects "FQDN" to appear
		// after position 0.
		int i = obj.indexOf("FQDN");
		String text = obj.substring(0, i-1);

		String tmpstring = text;
		int j = 0;
		while((tmpstring != null) && (tmpstring.length() > j) && 
				tmpstring.substring(j, j+3).contains("ID:") == false && 
				tmpstring.substring(j, j+5).contains("* ID:") == false) {				
			j++;
		}

		if(j < tmpstring.length())
			tmpstring = tmpstring.substring(j);
		
		//set the network description text
		((TextView) v.findViewById(R.id.text)).setText(tmpstring);
		
		//mark entries flagged with "*" in red, and set others back to black, as a reused row may be red
		if(tmpstring.substring(0,10).contains("*"))
			((TextView) v.findViewById(R.id.text))
				.setTextColor(Color.parseColor("#FFCC0000"));
		else
			((TextView) v.findViewById(R.id.text)).setTextColor(Color.BLACK);
		
		CheckBox chkbox = (CheckBox) v.findViewById(R.id.chkbox);		
		// The tag carries the row position that the listener uses to find the configuration; it is
		// set first, as setChecked on a reused row calls the listener.
		chkbox.setTag(pos);
		// A row's check state comes only from checkAll, not from selectlist.
		if(checkAll == false) {
			chkbox.setChecked(false);
		} else {
			chkbox.setChecked(true);  
		}

		chkbox.setOnCheckedChangeListener(myCheckChangeListener);

		return v;
	}

	CompoundButton.OnCheckedChangeListener myCheckChangeListener =
			new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final  int pos = (Integer) buttonView.getTag();

			getItem(pos).toString();
				
			if(isChecked) {
				// Checking adds the configuration; unchecking removes one matching entry if the
				// list is not empty.
				selectlist.add(wconfiglist.get(pos));
			}
			else if (selectlist.isEmpty() == false) {
				selectlist.remove(wconfiglist.get(pos));
			}	
		}
	};

}
