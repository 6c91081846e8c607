/*
 * Mutable holder for a numeric id and a name; unset fields read back as 0 and null, and setters
 * may be called in any order.
 */
package model;

public class Countries {

    private int countries_id ;
    private String countries_name ;

    public void setCountries_id(int countries_id) {
        this.countries_id = countries_id;
    }

    public void setCountries_name(String countries_name) {
        this.countries_name = countries_name;
    }

    public int getCountries_id() {
        return countries_id;
    }

    public String getCountries_name() {
        return countries_name;
    }
}
