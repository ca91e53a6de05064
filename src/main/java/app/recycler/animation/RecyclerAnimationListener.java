/*
 * Callbacks for RecyclerView item add and remove animations: the starting hooks receive only the
 * view holder, and the animating hooks also receive a ViewPropertyAnimatorListener for the
 * animation.
 */
package app.recycler.animation;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerAnimationListener {

    void onAddStarting(RecyclerView.ViewHolder viewHolder);

    void onRemoveStarting(RecyclerView.ViewHolder viewHolder);

    void onAddAnimating(RecyclerView.ViewHolder viewHolder, ViewPropertyAnimatorListener listener);

    void onRemoveAnimating(RecyclerView.ViewHolder viewHolder, ViewPropertyAnimatorListener listener);
}
