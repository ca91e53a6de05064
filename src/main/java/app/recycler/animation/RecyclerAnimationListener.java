package app.recycler.animation;

import a.f.k.y;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callbacks for add and remove animations, each split into a starting phase and an animating
 * phase.
 */
public interface RecyclerAnimationListener {

    void onAddStarting(RecyclerView.d0 viewHolder);

    void onRemoveStarting(RecyclerView.d0 viewHolder);

    void onAddAnimating(RecyclerView.d0 viewHolder, y animator);

    void onRemoveAnimating(RecyclerView.d0 viewHolder, y animator);
}
