package com.alvavia.xpush.service.notification.constants;

/**
 * GCM ERROR CODE
 */
public enum GcmErrorCode {
    /**
     * Description:
     * The AuthorizationHeader API key is malformed.
     * <p>
     * Recommended action:
     * Make sure you are using the correct API key for your Google account and that you are passing it in the "Authorization: key=YourApiKey" AuthorizationHeader.
     */
    BadApiKey,
    /**
     * Description:
     * Check the format of the registration token you pass to the server. Make sure it matches the registration token the device receives from the registration process.
     */
    MissingRegistration,
    /**
     * Description:
     * The registration id is invalid.
     * <p>
     * Recommended action:
     * Check that the registration token you pass to the server is correct and was not truncated or added to another token.
     */
    InvalidRegistration,
    /**
     * Description:
     * A registration token is tied to a certain group of senders.
     * When a client app registers for GCM, it must specify which senders are allowed to send messages.
     * You should use one of those senders when sending messages to the client app.
     * <p>
     * Recommended action:
     * Make sure you used one of the sender IDs used to register the Android application.
     */
    MismatchSenderId,
    /**
     * Description:
     * An existing registration token may cease to be valid in a number scenarios, including:
     * 	* If the client app unregisters with GCM.
     * 	* If the client app is automatically unregistered, which can happen if the user uninstalls the application. For example, on Android, if the device has lost connectivity for an extended period of time, all tokens expire.
     *  * If the registration token expires (for example, Google might decide to refresh registration tokens, or the token might have expired for some other reason).
     *  * If the client app is updated but the new version is not configured to receive messages.
     *  <p>
     * For all these cases, remove this registration token from the app server and stop using it to send messages.
     */
    NotRegistered,
    /**
     * Description:
     * The total size of the payload data that is included in a message can't exceed 4096 bytes, except when sending messages to topics, in which case the limit is 2048 bytes. Note that this includes both the size of the keys and values.
     * <p>
     * Recommended action:
     * Reduce the size of the message.
     */
    MessageTooBig,
    /**
     * Description:
     * The payload data contains a key (such as from or any value prefixed by google.) that is used internally by GCM. Note that some words (such as collapse_key) are also used by GCM but are allowed in the payload, in which case the payload value will be overridden by the GCM value.
     * <p>
     * Recommended action:
     * Remove any keys from your payload that may be used by GCM and try again. Note that some words (such as collapse_key) are also used by GCM but are allowed in the payload, in which case the payload value will be overridden by the GCM value.
     */
    InvalidDataKey,
    /**
     * Description:
     * The value of the time to live field passed in the message is invalid. The value is greater than 4 weeks or less than 0.
     * <p>
     * Recommended action:
     * Change the time_to_live field in the message to a value within the range [0, 2,419,200] seconds, and try again.
     */
    InvalidTtl,
    /**
     * Description:
     * The first time a message is sent to a device, GCM might return this error. Try again later!!!
     */
    Unavailable,
    /**
     * Description:
     * Some unknown error happened on GCM.
     */
    InternalServerError,
    /**
     * Description:
     * The registration token is restricted to a specific Android application package name.
     * <p>
     * Recommended action:
     * Setup your server to send requests only to registration tokens for a particular package name.
     */
    InvalidPackageName;

    /**
     * Returns the binary representation of this enum value.
     */
    public byte[] getBytes() {
        // The enum does not override toString, so this is the constant name itself, and renaming a
        // constant changes these bytes. getBytes uses the platform default charset, but the names
        // are plain ASCII, so any ASCII-compatible default gives the same bytes. For example,
        // NotRegistered gives 13 bytes.
        return this.toString().getBytes();
    }

    /**
     * Returns the characters of this enum value's name.
     */
    public char[] toCharArrays() {
        // Same text as getBytes, as characters. A new array is built on each call, so changing it
        // does not affect the enum. The returned text is the constant name, so names must stay
        // spelled exactly as they are.
        return (this.toString()).toCharArray();
    }
}
