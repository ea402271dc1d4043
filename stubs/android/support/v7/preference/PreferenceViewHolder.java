// Stand-in for the support library's PreferenceViewHolder, which no registry here serves: it
// looks views up in the preference's bound view.
package android.support.v7.preference;

import android.view.View;

/**
 * Not a RecyclerView.ViewHolder, unlike the support class.
 */
public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
