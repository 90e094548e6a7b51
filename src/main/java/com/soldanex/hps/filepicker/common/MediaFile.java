/*
 * Wraps one file with what the picker lists and passes on about it, all computed once in the
 * constructor: path, name, size text, a hash of the path, the extension with its MIME type, and
 * the audio, image and video flags. Directories get an item count instead of a type. The
 * Parcelable methods copy every field in a fixed order so a MediaFile can travel through intents
 * and bundles; only isActive changes after construction.
 */
package com.soldanex.hps.filepicker.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldanex.hps.filepicker.utils.Helper;
import com.soldanex.hps.netshare.util.CommonMethods;

import java.io.File;

public class MediaFile implements Parcelable {
    private File file;
    private Uri uri;
    private String path;
    private String name;
    private long size;
    private String sizeText;
    private String countText;
    private String hash;
    private boolean isDirectory;
    private String extension;
    private String mimeType;
    private boolean isAudio;
    private boolean isImage;
    private boolean isVideo;
    private boolean isActive;
    
    /**
     * The kind flags come from the Constant lists as they stand now; later edits to those lists do
     * not change an existing MediaFile.
     */
    public MediaFile(File file) {
        this.file = file;
        this.uri = Uri.fromFile(file);
        this.path = uri.getPath();
        this.name = file.getName();
        this.size = file.length();
        
        // Derived from the path alone, so two MediaFile objects for the same path get the same
        // hash.
        hash = CommonMethods.md5(path);
        isDirectory = file.isDirectory();
        
        // Only files get an extension, MIME type and kind flags; for a directory these stay null
        // and false.
        if (!isDirectory) {
            extension = Helper.getExtension(uri.toString());
            mimeType = CommonMethods.getMimeType(extension);
            
            isAudio = Constant.ALLOWED_AUDIOS.contains(extension);
            isImage = Constant.ALLOWED_IMAGES.contains(extension);
            isVideo = Constant.ALLOWED_VIDEOS.contains(extension);
        } else {
            File[] files = this.file.listFiles();
            // listFiles returns null when the directory cannot be read, and countText then stays
            // null; otherwise three entries give "3 items" and one gives "1 item".
            if (files != null) {
                int count = files.length;
                countText = count + " items";
                if (count == 1) {
                    countText = "1 item";
                }
            }
        }
        
        // Runs for directories too, where File.length does not give the size of their contents.
        sizeText = CommonMethods.humanReadableByteCountBin(size);
        
        isActive = true;
    }
    
    /**
     * Must read fields in exactly the order writeToParcel writes them; moving, adding or dropping
     * one on either side misaligns every field after it.
     */
    private MediaFile(Parcel in) {
        this.file = (File) in.readSerializable();
        this.uri = Uri.parse(in.readString());
        this.path = in.readString();
        this.name = in.readString();
        this.size = in.readLong();
        this.hash = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false.
        this.isDirectory = (in.readInt() == 1);
        this.extension = in.readString();
        this.mimeType = in.readString();
        this.sizeText = in.readString();
        this.countText = in.readString();
        this.isAudio = (in.readInt() == 1);
        this.isImage = (in.readInt() == 1);
        this.isVideo = (in.readInt() == 1);
        this.isActive = (in.readInt() == 1);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.file);
        // The uri is sent as its string and rebuilt with Uri.parse on the reading side.
        dest.writeString(this.uri.toString());
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeString(this.hash);
        dest.writeInt(this.isDirectory ? 1 : 0);
        dest.writeString(this.extension);
        dest.writeString(this.mimeType);
        dest.writeString(this.sizeText);
        dest.writeString(this.countText);
        dest.writeInt(this.isAudio ? 1 : 0);
        dest.writeInt(this.isImage ? 1 : 0);
        dest.writeInt(this.isVideo ? 1 : 0);
        dest.writeInt(this.isActive ? 1 : 0);
    }
    
    public static final Parcelable.Creator<MediaFile> CREATOR = new Parcelable.Creator<MediaFile>()
    {
        @Override
        public MediaFile createFromParcel(Parcel in)
        {
            return new MediaFile(in);
        }
        
        @Override
        public MediaFile[] newArray(int size)
        {
            return new MediaFile[size];
        }
    };
    
    public File getFile() {
        return file;
    }
    
    public Uri getUri() {
        return uri;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getName() {
        return name;
    }
    
    public long getSize() {
        return size;
    }
    
    public String getHash() {
        return hash;
    }
    
    public boolean isDirectory() {
        return isDirectory;
    }
    
    public String getExtension() {
        return extension;
    }
    
    public String getMimeType() {
        return mimeType;
    }
    
    public String getSizeText() {
        return sizeText;
    }
    
    public String getCountText() {
        return countText;
    }
    
    public boolean isAudio() {
        return isAudio;
    }
    
    public boolean isImage() {
        return isImage;
    }
    
    public boolean isVideo() {
        return isVideo;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    /**
     * The only setter; the constructor starts every MediaFile active.
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
