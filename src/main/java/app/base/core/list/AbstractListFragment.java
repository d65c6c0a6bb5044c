package app.base.core.list;

import androidx.fragment.app.Fragment;

import app.net.callback.JsonCallback;

/**
 * A screen that takes the answers of the list requests (searchMedia and the main data); the home,
 * list and media item screens are such screens.
 */
public abstract class AbstractListFragment extends Fragment implements JsonCallback {
}
