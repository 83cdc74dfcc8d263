package com.example.funnytamil.v2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.funnytamil.R;

/**
 * Holds HOME's new-stickers row. It shares layout list_new_packs with the recent-packs row but is
 * a class of its own, since HomeLayoutAdaptor tells the rows apart by holder class.
 */
class NewStickersToExistingPackContainerViewHolder extends RecyclerView.ViewHolder {
    View container;
    TextView title;
    TextView subtitle;
    RecyclerView recyclerView;

    NewStickersToExistingPackContainerViewHolder(View view) {
        super(view);
        container = view.findViewById(R.id.container);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        recyclerView = view.findViewById(R.id.recyclerView);
    }
}
