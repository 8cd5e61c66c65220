/*
 * Styles an ArrayAdapter of text for a spinner: both the closed view and the drop-down rows take
 * the app-wide typeface from AppConfig and centred text, and only the closed view is forced to
 * white text.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CenteredSpinnerAdapter extends ArrayAdapter<CharSequence> {
    public CenteredSpinnerAdapter(Context context, int resourceId, CharSequence[] textArray)
    {
        super(context, resourceId, textArray);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, 
                                ViewGroup parent)
    {
        // The cast needs the layout passed to the constructor to have a TextView as its root.
        // Drop-down rows keep that layout's own text colour.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent); 
        view.setTypeface(AppConfig.instance.getTypeface()); 
        view.setGravity(Gravity.CENTER);        
        return view;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        TextView view = (TextView) super.getView(position, convertView, parent); 
        view.setTypeface(AppConfig.instance.getTypeface()); 
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
