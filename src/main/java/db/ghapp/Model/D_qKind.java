/*
 * Question kind; toString returns KindName so spinner rows show the name.
 */
package db.ghapp.Model;

//问题种类
public class D_qKind {
    public int Id;
    public String KindName;

    @Override
    public String toString() {
        return KindName;
    }
}
