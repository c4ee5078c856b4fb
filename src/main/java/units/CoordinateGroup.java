/*
 * Holds a list of points and a sound name. Both constructors copy the list, and the copy
 * constructor also creates a new PointF for each point, so changing the copy's points leaves the
 * source's points unchanged.
 */
package units;

import android.graphics.PointF;

import java.util.ArrayList;

public class CoordinateGroup {
    private String sound = "";
    public ArrayList <PointF> points;
    public CoordinateGroup(ArrayList<PointF> pp, String sound){
        this.sound = sound;
        points = new ArrayList <>(pp);
        }
    public CoordinateGroup(CoordinateGroup another){
        this.sound = another.getSound();
        points = new ArrayList <>();
        int n = another.points.size();
        for(int i=0; i<n; i++){                            
            PointF p = new PointF();
            p.set(another.points.get(i));
            points.add(p);
        }
    }

    public String getSound(){
        return this.sound;
    }
}
