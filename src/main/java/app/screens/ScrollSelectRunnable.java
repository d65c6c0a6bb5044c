/*
 * Selects a saved list row after parseMediaList rebuilds the adapter, but only when that row is
 * still within items.
 */
package app.screens;

public class ScrollSelectRunnable implements Runnable {
    public final int position;
    public final MediaListFragment fragment;

    public ScrollSelectRunnable(MediaListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        if (position < fragment.items.size()) {
            fragment.productList.setSelection(position);
        }
    }
}
