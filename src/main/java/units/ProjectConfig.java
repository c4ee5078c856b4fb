/*
 * Describes one coloring project: its name, image, category, palette, version, priority,
 * orientation, random flag and groups of points, each group with an optional sound. It is built
 * empty with a placeholder image and category, parsed from an XML string, or deep-copied from
 * another instance. As a Comparator, it orders projects by priority, highest first.
 */
package units;

import android.graphics.PointF;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProjectConfig implements Comparator{
	private ArrayList <CoordinateGroup> coordinateGroups;
	private String image;
	private String name;
	private ArrayList <String> colors;
	private String category;
	/**
	 * Null after the no-argument constructor; the XML constructor sets it to false.
	 */
	private Boolean locked;
	private boolean selected = false;
	private int version;
	private int orientation = -1; // -1 undefined, 0 - LANDSCAPE, 1 - PORTRAIT
	private boolean random = true;
	private int priority = -1;
	@Override
	public int compare(Object p1, Object p2){
		ProjectConfig cpc1 = (ProjectConfig)p1;
		ProjectConfig cpc2 = (ProjectConfig)p2;
		return compareByPriority(cpc1, cpc2);
	}
	public
	ProjectConfig(){
		coordinateGroups = new ArrayList <>();
		image = "0_empty.png";
		category = "free_sample";
		name = null;
		colors =  new ArrayList <>();
	}

	public ProjectConfig(String config) throws IOException, XmlPullParserException{
		coordinateGroups = new ArrayList<>();
		colors = new ArrayList<>();
		 image = null;
		 name = null;
		 category = null;
		 locked = false;
        parseXml(config);
	}
	
	/**
	 * Groups are copied point by point through CoordinateGroup's copy constructor; selected is not
	 * copied and starts false.
	 */
	public ProjectConfig(ProjectConfig another){
		this.name = another.getName();
		this.image = another.getImage();
		this.category = another.getCategory();
		ArrayList <CoordinateGroup> cgs = another.getCoordinateGroups();
		int n = cgs.size();
		coordinateGroups = new ArrayList<>();
        this.priority = another.getPriority();
		for(int i=0; i < n; i++){			
			coordinateGroups.add(new CoordinateGroup(cgs.get(i)));
		}
		colors = new ArrayList <> (another.getColors());
		locked = another.getLocked();
		version = another.getVersion();
		orientation = another.getOrientation();
		random = another.isRandom();
	}

	public int getPriority(){
		return priority;
	}

	/**
	 * Tags are matched by local name wherever they sit, and each value tag reads the text of the
	 * event right after its start tag. x and y are held until a coordinate element ends and adds a
	 * point. A coordinates start tag begins a new point list, and its end stores the list with the
	 * latest sound seen. Example: a coordinates element holding sound s and one coordinate with x
	 * 1 and y 2 gives one group with point (1, 2) and sound s.
	 */
	private void parseXml(String config) throws IOException, XmlPullParserException 
	{
		ArrayList <PointF> coordinates = new ArrayList<>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput( new StringReader ( config ) );
		// sound is not reset between groups, so a group without its own sound tag gets the
		// previous group's sound, or null if none came before.
		String sound = null;
		int eventType = xpp.getEventType();
		float x = 0;
		float y = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
		 if(eventType == XmlPullParser.START_TAG) {
			 if(xpp.getName().equals("name")){
				 xpp.next();
				 name = xpp.getText();
			 }
			 else if(xpp.getName().equals("orientation")){
				 xpp.next();
				 if(xpp.getText().equals("port"))
					 orientation = 1;
				 else if(xpp.getText().equals("land"))
					 orientation = 0;
				 else
					 orientation = -1;				 
			 }
			 else if(xpp.getName().equals("random")){
				 xpp.next();
				 // Only the exact text false turns random off; otherwise it stays true.
				 if(xpp.getText().equals("false"))
					 random = false;				 
			 }
			 else if(xpp.getName().equals("image")){
				 xpp.next();
				 image = xpp.getText();
			 }
			 else if(xpp.getName().equals("coordinates")){
				 coordinates = new ArrayList<>();
			 }
			 else if(xpp.getName().equals("sound")){				 
				 xpp.next();
				 sound = xpp.getText();				 
			 }
			 else if(xpp.getName().equals("x")){
				 xpp.next();
				 // Non-numeric text makes parseFloat, and parseInt below, throw
				 // NumberFormatException out of the constructor.
				 x = Float.parseFloat(xpp.getText());
			 }
			 else if(xpp.getName().equals("y")){
				 xpp.next();
				 y = Float.parseFloat(xpp.getText());
			 }
			 else if(xpp.getName().equals("color")){
				 xpp.next();
				 colors.add(xpp.getText());
			 }
			 else if(xpp.getName().equals("category")){
				 xpp.next();
				 category = xpp.getText();
			 }
			 else if(xpp.getName().equals("version")){
				 xpp.next();
				 version = Integer.parseInt(xpp.getText());
			 }
			 else if(xpp.getName().equals("priority")){
				 xpp.next();
				 priority = Integer.parseInt(xpp.getText());
			 }
		 }
		 else if(eventType == XmlPullParser.END_TAG){
			 if(xpp.getName().equals("coordinates")){	
				 coordinateGroups.add(new CoordinateGroup(coordinates, sound));
			}
			else if(xpp.getName().equals("coordinate")){
				coordinates.add(new PointF(x, y));				 
			 }
		}

		 eventType = xpp.next();
		}
		}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setCategory(String category){
		this.category = category;
	}
	
	public String getName(){
		return name;
	}
	
	public String getImage(){
		return image;
	}
	
	public String getCategory(){
		return category;
	}
	
	public ArrayList <String> getColors(){
		return new ArrayList <>(colors);
	}
	public ArrayList <CoordinateGroup> getCoordinateGroups(){
		// Callers get a new list, but its CoordinateGroup objects are the ones held here.
		return new ArrayList <>(coordinateGroups);
	}
	
	public Boolean getLocked(){
		return locked;
	}		
	public int getOrientation(){	
		return orientation;
	}
	public boolean isRandom(){	
		return random;
	}
	public int getVersion(){
		return version;
	}
	public boolean isSelected(){
		return this.selected;
	}
	public void setSelected(boolean selected){
		this.selected = selected;
	}	
	public int compareByPriority(ProjectConfig p1, ProjectConfig p2){
		// Higher priority sorts first: priorities 5 and 2 give 2 - 5 = -3, so p1 comes before p2.
		return p2.priority - p1.priority;
	}
}
