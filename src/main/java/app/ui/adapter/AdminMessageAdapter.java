/*
 * Feeds a list of admin messages into a ListView, one inflated row per message. Each row shows the
 * message title and text, and takes its colours and background from the read state and the server
 * dark-theme preference. Each row also has a remove button. Tapping it calls markAsRead on the
 * MessageDao built in the constructor, then asks the static AdminMessageFragment instance, if set,
 * to reload its messages.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.prefs.AppPrefs;

import com.ap.goleyaas.R;

import app.messages.db.MessageDao;
import app.model.MediaDetail;
import app.screens.AdminMessageFragment;

import java.util.List;

public class AdminMessageAdapter extends BaseAdapter {
    public Context context;
    public List<MediaDetail> messages;
    public MessageDao repository;

    /**
     * Any exception while building the DAO is only printed, which leaves repository null.
     */
    public AdminMessageAdapter(final Context activity, final List<MediaDetail> messages) {
        try {
            this.context = activity;
            this.messages = messages;
            repository = new MessageDao(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        try {
            if (messages != null)
                return messages.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    @Override
    public Object getItem(final int i) {
        // Returns the MediaDetail at i, or null for a null list or an index that throws.
        try {
            if (messages != null)
                return messages.get(i);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(final int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final AdminMessageAdapter.ViewHolder holder;
            final LayoutInflater inflater = LayoutInflater.from(context);
            final MediaDetail message = messages.get(position);
            convertView = inflater.inflate(R.layout.list_admin_message, null);
            holder = new AdminMessageAdapter.ViewHolder();
            holder.titleView = convertView.findViewById(R.id.titleMessage_textView);
            TextView dateView = convertView.findViewById(R.id.date_textView);
            holder.messageView = convertView.findViewById(R.id.textMessage_textView);
            holder.removeButton = convertView.findViewById(R.id.remove_imageView);
            holder.container = convertView.findViewById(R.id.backAdminMessage_relativeLayout);
            convertView.setTag(holder);
            // The read state picks the background, and the message id is the key for markAsRead.
            String title = message.title;
            final String text = message.message;
            final int readState = message.readState;
            final String messageId = message.messageId;
            holder.titleView.setText(title);
            holder.messageView.setText(text);
            // The listener captures this row's messageId, so a tap acts on that message even after
            // other rows are bound. loadMessages runs only when the fragment's static instance is
            // set.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        repository.markAsRead(messageId);
                        AdminMessageFragment fragment = AdminMessageFragment.instance;
                        if (fragment != null)
                            fragment.loadMessages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            switch (readState) {
                case 0:
                    holder.container.setBackground(context.getResources().getDrawable(R.drawable.backgrond_warning_transparent));
                    break;
                case 1:
                    holder.container.setBackground(context.getResources().getDrawable(R.drawable.background_white));
                    break;
            }
            // The preference is read for every row bound, and each branch sets the container
            // background and both text colours.
            if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                holder.container.setBackground(context.getResources().getDrawable(R.drawable.backgrond_warning_transparent));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                holder.messageView.setTextColor(context.getResources().getColor(R.color.gray_light));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                holder.messageView.setTextColor(context.getResources().getColor(R.color.text_h4_color));
                holder.container.setBackground(context.getResources().getDrawable(R.drawable.background_white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the views of one inflated row; getView builds a new one on each call.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView messageView;
        public ImageView removeButton;
        public RelativeLayout container;
    }
}
