/*
 * Mutable holder for a sub-category's id, name, icon path and ad count, each set and read through
 * its accessors.
 */
package model;

public class Sub_Categories {
    private int sub_category_id;
    private String sub_category_name;
    private String icon_Path;
    /**
     * Public, so callers may read or write it directly as well as through getTotal_ads and
     * setTotal_ads; both routes reach the same value.
     */
    public int total_ads;

    public int getTotal_ads() {
        return total_ads;
    }

    public void setTotal_ads(int total_ads) {
        this.total_ads = total_ads;
    }

    public void setSubCategory_id(int sub_category_id) {
        this.sub_category_id = sub_category_id;
    }

    public void setSubCategory_name(String sub_category_name) {
        this.sub_category_name = sub_category_name;
    }

    public void setIcon_Path(String icon_Path) {
        this.icon_Path = icon_Path;
    }

    public int getSubCategory_id() {
        return sub_category_id;
    }

    public String getSubCategory_name() {
        return sub_category_name;
    }

    public String getIcon_Path() {
        return icon_Path;
    }
}
