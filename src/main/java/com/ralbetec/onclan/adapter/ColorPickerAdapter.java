package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralbetec.onclan.model.Event;

import org.simple.eventbus.EventBus;

import java.util.List;

/**
 * Swatches of the chat text colours, given as colour resources. A tap posts the swatch's position
 * with the "onColorSelected" tag.
 */
public class ColorPickerAdapter extends ArrayAdapter<Integer> {

    private LayoutInflater inflater;
    private int resource;

    public ColorPickerAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        // The whole cell is the swatch.
        convertView.setBackgroundColor(getContext().getResources().getColor(getItem(position)));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Event.TextColorSelectEvent(position), "onColorSelected");
            }
        });
        return convertView;
    }
}
