/*
 * Swing border that draws a rounded outline as two offset rounded rectangles, one brighter and one
 * darker than the component's background, giving an etched edge. The curve radius sets both the
 * corner size and the insets, and static factory methods wrap the constructors.
 */
package syrelor.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

public class CurvedBorder extends AbstractBorder {

    private Color backgroundColor=null;
    private int curveRadius=7;
    
    /**
     * Offset between the two outline rectangles, which is also added to each inset.
     */
    private static final int PADDING=2; //border overlay padding
    
    public CurvedBorder() {
        super();
    }
    
    public CurvedBorder(int curveRadius) {
        this.curveRadius=curveRadius;
    }
    
    public CurvedBorder(Color backgroundColor) {
        this.backgroundColor=backgroundColor;
    }
    
    public CurvedBorder(int curveRadius, Color backgroundColor) {
        this.curveRadius=curveRadius;
        this.backgroundColor=backgroundColor;
    }
    
    public void paintBorder( Component c, Graphics g, int x, int y, int w, int h ) {
        
        Color backgroundColor=this.backgroundColor==null?c.getBackground():this.backgroundColor;

       // The brighter outline starts PADDING pixels in; with w=100 it spans x+2 to x+99, and the
       // darker one drawn next spans x+1 to x+98, so they overlap one pixel apart.
       g.setColor(c.getBackground().brighter());
       g.drawRoundRect(x+PADDING,y+PADDING,w-PADDING-1,h-PADDING-1,curveRadius,curveRadius);
       g.setColor(c.getBackground().darker());
       g.drawRoundRect(x+1,y+1,w-PADDING-1,h-PADDING-1,curveRadius,curveRadius);
    }

    public Insets getBorderInsets(Component c) {
        return getBorderInsets( c, new Insets(0, 0, 0, 0) );
    }

    public Insets getBorderInsets( Component c, Insets i ) {
        // Insets grow with the radius: the default radius 7 gives (int)2.8+2 = 4 on every side,
        // and radius 0 gives 2.
        int inset=(int)(curveRadius*0.4)+PADDING;
        i.top=inset; 
        i.left=inset;
        i.right=inset; 
        i.bottom=inset;
        return i;
    }

    public boolean isBorderOpaque() {
        return true;
    }

    /**
     * @return Returns the curveRadius.
     */
    public int getCurveRadius() {
        return curveRadius;
    }
    
    /**
     * @return Returns the backgroundColor.
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }
    
    static public Border createCurvedBorder() {
        return new CurvedBorder();
    }
    
    static public Border createCurvedBorder(int curveRadius) {
        return new CurvedBorder(curveRadius);
    }
    
    static public Border createCurvedBorder(Color backgroundColor) {
        return new CurvedBorder(backgroundColor);
    }
    
    static public Border createCurvedBorder(int curveRadius, Color backgroundColor) {
        return new CurvedBorder(curveRadius,backgroundColor);
    }
    
    /**
     * Scales each RGB channel by percent and clamps it to 0..255; for example a red of 200 at 1.5
     * gives 300, clamped to 255, and at 0.5 gives 100.
     */
    static public Color adjustColor(Color color,double percent){
        int r,g,b;
        r=(int)(color.getRed()*percent);
        g=(int)(color.getGreen()*percent);
        b=(int)(color.getBlue()*percent);
        return new Color(r>0?(r>255?255:r):0,
                g>0?(g>255?255:g):0,
                b>0?(b>255?255:b):0);    
    }
}
