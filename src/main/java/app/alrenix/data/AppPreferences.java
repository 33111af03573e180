/*
 * The app's settings, in one private SharedPreferences file. Written in Java so that Kotlin callers
 * can use both the property form (prefs.isLoggingEnabled) and the getX/setX/isX form.
 */
package app.alrenix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppPreferences {
    private static final String FILE = "alrenix_prefs";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private boolean bool(String key) {
        return prefs.getBoolean(key, false);
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // Start flow

    public boolean isDisclaimerAccepted() { return bool("disclaimer_accepted"); }
    public void setDisclaimerAccepted(boolean value) { put("disclaimer_accepted", value); }

    public boolean getWizardCompleted() { return bool("wizard_completed"); }
    public void setWizardCompleted(boolean value) { put("wizard_completed", value); }

    /** Set while Home has sent the user to the connection screen, so a relaunch returns to Home. */
    public boolean getConnectionFromHome() { return bool("connection_from_home"); }
    public void setConnectionFromHome(boolean value) { put("connection_from_home", value); }

    public boolean isAdbPaired() { return bool("adb_paired"); }
    public void setAdbPaired(boolean value) { put("adb_paired", value); }

    /** Set by older builds that pinned the app to Polish; the start hooks release that pin once. */
    public boolean getPinnedPolish() { return bool("pinned_polish"); }
    public void setPinnedPolish(boolean value) { put("pinned_polish", value); }

    // Privacy and diagnostics

    public boolean isAppLockEnabled() { return bool("app_lock_enabled"); }
    public void setAppLockEnabled(boolean value) { put("app_lock_enabled", value); }

    public boolean isLoggingEnabled() { return bool("logging_enabled"); }
    public void setLoggingEnabled(boolean value) { put("logging_enabled", value); }

    // Phone connection

    /** Offline recording: adbd also listens on the loopback, so recording works without Wi-Fi. */
    public boolean getOfflineRecordingEnabled() { return bool("offline_recording_enabled"); }
    public void setOfflineRecordingEnabled(boolean value) { put("offline_recording_enabled", value); }

    /** The folder (a SAF tree) the recordings go to; null until one is picked. */
    public Uri getRecordingFolderUri() {
        String uri = prefs.getString("recording_folder_uri", null);
        return uri == null ? null : Uri.parse(uri);
    }

    // Recordings and Home

    private Uri uri(String key) {
        String value = prefs.getString(key, null);
        return value == null ? null : Uri.parse(value);
    }

    private void putUri(String key, Uri value) {
        prefs.edit().putString(key, value == null ? null : value.toString()).apply();
    }

    /** Sets the recording folder (read by getRecordingFolderUri above). */
    public void setRecordingFolderUri(Uri value) { putUri("recording_folder_uri", value); }

    /** The cloud folder (a SAF tree) that recordings are copied to. */
    public Uri getDriveFolderUri() { return uri("drive_folder_uri"); }
    public void setDriveFolderUri(Uri value) { putUri("drive_folder_uri", value); }

    public StorageTarget getStorageTarget() { return StorageTarget.valueOf(prefs.getString("storage_target", StorageTarget.LOCAL.name())); }
    public void setStorageTarget(StorageTarget value) { prefs.edit().putString("storage_target", value.name()).apply(); }

    /** Whether new calls may be recorded (the Home pause switch). */
    public RecordingState getRecordingState() { return RecordingState.Companion.fromKey(prefs.getString("recording_state", null)); }
    public void setRecordingState(RecordingState value) { prefs.edit().putString("recording_state", value.getKey()).apply(); }

    public boolean getVoipRecordingEnabled() { return bool("voip_recording_enabled"); }
    public void setVoipRecordingEnabled(boolean value) { put("voip_recording_enabled", value); }

    public boolean getVoipAutoStartEnabled() { return bool("voip_auto_start_enabled"); }
    public void setVoipAutoStartEnabled(boolean value) { put("voip_auto_start_enabled", value); }

    /** The audio source mode (a SourceMode name) for phone calls, and for each calling app. */
    public String getPhoneSourceMode() { return prefs.getString("phone_source_mode", null); }
    public void setPhoneSourceMode(String value) { prefs.edit().putString("phone_source_mode", value).apply(); }
    public void setAppSourceMode(String packageName, String value) { prefs.edit().putString("app_source_mode_" + packageName, value).apply(); }
    // Transcription

    /** Falls back to MANUAL when nothing, or a name this build does not know, is stored. */
    public TranscriptionMode getTranscriptionMode() {
        String name = prefs.getString("transcription_mode", null);
        for (TranscriptionMode mode : TranscriptionMode.values()) {
            if (mode.name().equals(name)) return mode;
        }
        return TranscriptionMode.MANUAL;
    }
    public void setTranscriptionMode(TranscriptionMode value) { prefs.edit().putString("transcription_mode", value.name()).apply(); }
    // Recording

    /** The capture source, a ScrcpyAudioSource cliKey. */
    public String getAudioSource() { return prefs.getString("audio_source", "voice-call"); }
    public void setAudioSource(String value) { prefs.edit().putString("audio_source", value).apply(); }

    /** The function forms the settings rows take (IsXRef / SetXRef). */
    public boolean isOfflineRecordingEnabled() { return getOfflineRecordingEnabled(); }
    public boolean isVoipRecordingEnabled() { return getVoipRecordingEnabled(); }
    public boolean isVoipAutoStartEnabled() { return getVoipAutoStartEnabled(); }
    public boolean isHandoffPersistEnabled() { return bool("handoff_persist_enabled"); }
    public void setHandoffPersistEnabled(boolean value) { put("handoff_persist_enabled", value); }
    public boolean isPersistentServerEnabled() { return bool("persistent_server_enabled"); }
    public void setPersistentServerEnabled(boolean value) { put("persistent_server_enabled", value); }
    public boolean isWdDisableWhenIdle() { return bool("wd_disable_when_idle"); }
    public void setWdDisableWhenIdle(boolean value) { put("wd_disable_when_idle", value); }

    /** Phone calls are recorded unless their source mode is OFF (SourceModes.phoneMode). */
    public boolean isCarrierRecordingEnabled() { return !"OFF".equals(getPhoneSourceMode()); }
    /** Whether a phone call may be captured the way app calls are (the AP route). */
    public boolean isApCallCaptureEnabled() { return bool("ap_call_capture_enabled"); }

    /** Recordings shorter than this are discarded; 0 keeps them all (MinDurationPolicy.PRESET_SECONDS). */
    public int getMinDurationSeconds() { return prefs.getInt("min_duration_seconds", 0); }

    /** The route of the last phone call's capture: ApCallRoute.ROUTE_AP or ROUTE_VOICE_CALL. */
    public String getVoxLastCallRoute() { return prefs.getString("vox_last_call_route", null); }
    public void setVoxLastCallRoute(String value) { prefs.edit().putString("vox_last_call_route", value).apply(); }

    /** Which stereo channel is the far side, a ChannelMap key. */
    public String getChannelMap() { return prefs.getString("channel_map", "unknown"); }
    public void setChannelMap(String value) { prefs.edit().putString("channel_map", value).apply(); }

    // Drive backup

    /** When recordings are copied to the cloud folder; IMMEDIATE unless DAILY was chosen. */
    public SyncScheduleMode getSyncScheduleMode() {
        return SyncScheduleMode.DAILY.name().equals(prefs.getString("sync_schedule_mode", null)) ? SyncScheduleMode.DAILY : SyncScheduleMode.IMMEDIATE;
    }
    public void setSyncScheduleMode(SyncScheduleMode value) { prefs.edit().putString("sync_schedule_mode", value.name()).apply(); }

    // Settings and diagnostics

    /** The network type (TelephonyManager.NETWORK_TYPE_*) of the last recorded call; -1 before any. */
    public int getVoxLastCallNetwork() { return prefs.getInt("vox_last_call_network", -1); }
}
