package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.swing.JPanelEnhanced;

/**
 * Derivative of JPanelEnhanced that has access to the tracker session
 */
public abstract class TrackerPanelEnhanced extends JPanelEnhanced {

    	/**
     * Constructor
     */
    public TrackerPanelEnhanced() {
    	// Field initializers run before this body, so the null initializer below does not
    	// overwrite the session.
    	session = TrackerSession.getInstance();
    }
    
    /* Reference to current tracker session */
    private TrackerSession session = null;

 

    @Override
    protected void beginWait() {
        // Wait calls are ignored while the session is null.
        if (session!=null){
            session.beginWait(this);
        }
    }  
    
    
    

    @Override
    protected void finishWait() {
        if (session!=null){
            session.finishWait(this);   
        }
    }


    @Override
    protected abstract void internalInitialize();  

}
