package com.pririto.custom.edit.model;

import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.Asset;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the date and place of the photos on a page into its date and location components. Places
 * are looked up in the background; the ReloadCallback then asks for a redraw.
 */
public class ImageMetaUtils {
    private static final String DEFAULT_DATE_FORMAT = "yyyy.MM.dd";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface ReloadCallback {
        void reload();
    }

    /** The size of the photo in file, upright; {0, 0} when it cannot be read. */
    static int[] readSize(String file) {
        if (TextUtils.isEmpty(file) || !new File(file).isFile()) {
            return new int[]{0, 0};
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, o);
        int rotation = BitmapLoader.readRotation(file);
        if (rotation == 90 || rotation == 270) {
            return new int[]{Math.max(0, o.outHeight), Math.max(0, o.outWidth)};
        }
        return new int[]{Math.max(0, o.outWidth), Math.max(0, o.outHeight)};
    }

    /** When the photo was taken (EXIF), else when the file was written; 0 without a file. */
    static long readDateTaken(String file) {
        if (TextUtils.isEmpty(file)) {
            return 0;
        }
        File f = new File(file);
        if (!f.isFile()) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(file);
            String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (TextUtils.isEmpty(value)) {
                value = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (!TextUtils.isEmpty(value)) {
                Date d = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value);
                if (d != null) {
                    return d.getTime();
                }
            }
        } catch (Exception e) {
            // no EXIF date
        }
        return f.lastModified();
    }

    /**
     * Shows the date of the photo in file on dateComp; dataTaken is used when set, else it is read
     * from the file. Returns the date used.
     */
    public static long updateDate(PaperModel.DateComp dateComp, long dataTaken, String file) {
        long date = dataTaken > 0 ? dataTaken : readDateTaken(file);
        if (dateComp != null) {
            if (date > 0) {
                String format = TextUtils.isEmpty(dateComp.format) ? DEFAULT_DATE_FORMAT : dateComp.format;
                dateComp.setText(new SimpleDateFormat(format, Locale.getDefault()).format(new Date(date)));
            } else {
                dateComp.setText("");
            }
        }
        return date;
    }

    /**
     * Looks up in the background where the photo in file was taken and shows it on addressComp;
     * the callback runs (on that thread) once the text is set.
     */
    public static void updateAddress(PaperModel.AddressComp addressComp, String file, ReloadCallback callback) {
        if (addressComp == null) {
            return;
        }
        addressComp.setText("");
        if (TextUtils.isEmpty(file)) {
            return;
        }
        EXECUTOR.execute(() -> {
            String text = readAddress(file);
            addressComp.setText(text == null ? "" : text);
            if (callback != null && !TextUtils.isEmpty(text)) {
                callback.reload();
            }
        });
    }

    private static String readAddress(String file) {
        try {
            ExifInterface exif = new ExifInterface(file);
            double[] latLong = exif.getLatLong();
            if (latLong == null) {
                return null;
            }
            if (Geocoder.isPresent() && BApp.getInstance() != null) {
                List<Address> list = new Geocoder(BApp.getInstance(), Locale.getDefault())
                        .getFromLocation(latLong[0], latLong[1], 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    StringBuilder sb = new StringBuilder();
                    if (a.getAdminArea() != null) sb.append(a.getAdminArea());
                    if (a.getLocality() != null && !a.getLocality().equals(a.getAdminArea())) sb.append(a.getLocality());
                    if (a.getSubLocality() != null) sb.append(a.getSubLocality());
                    if (sb.length() > 0) {
                        return sb.toString();
                    }
                }
            }
        } catch (Exception e) {
            // no place
        }
        return null;
    }

    /** Empties the date and location texts of the page. */
    public static void clearMeta(PaperModel model) {
        if (model == null) {
            return;
        }
        for (PaperModel.DateComp d : model.getDateComps()) {
            d.setText("");
        }
        for (PaperModel.AddressComp a : model.getAddressComps()) {
            a.setText("");
        }
    }

    /** Fills the date and location texts of the page from its photos. */
    public static void loadMeta(PaperModel model, ReloadCallback callback) {
        if (model == null) {
            return;
        }
        List<PaperModel.ImageComp> images = model.getImages();
        for (PaperModel.DateComp d : model.getDateComps()) {
            if (d.picIndex >= 0 && d.picIndex < images.size()) {
                PaperModel.ImageComp image = images.get(d.picIndex);
                image.dataTaken = updateDate(d, image.dataTaken, image.file);
                model.setDate(image.dataTaken);
            }
        }
        for (PaperModel.AddressComp a : model.getAddressComps()) {
            if (a.picIndex >= 0 && a.picIndex < images.size()) {
                updateAddress(a, images.get(a.picIndex).file, callback);
            }
        }
    }

    /** loadMeta without a redraw callback. */
    public static void updateImages(PaperModel model) {
        loadMeta(model, null);
    }

    /** Puts the photos of images, in order, into the slots of model (a new page). */
    public static void applyImages(PaperModel model, List<PaperModel.ImageComp> images, ReloadCallback callback) {
        if (model == null || images == null) {
            return;
        }
        List<PaperModel.ImageComp> slots = model.getImages();
        for (int i = 0; i < slots.size() && i < images.size(); i++) {
            PaperModel.ImageComp src = images.get(i);
            PaperModel.ImageComp slot = slots.get(i);
            slot.setImageCompFile(src.file);
            slot.dataTaken = src.dataTaken;
        }
        loadMeta(model, callback);
    }

    /**
     * Like applyImages for a page used before: a slot that already holds the same photo keeps its
     * crop.
     */
    public static void reapplyImages(PaperModel model, List<PaperModel.ImageComp> images, ReloadCallback callback) {
        if (model == null || images == null) {
            return;
        }
        List<PaperModel.ImageComp> slots = model.getImages();
        for (int i = 0; i < slots.size() && i < images.size(); i++) {
            PaperModel.ImageComp src = images.get(i);
            PaperModel.ImageComp slot = slots.get(i);
            if (!TextUtils.equals(slot.file, src.file)) {
                slot.setImageCompFile(src.file);
                slot.dataTaken = src.dataTaken;
            }
        }
        loadMeta(model, callback);
    }

    /** Puts the picked photos, in order, into the slots of model. */
    public static void applyAssets(PaperModel model, List<Asset> assets, ReloadCallback callback) {
        if (model == null || assets == null) {
            return;
        }
        List<PaperModel.ImageComp> slots = model.getImages();
        for (int i = 0; i < slots.size() && i < assets.size(); i++) {
            slots.get(i).setImageCompFile(assets.get(i));
        }
        loadMeta(model, callback);
    }
}
