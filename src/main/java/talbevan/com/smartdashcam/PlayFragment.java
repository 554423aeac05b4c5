/*
 * Lists recorded videos from the shared videos database and lets the user sort, lock, unlock,
 * delete, play and share them. Sorting and bulk actions reload the whole list from the database.
 * select_newest and select_oldest query it in DESC or ASC order, rebuild the adapter and refresh
 * the count and size text. sort_method remembers which order to reload in. Per-row actions go
 * through dialog_option, which captures the tapped position. A single delete removes the row
 * through the adapter, a lock toggle edits the row in memory, and both changes are written to the
 * database. Colours follow the theme index from Utils.
 */
package talbevan.com.smartdashcam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import talbevan.com.smartdashcam.adapter.VideoAdapter;
import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class PlayFragment extends Fragment implements View.OnClickListener {

    private ListView listView;
    private VideoAdapter videoAdapter;
    private ArrayList<Video> list_video;
    /**
     * infor_1_file is the format for exactly one listed video and infor is the format otherwise.
     * Both take the count and then the total size in megabytes.
     */
    private String infor_1_file;
    private TextView btn_newest;
    private TextView btn_oldest;
    private ImageView btn_delete_all;

    /**
     * 1 means newest first (DESC) and 2 means oldest first (ASC). Bulk actions read it to reload
     * the list in the order the user last chose.
     */
    private int sort_method = 1;
    private TextView txt_infor_page_play;
    private String infor;

    private LinearLayout layout_sort;

    public PlayFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.LOG("xxx onCreateView");

        // Utils.APP_PAGE chooses between two layouts. Both must contain every id looked up
        // unconditionally below; btn_back is looked up only for the Bernida layout.
        final View rootView = inflater.inflate(Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN ? R.layout.fragment_play : R.layout.fragment_play_bernida, container, false);
        infor = getResources().getString(R.string.total_file);
        infor_1_file = getResources().getString(R.string.total_1_file);
        listView = (ListView) rootView.findViewById(R.id.listview_video);
        btn_newest = (TextView) rootView.findViewById(R.id.btn_newest);
        btn_newest.setOnClickListener(this);
        btn_oldest = (TextView) rootView.findViewById(R.id.btn_oldest);
        btn_oldest.setOnClickListener(this);
        btn_delete_all = (ImageView) rootView.findViewById(R.id.btn_delete_all);
        btn_delete_all.setOnClickListener(this);

        rootView.findViewById(R.id.txt_lock_all).setOnClickListener(this);
        rootView.findViewById(R.id.txt_unlock_all).setOnClickListener(this);
        txt_infor_page_play = (TextView) rootView.findViewById(R.id.txt_infor_page_play);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row can point at a file that was removed outside the app. In that case the
                // stale row is dropped from the adapter and its database entry is deleted by id,
                // rather than offering actions on a missing file.
                File file = new File(list_video.get(position).path);
                if (file.exists()) {
                    dialog_option(position);
                } else {
                    Video video = list_video.get(position);
                    Toast.makeText(getActivity(), getResources().getString(R.string.file_is_deleted), Toast.LENGTH_SHORT).show();
                    videoAdapter.remove(video);
                    videoAdapter.notifyDataSetChanged();
                    Utils.mVideosDatabase.delete_video(video.id);
                    display_infor();
                }
            }
        });

        // Only this layout variant wires up a back button. It asks the main activity's handler to
        // switch to the record page.
        if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
            rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, HandlerUtil.OPEN_RECORD_PAGE);
                }
            });
        }

        layout_sort = (LinearLayout) rootView.findViewById(R.id.layout_sort);

        // Applies the theme colours as soon as the views are bound. Change_Theme does nothing
        // while txt_infor_page_play is still null.
        Change_Theme();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.LOG("xxx onResume");
        // Every resume reloads the list from the database and resets the sort to newest first, so
        // an oldest-first choice made before leaving is not kept.
        select_newest();
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.LOG("xxx onStart");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.LOG("xxx onAttach");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Utils.LOG("xxx onHiddenChanged" + hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Utils.LOG("xxx setUserVisibleHint" + isVisibleToUser);
        if (isVisibleToUser) {
            Utils.current_page = 1;
            // setUserVisibleHint can arrive before onCreateView, when listView is still null and
            // select_newest would dereference unbound views. So the list is reloaded only once the
            // views exist.
            if (listView != null) {
                select_newest();
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
            Utils.LOG("Utils.CURRENT_BRIGHTNESS" + Utils.CURRENT_BRIGHTNESS);
            Change_Theme();
        }
    }

    /**
     * Reloads the list newest first, replaces the adapter and highlights btn_newest with white
     * text on the theme's 500 colour. btn_oldest gets the theme colour as text on a transparent
     * background.
     */
    private void select_newest() {
        sort_method = 1;
        list_video = Utils.mVideosDatabase.get_all_video("DESC");
        videoAdapter = new VideoAdapter(getActivity(), list_video);
        listView.setAdapter(videoAdapter);
        display_infor();

        btn_newest.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
        btn_oldest.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_newest.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_oldest.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));
    }

    /**
     * Mirrors select_newest for ascending order, with the highlight swapped to btn_oldest.
     */
    private void select_oldest() {
        sort_method = 2;
        list_video = Utils.mVideosDatabase.get_all_video("ASC");
        videoAdapter = new VideoAdapter(getActivity(), list_video);
        listView.setAdapter(videoAdapter);
        display_infor();

        btn_oldest.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
        btn_newest.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_oldest.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        btn_newest.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete_all:
                show_dialog_comfirm_delete_all_video();
                break;
            case R.id.btn_newest:
                select_newest();
                break;
            case R.id.btn_oldest:
                select_oldest();
                break;
            case R.id.txt_lock_all:
                lock_all();
                break;
            case R.id.txt_unlock_all:
                unlock_all();
                break;
            default:
                break;
        }
    }

    /**
     * Locking changes only the database rows, so the list is reloaded in the current sort order to
     * show the new lock flags.
     */
    private void lock_all() {
        Utils.mVideosDatabase.lock_all();
        if (sort_method == 1) {
            select_newest();
        } else {
            select_oldest();
        }
    }

    /**
     * Reloads the list the same way as lock_all, after the database unlock_all call.
     */
    private void unlock_all() {
        Utils.mVideosDatabase.unlock_all();
        if (sort_method == 1) {
            select_newest();
        } else {
            select_oldest();
        }
    }

    /**
     * Uses the singular format when exactly one row is listed. The size comes from the database
     * total in get_total_size, converted by Utils.byte_to_megabyte, rather than from a sum over
     * the listed rows. For example, three rows use infor with 3 and that megabyte figure.
     */
    private void display_infor() {
        int size = list_video.size();
        txt_infor_page_play.setText(String.format(size == 1 ? infor_1_file : infor, size,
                Utils.byte_to_megabyte(Utils.mVideosDatabase.get_total_size())));

    }

    /**
     * Builds the prompt from the delete string, the video name and a question mark. The actual
     * deletion waits for the confirm button in show_dialog_comfirm_delete.
     */
    private void delete(final int position) {
        show_dialog_comfirm_delete(getResources().getString(R.string.delele_video) + list_video.get(position).name + " ?", position);
    }

    private void play(final int position) {
        final File file = new File(list_video.get(position).path);

        // The extension is the text after the last dot, so clip.mp4 gives mp4. A name without a
        // dot makes lastIndexOf return -1, so the whole name is used. MimeTypeMap returns null for
        // an unknown extension.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent i = new Intent(Intent.ACTION_VIEW);

        // set flag to give temporary permission to external app to use your FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // generate the content URI for the file through the FileProvider
            String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
            Uri uri = FileProvider.getUriForFile(getContext(), authority, file);
            i.setDataAndType(uri, mimetype);
        } else {
            // Older versions accept the plain file URI.
            i.setDataAndType(Uri.fromFile(file), mimetype);

        }

        startActivity(i);
    }

    /**
     * Opens the in-app VideoViewActivity instead of an external player, passing the file path
     * under the key path.
     */
    private void play_with_sub(final int position) {
        String path = list_video.get(position).path;
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Flips lock between 1 and 0 on the in-memory row, redraws the list, then saves the row. Rows
     * with lock 1 are skipped by the delete-all action.
     */
    private void lock_unLock(final int position) {
        if (list_video.get(position).lock == 1) {
            list_video.get(position).lock = 0;
        } else {
            list_video.get(position).lock = 1;
        }
        videoAdapter.notifyDataSetChanged();
        Utils.mVideosDatabase.update_video(list_video.get(position));
    }

    /**
     * Shares through the FileProvider content URI regardless of API level. It uses a fixed
     * video/mp4 type and grants the receiving app temporary read permission.
     */
    private void share(final int position) {
        Intent share = new Intent(Intent.ACTION_SEND);
        Uri contentUri = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".provider",
                new File(list_video.get(position).path));


        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_video_using)));
    }

    /**
     * position is the row the dialog was opened for. Each action has a text and an icon view that
     * share the same handler.
     */
    private void dialog_option(final int position) {
        // A new dialog is built for each tap, and every action dismisses it before running. The
        // position is fixed when the dialog opens, not when a button is pressed.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.select_an_action));
        dialog.setContentView(R.layout.layout_dialog_action_video);

        dialog.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                play(position);
            }
        });

        dialog.findViewById(R.id.image_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                play(position);
            }
        });

        dialog.findViewById(R.id.btn_play_with_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                play_with_sub(position);
            }
        });

        dialog.findViewById(R.id.image_play_with_subtitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                play_with_sub(position);
            }
        });

        dialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                delete(position);
            }
        });

        dialog.findViewById(R.id.image_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                delete(position);
            }
        });

        ((TextView) dialog.findViewById(R.id.btn_lock_unlock)).setText(list_video.get(position).lock == 1 ? getResources().getString(R.string.unlock) : getResources().getString(R.string.lock));
        ((ImageView) dialog.findViewById(R.id.image_lock_unlock)).setImageResource(list_video.get(position).lock == 1 ? R.drawable.ic_lock_open_black_24dp : R.drawable.ic_lock_outline_black_24dp);


        // The label and icon set just above name the action that will happen: Unlock with an
        // open-lock icon when lock is 1, and Lock with a closed-lock icon otherwise.
        dialog.findViewById(R.id.btn_lock_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                lock_unLock(position);
            }
        });

        dialog.findViewById(R.id.image_lock_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                lock_unLock(position);
            }
        });

        dialog.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                share(position);
            }
        });

        dialog.findViewById(R.id.image_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                share(position);
            }
        });
        dialog.show();
    }

    private void show_dialog_comfirm_delete(String message, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The row is looked up again by the captured position when the user confirms. It
                // is removed from the adapter only after the database delete, and then the summary
                // text is recomputed from the shrunken list.
                Video video = list_video.get(position);
                // delete file and update database
                Utils.mVideosDatabase.user_delete_video(video);

                videoAdapter.remove(video);
                videoAdapter.notifyDataSetChanged();

                // update info
                display_infor();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    private void show_dialog_comfirm_delete_all_video() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.delete_all_unlocked_videos));
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes only the rows with lock 0 from the current list. Because many rows may
                // be gone, it then reloads from the database in the current sort order instead of
                // removing rows from the adapter one by one.
                for (Video video : list_video) {
                    if (video.lock == 0) {
                        Utils.mVideosDatabase.user_delete_video(video);
                    }
                }
                if (sort_method == 1) {
                    list_video = Utils.mVideosDatabase.get_all_video("DESC");
                } else {
                    list_video = Utils.mVideosDatabase.get_all_video("ASC");
                }
                videoAdapter = new VideoAdapter(getActivity(), list_video);
                listView.setAdapter(videoAdapter);
                display_infor();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Recolours the summary text, the sort bar background and the two sort buttons for the current
     * theme index, matching the highlight used by select_newest or select_oldest for the active
     * sort_method. The null check skips everything when this runs from setUserVisibleHint before
     * the views exist.
     */
    private void Change_Theme() {
        if (txt_infor_page_play != null) {

            txt_infor_page_play.setTextColor(Utils.appContext.getResources().getColor(Utils.colorAccent[Utils.getThemeIndex()]));
            layout_sort.setBackgroundResource(Utils.ROUND_CONNER_BACKGROUND[Utils.getThemeIndex()]);

            if (sort_method == 1) {
                btn_newest.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
                btn_oldest.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
                btn_newest.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
                btn_oldest.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));
            } else {
                btn_oldest.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
                btn_newest.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
                btn_oldest.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
                btn_newest.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));
            }
        }

    }
}
