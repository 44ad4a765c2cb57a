/*
 * Lawyer practice area; toString returns BeGood so spinner rows show it.
 */
package db.ghapp.Model;

//律师擅长的领域
public class D_BeGood {
    public int Id;
    public String BeGood;

    @Override
    public String toString() {
        return BeGood;
    }
}
