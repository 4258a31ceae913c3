package io.presage.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.presage.data.ProfigStore;
import io.presage.data.SettingsStore;
import io.presage.log.Logger;

public class PresageProvider extends ContentProvider {

    public static final String TAG = PresageProvider.class.getSimpleName();
    private ProfigStore profigStore = null;
    private SettingsStore settingsStore = null;
    private Uri sdkVersionUri;
    private Uri sdkBuildUri;
    private Uri profigUri;
    private Uri dataOptinUri;
    private Uri adsTimeoutUri;
    private Uri profigJsonUri;
    private Uri aaidUri;
    private Uri adsOptinUri;
    private Uri launchOptinUri;
    private Uri settingUri;

    public static final String getAuthority(final Context context) {
        return String.format("%s.PresageProvider", context.getPackageName());
    }

    public enum UriType {SDK_VERSION, SDK_BUILD, PROFIG, DATA_OPTION, ADS_TIMEOUT, PROFIG_JSON, AAID, ADS_OPTIN, LAUNCH_OPTIN, SETTING};

    public static Uri buildUri(final UriType uriType, final String authority) {
        Uri uri = null;
        switch (uriType) {
            case SDK_VERSION:
                uri = Uri.parse("content://" + authority + "/sdkversion");
                break;
            case SDK_BUILD:
                uri = Uri.parse("content://" + authority + "/sdkbuild");
                break;
            case PROFIG:
                uri = Uri.parse("content://" + authority + "/profig");
                break;
            case DATA_OPTION:
                uri = Uri.parse("content://" + authority + "/profig/data_optin");
                break;
            case ADS_TIMEOUT:
                uri = Uri.parse("content://" + authority + "/profig/ads_timeout");
                break;
            case PROFIG_JSON:
                uri = Uri.parse("content://" + authority + "/profig/raw_string");
                break;
            case AAID:
                uri = Uri.parse("content://" + authority + "/profig/aaid");
                break;
            case ADS_OPTIN:
                uri = Uri.parse("content://" + authority + "/profig/ads_optin");
                break;
            case LAUNCH_OPTIN:
                uri = Uri.parse("content://" + authority + "/profig/launch_optin");
                break;
            case SETTING:
                uri = Uri.parse("content://" + authority + "/settings");
                break;
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        String authority = getAuthority(getContext());
        sdkVersionUri = buildUri(UriType.SDK_VERSION, authority);
        sdkBuildUri = buildUri(UriType.SDK_BUILD, authority);
        profigUri = buildUri(UriType.PROFIG, authority);
        dataOptinUri = buildUri(UriType.DATA_OPTION, authority);
        adsTimeoutUri = buildUri(UriType.ADS_TIMEOUT, authority);
        profigJsonUri = buildUri(UriType.PROFIG_JSON, authority);
        adsOptinUri = buildUri(UriType.ADS_OPTIN, authority);
        launchOptinUri = buildUri(UriType.LAUNCH_OPTIN, authority);
        aaidUri = buildUri(UriType.AAID, authority);
        settingUri = buildUri(UriType.SETTING, authority);
        this.profigStore = new ProfigStore(getContext());
        this.settingsStore = new SettingsStore(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        Cursor cursor = null;
        Logger.debug(TAG, "uri: " + uri);
        if (uri.toString().equals(sdkVersionUri.toString())) {
            String sdkVersion = "2.0.3";
            cursor = new MatrixCursor(new String[]{"sdkversion"});
            ((MatrixCursor) cursor).addRow(new Object[]{sdkVersion});
        } else if (uri.toString().equals(sdkBuildUri.toString())) {
            int sdkBuild = 37;
            cursor = new MatrixCursor(new String[]{"sdkbuild"});
            ((MatrixCursor) cursor).addRow(new Object[]{sdkBuild});
        } else if (uri.toString().equals(dataOptinUri.toString())) {
            cursor = profigStore.query("data_optin");
        } else if (uri.toString().equals(adsTimeoutUri.toString())) {
            cursor = profigStore.query("ads_timeout");
        } else if (uri.toString().equals(profigJsonUri.toString())) {
            cursor = profigStore.query("raw_string");
        } else if (uri.toString().equals(aaidUri.toString())) {
            cursor = profigStore.query("aaid");
        } else if (uri.toString().equals(adsOptinUri.toString())) {
            cursor = profigStore.query("ads_optin");
        } else if (uri.toString().equals(launchOptinUri.toString())) {
            cursor = profigStore.query("launch_optin");
        } else if (uri.toString().equals(settingUri.toString())) {
            cursor = this.settingsStore.query(projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;

    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri insertUri = null;
        if (uri.toString().equals(settingUri.toString())) {
            long insertId = this.settingsStore.insert(values);
            new SafeContentResolver(getContext().getContentResolver()).notifyChange(uri, null);
            if (insertId == -1) {
                insertUri = Uri.parse("settings/" + "noExist");
            } else {
                insertUri = Uri.parse("settings/" + values.get("id"));
            }
        }
        return insertUri;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int deleted = 0;
        if (uri.toString().equals(profigUri.toString())) {
            deleted = profigStore.clear();
            new SafeContentResolver(getContext().getContentResolver()).notifyChange(uri, null);
        }
        return deleted;

    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        int updated = 0;
        if (uri.toString().contains("profig")) {
            // only a single key/value pair is accepted
            if (values.containsKey("k") && values.containsKey("v") && values.size() == 2) {
                long insertId = profigStore.put(values);
                if (insertId != -1) {
                    updated = 1;
                    new SafeContentResolver(getContext().getContentResolver()).notifyChange(uri, null);
                }
            }
        } else if (uri.toString().contains("settings")) {
            updated = this.settingsStore.update(values, selection, selectionArgs);
            new SafeContentResolver(getContext().getContentResolver()).notifyChange(uri, null);
        }
        return updated;
    }
}
