package com.example.funnytamil.v2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.funnytamil.R;

/**
 * Holds one HOME row of layout list_new_packs: a title, a subtitle and a horizontal list.
 */
class NewStickersPackContainerViewHolder extends RecyclerView.ViewHolder {
    View container;
    TextView title;
    TextView subtitle;
    RecyclerView recyclerView;

    NewStickersPackContainerViewHolder(View view) {
        super(view);
        container = view.findViewById(R.id.container);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        recyclerView = view.findViewById(R.id.recyclerView);
    }
}
