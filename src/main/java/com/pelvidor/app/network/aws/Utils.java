package com.pelvidor.app.network.aws;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.obnefen.treasuretracker.BuildConfig;
import com.obnefen.treasuretracker.R;
import com.obnefen.treasuretracker.data.models.Treasure;

public class Utils {

    /**
     * MainActivity.onRequestPermissionsResult handles this request code.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 123;

    private static final String MAP_STYLE_DARK = "["
            + "{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#212121\"}]},"
            + "{\"elementType\":\"labels.text.fill\",\"stylers\":[{\"color\":\"#8a8a8a\"}]},"
            + "{\"elementType\":\"labels.text.stroke\",\"stylers\":[{\"color\":\"#212121\"}]},"
            + "{\"featureType\":\"road\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#3a3a3a\"}]},"
            + "{\"featureType\":\"water\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#0e1626\"}]}"
            + "]";

    private static final String MAP_STYLE_RETRO = "["
            + "{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#ebe3cd\"}]},"
            + "{\"elementType\":\"labels.text.fill\",\"stylers\":[{\"color\":\"#523735\"}]},"
            + "{\"elementType\":\"labels.text.stroke\",\"stylers\":[{\"color\":\"#f5f1e6\"}]},"
            + "{\"featureType\":\"road\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#f5f1e6\"}]},"
            + "{\"featureType\":\"water\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#b9d3c2\"}]}"
            + "]";

    /**
     * This build's version code; Kotlin reads static getters only as calls, so the field serves
     * the property form (Utils.versionCode).
     */
    public static final int versionCode = BuildConfig.VERSION_CODE;

    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static boolean areLocationPermissionsEnabled(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
    }

    /**
     * Opens this app's page in the system settings, where the user can grant the permissions.
     */
    public static void openLocationPermissionsSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Opens the store page of packageName, or its web page when no store app handles market://.
     * newTask opens it as a task of its own.
     */
    public static void openMarket(Context ctx, String packageName, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            ctx.startActivity(intent);
        }
    }

    public static void openTAC(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
    }

    /**
     * The six map choices of Settings: 0 normal, 1 satellite, 2 terrain, 3 hybrid, 4 dark, 5 retro.
     * Any other value gives the normal map.
     */
    public static void setMapStyle(Context ctx, GoogleMap googleMap, int type) {
        switch (type) {
            case 1:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                googleMap.setMapStyle(null);
                break;
            case 2:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                googleMap.setMapStyle(null);
                break;
            case 3:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                googleMap.setMapStyle(null);
                break;
            case 4:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setMapStyle(new MapStyleOptions(MAP_STYLE_DARK));
                break;
            case 5:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setMapStyle(new MapStyleOptions(MAP_STYLE_RETRO));
                break;
            default:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setMapStyle(null);
        }
    }

    /**
     * Screen pixels per metre at that latitude and zoom: a zoom level z shows the equator's
     * 40075016.686 m on 256 * 2^z dp.
     */
    public static double getPixelsPerMeter(Activity activity, double latitude, float zoom) {
        double metersPerDp = 40075016.686 * Math.cos(Math.toRadians(latitude)) / (256 * Math.pow(2, zoom));
        return activity.getResources().getDisplayMetrics().density / metersPerDp;
    }

    /**
     * True when the bitmap's average luminance is below one half.
     */
    public static boolean isColorDark(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        double sum = 0;
        for (int pixel : pixels) {
            sum += (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)) / 255;
        }
        return sum / pixels.length < 0.5;
    }

    /**
     * The picture of a treasure without a photo.
     */
    public static Bitmap getTreasureBitmap(Context ctx) {
        Drawable drawable = ContextCompat.getDrawable(ctx, R.drawable.ic_icon_detectorist);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the treasure's photo (the local file until it is uploaded, then its URL), or the
     * picture of a treasure without a photo. centerCrop fills the view, cropping the photo.
     */
    public static void setTreasureImage(Context ctx, ImageView imageView, Treasure treasure, boolean centerCrop) {
        if (TextUtils.isEmpty(treasure.getImage())) {
            imageView.setImageBitmap(getTreasureBitmap(ctx));
            return;
        }
        RequestBuilder<Drawable> request = Glide.with(ctx).load(treasure.getImage());
        if (centerCrop) request = request.centerCrop();
        request.into(imageView);
    }
}
