/*
 * Builds a Swing tree-table model of tracker records and serves cell values, strings, tooltips and
 * sort keys through a list of ColumnSettings. refreshNodes takes root IDs from a fixed list or a
 * RecordSearch and expands them through a RecordTreeSearch. It then loads the records, optionally
 * filters them by name, and picks which IDs sit at the top level. RecordNode builds the hierarchy
 * recursively: each node claims its direct children from the shared loadedRecordList according to
 * the record types, and removes them there so later nodes do not claim them again. Sorting and
 * reversing reorder the built nodes in place and notify listeners with a structure change from the
 * root.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.SubTask;
import syrelor.data.record.User;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.RecordTreeSearch;
import syrelor.swing.AbstractTreeTableModel;
import syrelor.swing.SortableTreeTableModel;
import syrelor.util.SafeGUI;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

public class RecordTreeTableModel extends AbstractTreeTableModel implements SortableTreeTableModel {
   /**
    * Singleton session used for searches, record loading and display-record lookups.
    */
   private TrackerSession session = TrackerSession.getInstance();
   private List<ColumnSettings> columns = new ArrayList<ColumnSettings>();
   /**
    * Model-wide edit switch; a cell is editable only when this and the column's own editable flag
    * are both true.
    */
   private boolean editable = false;
   /**
    * Working pool that RecordNode construction drains: each node removes its own record and the
    * records it claims as children. Null when refreshNodes found no root records.
    */
   private List<Record> loadedRecordList;
   /**
    * IDs returned by the tree search plus the roots; subtask placement checks it to tell whether a
    * subtask's parent issue is part of the tree.
    */
   private Set<RecordID> treeRecordSet;
   /**
    * IDs removed both from the roots and from the tree search result on each refresh.
    */
   private List<RecordID> excludedRecordList;
   /**
    * Only one of this list and rootRecordSearch is set at a time, because each setRecordList
    * variant clears the other.
    */
   private List<RecordID> rootRecordList;
   private RecordSearch rootRecordSearch = null;
   /**
    * Space-separated words matched against record names; read only by refreshNodes.
    */
   private String textFilter = null;
   /**
    * When true, every Project is placed at the top level and projects are not nested under parent
    * projects.
    */
   private boolean flattenProjects = false;
   private boolean useUserIssueRelationship = false;
   private boolean useIterationIssueRelationship = false;
   /**
    * Given to the root node, whose toString falls back to it because the root has no record.
    */
   private String noSelectionLabel = "<None>";
   /**
    * Template search; refreshNodes runs a duplicate of it with the current roots. When null, only
    * the roots themselves are loaded.
    */
   private RecordTreeSearch recordTreeSearch = new RecordTreeSearch();

   /**
    * Builds the tree at once with default settings. Filters and flags set later through the plain
    * setters take effect only on another refreshNodes call.
    */
   public RecordTreeTableModel(RecordSearch rootRecordSearch) {
      super();

      setRecordList(rootRecordSearch);
   }

   /**
    * Copies the list and builds the tree at once; the list must not be null.
    */
   public RecordTreeTableModel(List<RecordID> rootRecordList) {
      super();

      setRecordList(rootRecordList);
   }

   public void addColumn(ColumnSettings column) {
      columns.add(column);
   }

   /**
    * Returns the path from the root to the first node holding recordID in depth-first order.
    * Returns null when the ID is absent or the root is not a RecordNode.
    */
   public TreePath findRecordIDPath(final RecordID recordID) {
      List<Object> path = null;

      if (getRoot() instanceof RecordNode) {
         RecordNode node = (RecordNode) getRoot();

         path = findRecordIDPath(node, recordID);
      }

      if (path != null) {
         return new TreePath(path.toArray());
      } else {
         return null;
      }
   }

   /**
    * Runs the same search as findRecordIDPath and returns only the last path element, which is the
    * matching node itself.
    */
   public Object findRecordIDNode(final RecordID recordID) {
      if (getRoot() instanceof RecordNode) {
         RecordNode node = (RecordNode) getRoot();
         List<Object> path = findRecordIDPath(node, recordID);

         if (path == null) {
            return null;
         } else {
            return path.get(path.size() - 1);
         }
      } else {
         return null;
      }
   }

   private List<Object> findRecordIDPath(final RecordNode node, final RecordID recordID) {
      List<Object> path = null;

      if (recordID.equals(node.recordID)) {
         path = new ArrayList<Object>();
         path.add(node);
      } else if (node.children != null) {
         for (Iterator<RecordNode> iterator = node.children.iterator(); iterator.hasNext();) {
            RecordNode childNode = iterator.next();

            path = findRecordIDPath(childNode, recordID);

            if (path != null) {
               path.add(0, node);
               break;
            }
         }
      }

      return path;
   }

   /**
    * Accepts both RecordNode and RecordNodeStub; anything else yields null, as does the root,
    * whose recordID is null. Column settings then receive a null ID.
    */
   public RecordID getRecordID(Object node) {
      if (node instanceof RecordNodeStub) {
         return ((RecordNodeStub) node).recordID;
      } else if (node instanceof RecordNode) {
         return ((RecordNode) node).recordID;
      }

      return null;
   }

   /**
    * Breadth-first walk of all descendants of node, excluding node itself; nodes without an ID are
    * skipped. Input that is not a RecordNode gives an empty list.
    */
   public List<RecordID> getAllChildRecordIDs(Object node) {
      List<RecordID> records = new ArrayList<RecordID>();
      List<RecordNode> children = getChildren(node);

      if (children != null) {
         List<RecordNode> nodes = new ArrayList<RecordNode>();

         nodes.addAll(children);

         while (nodes.size() > 0) {
            // Taking from the front turns the list into a FIFO queue, so IDs come out level by
            // level.
            node = nodes.remove(0);

            RecordID recordID = getRecordID(node);

            if (recordID != null) {
               records.add(recordID);
            }

            children = getChildren(node);

            if (children != null) {
               nodes.addAll(children);
            }
         }
      }

      return records;
   }

   /**
    * Only RecordNode has children; stubs and other objects count as leaves.
    */
   protected List<RecordNode> getChildren(Object node) {
      if (node instanceof RecordNode) {
         return ((RecordNode) node).getChildren();
      } else {
         return null;
      }
   }

   public int getChildCount(Object node) {
      List<RecordNode> children = getChildren(node);

      return children == null ? 0 : children.size();
   }

   /**
    * The caller must pass a RecordNode and an index below getChildCount.
    */
   public Object getChild(Object node, int i) {
      return getChildren(node).get(i);
   }

   public int getColumnCount() {
      return columns.size();
   }

   public ColumnSettings getColumnSettings(int columnIndex) {
      return columns.get(columnIndex);
   }

   /**
    * The node only supplies its record ID; the column's settings produce the value from it.
    */
   public Object getValueAt(Object node, int columnIndex) {
      RecordID recordID = getRecordID(node);

      return getColumnSettings(columnIndex).getValue(recordID);
   }

   /**
    * Used by NodeColumnComparator; the column decides which comparable form to return.
    */
   public Object getComparableValueAt(Object node, int columnIndex) {
      RecordID recordID = getRecordID(node);

      return getColumnSettings(columnIndex).getComparableValue(recordID);
   }

   @Override
   public void setValueAt(Object object, Object node, int columnIndex) {
      RecordID recordID = getRecordID(node);

      getColumnSettings(columnIndex).setValue(recordID, object);
   }

   @Override
   public boolean isCellEditable(Object node, int columnIndex) {
      return editable && getColumnSettings(columnIndex).editable;
   }

   public boolean isEditable() {
      return editable;
   }

   public void setEditable(boolean editable) {
      this.editable = editable;
   }

   /**
    * Like the three setters below, this only stores the value; the tree changes on the next
    * refreshNodes call.
    */
   public void setTextFilter(String textFilter) {
      this.textFilter = textFilter;
   }

   public void setFlattenProjects(boolean flatten) {
      this.flattenProjects = flatten;
   }

   public void setUseUserIssueRelationship(boolean useUserIssueRelationship) {
      this.useUserIssueRelationship = useUserIssueRelationship;
   }

   public void setUseIterationIssueRelationship(boolean useIterationIssueRelationship) {
      this.useIterationIssueRelationship = useIterationIssueRelationship;
   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      return getColumnSettings(columnIndex).columnClass;
   }

   public String getColumnName(int columnIndex) {
      return getColumnSettings(columnIndex).header;
   }

   public String getHeaderLabelAt(int columnIndex) {
      String string = getColumnSettings(columnIndex).toHeaderString();

      return string;
   }

   /**
    * A null string from the column becomes empty, so callers get "" rather than null.
    */
   public String getStringAt(Object node, int columnIndex) {
      RecordID recordID = getRecordID(node);
      String string = getColumnSettings(columnIndex).toString(recordID);

      return string == null ? "" : string;
   }

   public String getTooltipAt(Object node, int columnIndex) {
      RecordID recordID = getRecordID(node);
      String string = getColumnSettings(columnIndex).tooltip(recordID);

      return string == null ? "" : string;
   }

   /**
    * Copies the list, so later changes by the caller have no effect, then rebuilds at once. Null
    * clears the exclusions.
    */
   public void setExclusionList(List<RecordID> exclusionList) {
      this.excludedRecordList = exclusionList != null ? new ArrayList<RecordID>(exclusionList) : null;

      refreshNodes();
   }

   /**
    * Breadth-first list of all record IDs in the built tree, parents before their children. The
    * root contributes nothing because its ID is null.
    */
   public List<RecordID> getRecordList() {
      List<RecordID> records = new ArrayList<RecordID>();
      List<RecordNode> searchNodes = new ArrayList<RecordNode>();
      Object rootNode = getRoot();

      if (rootNode instanceof RecordNode) {
         searchNodes.add((RecordNode) rootNode);
      }

      while (searchNodes.size() > 0) {
         RecordNode recordNode = searchNodes.remove(0);
         RecordID recordID = recordNode.getRecordID();

         if (recordID != null) {
            records.add(recordID);
         }

         searchNodes.addAll(recordNode.getChildren());
      }

      return records;
   }

   /**
    * Switches to a fixed, copied root list, drops any search, and rebuilds.
    */
   public void setRecordList(List<RecordID> rootRecordList) {
      this.rootRecordList = new ArrayList<RecordID>(rootRecordList);
      this.rootRecordSearch = null;

      refreshNodes();
   }

   /**
    * Switches to a search that is rerun on each refresh, drops the fixed list, and rebuilds.
    */
   public void setRecordList(RecordSearch rootRecordSearch) {
      this.rootRecordList = null;
      this.rootRecordSearch = rootRecordSearch;

      refreshNodes();
   }

   /**
    * Null is answered without searching because the recursive search calls equals on the ID.
    */
   public boolean containsRecord(RecordID recordID) {
      if (recordID == null) {
         return false;
      } else {
         return findRecordIDPath(recordID) != null;
      }
   }

   /**
    * A column of -1 means no sort column and leaves the tree unchanged. Otherwise children are
    * sorted at every level and listeners get a structure change at the root.
    */
   public void sortNodes(int column) {
      if (column != -1) {
         RecordNode root = (RecordNode) getRoot();

         root.sortNodes(new NodeColumnComparator(this, column));
         fireTreeStructureChanged(this, new Object[] { root }, new int[]{}, new Object[]{});
      }
   }

   /**
    * Columns are compared in the collection's order; later columns only break ties left by earlier
    * ones.
    */
   public void sortNodes(Collection<Integer> columns) {
      RecordNode root = (RecordNode) getRoot();

      root.sortNodes(new NodeColumnComparator(this, columns));
      fireTreeStructureChanged(this, new Object[] { root }, new int[]{}, new Object[]{});
   }

   /**
    * Reverses sibling order at every level; applied after an ascending sort, it gives a descending
    * one.
    */
   public void reverseNodes() {
      RecordNode root = (RecordNode) getRoot();

      root.reverseNodes();
      fireTreeStructureChanged(this, new Object[] { root }, new int[]{}, new Object[]{});
   }

   /**
    * Rebuilds the whole tree from the current source, exclusions, tree search, text filter and
    * flags.
    */
   public void refreshNodes() {
      List<RecordID> rootRecords = null;

      // A copy is taken so that removing exclusions below leaves the stored list intact.
      if (rootRecordList != null) {
         rootRecords = new ArrayList<RecordID>(rootRecordList);
      } else if (rootRecordSearch != null) {
         rootRecords = session.findRecords(rootRecordSearch);
      }

      // Exclusions leave the roots before the tree search runs, so excluded IDs are not passed as
      // search roots.
      if (excludedRecordList != null && rootRecords != null) {
         rootRecords.removeAll(excludedRecordList);
      }

      // Reset here, so an empty root set leaves no records to build from.
      loadedRecordList = null;
      treeRecordSet = new HashSet<RecordID>();

      if (rootRecords != null && rootRecords.size() > 0) {
         List<RecordID> treeRecordList;

         if (recordTreeSearch != null) {
            // The duplicate receives the roots, so the stored template keeps its own settings for
            // the next refresh.
            RecordTreeSearch recordTreeSearch = (RecordTreeSearch) this.recordTreeSearch.duplicate();

            recordTreeSearch.setRootRecords(rootRecords);

            treeRecordList = session.findRecords(recordTreeSearch);
         } else {
            treeRecordList = new ArrayList<RecordID>(rootRecords);
         }

         treeRecordSet.addAll(treeRecordList);
         // The roots are added as well, in case the tree search result does not contain them.
         treeRecordSet.addAll(rootRecords);

         if (excludedRecordList != null) {
            treeRecordList.removeAll(excludedRecordList);
         }

         // The loaded Record objects form the pool that the nodes will drain.
         loadedRecordList = session.loadRecords(treeRecordList);
      }

      List<Record> originalLoadedRecordList = loadedRecordList;

      // Matching is a case-insensitive substring test with OR across words. Example: the filter
      // "Login bug" gives ["login", "bug"]; a record named "Fix Login page" matches through the
      // first word, and the break adds it only once.
      if (textFilter != null && textFilter.trim().length() > 0) {
         loadedRecordList = new ArrayList<Record>();

         String[] strings = textFilter.trim().toLowerCase().split(" ");

         if(originalLoadedRecordList != null) {
            for(Record record : originalLoadedRecordList) {
               String name = record.getName().toLowerCase();

               for(String string : strings) {
                  if (name.indexOf(string) != -1) {
                     loadedRecordList.add(record);
                     break;
                  }
               }
            }
         }
      }

      List<RecordID> rootList;

      // When the tree table is filtered, set the root list to the filtered records that have no parent record in the filtered list
      if(originalLoadedRecordList != null && textFilter != null && textFilter.trim().length() > 0 && loadedRecordList != null) {
         rootList = new ArrayList<RecordID>();

         // Collect the IDs of the filtered records
         Set<RecordID> recordSet = new HashSet<RecordID>();

         for(Record record : loadedRecordList) {
            recordSet.add(record.getID());
         }

         // Records that failed the filter; projects among them may still be pulled back in as
         // subprojects of matched projects.
         List<Record> availableChildren = new ArrayList<Record>(originalLoadedRecordList);

         // Records that did not match the filter
         availableChildren.removeAll(loadedRecordList);

         List<Record> notFoundChildren = new ArrayList<Record>(availableChildren);
         boolean foundChildren = true;

         // Process children until all children have been found that have parent projects
         while(foundChildren) {
            // Each pass retries the leftover projects and adds any whose parent project is already
            // in the set; the loop ends after a pass adds nothing. Example: A matches, B is a
            // child of A, C is a child of B, and C comes before B in the list. Pass one adds B,
            // pass two adds C, and pass three adds nothing. Non-project records are dropped after
            // the first pass.
            availableChildren = notFoundChildren;
            notFoundChildren = new ArrayList<Record>();
            foundChildren = false;

            for(Record record : availableChildren) {
               if(record instanceof Project) {
                  Project project = (Project)record;

                  if (project.getParentProjectID() == null || !recordSet.contains(project.getParentProjectID())) {
                     notFoundChildren.add(project);
                  } else if (project.getParentProjectID() != null || recordSet.contains(project.getParentProjectID())) {
                     loadedRecordList.add(project);
                     recordSet.add(project.getID());
                     foundChildren = true;
                  }
               }
            }
         }

         // With flattening, every filtered project becomes a root; other records become roots when
         // session.isRootNode accepts them against the filtered ID set.
         for(Record record : loadedRecordList) {
            if(flattenProjects && record instanceof Project) {
               rootList.add(record.getID());
            } else if(session.isRootNode(record.getID(), recordSet)) {
               rootList.add(record.getID());
            }
         }
      } else {
         // Unfiltered case: roots are chosen the same way but judged against the root list itself,
         // and flattening looks up each record to test whether it is a Project.
         rootList = new ArrayList<RecordID>();

         if(rootRecords != null) {
            for(RecordID recordID : rootRecords) {
               if(flattenProjects && session.getDisplayableRecord(recordID) instanceof Project) {
                  rootList.add(recordID);
               } else if(session.isRootNode(recordID, rootRecords)) {
                  rootList.add(recordID);
               }
            }
         }
      }

      // The existing root object is reused, so the root listeners hold keeps its identity; only
      // its children are rebuilt.
      final RecordNode root = getRoot() instanceof RecordNode ? (RecordNode) getRoot() : new RecordNode();

      // Building the root's children drains loadedRecordList recursively through the
      // RecordNode(RecordID) constructor.
      root.constructChildrenList(rootList);
      root.setLabel(noSelectionLabel);

      // The structure change is reported through SafeGUI.run. setRoot is needed only the first
      // time, when no RecordNode root exists yet.
      SafeGUI.run(
         new Runnable() {
            public void run() {
               if (!(getRoot() instanceof RecordNode)) {
                  setRoot(root);
                  fireTreeStructureChanged(this, new Object[]{root}, new int[]{}, new Object[]{});
               } else {
                  fireTreeStructureChanged(this, new Object[]{root}, new int[]{}, new Object[]{});
               }
            }
         }

      );
   }

   /**
    * Takes effect on the next refresh; null makes refresh load only the roots.
    */
   public void setRecordTreeSearch(RecordTreeSearch recordTreeSearch) {
      this.recordTreeSearch = recordTreeSearch;
   }

   public RecordTreeSearch getRecordTreeSearch() {
      return recordTreeSearch;
   }

   public void setNoSelectionLabel(String label) {
      this.noSelectionLabel = label;
   }

   /**
    * Orders nodes by the comparable values of one or more columns, and the first column that
    * differs decides. Null values sort after non-null ones.
    */
   static class NodeColumnComparator implements Comparator, Serializable {
      private static final Collator COLLATOR = Collator.getInstance();
      /**
       * Marked transient, so the model reference is not written when the comparator is serialized.
       */
      private transient SortableTreeTableModel model;
      private List<Integer> columns;

      public NodeColumnComparator(SortableTreeTableModel model, int column) {
         this.model = model;
         this.columns = new ArrayList<Integer>();
         columns.add(column);
      }

      public NodeColumnComparator(SortableTreeTableModel model, Collection<Integer> columns) {
         this.model = model;
         this.columns = new ArrayList<Integer>(columns);
      }

      private Object getColumn(Object node, int column) {
         return model.getComparableValueAt(node, column);
      }

      public int compare(Object o1, Object o2) {
         for(int column : columns) {
            // Column indexes at or beyond the current column count are skipped rather than read.
            if (column < model.getColumnCount()) {
               Object c1 = getColumn(o1, column);
               Object c2 = getColumn(o2, column);
               int result = compareObjects(c1, c2);

               if(result != 0) {
                  return result;
               }
            }
         }

         return 0;
      }

      /**
       * Dispatches on the first value's exact class. Direct Number subclasses such as Integer or
       * Double compare numerically, String ignores case, Date compares by time and Boolean puts
       * false first. Anything else goes through the default-locale Collator on toString. Example:
       * null against 5 returns 1, so the null sorts after 5.
       */
      private int compareObjects(Object o1, Object o2) {
         if (o1 == null && o2 == null) {
            return 0;
         } else if (o1 == null) {
            return 1;
         } else if (o2 == null) {
            return -1;
         } else {
            Class type = o1.getClass();

            if (type.getSuperclass() == Number.class) {
               return compareNumbers((Number) o1, (Number) o2);
            } else if (type == String.class) {
               return ((String) o1).compareToIgnoreCase((String) o2);
            } else if (type == Date.class) {
               return compareDates((Date) o1, (Date) o2);
            } else if (type == Boolean.class) {
               return compareBooleans((Boolean) o1, (Boolean) o2);
            } else {
               return COLLATOR.compare(o1.toString(), o2.toString());
            }
         }
      }

      /**
       * Both values are compared as doubles, so Integer 3 and Long 3 tie.
       */
      private int compareNumbers(Number o1, Number o2) {
         double n1 = o1.doubleValue();
         double n2 = o2.doubleValue();

         if (n1 < n2) {
            return -1;
         } else if (n1 > n2) {
            return 1;
         } else {
            return 0;
         }
      }

      private int compareDates(Date o1, Date o2) {
         long n1 = o1.getTime();
         long n2 = o2.getTime();

         if (n1 < n2) {
            return -1;
         } else if (n1 > n2) {
            return 1;
         } else {
            return 0;
         }
      }

      /**
       * Unboxes both values; false orders before true.
       */
      private int compareBooleans(Boolean o1, Boolean o2) {
         boolean b1 = o1;
         boolean b2 = o2;

         if (b1 == b2) {
            return 0;
         } else if(b1) {
            return 1;
         } else {
            return -1;
         }
      }
   }

   public class RecordNode {
      /**
       * Returned by toString when the session resolves no record, as for the root.
       */
      String label = "No Record";
      RecordID recordID;
      /**
       * Index of the children by record ID; setChildren rewrites its entries after a reorder.
       */
      Map<RecordID, RecordNode> childrenMap;
      List<RecordNode> children;

      public RecordNode() {
         super();
      }

      public RecordNode(List<RecordID> recordList) {
         super();

         constructChildrenList(recordList);
      }

      /**
       * Builds this node's whole subtree immediately, so loadedRecordList must be non-null when
       * this runs.
       */
      public RecordNode(RecordID recordID) {
         super();

         this.recordID = recordID;

         constructChildrenList();
      }

      /**
       * Replaces the children with fresh nodes for the given IDs, built in list order, so earlier
       * IDs claim shared records first. A null list keeps the current children.
       */
      public void constructChildrenList(List<RecordID> recordList) {
         if (recordList != null) {
            Map<RecordID, RecordNode> oldChildrenMap = childrenMap != null ? new HashMap<RecordID, RecordNode>(childrenMap) : new HashMap<RecordID, RecordNode>();

            childrenMap = new HashMap<RecordID, RecordNode>();

            int size = recordList.size();

            children = new ArrayList<RecordNode>(size);

            for (int i = 0; i < size; i++) {
               RecordID childRecordID = recordList.get(i);
               RecordNode node = new RecordNode(childRecordID); // Need to construct it again, the child may have children

               children.add(node);
               childrenMap.put(node.recordID, node);
            }
         }
      }

      /**
       * Chooses the direct children from loadedRecordList according to this node's record type and
       * removes them from the pool, then builds a child node for each, and those nodes recurse.
       * All direct children are claimed before any child recurses.
       */
      public void constructChildrenList() {
         final Record record = session.getDisplayableRecord(recordID);
         List<Record> childRecordList;

         // The node's own record leaves the pool, so no later node can claim it as a child.
         loadedRecordList.remove(record);

         // The loop runs over a copy because claimed records are removed from the pool while it
         // runs.
         childRecordList = new ArrayList<Record>(loadedRecordList);

         List<RecordID> childrenList = new ArrayList<RecordID>();

         for(Record childRecord : childRecordList) {
            // Project: takes issues of this project, plus child projects unless projects are
            // flattened.
            if(record instanceof Project) {
               if(childRecord instanceof Issue) {
                  Issue childIssue = (Issue) childRecord;

                  if(childIssue.getProjectID() != null && childIssue.getProjectID().equals(recordID)) {
                     if(childIssue instanceof SubTask) {
                        SubTask task = (SubTask) childIssue;

                        final Issue parentTask = session.getIssue(task.getParentIssueID());

                        if(task.getParentIssueID() == null || !treeRecordSet.contains(task.getParentIssueID()) || (parentTask != null && !equals(task.getIterationID(), parentTask.getIterationID()))) {
                           childrenList.add(childRecord.getID());
                           loadedRecordList.remove(childRecord);
                        }
                     } else {
                        childrenList.add(childRecord.getID());
                        loadedRecordList.remove(childRecord);
                     }
                  }
               } else if(childRecord instanceof Project && !flattenProjects) {
                  Project childProject = (Project) childRecord;

                  if(childProject.getParentProjectID() != null && childProject.getParentProjectID().equals(recordID)) {
                     childrenList.add(childRecord.getID());
                     loadedRecordList.remove(childRecord);
                  }
               }
            } else if(record instanceof Iteration) {
               if(childRecord instanceof Issue) { // Allow all Issues to be associated with an Iteration
                  Issue childIssue = (Issue) childRecord;

                  if(childIssue.getIterationID() != null && childIssue.getIterationID().equals(recordID)) {
                     if(childIssue instanceof SubTask) {
                        SubTask task = (SubTask) childIssue;

                        final Issue parentTask = session.getIssue(task.getParentIssueID());

                        // With the loose iteration relationship, a subtask joins the iteration
                        // directly when its parent issue is unknown or belongs to another non-null
                        // iteration; otherwise the same rule as for projects applies.
                        if(useIterationIssueRelationship && (parentTask == null || (parentTask.getIterationID() != null && !parentTask.getIterationID().equals(task.getIterationID())))) {
                           // Use loose relationship
                           childrenList.add(childRecord.getID());
                           loadedRecordList.remove(childRecord);
                        } else {
                           if (task.getParentIssueID() == null || !treeRecordSet.contains(task.getParentIssueID()) || (parentTask != null && !equals(task.getIterationID(), parentTask.getIterationID()))) {
                              childrenList.add(childRecord.getID());
                              loadedRecordList.remove(childRecord);
                           }
                        }
                     } else {
                        childrenList.add(childRecord.getID());
                        loadedRecordList.remove(childRecord);
                     }
                  }
               }
            } else if(record instanceof Issue) {
               // Issue: takes subtasks whose parent is this issue, further limited by the
               // relationship flags.
               final Issue issue = (Issue) record;

               if(childRecord instanceof SubTask) {
                  SubTask childTask = (SubTask) childRecord;

                  if(childTask.getParentIssueID() != null && childTask.getParentIssueID().equals(recordID)) {
                     boolean isChild = false;

                     // The iteration flag is checked first and wins over the user flag, and two
                     // null IDs count as a match. Example: with the iteration flag on, a subtask
                     // in iteration X under an issue in X is a child; under an issue with no
                     // iteration it is not.
                     if(useIterationIssueRelationship) {
                        isChild = (childTask.getIterationID() != null && childTask.getIterationID().equals(issue.getIterationID())) || (childTask.getIterationID() == null && issue.getIterationID() == null);
                     } else if(useUserIssueRelationship) {
                        isChild = (childTask.getUserID() != null && childTask.getUserID().equals(issue.getUserID())) || (childTask.getUserID() == null && issue.getUserID() == null);
                     } else {
                        isChild = true;
                     }

                     if(isChild) {
                        childrenList.add(childRecord.getID());
                        loadedRecordList.remove(childRecord);
                     }
                  }
               }
            } else if(record instanceof User) {
               // User: takes issues assigned to this user; subtasks follow the iteration rules,
               // but with user IDs and the user flag.
               if(childRecord instanceof Issue) {
                  Issue childIssue = (Issue) childRecord;

                  if(childIssue.getUserID() != null && childIssue.getUserID().equals(recordID)) {
                     if(childIssue instanceof SubTask) {
                        SubTask task = (SubTask) childIssue;

                        final Issue parentTask = session.getIssue(task.getParentIssueID());

                        if(useUserIssueRelationship && (parentTask == null || (parentTask.getUserID() != null && !parentTask.getUserID().equals(task.getUserID())))) {
                           // Use loose relationship
                           childrenList.add(childRecord.getID());
                           loadedRecordList.remove(childRecord);
                        } else {
                           if (task.getParentIssueID() == null || !treeRecordSet.contains(task.getParentIssueID()) || (parentTask != null && !equals(task.getUserID(), parentTask.getUserID()))) {
                              childrenList.add(childRecord.getID());
                              loadedRecordList.remove(childRecord);
                           }
                        }
                     } else {
                        childrenList.add(childRecord.getID());
                        loadedRecordList.remove(childRecord);
                     }
                  }
               }
            } else if(record instanceof Release) {
               // Release: takes the iterations that belong to this release.
               if(childRecord instanceof Iteration) {
                  Iteration childIteration = (Iteration) childRecord;

                  if(childIteration.getReleaseID() != null && childIteration.getReleaseID().equals(recordID)) {
                     childrenList.add(childRecord.getID());
                     loadedRecordList.remove(childRecord);
                  }
               }
            }
         }

         Map<RecordID, RecordNode> oldChildrenMap = childrenMap != null ? new HashMap<RecordID, RecordNode>(childrenMap) : new HashMap<RecordID, RecordNode>();

         childrenMap = new HashMap<RecordID, RecordNode>();

         int size = childrenList.size();

         children = new ArrayList<RecordNode>(size);

         // Children are built after the loop, so this node finishes its claims before any
         // descendant drains the pool.
         for (int i = 0; i < size; i++) {
            RecordNode node;

            node = new RecordNode(childrenList.get(i)); // Need to construct it again, the child may have children

            children.add(node);
            childrenMap.put(node.recordID, node);
         }
      }

      /**
       * Null-safe equality in which two nulls are equal.
       */
      private boolean equals(Object o1, Object o2) {
         if(o1 == null && o2 == null) {
            return true;
         } else if(o1 != null && o2 == null) {
            return false;
         } else if(o1 == null && o2 != null) {
            return false;
         } else {
            return o1.equals(o2);
         }
      }

      public RecordID getRecordID() {
         return recordID;
      }

      /**
       * Sorts a copy of the children, recurses into each child, then installs the sorted list;
       * leaves are skipped because getChildrenList returns null for them.
       */
      public void sortNodes(RecordTreeTableModel.NodeColumnComparator comparator) {
         List<RecordNode> nodes = getChildrenList();

         if (nodes != null && nodes.size() > 0) {
            Collections.sort(nodes, comparator);

            for (RecordNode node : nodes) {
               node.sortNodes(comparator);
            }

            setChildren(nodes);
         }
      }

      public void reverseNodes() {
         List<RecordNode> nodes = getChildrenList();

         if (nodes != null && nodes.size() > 0) {
            Collections.reverse(nodes);

            for (RecordNode node : nodes) {
               node.reverseNodes();
            }

            setChildren(nodes);
         }
      }

      /**
       * Replaces the list and rewrites the map entries; an empty list leaves the current children
       * as they are.
       */
      protected void setChildren(List<RecordNode> nodes) {
         int size = nodes.size();

         if (size > 0) {
            this.children = new ArrayList<RecordNode>(nodes.size());

            for (int i = 0; i < size; i++) {
               RecordNode node = nodes.get(i);

               this.children.add(node);
               this.childrenMap.put(node.recordID, node);
            }
         }
      }

      /**
       * Returns a copy, so sorting leaves the live list untouched until setChildren; returns null
       * when there are no children.
       */
      protected List<RecordNode> getChildrenList() {
         if (children == null || children.size() == 0) {
            return null;
         } else {
            List<RecordNode> nodes = new ArrayList<RecordNode>();

            for (RecordNode node : children) {
               nodes.add(node);
            }

            return nodes;
         }
      }

      protected List<RecordNode> getChildren() {
         return children;
      }

      public String getLabel() {
         return label;
      }

      public void setLabel(String label) {
         this.label = label;
      }

      @Override
      public String toString() {
         // Shows the record's name when the session resolves one, and the label otherwise.
         Record record = session.getDisplayableRecord(recordID);

         if (record != null) {
            return record.getName();
         } else {
            return label;
         }
      }

      @Override
      public int hashCode() {
         // Hashes by record ID, then by label, so the hash agrees with equals across RecordNode
         // and RecordNodeStub.
         return recordID != null ? recordID.hashCode() : label != null ? label.hashCode() : 0;
      }

      @Override
      public boolean equals(Object object) {
         if(object instanceof RecordNodeStub) {
            return recordID != null ? recordID.equals(((RecordNodeStub)object).recordID) : ((RecordNodeStub)object).recordID == null;
         } else if(object instanceof RecordNode) {
            return recordID != null ? recordID.equals(((RecordNode)object).recordID) : ((RecordNode)object).recordID == null;
         } else if(object instanceof String) {
            return label.equals(object);
         }

         return false;
      }
   }

   /**
    * Lightweight handle for a record ID or a bare label. It compares equal to a RecordNode with
    * the same ID and is accepted by getRecordID.
    */
   public static class RecordNodeStub {
      private RecordID recordID;
      private String label = "No Record";

      public RecordNodeStub(RecordID recordID) {
         this.recordID = recordID;
      }

      public RecordNodeStub(String label) {
         this.label = label;
      }

      public RecordID getRecordID() {
         return recordID;
      }

      public String getLabel() {
         return label;
      }

      @Override
      public int hashCode() {
         return recordID != null ? recordID.hashCode() : label != null ? label.hashCode() : 0;
      }

      @Override
      public boolean equals(Object object) {
         if(object instanceof RecordNodeStub) {
            return recordID != null ? recordID.equals(((RecordNodeStub)object).recordID) : ((RecordNodeStub)object).recordID == null;
         } else if(object instanceof RecordNode) {
            return recordID != null ? recordID.equals(((RecordNode)object).recordID) : ((RecordNode)object).recordID == null;
         } else if(object instanceof String) {
            return label.equals(object);
         }

         return false;
      }

      @Override
      public String toString() {
         // Resolves the name through the session singleton and falls back to the label.
         Record record = TrackerSession.getInstance().getDisplayableRecord(recordID);

         if (record != null) {
            return record.getName();
         } else {
            return label;
         }
      }
   }
}
