/*
 * Lists the stored admin messages and marks them as read when the screen opens. onCreateView first
 * calls setupViews, which binds the views and builds the DAO. It then calls loadMessages to fill
 * the list from MessageDao.getMessages, applies the theme and sets IsRead to 1 on every row. The
 * list view, message list, adapter and instance fields are static. They are shared by all
 * instances, and each setupViews call replaces them.
 */
package app.screens;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.AppState;
import app.messages.db.MessageDao;
import app.model.MediaDetail;
import app.ui.adapter.AdminMessageAdapter;
import common.prefs.AppPrefs;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class AdminMessageFragment extends Fragment {


    public static AdminMessageFragment instance;
    public static ListView listView;
    public static List<MediaDetail> messages;
    public static AdminMessageAdapter adapter;
    public TextView titleView;
    public LinearLayout emptyLayout, background;
    public MessageDao messageDao;
    public ImageView backImage;

    public AdminMessageFragment() {
        // Required empty public constructor
    }

    public final void setupViews(View root) {
        try {


            instance = this;
            messageDao = new MessageDao(getContext());
            titleView = root.findViewById(R.id.pageName);
            titleView.setText(getResources().getText(R.string.menu_adminMessage));
            background = root.findViewById(R.id.adminMessage_Background);
            backImage = root.findViewById(R.id.back_imageView);

            emptyLayout = root.findViewById(R.id.adminMessageList_linearLayout);

            listView = root.findViewById(R.id.messageList);
            listView.setDividerHeight(0);
            messages = new ArrayList<>();


            // Hides MainActivity's badge as soon as the screen opens. This needs
            // MainActivity.instance to exist; if it is null, the exception is caught here, after
            // all other views were bound.
            MainActivity.instance.badgeImage.setVisibility(View.GONE);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                   Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        final View v = inflater.inflate(R.layout.fragment_admin_message, container, false);
        try {

            // Order matters here. setupViews must create messageDao and bind listView and
            // emptyLayout before loadMessages uses them. The list is therefore built from the read
            // states as they were before the update below.
            setupViews(v);
            loadMessages();

            AppState.backAction = 0;
            if (AppPrefs.getBoolean(getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                background.setBackgroundResource(R.drawable.ic_bg_all2);
                backImage.setBackgroundResource(R.drawable.ic_back);
            } else {

                backImage.setBackgroundResource(R.drawable.ic_back_dark);
                background.setBackgroundResource(R.color.background_app_main);
            }
            // flag every stored message as read
            try {
                // The update has no where clause, so every row gets IsRead 1 whatever its current
                // state. The literals "messageTable" and "IsRead" must match
                // MessageDbHelper.TABLE_NAME and IS_READ. A mismatch makes the update throw, which
                // is printed, and the rows stay unchanged.
                SQLiteDatabase db = messageDao.dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("IsRead", 1);
                db.update("messageTable", contentValues, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LayoutInflater footerInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = footerInflater.inflate(R.layout.list_footer_layout, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        return v;
    }


    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Replaces the static messages list with a fresh query result. A null or empty result hides
     * the list and shows the empty layout. Otherwise a new AdminMessageAdapter is built on that
     * list and attached, replacing any earlier adapter.
     */
    public void loadMessages() {
        try {
            messages = messageDao.getMessages();


            if (messages == null || messages.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {

                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);

                adapter = new AdminMessageAdapter(getActivity(), messages);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
