/*
 * Holds the version, URLs, file name and region label read from the remote update config.
 */
package app.update;

/**
 * Update information from webpage.
 *
 */
class UpdateInfo {
    public int versionCode = 0;
    public String webUrl = null;
    public String downloadUrl = null;
    public String mirrorUrl = null;
    public String fileName = null;
    public String region;
}
