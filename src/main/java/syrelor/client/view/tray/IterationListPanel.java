package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.sort.IterationComparator;
import syrelor.client.view.widgets.list.IterationList;
import syrelor.client.view.widgets.tray.IterationPanel;
import syrelor.data.access.Permission;
import syrelor.data.record.Iteration;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.RecordSearch;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Acts as a display wrapper for iteration and iteration parts
 */
public class IterationListPanel extends RecordListPanel
{
   protected JCheckBox showAllTime;

   protected JCheckBox showFinished;

   protected JComboBox sortComboBox;

   /**
    * Declaration order sets the combo box order. The first value, BY_DATE, becomes the initial
    * selection; toString supplies the displayed label.
    */
   public static enum SortOption
   {
      BY_DATE(CommonString.OPTION_ITERATION_SORT_DATE),

      BY_NAME(CommonString.OPTION_ITERATION_SORT_NAME);

      private CommonString label;

      private SortOption(CommonString label)
      {
         this.label = label;
      }

      public String toString()
      {
         return label.text();
      }
   }

   public IterationListPanel()
   {
      // Passes the list, an empty panel that internalInitializeContent fills with the filter
      // controls, and the detail panel.
      super(new IterationList(), new JPanel(), new IterationPanel());
   }

   @Override
   protected void internalInitializeContent()
   {
      // get and setup the filter panel
      JPanel panel = (JPanel)getFilterPanel();

      panel.setLayout(new GridBagLayout());

      showAllTime = new JCheckBox();

      // default selected
      showAllTime.setSelected(true);

      showAllTime.setText(CommonString.LABEL_ITERATION_SHOW_ALL_TIME.text());
      showAllTime.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            updateView();
         }
      });

      // set opaque so the background color show through
      showAllTime.setOpaque(false);

      showFinished = new JCheckBox();

      // default selected
      showFinished.setSelected(true);

      showFinished.setText(CommonString.LABEL_ITERATION_SHOW_FINISHED.text());
      showFinished.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            updateView();
         }
      });

      // set opaque so the background color show through
      showFinished.setOpaque(false);

      // always do this first before setting up the models and listeners to avoid a
      // lot of unnecessary events
      sortComboBox = new JComboBox();
      sortComboBox.setModel(new DefaultComboBoxModel(SortOption.values()));

      JLabeledComponent labeledSortComboBox =  new JLabeledComponent<JComboBox>(CommonString.LABEL_ITERATION_SORT.text(), sortComboBox, 3);

      // The sort combo spans both columns of row 1; the two check boxes share row 2 below it.
      panel.add(labeledSortComboBox, new GridBagConstraints
         (1, 1, 2, 1, 1.0, 0.0,
         GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL,
         new Insets(3, 3, 0, 3), 2, 2));

      // Weightx 1 lets this column take the spare width, so both check boxes sit together on the
      // east side.
      panel.add(showAllTime, new GridBagConstraints
         (1, 2, 1, 1, 1.0, 0.0,
         GridBagConstraints.EAST,
         GridBagConstraints.NONE,
         new Insets(0, 3, 3, 3), 2, 2));
      panel.add(showFinished, new GridBagConstraints
         (2, 2, 1, 1, 0.0, 0.0,
         GridBagConstraints.EAST,
         GridBagConstraints.NONE,
         new Insets(0, 3, 3, 3), 2, 2));

      // set the panel background color
      panel.setBackground(ColorTableManager.Colors.PROJECT_SHADE.color());
      panel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.PROJECT_BACKGROUND.color()));

      // set opaque so the background color show through
      panel.setOpaque(false);

      // create listener
      ActionListener sortListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            updateView();
         }
      };

      // Attached only after the model is set, so populating the combo box does not trigger
      // updateView.
      sortComboBox.addActionListener(sortListener);

      // reset so the size of the slidable component is updated
      getFilterSlidingArea().resetSlidableSize();
   }


   /**
    * Maps the selected sort option to its comparator. Null is returned only for an option that has
    * no case here.
    */
   public Comparator getListComparator()
   {
      // get comparator from selected item
      switch((SortOption)sortComboBox.getSelectedItem())
      {
         case BY_DATE:
            return IterationComparator.DATE_SORT;

         case BY_NAME:
            return IterationComparator.NAME_SORT;

         default:
            break;
      }

      // return default
      return null;
   }

   @Override
   protected boolean canCreateRecord()
   {
      boolean canCreateIteration =
         TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_ITERATIONS);

      return canCreateIteration;
   }

   @Override
   protected String getNewRecordButtonText()
   {
      return CommonString.BUTTON_ITERATION_NEW.text();
   }

   /**
    * Builds the iteration search from the filter controls. With show-all-time unchecked, the date
    * window runs from 3 months before now to 1000 months after now, which is 83 years and 4
    * months. Each bound uses its own Calendar taken from the current time.
    */
   @Override
   protected RecordSearch getRecordSearch()
   {
      IterationSearch iterationSearch = new IterationSearch();

      // deselectd set start and end date restraints
      if(!showAllTime.isSelected())
      {
         Calendar calendar = Calendar.getInstance();

         // get start date 3 months ago
         calendar.add(Calendar.MONTH, -3);

         iterationSearch.setStartDate(calendar.getTime());

         // get end date one thousand months 83 years in the future
         calendar = Calendar.getInstance();

         calendar.add(Calendar.MONTH, 1000);

         iterationSearch.setEndDate(calendar.getTime());
      }

      // check if filter is on
      iterationSearch.setExcludeFinished(!showFinished.isSelected());

      // With show-finished unchecked, finished iterations are excluded; checked, no finished
      // filter applies.
      return iterationSearch;
   }

   @Override
   protected Class getRecordClass()
   {
      return Iteration.class;
   }
}
