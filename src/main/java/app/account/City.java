/*
 * Holds a serializable city record whose id and name are read back through getters. The postal
 * code is kept as a number.
 */
package app.account;

import java.io.Serializable;

/** A city of a region (server "regional": id, name, postal_code). */
public class City implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name = "";
    private int postalCode;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setPostalCode(int postalCode) { this.postalCode = postalCode; }
}
