package com.miderio.rate_this;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The sort choices of a list, shown in the spinner_text layout.
 */
public class SpinnerSortAdapter extends ArrayAdapter<String> {

    public SpinnerSortAdapter(Context context, int resource, String[] strings) {
        super(context, resource, strings);
    }
}
