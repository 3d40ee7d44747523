package com.briderio.container;

/**
 * Container settings <br>
 * These settings are default values.
 */
@SuppressWarnings({"SameParameterValue", "MalformedFormatString"})
public class Config {

    // ---------------------
    // Update system settings
    // ---------------------
    /**
     * Enable the update system check at startup. If false, nothing of the updates system will checked or loaded.
     */
    public static boolean enableContentUpdates = true;
    /**
     * Content update url of the project.
     */
    public static String updateURL = "https://updates.vendor.example/projects/project-placeholder/live/";


    /**
     * Download link of the released apk.
     */
    public static String APK_URL = "https://downloads.vendor.example/app/app.apk";

    /**
     * Start APK updater download in external browser. <p><b>Only works if APK_URL contains a released apk link!</b></p>
     */
    public static boolean apkxDownloader = false;


    /**
     * Enable legacy download protocol.
     */
    public static boolean legacyDownloadProtocol = true;


    /**
     * Enable the container update system check at startup.
     */
    public static boolean enableContainerUpdates = false;


    // ---------------------
    // Development build settings
    // ---------------------
    /**
     * If true, the app is built as debug app (e.g. web contents debugging is enabled).
     */
    public static boolean is_debug_app = true;


    // ---------------------
    // Push message settings
    // ---------------------
    /** Firebase senderid for the project. */
    public static String pushSenderID = "PUSH_SENDER_ID_PLACEHOLDER";
    /** Container is able to receive push messages from firebase. */
    public static boolean enablePushMsgs = true;
    /** Push server that takes the device's push token subscription. */
    public static String pushServerURL = "https://push.example/subscribe";

    // Automatically push message handling
    /** Manual push handling. */
    public static boolean manualPushMSGs = false;


    // ------------------------------------------------
    // Encryption
    // ------------------------------------------------
    /** Loads encrypted 2vizcon index file (CryptServer only). */
    public static boolean decrypt_index_file = true;
    /** Password for decrypting the index file (CryptServer only). */
    public static String decrypt_key = "DECRYPT_KEY_PLACEHOLDER";


    // ---------------------
    // Basic project vars
    // ---------------------
    /** The project id. */
    public static String ProjectID = "PROJECT_ID_PLACEHOLDER";
    /** The project stage. */
    public static String ProjectStage = "dev";


    /** Version of the update screen. */
    public static String UpdateScreenVersion = "0.8.0";


    // ------------------------------------------------
    // UserAgent
    // ------------------------------------------------
    /** Default user agent (just android). */
    public static String HTTP_USER_AGENT = "androidContent";
}
