/*
 * Area choice for spinners; toString returns AreaName so adapters show it.
 */
package db.ghapp.Model;

//地区
public class D_Area {
    public int Id;
    public String AreaName;

    @Override
    public String toString() {
        return AreaName;
    }
}
