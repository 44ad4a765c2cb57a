/*
 * Holds only a user name, in a public field.
 */
package db.ghapp.Model;

public class User {
    public String UserName;
}
