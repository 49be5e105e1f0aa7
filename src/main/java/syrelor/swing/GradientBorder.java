/*
 * Swing border that draws a rounded panel with a vertical gradient fill, a three-step drop shadow
 * along the bottom and right, and a darker outline. The gradient comes from getGradientImage, a
 * static cache of narrow gradient strips that paintBorder tiles horizontally; cached images sit
 * behind soft references, and a per-key access time drives eviction once the cache holds too many
 * keys. Shadows use the background of the nearest opaque ancestor. The fill and shadow are drawn
 * only when an explicit background colour was given; the outline is always drawn.
 */
package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.border.AbstractBorder;

public class GradientBorder extends AbstractBorder {

    /**
     * Once keyTimes holds more than MAX_KEYS entries, eviction removes the oldest until CLEAR_KEYS
     * remain.
     */
    static private int MAX_KEYS=15;
    static private int CLEAR_KEYS=10;
    /**
     * Both maps are static and shared by every GradientBorder, keyed by the same size-and-colour
     * string.
     */
    static private HashMap<String,SoftReference<BufferedImage>>gradientMap=new HashMap<String,SoftReference<BufferedImage>>();
    static private HashMap<String,Long>keyTimes=new HashMap<String,Long>();
    /**
     * Get an image that has been filled with a vertical gradient.  This 
     * uses an image cache to minimize generation of new images.
     * @param gradientHeight
     * @return image with vertical gradient
     */
    static public BufferedImage getGradientImage(Color top,Color bottom,int gradientHeight,int gradientWidth){
        // Key combines height, width and both ARGB values, so each distinct strip size and colour
        // pair is cached separately.
        String key=gradientHeight+","+gradientWidth+": "+top.getRGB()+"-"+bottom.getRGB();
        long keyTime=System.currentTimeMillis();
        keyTimes.put(key,keyTime);
        // Trace: when a 16th key arrives, count starts at 16 and the loop removes the six oldest
        // keys, stopping when count reaches 10. Keys stamped in the same millisecond share one
        // TreeMap slot, so only one of them is seen in a pass.
        if(keyTimes.size()>MAX_KEYS){  // too many keys, clear some
            // get list of keys in order of age. Map will keep them in order by age.
            TreeMap<Long,String>keyMap=new TreeMap<Long,String>();
            for(String loopKey:keyTimes.keySet()){
                keyMap.put(keyTimes.get(loopKey),loopKey);
            }
            int count=keyTimes.size();
            for(Long loopKeyTime:keyMap.keySet()){
                keyTimes.remove(keyMap.get(loopKeyTime));
                gradientMap.remove(keyMap.get(loopKeyTime));
                if(--count<=CLEAR_KEYS){  // stop cleaning
                    break;
                }
            }
            
        }
        BufferedImage gradientImage=null;
        // A cached reference can exist with its image already reclaimed by the garbage collector;
        // in that case get returns null and the image is rebuilt below.
        SoftReference<BufferedImage> gradientReference=gradientMap.get(key);
        if(gradientReference !=null){
            gradientImage=gradientReference.get();
        }
        if(gradientImage==null){
            // The image is created compatible with the default screen configuration so drawing it
            // into screen graphics needs no conversion.
            gradientImage=GraphicsEnvironment.
                getLocalGraphicsEnvironment().
                getDefaultScreenDevice().
                getDefaultConfiguration().
                createCompatibleImage(gradientWidth,gradientHeight);
            Graphics2D g2d = gradientImage.createGraphics();
            // Gradient runs from the adjusted top colour at y=0 to the bottom colour at
            // y=gradientHeight; it is non-cyclic, so it does not repeat.
            GradientPaint gradient=new GradientPaint(0,0,ColorTableManager.adjustColor(top, 1.03),1,gradientHeight,bottom,false);                     
            g2d.setPaint(gradient);
            g2d.fillRect(0,0,gradientWidth,gradientHeight);
            gradientMap.put(key,new SoftReference<BufferedImage>(gradientImage));
        }
        return gradientImage; 
    }

    private Color backgroundColor=null;
    private int curveRadius=7;
    /**
     * When true, paintBorder draws the shadow and outline but skips the gradient fill.
     */
    private boolean onlyShadow=false;
    private static final int SHADOW_BUFFER=3;
    private static final int SHADOW_WIDTH=3;
    /**
     * Width of each cached gradient strip; paintBorder tiles strips of this width across the
     * border.
     */
    private static final int GRADIENT_WIDTH=10;
    
    public GradientBorder() {
        super();
    }
    
    public GradientBorder(int curveRadius) {
        this(curveRadius, null);
    }
    
    public GradientBorder(Color backgroundColor) {
        // A border built from a colour alone has radius 0, so its corners are square.
        this(0, backgroundColor);
    }
    
    public GradientBorder(int curveRadius, Color backgroundColor) {
        this.curveRadius=curveRadius;
        this.backgroundColor=backgroundColor;
    }
    
    public void setOnlyShadow(boolean onlyShadow){
        this.onlyShadow=onlyShadow;
    }
    
