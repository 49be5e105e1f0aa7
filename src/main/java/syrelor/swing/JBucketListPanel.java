/*
 * Two-list chooser that moves items between an excluded list and an included list with a pair of
 * buttons. Transfers, selection changes and the setters all end by calling updateView;
 * internalUpdateView tints both lists when the included items differ from a saved original and
 * enables each button only when its source list has a selection. Each transfer also fires an
 * ActionEvent with the command "changed". The list models are DefaultListModel instances created
 * in the constructor, and every method casts to that type.
 */
package syrelor.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JBucketListPanel<V> extends JPanelEnhanced{
    
    private Color backgroundColor=UIManager.getColor("List.background");
    /**
     * Light yellow tint applied to both lists while isSelectionChanged is true.
     */
    private Color changeBackgroundColor=new Color(0xffffaa);
    
    protected JScrollPane excludedScrollPane = new JScrollPane();
    protected JLabeledComponent labeledExcluded;
    protected JList excludedList = new JList();
    protected JButton addButton = new JButton();
    protected JButton removeButton = new JButton();
    protected JLabeledComponent labeledIncluded;
    protected JScrollPane includedScrollPane = new JScrollPane();
    protected JList includedList = new JList();
    /**
     * Snapshot passed to setOriginalIncludedList; while it is null, isSelectionChanged always
     * returns false and the lists keep their normal background.
     */
    protected List<V>originalSelection;
        
    public JBucketListPanel() {    
        labeledExcluded=new JLabeledComponent("Excluded",excludedScrollPane,1);
        labeledIncluded=new JLabeledComponent("Included",includedScrollPane,1);

        this.setLayout(new GridBagLayout());        
        excludedScrollPane.getViewport().add(excludedList, null);
        // The same fixed size is set on both sides, and with equal weights this keeps the two list
        // columns the same width.
        labeledExcluded.setPreferredSize(new Dimension(1000,1000));
        labeledExcluded.setMinimumSize(new Dimension(1000,1000));
        labeledExcluded.setMaximumSize(new Dimension(1000,1000));
        includedScrollPane.getViewport().add(includedList, null);
        labeledIncluded.setPreferredSize(new Dimension(1000,1000));
        labeledIncluded.setMinimumSize(new Dimension(1000,1000));
        labeledIncluded.setMaximumSize(new Dimension(1000,1000));
        this.setLayout(new GridBagLayout());
        // The lists span both rows of columns 0 and 2; the add button sits at the bottom of row 0
        // and the remove button at the top of row 1, so the two meet in the middle of column 1.
        this.add(labeledExcluded, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(addButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 2, 2));
        this.add(removeButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 2, 2));
        this.add(labeledIncluded, new GridBagConstraints(2, 0, 1, 2, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        Insets buttonMargin=new Insets(2,4,2,4);
        addButton.setText(">");
        removeButton.setText("<");
        includedList.setModel(new DefaultListModel());
        excludedList.setModel(new DefaultListModel());
        addButton.setMargin(buttonMargin);
        removeButton.setMargin(buttonMargin);
        // The anonymous listeners pass control to the protected on methods, so a subclass can
        // change the behaviour by overriding those.
        this.removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRemove();
            }
        });
        this.addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        });
        this.excludedList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onSelectExcluded();
            }
        });
        this.includedList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onSelectIncluded();
            }
        });
        this.setOpaque(false);
    }
    
    public void setExcludeLabel(String excludeLabel){
        labeledExcluded.setLabelText(excludeLabel);
    }
    
    public void setIncludeLabel(String includeLabel){
        labeledIncluded.setLabelText(includeLabel);
    }
    
    /**
     * The list is copied so later changes to the caller's list do not affect the comparison; null
     * turns change tracking off.
     */
    public void setOriginalIncludedList(List<V>included){
        // save so we can eventually determine if anything changed
        if(included!=null){
            originalSelection=new ArrayList<V>();
            originalSelection.addAll(included);
        }else{
            originalSelection=null;
        }
        updateView();
    }
    
    /**
     * The included model is cleared, but the excluded model only loses the items being added, so
     * items move across rather than being discarded. removeElement drops only the first equal
     * entry, and a null list throws NullPointerException in the loop.
     */
    public void setIncludedList(List<V>included){
        DefaultListModel includedModel=(DefaultListModel)includedList.getModel();
        DefaultListModel excludedModel=(DefaultListModel)excludedList.getModel();
        includedModel.clear();
        for(V object:included){
            includedModel.addElement(object);
            excludedModel.removeElement(object);
        }
        updateView();
    }
    
    /**
     * Mirror of setIncludedList: the excluded model is rebuilt and each item is taken out of the
     * included model.
     */
    public void setExcludedList(List<V>excluded){
        DefaultListModel includedModel=(DefaultListModel)includedList.getModel();
        DefaultListModel excludedModel=(DefaultListModel)excludedList.getModel();
        excludedModel.clear();
        for(V object:excluded){
            excludedModel.addElement(object);
            includedModel.removeElement(object);
        }
        updateView();        
    }
    
    /**
     * Copies the model into a new list in display order; the element cast is unchecked.
     */
    public List<V> getIncludedList(){
        ArrayList<V>list=new ArrayList<V>();
        DefaultListModel model=(DefaultListModel)includedList.getModel();
        int size=model.getSize();
        for(int i=0;i<size;i++){
            list.add((V)model.getElementAt(i));
        }
        return list;
    }
    
    public List<V> getExcludedList(){
        ArrayList<V>list=new ArrayList<V>();
        DefaultListModel model=(DefaultListModel)excludedList.getModel();
        int size=model.getSize();
        for(int i=0;i<size;i++){
            list.add((V)model.getElementAt(i));
        }
        return list;
    }
    
    public boolean isSelectionChanged(){
        if(originalSelection!=null){
            List currentSelection=getIncludedList();
            // Compares size plus membership, so order does not matter: an original [A, B] against
            // a current [B, A] counts as unchanged, while [A, B] against [A, C] counts as changed.
            return originalSelection.size()!=currentSelection.size() || !originalSelection.containsAll(currentSelection); 
        }else{
            return false;
        }
    }
    
    protected void transferSelection(JList from,JList to){
        DefaultListModel toModel=(DefaultListModel)to.getModel();
        DefaultListModel fromModel=(DefaultListModel)from.getModel();
        // Every selected item is appended to the end of the target model and removed from the
        // source.
        Object[]values=from.getSelectedValues();
        int size=values.length;
        int[]newSelection=new int[values.length];
        for(int i=0;i<size;i++){
            toModel.addElement(values[i]);
            fromModel.removeElement(values[i]);
        }
        for(int i=0;i<size;i++){
            // Because the moved items were just appended, lastIndexOf finds the new copies even if
            // an equal item was already in the target, and those copies become the target's
            // selection.
            newSelection[i]=toModel.lastIndexOf(values[i]);
        }
        to.setSelectedIndices(newSelection);
        updateView();
        // Listeners can tell a user move apart from the setters, which fire no event.
        ActionEvent event=new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"changed",System.currentTimeMillis(),0);
        fireActionPerformed(event);
    }
    
    protected void handleSelect(JList selected,JList notselected){
        // Selecting in one list clears the other list's selection. That clear fires the other
        // list's listener, which re-enters here with the roles swapped, finds nothing selected and
        // only refreshes the view.
        if(selected.getSelectedIndices().length>0){
            if(notselected.getSelectedIndices().length>0){
                notselected.setSelectedIndices(new int[0]);
            }
        }
        updateView();        
    }
    
    protected void onAdd(){
        transferSelection(excludedList,includedList);
    }
    
    protected void onRemove(){
        transferSelection(includedList,excludedList);
    }
    
    protected void onSelectExcluded(){
        handleSelect(excludedList,includedList);
    }
    
    protected void onSelectIncluded(){
        handleSelect(includedList,excludedList);
    }
    
    protected void internalUpdateView(){
        boolean changed=isSelectionChanged();
        if(changed){
            includedList.setBackground(changeBackgroundColor);
            excludedList.setBackground(changeBackgroundColor);
        }else{
            includedList.setBackground(backgroundColor);
            excludedList.setBackground(backgroundColor);            
        }
        // Each button is enabled only while its source list has a selection: add for the excluded
        // list and remove for the included list.
        addButton.setEnabled(excludedList.getSelectedIndices().length>0);
        removeButton.setEnabled(includedList.getSelectedIndices().length>0);
        
    }
    
    
}
