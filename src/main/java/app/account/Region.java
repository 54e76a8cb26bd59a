/*
 * Serializable holder for one province and its city list, filled through setters.
 */
package app.account;

import java.io.Serializable;
import java.util.ArrayList;

/** A province with its cities (server "regional": id, name, cities). */
public class Region implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name = "";
    /**
     * Starts empty, so getCities never returns null unless setCities is given null.
     */
    private ArrayList<City> cities = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ArrayList<City> getCities() { return cities; }
    public void setCities(ArrayList<City> cities) { this.cities = cities; }
}
