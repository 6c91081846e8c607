/*
 * Plain mutable holder pairing a numeric identifier with a file path string, read and written only
 * through its getters and setters.
 */
package model;

public class AdsFiles {
    private int ad_file_id;
    private String file_path;

    public int getAd_file_id() {
        return ad_file_id;
    }

    public void setAd_file_id(int ad_file_id) {
        this.ad_file_id = ad_file_id;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }
}
