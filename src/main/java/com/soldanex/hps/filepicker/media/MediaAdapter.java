/*
 * Feeds an ExpandableListView with folder groups, each expanding to its matching files. Rows are
 * recycled through view holders kept in the view tag, and every bind resets the checkbox,
 * thumbnail and click listeners so a reused row does not keep the previous file's state. Selection
 * lives in Helper, not here: row and checkbox clicks toggle it there and then call the item
 * listener, while a group row click hands its position to the group listener, which does the
 * expanding.
 */
package com.soldanex.hps.filepicker.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.soldanex.hps.filepicker.R;
import com.soldanex.hps.filepicker.common.Constant;
import com.soldanex.hps.filepicker.common.GroupItem;
import com.soldanex.hps.filepicker.common.MediaFile;
import com.soldanex.hps.filepicker.utils.Helper;

import java.util.ArrayList;

public class MediaAdapter extends BaseExpandableListAdapter {
    private LayoutInflater layoutinflater;
    /**
     * Shared with the caller: MediaFragment fills and clears this very list, so the adapter shows
     * its contents as they are when the list next redraws.
     */
    private ArrayList<GroupItem> groupList;
    private Helper.OnGroupItemClickListener groupListener;
    private Helper.OnListItemClickListener itemListener;
    private Context context;
    
    /**
     * Caches the views found in a row so findViewById runs only when a row is first inflated.
     */
    static class GroupViewHolder {
        TextView title;
    }
    
    static class ChildViewHolder {
        ImageView thumb;
        TextView title;
        TextView subTitle;
        CheckBox checkBox;
    }
    
    public MediaAdapter(Context context, ArrayList<GroupItem> groupList,
                        Helper.OnGroupItemClickListener groupListener, Helper.OnListItemClickListener itemListener){
        layoutinflater = LayoutInflater.from(context);
        this.groupList = groupList;
        this.groupListener = groupListener;
        this.itemListener = itemListener;
        this.context = context;
    }
    
    @Override
    public int getGroupCount() {
        return groupList.size();
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<MediaFile> mediaList = groupList.get(groupPosition).mediaList;
        return mediaList.size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<MediaFile> mediaList = groupList.get(groupPosition).mediaList;
        return mediaList.get(childPosition);
    }
    
    /**
     * Ids are the positions themselves, so group 2 has id 2 and the third child of any group also
     * has id 2.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_group_media, parent, false);
            holder.title = convertView.findViewById(R.id.lgm_tv_title);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        
        try {
            GroupItem groupItem = (GroupItem) getGroup(groupPosition);
            // Shows the folder name with its file count, for example Camera (12) for a group of
            // twelve files.
            holder.title.setText(groupItem.title + " (" + groupItem.mediaList.size() + ")");
            
            // Expanding is left to the group listener; this adapter never calls expandGroup or
            // collapseGroup itself.
            convertView.setOnClickListener(view -> groupListener.onGroupItemClickListener(groupPosition));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }
    
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_item_media, parent, false);
            holder.thumb = convertView.findViewById(R.id.lim_iv_thumb);
            holder.title = convertView.findViewById(R.id.lim_tv_title);
            holder.subTitle = convertView.findViewById(R.id.lim_tv_sub_title);
            holder.checkBox = convertView.findViewById(R.id.lim_cb_select);
            convertView.setTag(holder);
        }
        else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        
        // A failure while binding is printed and the row is returned as it stands, possibly still
        // showing the previous file's text.
        try {
            final MediaFile mediaFile = (MediaFile) getChild(groupPosition, childPosition);
            String title = mediaFile.getName();
            String extension = mediaFile.getExtension();
            
            // Audio, video, apk and other icons are tinted orange but image thumbnails are not, so
            // clearing first keeps a recycled row's old tint off a new image.
            holder.thumb.clearColorFilter();
            holder.title.setText(title);
            holder.subTitle.setText(mediaFile.getSizeText());
            
            // Recomputed on every bind from Helper's selection, since a recycled row's checkbox
            // still holds the state of the file it showed before.
            if (Helper.selectedFileListContains(mediaFile)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            
            // Cancels a thumbnail load still pending for the file this recycled row showed before.
            Glide.with(context).clear(holder.thumb);
            // The first matching kind wins: audio, image, video, then apk, else a generic file
            // icon.
            if (mediaFile.isAudio()) {
                holder.thumb.setImageResource(R.drawable.ic_music_video_black_36dp);
                holder.thumb.setColorFilter(ContextCompat.getColor(context, R.color.orange));
            } else if (mediaFile.isImage()) {
                // Only images load real content; Glide also loads a tenth-size thumbnail and shows
                // the image placeholder while loading and on failure.
                Glide.with(context)
                        .asBitmap()
                        .load(mediaFile.getUri())
                        .dontAnimate()
                        .thumbnail(0.1f)
                        .centerCrop()
                        .placeholder(R.drawable.ic_image_black_36dp)
                        .error(R.drawable.ic_image_black_36dp)
                        .into(holder.thumb);
            } else if (mediaFile.isVideo()) {
                holder.thumb.setImageResource(R.drawable.ic_movie_black_36dp);
                holder.thumb.setColorFilter(ContextCompat.getColor(context, R.color.orange));
            } else if (Constant.ALLOWED_APK.equals(extension)) {
                holder.thumb.setImageResource(R.drawable.ic_android_black_36dp);
                holder.thumb.setColorFilter(ContextCompat.getColor(context, R.color.orange));
            } else {
                holder.thumb.setImageResource(R.drawable.ic_insert_drive_file_black_36dp);
                holder.thumb.setColorFilter(ContextCompat.getColor(context, R.color.orange));
            }
            
            // Tapping the thumbnail opens the file in another app: FileProvider, under the package
            // name plus .provider, turns the file into a content uri, and the read grant lets the
            // receiving app open it.
            holder.thumb.setOnClickListener(view -> {
                try {
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".provider",
                            mediaFile.getFile());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
        
                    intent.setDataAndType(uri, mediaFile.getMimeType());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Reached, for example, when the file lies outside the provider's configured
                    // paths or no app handles the MIME type; the tap then does nothing visible.
                    e.printStackTrace();
                }
            });
            
            // A row tap toggles selection exactly as the checkbox does, so the two handlers must
            // stay in step; the fragment hears about every toggle through the item listener.
            convertView.setOnClickListener(view -> {
                if (Helper.selectedFileListContains(mediaFile)) {
                    Helper.selectedFileListRemove(mediaFile);
                    holder.checkBox.setChecked(false);
                } else {
                    Helper.selectedFileListAdd(mediaFile);
                    holder.checkBox.setChecked(true);
                }
                itemListener.onListItemClickListener(mediaFile);
            });
            
            // The checkbox needs its own listener because it takes the click itself instead of
            // passing it on to the row.
            holder.checkBox.setOnClickListener(view -> {
                if (Helper.selectedFileListContains(mediaFile)) {
                    Helper.selectedFileListRemove(mediaFile);
                    holder.checkBox.setChecked(false);
                } else {
                    Helper.selectedFileListAdd(mediaFile);
                    holder.checkBox.setChecked(true);
                }
                itemListener.onListItemClickListener(mediaFile);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