    public void paintBorder( Component c, Graphics gr, int x, int y, int w, int h ) {
        
        Color backgroundColor=this.backgroundColor==null?c.getBackground():this.backgroundColor;
        Color shadowColor=null; // shadow is under closest opaque parent
        // Walks up the parent chain to the first opaque ancestor; if none is found, shadowColor
        // stays null and no shadow is drawn.
        Component cWork=c.getParent();
        while(true){
            if(cWork==null){
                break;
            }
            if(cWork.isOpaque()){
                shadowColor=cWork.getBackground();
                break;
            }else{
                cWork=cWork.getParent();
            }
        }
        Graphics2D g=(Graphics2D)gr;
        // The comparison uses the field, not the local fallback, so a border built without a
        // colour never paints the shadow or gradient.
        if(this.backgroundColor!=null){ // can't round the corners if no background
            Shape clip=g.getClip();
            // paint the shadows
            if(shadowColor!=null){
                // bottom edge
                g.clipRect(x+SHADOW_BUFFER,y+h-SHADOW_BUFFER,w,SHADOW_WIDTH);
                // Each shadow strip is clipped to a SHADOW_WIDTH band, then painted with three
                // nested rounded rectangles, each one pixel smaller and darker (0.95, 0.9, 0.85),
                // so the shadow darkens toward the panel.
                g.setColor(ColorTableManager.adjustColor(shadowColor,0.95));
                g.fillRoundRect(x+SHADOW_BUFFER,y+SHADOW_BUFFER,w-SHADOW_BUFFER,h-SHADOW_BUFFER,curveRadius,curveRadius);
                g.setColor(ColorTableManager.adjustColor(shadowColor,0.9));
                g.fillRoundRect(x+SHADOW_BUFFER,y+SHADOW_BUFFER,w-SHADOW_BUFFER-1,h-SHADOW_BUFFER-1,curveRadius,curveRadius);
                g.setColor(ColorTableManager.adjustColor(shadowColor,0.85));
                g.fillRoundRect(x+SHADOW_BUFFER,y+SHADOW_BUFFER,w-SHADOW_BUFFER-2,h-SHADOW_BUFFER-2,curveRadius,curveRadius);
                // The clip is restored before the right-edge band; without it the two clip
                // rectangles would intersect and the right edge would not show.
                g.setClip(clip);
                // right edge
                g.clipRect(x+w-SHADOW_BUFFER,y+SHADOW_BUFFER,SHADOW_WIDTH,h);
                g.setColor(ColorTableManager.adjustColor(shadowColor,0.95));
                g.fillRoundRect(x+SHADOW_BUFFER,y+SHADOW_BUFFER,w-SHADOW_BUFFER,h-SHADOW_BUFFER,curveRadius,curveRadius);
                g.setColor(ColorTableManager.adjustColor(shadowColor,0.9));
                g.fillRoundRect(x+SHADOW_BUFFER,y+SHADOW_BUFFER,w-SHADOW_BUFFER-1,h-SHADOW_BUFFER-1,curveRadius,curveRadius);
                g.setColor(ColorTableManager.adjustColor(shadowColor,0.85));
                g.fillRoundRect(x+SHADOW_BUFFER,y+SHADOW_BUFFER,w-SHADOW_BUFFER-2,h-SHADOW_BUFFER-2,curveRadius,curveRadius);
                g.setClip(clip);
            }
            if(!onlyShadow){                 
                // fill in the main part of the background with a gradient
                int gradientHeight=h-1-SHADOW_BUFFER;
                BufferedImage gradientImage=getGradientImage(c.getBackground(),backgroundColor,gradientHeight,GRADIENT_WIDTH);
                Graphics2D g2=g;
                // fill the center
                int startX=x+1+curveRadius;
                // The centre covers the straight span between the two corner arcs; with x=0, w=100
                // and radius 7, strips start at 8, 18 and so on up to 88.
                int endX=startX+(w-SHADOW_BUFFER-curveRadius*2);
                for(int i=startX;i<endX;i+=GRADIENT_WIDTH){
                    g2.drawImage(gradientImage,i,y+1,null);
                }
                // clip to the rounded shape for the ends
                Shape shape=new RoundRectangle2D.Float(x+1,y+1,w-SHADOW_BUFFER-1,gradientHeight,curveRadius,curveRadius);
                // From here on drawing is clipped to the rounded shape, so strips drawn at the two
                // ends take on the corner curves.
                g2.clip(shape);
                // fill the left end
                startX=x+1;
                endX=startX+curveRadius;
                for(int i=startX;i<endX;i+=GRADIENT_WIDTH){
                    g2.drawImage(gradientImage,i,y+1,null);
                }
                // fill the right end
                startX=x+w-SHADOW_BUFFER-curveRadius;
                endX=startX+curveRadius;
                for(int i=startX;i<endX;i+=GRADIENT_WIDTH){
                    g2.drawImage(gradientImage,i,y+1,null);
                }
                g2.setClip(clip);
            }
        }

        // round the corners of the "background"       
        g.setStroke(new BasicStroke(1.0f));
        g.setColor(ColorTableManager.adjustColor(c.getBackground(),0.7));
        // The outline stops SHADOW_BUFFER short on the right and bottom, so the shadow shows
        // outside it.
        g.drawRoundRect(x,y,w-SHADOW_BUFFER,h-SHADOW_BUFFER,curveRadius,curveRadius);
    }
    
    public Color getHighlightColor(Component c) {
        return c.getBackground().brighter();
     }
 
    public Color getShadowColor(Component c) {
        return c.getBackground().darker();
     }

    public Insets getBorderInsets(Component c) {
        return getBorderInsets( c, new Insets(0, 0, 0, 0) );
    }

    public Insets getBorderInsets( Component c, Insets i ) {
        // With the default radius 7 the top and left insets are 3, and the bottom and right insets
        // are 6 to make room for the shadow.
        int inset=(int)(curveRadius*0.4)+1;
        i.top=inset; 
        i.left=inset;
        // add space for the "shadow" down and right
        i.bottom=i.right=inset+SHADOW_BUFFER; 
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
    
}
