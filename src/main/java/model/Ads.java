/*
 * A plain data holder for one listed ad, filled through setters and read back through getters,
 * with no logic of its own. It carries the ad's id and title, category and sub-category ids and
 * names, a price range, a location as text and as float coordinates, a name, the creator's id as
 * text, the creation time as text, and a file path. BrowseAdsTest reads the title, category name
 * and sub-category name from the rows of the ads list to check which ads a category or search
 * returned.
 */
package model;

/**
 * One ad as the server lists it; created_by is the seller's user id.
 */
public class Ads {
    private int ad_id;
    private String title;
    private int category_id;
    private String category_name;
    private int subCategory_id;
    private String subCategory_name;
    /**
     * Lower end of the price range; it is kept as a double, so fractions such as 250.7 survive
     * here even where a screen shows a whole number.
     */
    private double min_price;
    private double max_price;
    private String location;
    /**
     * Coordinates are floats, while the place itself is kept as free text in location.
     */
    private float location_latitude;
    private float location_longitude;
    private String name;
    /**
     * Kept as a String, unlike the int ids above, so any comparison with a numeric user id needs a
     * conversion first.
     */
    private String created_by;
    /**
     * Stored as the raw text received and not parsed here, so any relative time such as "Today" is
     * worked out elsewhere from this string.
     */
    private String created_datetime;
    private String file_path;

    public void setAd_id(int ad_id) {
        this.ad_id = ad_id;
    }

    public int getAd_id() {
        return ad_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setSubCategory_id(int subCategory_id) {
        this.subCategory_id = subCategory_id;
    }

    public void setSubCategory_name(String subCategory_name) {
        this.subCategory_name = subCategory_name;
    }

    public String getSubCategory_name() {
        return subCategory_name;
    }

    public void setMin_price(double min_price) {
        this.min_price = min_price;
    }

    public double getMin_price() {
        return min_price;
    }

    public void setMax_price(double max_price) {
        this.max_price = max_price;
    }

    public double getMax_price() {
        return max_price;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation_latitude(float location_latitude) {
        this.location_latitude = location_latitude;
    }

    public float getLocation_latitude() {
        return location_latitude;
    }

    public void setLocation_longitude(float location_longitude) {
        this.location_longitude = location_longitude;
    }

    public float getLocation_longitude() {
        return location_longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_datetime(String created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getCreated_datetime() {
        return created_datetime;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getFile_path() {
        return file_path;
    }
}
