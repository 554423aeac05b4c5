/*
 * Feeds a list view with one row per recorded video, showing its name, size in megabytes,
 * duration, a lock icon and a thumbnail. The adapter keeps the caller's list by reference and
 * reads it on each getView call. remove and insert change that same list and then ask the view to
 * redraw. Row views are reused: getView inflates a row and caches its child views in a ViewHolder
 * tag only when no recycled view is given.
 */
package talbevan.com.smartdashcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import talbevan.com.smartdashcam.R;
import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.Utils;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Video> mData;
    boolean deleting = false;

    public VideoAdapter(Context context, ArrayList<Video> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Video getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever insert or remove changes the list.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Video item = getItem(i);
        View view_row = view;
        final ViewHolder holder;
        // A null view means there is nothing to recycle. Otherwise the holder stored in the tag at
        // first inflation is reused, which saves repeated findViewById lookups.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view_row = mInflater.inflate(R.layout.row_item_video, viewGroup, false);
            holder = new ViewHolder();
            holder.tv_Name = (TextView) view_row.findViewById(R.id.row_item_video_tvname);
            holder.tv_Size = (TextView) view_row.findViewById(R.id.row_item_video_tvsize);
            holder.tv_Duration = (TextView) view_row.findViewById(R.id.row_item_video_tvduration);
            holder.imgThumnail = (ImageView) view_row.findViewById(R.id.row_item_video_imgthumbnail);
            holder.imgLock = (ImageView) view_row.findViewById(R.id.row_item_video_imglock);

            view_row.setTag(holder);
        } else {
            holder = (ViewHolder) view_row.getTag();
        }
        holder.tv_Name.setText(item.name);
        holder.tv_Size.setText(Utils.byte_to_megabyte(item.size));
        holder.tv_Duration.setText(Utils.parseToTimer_Minute(item.duration));
        // Only a lock value of 1 shows the icon. Visibility is set in both branches because a
        // recycled row may still carry the previous video's state.
        if (item.lock == 1) {
            holder.imgLock.setVisibility(View.VISIBLE);
        } else {
            holder.imgLock.setVisibility(View.GONE);
        }
        // The thumbnail is decoded off the UI thread and applied through post, so the ImageView is
        // only touched on the UI thread. A missing or unreadable thumb file decodes to null and
        // leaves the image as it was. A decode that ends after the row was rebound to another
        // video is dropped.
        holder.imgThumnail.setTag(item);
        new Thread(new Runnable() {
            @Override
            public void run() {

                final Bitmap bitmap = BitmapFactory.decodeFile(item.thumb);
                holder.imgThumnail.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.imgThumnail.getTag() != item) return;
                        if (bitmap != null) {
                            holder.imgThumnail.setImageBitmap(bitmap);
                        } else {
                            Utils.LOG("bitmap null");
                        }
                    }
                });
            }
        }).start();
        return view_row;
    }

    /**
     * ArrayList.remove drops the first element equal to the argument, and Video does not override
     * equals, so only the same object matches. A video not in the list changes nothing but still
     * triggers a redraw.
     */
    public void remove(Video data) {
        mData.remove(data);
        notifyDataSetChanged();
    }

    /**
     * position must be between 0 and the current size inclusive, or ArrayList throws
     * IndexOutOfBoundsException. Later rows shift down by one.
     */
    public void insert(Video data, int position) {
        mData.add(position, data);
        notifyDataSetChanged();
    }

    /**
     * Per-row cache of child views, stored as the row view's tag so a recycled row can find them
     * again.
     */
    class ViewHolder {
        TextView tv_Name;
        TextView tv_Size;
        ImageView imgThumnail;
        TextView tv_Duration;
        ImageView imgLock;
    }
}
