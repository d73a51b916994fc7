package pl.elnobex.meteo.activities.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the activities and fragments.
 */
public class Utils {

    public static boolean hasPermission (Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the entries whose "date", read with format, falls on the current day, sorted with
     * comparator. Entries with a date that does not parse are dropped.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray sortToday (JSONArray array, SimpleDateFormat format, Comparator comparator) {
        List<JSONObject> today = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            try {
                calendar.setTime(format.parse(jsonObject.optString("date")));
                if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    today.add(jsonObject);
                }
            } catch (ParseException ignore) {
            }
        }
        Collections.sort(today, comparator);
        return new JSONArray(today);
    }

    public static int dipToPx (Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes the image at path, scaled down so that its longer side is at most maxSide.
     */
    public static Bitmap resizeBitmap (String path, int maxSide) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static void saveBitmapToFile (Bitmap bitmap, String path) {
        try (OutputStream outputStream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Uri getOutputMediaFileUri (Context context, int type) {
        return Uri.fromFile(getOutputMediaFile(context, type));
    }

    /**
     * The one file a report's photo is taken into: every call gives the same file, so the camera
     * writes it and the report sends it. Type 1, an image, is the only kind taken.
     */
    public static File getOutputMediaFile (Context context, int type) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "report.jpg");
    }
}
