package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * The choices of a setting dialog, with the current one checked.
 */
class ChoiceListAdapter extends ArrayAdapter<String> {

    /**
     * The checked position; -1 from indexOf checks no row.
     */
    private final int checked;

    ChoiceListAdapter(Context context, String[] labels, int checked) {
        super(context, android.R.layout.simple_list_item_single_choice, labels);
        this.checked = checked;
    }

    // A resource's integer array as labels.
    static String[] labels(Context context, int arrayId) {
        int[] values = context.getResources().getIntArray(arrayId);
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Labels are the numbers as text, {5, 10} giving "5" and "10", so positions match
            // indexOf's.
            labels[i] = String.valueOf(values[i]);
        }
        return labels;
    }

    // The place of a value in a resource's integer array; -1 when it is not there.
    static int indexOf(Context context, int arrayId, int value) {
        int[] values = context.getResources().getIntArray(arrayId);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        // Set on every bind, so a recycled row loses an old check.
        view.setChecked(position == checked);
        return view;
    }
}
