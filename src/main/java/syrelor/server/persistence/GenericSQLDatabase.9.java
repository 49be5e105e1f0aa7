package syrelor.server.persistence;
import syrelor.data.TrackerDataObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {


    private enum RecordMapping {
        ;

        private TrackerDataObject.Type type;
        private RecordFieldMap[] fields;
        private Map<String,List<RecordFieldMap>> tableFields = new HashMap<>();
        private static Map<TrackerDataObject.Type, RecordMapping> recordTypeMapping;

        RecordMapping(TrackerDataObject.Type type, RecordFieldMap[] fields) {
            this(type, null, fields);
        }

        RecordMapping(TrackerDataObject.Type type, RecordMapping[] mappings, RecordFieldMap[] fields) {
            getRecordTypeMapping().put(type, this);
            this.type = type;

            // combine the inherited mappings' fields and the own fields into one array
            int totalFields = fields.length;
            if(mappings != null) {
                for(RecordMapping mapping : mappings) {
                    totalFields += mapping.fields.length;
                }
            }
            this.fields = new RecordFieldMap[totalFields];
            int field = 0;
            if(mappings != null) {
                for(RecordMapping mapping : mappings) {
                    for(RecordFieldMap map : mapping.fields) {
                        this.fields[field++] = map;
                    }
                }
            }
            for(RecordFieldMap map : fields) {
                this.fields[field++] = map;
            }

            initTableFields();
        }

        private void initTableFields() {
            for(RecordFieldMap field : fields) {
                if(!tableFields.containsKey(field.tableName)) {
                    tableFields.put(field.tableName, new ArrayList<>());
                }
                List<RecordFieldMap> fieldsList = tableFields.get(field.tableName);
                fieldsList.add(field);
            }
        }

        /**
         * Get the list of tables.
         * @return the list of tables
         */
        public List<String> getTableList() {
            return new ArrayList<>(tableFields.keySet());
        }

        /**
         * Get the list of fields belonging to the specified table.
         * @param table name of the table
         * @return list of fields
         */
        public List<RecordFieldMap> getFieldList(String table) {
            return tableFields.get(table);
        }

        /**
         * Look up the mapping of tracker record and persisted database field definitions.
         * @param recordType type for which the mapping is sought
         * @return the map describing the tracker record to database field mapping
         */
        public static RecordMapping lookupRecordMapping(TrackerDataObject.Type recordType) {
            return getRecordTypeMapping().get(recordType);
        }

        // created lazily because enum constructors run before static field initializers
        private static Map<TrackerDataObject.Type, RecordMapping> getRecordTypeMapping() {
            if (recordTypeMapping == null) {
                recordTypeMapping = new HashMap<>();
            }
            return recordTypeMapping;
        }
    }


}
