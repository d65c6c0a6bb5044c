/*
 * Defines a paging adapter: subclasses report the page count, create and remove page objects in a
 * container, and say which view belongs to which object. Listeners registered on the shared
 * observable are told when the data changes.
 */
package view.pager;

import android.database.DataSetObservable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public final DataSetObservable observable;

    public PagerAdapter() {
        observable = new DataSetObservable();
    }

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public int getItemPosition(Object object) {
        // By default, every object reports -1 as its position.
        return -1;
    }

    public void startUpdate(ViewGroup container) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void notifyDataSetChanged() {
        synchronized (this) {
        }
        observable.notifyChanged();
    }
}
