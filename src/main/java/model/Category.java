/*
 * A data holder for one category row: its id, name, icon path and a count, each set and read
 * through a plain setter and getter pair.
 */
package model;

/**
 * One row of the server's category list.
 */
public class Category {
    private int category_id;
    private String category_name;
    private String icon_Path;
    private int total_Count;

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    /**
     * The accessor spelling Category_Name differs from the field name category_name; code that
     * maps values by name has to use the accessor spelling.
     */
    public void setCategory_Name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_Name() {
        return category_name;
    }

    public void setIcon_Path(String icon_Path) {
        this.icon_Path = icon_Path;
    }

    public String getIcon_Path() {
        return icon_Path;
    }

    public void setTotal_Count(int total_Count) {
        this.total_Count = total_Count;
    }

    public int getTotal_Count() {
        return total_Count;
    }
}
