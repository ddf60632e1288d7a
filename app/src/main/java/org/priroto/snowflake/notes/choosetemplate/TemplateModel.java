/*
 * Holds what the chooser shows for one template: its package file path, package info, preview
 * bitmap, description, tint color and whether it is in use. createDefault fills one from the app's
 * own resources, while TemplateLoader fills others from template packages. The preview and
 * description setters throw on empty input, so a model built through them has both. Models travel
 * as Parcelables, with the constructor reading fields in exactly the order writeToParcel writes
 * them, and they sort by file path.
 */
package org.priroto.snowflake.notes.choosetemplate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalrira.android.memo.R;

import org.priroto.snowflake.notes.NotesApplication;

public class TemplateModel implements Parcelable, Comparable {
    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<TemplateModel> CREATOR = new Creator<TemplateModel> () {
        @Override
        public TemplateModel createFromParcel(Parcel source) {
            return new TemplateModel(source);
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    };

    private String resFilePath;
    private PackageInfo packageInfo;
    private Bitmap previewBitmap;
    private String categoryDescription;
    @ColorInt
    private int tintColor;
    private boolean isBeingUsed;

    public TemplateModel() {
    }


    /**
     * Reads the six fields in writeToParcel's order; changing one side without the other misaligns
     * every later field. Any nonzero byte becomes true for the in-use flag.
     */
    protected TemplateModel(Parcel in) {
        resFilePath = in.readString();
        packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
        previewBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        categoryDescription = in.readString();
        tintColor = in.readInt();
        isBeingUsed = in.readByte() != 0;
    }

    public static TemplateModel createDefault() {
        Context context = NotesApplication.getAppContext();
        Resources resources = context.getResources();
        TemplateModel model = new TemplateModel();

        try {
            // If the app's own package cannot be found, packageInfo stays null and the rest of the
            // default is still built.
            model.setPackageInfo(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The empty path sorts before any real file path under compareResFilePath; for example, ""
        // compared with "/data/a.template" gives a negative number.
        model.setResFilePath("");
        model.setPreviewBitmap(BitmapFactory.decodeResource(resources, R.drawable.template_preview, options));
        model.setCategoryDescription(resources.getString(R.string.template_description));
        model.setTintColor(resources.getColor(R.color.template_tint));
        return model;
    }

    /**
     * Orders models lexicographically with String.compareTo; both paths must be non-null.
     */
    public int compareResFilePath(@NonNull TemplateModel another) {
        return getResFilePath().compareTo(another.getResFilePath());
    }

    public String getResFilePath() {
        return resFilePath;
    }

    public void setTintColor(@ColorInt int tintColor) {
        this.tintColor = tintColor;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }


    public void setPreviewBitmap(Bitmap previewBitmap) {
        // A bitmap with a zero byte count counts as empty and is rejected like null, so
        // getPreviewBitmap returns non-null once this setter has run.
        if (previewBitmap == null || previewBitmap.getByteCount() == 0) {
            throw new IllegalArgumentException("Preview bitmap can NOT be EMPTY");
        }
        this.previewBitmap = previewBitmap;
    }

    public void setResFilePath(String resFilePath) {
        this.resFilePath = resFilePath;
    }

    public void setBeingUsed(boolean beingUsed) {
        isBeingUsed = beingUsed;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setCategoryDescription(String categoryDescription) {
        // TextUtils.isEmpty treats null and "" alike, so both throw.
        if (TextUtils.isEmpty(categoryDescription)) {
            throw new IllegalArgumentException("CategoryDescription can NOT be EMPTY");
        }
        this.categoryDescription = categoryDescription;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Casts without checking, so comparing with any other type throws ClassCastException.
        return compareResFilePath((TemplateModel) another);
    }

    @ColorInt
    public int getTintColor() {
        return tintColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isBeingUsed() {
        return isBeingUsed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("resFilePath = ").append(resFilePath);
        // Dereferences packageInfo and previewBitmap, so both must be set before this is called.
        sb.append("packageInfo = [").append("packageName:").append(packageInfo.packageName).append("]");
        sb.append("previewBitmap = [").append("width:").append(previewBitmap.getWidth()).append(", height:").append(previewBitmap.getHeight()).append("]");
        sb.append("categoryDescription = ").append(categoryDescription);
        sb.append("tintColor = ").append("0x").append(Integer.toHexString(this.tintColor));
        sb.append("isBeingUsed = ").append(isBeingUsed);
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resFilePath);
        dest.writeParcelable(packageInfo, flags);
        dest.writeParcelable(previewBitmap, flags);
        dest.writeString(categoryDescription);
        dest.writeInt(tintColor);
        dest.writeByte((byte) (isBeingUsed ? 1 : 0));
    }
}
