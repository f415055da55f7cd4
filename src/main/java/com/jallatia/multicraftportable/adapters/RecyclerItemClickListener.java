package com.jallatia.multicraftportable.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * The pocketpanel row click listener, under this app's package.
 */
public class RecyclerItemClickListener extends com.jallatia.pocketpanel.adapters.RecyclerItemClickListener {

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        super(context, recyclerView, listener);
    }
}
