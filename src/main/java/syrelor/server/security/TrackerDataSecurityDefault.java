package syrelor.server.security;

import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataField;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.Component;
import syrelor.data.record.Defect;
import syrelor.data.record.Forum;
import syrelor.data.record.History;
import syrelor.data.record.Impediment;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Notification;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.SubTask;
import syrelor.data.record.Subscription;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
import syrelor.data.record.User;
import syrelor.data.record.UserStatus;
import syrelor.data.search.AttachmentSearch;
import syrelor.data.search.CommentSearch;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.InquirySearch;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.data.search.MessageTemplateSearch;
import syrelor.data.search.ModifiedRecordSearch;
import syrelor.data.search.NotificationSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.RecordTreeSearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.ReportSearch;
import syrelor.data.search.RoleSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.SubscriptionSearch;
import syrelor.data.search.TemplateSearch;
import syrelor.data.search.TimeSearch;
import syrelor.data.search.UserSearch;
import syrelor.data.search.UserStatusSearch;
import syrelor.server.persistence.TrackerPersistence;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * The default implementation of the {@link TrackerDataSecurity} interface.
 * <p>
 * This class implements role based authorization, with a permission check
 * for both reading and writing the fields of a record.
 * </p>
 * <p>
 * There are three strictness levels for modifications of fields that are not
 * editable: ERROR, WARNING and IGNORE.  ERROR throws an exception, WARNING
 * only writes to the log and IGNORE stays silent.  In every non-throwing case
 * the modification is reverted.  The default level is WARNING.
 * </p>
 */
public class TrackerDataSecurityDefault implements TrackerDataSecurity {
	/**
	 * An enumeration of the possible strictness levels during security violation.
	 * <p>
	 * The strictness determines how attempts to modify fields that are not
	 * editable are handled.
	 * </p>
	 */
	public enum Strictness {
		/**
		 * An enumeration for reporting of security violations as error messages.
		 */
		ERROR,
		/**
		 * An enumeration for reporting of security violations as warning messages.
		 */
		WARNING,
		/**
		 * An enumeration for ignoring security violations.
		 * <p>
		 * In this mode the unauthorized modification is silently reverted.
		 * </p>
		 */
		IGNORE;
	}

	/** The log to report authorization issues. */
	private Log log;
	/** The strictness mode during authorization checks. */
	private Strictness strictness;
	/** The source of records to check permissions against. */
	private TrackerPersistence loader;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param   loader                  The loader to get records from.
	 */
	public TrackerDataSecurityDefault(TrackerPersistence loader) {
		// New instances start in WARNING mode. The log is named after the runtime class.
		this.log = LogFactoryImpl.getLog(this.getClass());
		this.strictness = Strictness.WARNING;
		this.loader = loader;
	}

	/**
	 * Alters the persistence loader to be used for authorization.
	 *
	 * @param   loader                  The loader to get records from.
	 */
	public void setLoader(TrackerPersistence loader) {
		// Every later permission lookup, record load and configuration read goes through the new
		// loader.
		this.loader = loader;
	}

	/**
	 * Checks whether any of the roles of the given user has the given permission.
	 *
	 * @param   permission              The permission to check for.
	 * @param   user                    The user to check the permission on.
	 * @return                          True if the user has that permission.
	 */
	public boolean hasPermission(Permission permission, User user) {
		// The user has a permission when any one of their roles has it. Every role is loaded
		// through the loader on each call. A null role list means no permissions.
		List<RecordID> roles = user.getRoles();
		if (roles != null) {
			for (RecordID roleID: roles) {
				Role role = (Role)this.loader.loadRecord(roleID);
				if (role.hasPermission(permission)) return true;
			};
		}
		return false;
	}

	/**
	 * Checks the record for read/write permissions and user permissions.
	 * <p>
	 * This function will check for any fields in the record to determine if
	 * they have been modified.  If the field has been modified then a permission
	 * check is done to see if the field may be written by the user.
	 * </p>
	 * <p>
	 * If the field is not supposed to be modified the strictness level will
	 * determine what should happen.  If strict the function will throw an
	 * {@link IllegalAccessException}, if warnings are set then warnings
	 * are added to the log.
	 * </p>
	 *
	 * @param   update                  The object to be written to the database.
	 * @param   user                    The user that is doing the write.
	 * @return                          The sanitized record, or null if nothing was modified.
	 * @throws  ConnectException        On connection exceptions from loader.
	 * @throws  IllegalAccessException  If record contains illegal modifications.
	 */
	public Record sanitizeRecord(Record update, User user) throws ConnectException, IllegalAccessException
	{
		//If the update record is null return null.
		if (update != null) {
			//Duplicate the update record so that we can remove unauthorized mods.
			Record sanitized = (Record)update.duplicate();
			//Load the pristine copy of the record from the database.
			Record original = null;
			// Only records that carry an ID are looked up. If the lookup finds nothing, the record
			// is handled as a new one below.
			if (update.getID() != null) original = loader.loadRecord(update.getID());
			//If the original record is null we are creating a new record.
			if (original == null) original = (Record)update.getType().instantiateObject();
			//Find all the fields in the object that have been modified by the user.
			this.setRecordFieldAccess(original, user);
			// The modified fields are worked out against the stored copy, or against a blank
			// instance for new records. Any field that differs from it counts as a change, even if
			// the caller never meant to touch it.
			List<TrackerDataField.Field> modifiedFields = update.getModifiedFields(original);
			// An empty list returns null instead of the duplicate, so callers must treat null as
			// "nothing to write".
			if (modifiedFields.size() == 0) return null;

			//If a modified field cannot be written for authorization reasons
			//strictness mode will determine its behavior.
			this.setRecordFieldAccess(original, user);
			// Write rights are read from the stored copy, because that is where
			// setRecordFieldAccess placed the access flags. The duplicate carries no flags from
			// this pass.
			for (TrackerDataField.Field field: modifiedFields) {
				if (!original.canWriteField(field)) {
					// ERROR throws on the first field that may not be written. No other field is
					// checked, and nothing is returned.
					if (this.strictness==Strictness.ERROR) {
						throw new IllegalAccessException("Attempting to "
						                    + "modify field '" + field.toString() + "' "
							                    + "from '" + original.getField(field) + "' "
							                    + "to '" + sanitized.getField(field) + "' "
							                    + "but it is not editable.");
					}
					// WARNING logs at info level and then falls through to the revert below.
					// IGNORE goes straight to the revert without logging.
					if (this.strictness==Strictness.WARNING) {
						this.log.info("Attempting to "
						            + "modify field '" + field.toString() + "' "
						                + "from '" + original.getField(field) + "' "
						                + "to '" + sanitized.getField(field) + "' "
						                + "but it is not editable.");
					}
					// Putting back the stored value on the duplicate leaves the caller's update
					// object untouched. The unauthorized change is dropped while every permitted
					// change in the same update is kept.
					sanitized.setField(field,original.getField(field));
				}
			}

			//Check the integrity of the user.
			if (sanitized instanceof User) {
				// The username check runs on the sanitized record, so a username change that was
				// reverted above is checked with the stored name.
				User sanitizedUser = (User)sanitized;
				//Make sure that the username is not already in use.
				UserSearch search = new UserSearch();
				search.setUsername(sanitizedUser.getUsername());
				List<RecordID> recordIDs = loader.findRecords(search);
				// A match with the record's own ID is allowed, so re-saving a user under an
				// unchanged username passes. Any other ID with that username rejects the save. An
				// empty result passes.
				for (RecordID existingUserID: recordIDs) {
					if (!existingUserID.equals(sanitizedUser.getID())) {
						throw new IllegalAccessException("The username is already in use.");
					}
				}
			}

			//Check the integrity of the project.
			else if (sanitized instanceof Project) {
				Project project = (Project)sanitized;
				// A project naming itself as parent gets its own message here. The loop below
				// would also reject it, but with the "child of its own children" wording.
				if (project.getParentProjectID() != null
				    && project.getParentProjectID().equals(project.getID())) {
					throw new IllegalAccessException("Cannot set project parent "
					                               + "project to itself.");
				}
				RecordID localParentID = project.getParentProjectID();
				List<RecordID> localParents = new ArrayList<RecordID>();
				// The set is seeded with the project's own ID so that a parent chain leading back
				// to this project is caught. For example, saving A with parent B, where B's parent
				// is C and C's parent is A, visits A, B, C and then meets A again, so it throws.
				localParents.add(project.getID());
				// The walk follows saved parents up to a project with no parent. It also stops on
				// any loop further up the chain, even one that does not include this project,
				// instead of looping forever.
				while(localParentID != null) {
					if (localParents.contains(localParentID)) {
						throw new IllegalAccessException("Cannot make this "
								                       + "project a child of one"
                       + " of its own children.");
					}
					localParents.add(localParentID);
					// Each step loads one ancestor through the loader, so the cost grows with the
					// depth of the project tree.
					Project parentProject = (Project)loader.loadRecord(localParentID);
					localParentID = parentProject.getParentProjectID();
				}
			}
			
			return sanitized;
		}
		
		return null;
	}

	/**
	 * Sets the read/write parameters of a record based on user permissions.
	 *
	 * @param   record                  The record to be set.
	 * @param   user                    The user to check permissions against.
	 * @throws  IllegalAccessException  If the record cannot be accessed by the user.
	 */
	public void setRecordFieldAccess(Record record, User user)
	                                              throws IllegalAccessException {
		// With a null record or user nothing is set and nothing is thrown, so the record keeps its
		// current access flags.
		if (record!=null && user!=null) {

			//Call the specific field access check function based on record type.
			if (record instanceof Comment) {
				// The first matching instanceof branch wins. A record type that extends another
				// type in this chain must therefore be tested before that type.
				this.setCommentFieldAccess((Comment)record, user);
			} else if (record instanceof Attachment) {
				this.setAttachmentFieldAccess((Attachment)record, user);
			} else if (record instanceof AttachmentData) {
				this.setAttachmentDataFieldAccess((AttachmentData)record, user);
			} else if (record instanceof History) {
				this.setHistoryFieldAccess((History)record, user);
			} else if (record instanceof Issue) {
				this.setIssueFieldAccess((Issue)record, user);
			} else if (record instanceof Template) {
				this.setTemplateFieldAccess((Template)record, user);
			} else if (record instanceof Iteration) {
				this.setIterationFieldAccess((Iteration)record, user);
			} else if (record instanceof IterationStats) {
				this.setIterationStatsFieldAccess((IterationStats)record, user);
			} else if (record instanceof Project) {
				this.setProjectFieldAccess((Project)record, user);
			} else if (record instanceof Query) {
				this.setQueryFieldAccess((Query)record, user);
			} else if (record instanceof Inquiry) {
				this.setInquiryFieldAccess((Inquiry)record, user);
			} else if (record instanceof Report) {
				this.setReportFieldAccess((Report)record, user);
			} else if (record instanceof Release) {
				this.setReleaseFieldAccess((Release)record, user);
			} else if (record instanceof State) {
				this.setStateFieldAccess((State)record, user);
			} else if (record instanceof Role) {
				this.setRoleFieldAccess((Role)record, user);
			} else if (record instanceof Time) {
				this.setTimeFieldAccess((Time)record, user);
			} else if ((Object)record instanceof Subscription) {
				this.setSubscriptionFieldAccess((Subscription)(Object)record, user);
			} else if (record instanceof MessageTemplate) {
				this.setMessageTemplateFieldAccess((MessageTemplate)record, user);
			} else if (record instanceof User) {
				this.setUserFieldAccess((User)record, user);
			} else if (record instanceof UserStatus) {
				this.setUserStatusFieldAccess((UserStatus)record, user);
			} else if (record instanceof Notification) {
				// Notification records are always refused here, whatever the user's roles.
				throw new IllegalAccessException("Notification records are managed "
				                               + "by the notification processor.");
			} else {
				// A record type with no branch throws, instead of leaving its fields with whatever
				// access they already had.
				throw new IllegalAccessException("Record access rules cannot be "
			                                     + "set for record of type '"
		                                         + record.getClass().getName()
		                                         + "'");
			}

			//If any of the fields of the record are modifiable allow set of last modified.
			for (TrackerDataField.Field dataField: record.getFields()) {
				// This loop must run after the type-specific pass, because it reads the write
				// flags that pass set. Modified date and revision become writable only if at least
				// one field of the record is writable.
				if (record.canWriteField(dataField)) {
					record.setFieldAccess(Record.RECORD_MODIFIED_DATE, true, true);
					record.setFieldAccess(Record.RECORD_REVISION, true, true);
					break;
				}
			}

			//Set the access parameters on the common Record fields.
			boolean newRecord = record.getID()==null;
			// Custom data is writable on any new record. On saved records it is writable only if
			// the user may save the record.
			record.setFieldAccess(Record.RECORD_CUSTOM_DATA, true, newRecord || this.canSaveRecord(record, user));
			// Creator, creation date and ID can only be set while the record has no ID yet.
			record.setFieldAccess(Record.RECORD_CREATED_BY, true, newRecord);
			record.setFieldAccess(Record.RECORD_CREATED_DATE, true, newRecord);
			record.setFieldAccess(Record.RECORD_ID, true, newRecord);
			// The deleted flag follows canDeleteRecord. That method refuses records already marked
			// deleted, apart from subscriptions.
			record.setFieldAccess(Record.RECORD_DELETED, true, this.canDeleteRecord(record, user));
		}
	}

	/**
	 * Checks if the given user can create a record of this type.
	 *
	 * @param   record                  The record to check for.
	 * @param   user                    The user to check permission for.
	 * @return                          True if the user can create a new record of this type.
	 */
	public boolean canCreateRecord(Record record, User user) {
		boolean canCreate = false;
		if (record!=null && user!=null) {
			SystemConfiguration config = this.loader.getSystemConfiguration();
			// A missing configuration refuses creation. Null arguments also return false.
			if (config == null) return false;
			canCreate = true;
			if (record instanceof Comment) {
				canCreate = this.hasPermission(Permission.CREATE_COMMENTS, user);
				canCreate = canCreate && config.useComments();
			} else if (record instanceof Attachment) {
				canCreate = this.hasPermission(Permission.CREATE_ATTACHMENTS, user);
				canCreate = canCreate && config.useAttachments();
			} else if (record instanceof AttachmentData) {
				canCreate = this.hasPermission(Permission.CREATE_ATTACHMENTS, user);
				canCreate = canCreate && config.useAttachments();
			} else if (record instanceof History) {
				canCreate = false;
			} else if (record instanceof Issue) {
				canCreate = this.hasPermission(Permission.CREATE_ISSUES, user);
				// On top of CREATE_ISSUES, each issue type also needs its own feature switch. The
				// type is compared by identity against each TYPE constant.
				if (record.getType()==Story.TYPE) {
					canCreate = canCreate && config.useStories();
				}
				if (record.getType()==Task.TYPE) {
					canCreate = canCreate && config.useTasks();
				}
				if (record.getType()==Defect.TYPE) {
					canCreate = canCreate && config.useDefects();
				}
				if (record.getType()==Topic.TYPE) {
					canCreate = canCreate && config.useForumsAndTopics();
				}
				if (record.getType()==TestCase.TYPE) {
					canCreate = canCreate && config.useTestCases();
				}
				if (record.getType()==Impediment.TYPE) {
					canCreate = canCreate && config.useImpediments();
				}
				if (record.getType()==Support.TYPE) {
					canCreate = canCreate && config.useSupports();
				}
				// The subtask switch applies only to a SubTask that has a parent issue.
				if ((Object)record instanceof SubTask && ((SubTask)(Object)record).getParentIssueID() != null) {
					canCreate = canCreate && config.useSubTasks();
				}
			} else if (record instanceof Template) {
				canCreate = this.hasPermission(Permission.CREATE_TEMPLATES, user);
			} else if (record instanceof Iteration) {
				canCreate = this.hasPermission(Permission.CREATE_ITERATIONS, user);
				canCreate = canCreate && config.useFeatureIterations();
			} else if (record instanceof IterationStats) {
				// Iteration stats can be created without any permission.
				canCreate = true;
			} else if (record instanceof Project) {
				canCreate = this.hasPermission(Permission.CREATE_PROJECTS, user);
				canCreate = canCreate && config.useFeatureProjects();
				// A project-like record needs CREATE_PROJECTS, the project feature switch, and the
				// switch for its own type.
				if (record.getType()==Project.TYPE) {
					canCreate = canCreate && config.useProjects();
				}
				if (record.getType()==Product.TYPE) {
					canCreate = canCreate && config.useProducts();
				}
				if (record.getType()==Component.TYPE) {
					canCreate = canCreate && config.useComponents();
				}
				if (record.getType()==Organization.TYPE) {
					canCreate = canCreate && config.useOrganizations();
				}
				if (record.getType()==Forum.TYPE) {
					canCreate = canCreate && config.useForumsAndTopics();
				}
			} else if (record instanceof Query) {
				canCreate = this.hasPermission(Permission.CREATE_QUERIES, user);
			} else if (record instanceof Inquiry) {
				canCreate = this.hasPermission(Permission.CREATE_INQUIRIES, user);
			} else if (record instanceof Report) {
				canCreate = this.hasPermission(Permission.CREATE_REPORTS, user);
			} else if (record instanceof Release) {
				canCreate = this.hasPermission(Permission.CREATE_RELEASES, user);
				canCreate = canCreate && config.useFeatureReleases();
			} else if (record instanceof State) {
				canCreate = this.hasPermission(Permission.CREATE_STATES, user);
			} else if (record instanceof Role) {
				canCreate = this.hasPermission(Permission.CREATE_ROLES, user);
			} else if (record instanceof Time) {
				Time time = (Time)record;
				canCreate = this.hasPermission(Permission.CREATE_TIME_LOGS, user);
				canCreate = canCreate && config.useFeatureTimeTracking();
				// A user without the general permission may still create a time log whose creator
				// is themselves, if they hold the own-time-logs permission.
				canCreate = canCreate || (this.hasPermission(Permission.CREATE_OWN_TIME_LOGS, user) && user.getID().equals(time.getCreatedBy()));
			} else if (record instanceof User) {
				canCreate = this.hasPermission(Permission.CREATE_USERS, user);
			} else if (record instanceof UserStatus) {
				UserStatus status = (UserStatus)record;
				canCreate = this.hasPermission(Permission.CREATE_OWN_USER_STATUS, user);
				// A user status can only be created for the caller's own user ID.
				canCreate = canCreate && user.getID().equals(status.getUserID());
			} else if ((Object)record instanceof Subscription) {
				Subscription subscription = (Subscription)(Object)record;
				canCreate = this.hasPermission(Permission.CREATE_OWN_SUBSCRIPTIONS, user);
				// A subscription can only be created for the caller's own user ID.
				canCreate = canCreate && user.getID().equals(subscription.getUserID());
			} else if (record instanceof MessageTemplate) {
				canCreate = this.hasPermission(Permission.CREATE_MESSAGE_TEMPLATES, user);
			} else if (record instanceof Notification) {
				canCreate = false;
			}
		}

		return canCreate;
	}

	/**
	 * Checks if the given user can access a record.
	 *
	 * @param   record                  The record to check.
	 * @param   user                    The user to check permission for.
	 * @return                          True if the user can access this record.
	 */
	public boolean canAccessRecord(Record record, User user) {
		// A null user or a missing configuration denies access. A null record matches no branch
		// and is denied as well.
		SystemConfiguration config = this.loader.getSystemConfiguration();
		if (config == null || user==null) return false;
		
		boolean canAccess = false;
		
		if (record instanceof Comment) {
			canAccess = this.hasPermission(Permission.ACCESS_COMMENTS, user);
			canAccess = canAccess && config.useComments();
		} else if (record instanceof Attachment) {
			canAccess = this.hasPermission(Permission.ACCESS_ATTACHMENTS, user);
			canAccess = canAccess && config.useAttachments();
		} else if (record instanceof AttachmentData) {
			canAccess = this.hasPermission(Permission.ACCESS_ATTACHMENTS, user);
			canAccess = canAccess && config.useAttachments();
		} else if (record instanceof History) {
			canAccess = this.hasPermission(Permission.ACCESS_HISTORIES, user);
		} else if (record instanceof Issue) {
			Issue issue = (Issue)record;
			canAccess = this.hasPermission(Permission.ACCESS_ISSUES, user);
			// Because && binds tighter than ||, this reads as "general access, or own access and
			// (unsaved or assigned to this user)". An unsaved issue passes the own-issue test, so
			// it can be created.
			canAccess = canAccess || this.hasPermission(Permission.ACCESS_OWN_ISSUES, user) && (issue.getID() == null || user.getID().equals(((Issue)issue).getUserID()));
		} else if (record instanceof Template) {
			canAccess = this.hasPermission(Permission.ACCESS_TEMPLATES, user);
		} else if (record instanceof Iteration) {
			canAccess = this.hasPermission(Permission.ACCESS_ITERATIONS, user);
			canAccess = canAccess && config.useFeatureIterations();
		} else if (record instanceof IterationStats) {
			canAccess = this.hasPermission(Permission.ACCESS_ITERATIONS, user);
			canAccess = canAccess && config.useFeatureIterations();
		} else if (record instanceof Project) {
			canAccess = this.hasPermission(Permission.ACCESS_PROJECTS, user);
			canAccess = canAccess && config.useFeatureProjects();
		} else if (record instanceof Query) {
			Query query = (Query)record;
			canAccess = this.hasPermission(Permission.ACCESS_QUERIES, user);
			// Same rule for queries: the general permission, or the own permission for an unsaved
			// query or one whose owner is this user.
			canAccess = canAccess || this.hasPermission(Permission.ACCESS_OWN_QUERIES, user) && (query.getID() == null || user.getID().equals(query.getUserID()));
		} else if (record instanceof Inquiry) {
			Inquiry inquiry = (Inquiry)record;
			canAccess = this.hasPermission(Permission.ACCESS_INQUIRIES, user);
		} else if (record instanceof Report) {
			Report report = (Report)record;
			canAccess = this.hasPermission(Permission.ACCESS_REPORTS, user);
		} else if (record instanceof Release) {
			canAccess = this.hasPermission(Permission.ACCESS_RELEASES, user);
			canAccess = canAccess && config.useFeatureReleases();
		} else if (record instanceof State) {
			canAccess = this.hasPermission(Permission.ACCESS_STATES, user);
		} else if (record instanceof Role) {
			canAccess = this.hasPermission(Permission.ACCESS_ROLES, user);
		} else if (record instanceof Time) {
			Time time = (Time)record;
			canAccess = this.hasPermission(Permission.ACCESS_TIME_LOGS, user);
			// The time tracking switch is applied after both the general and the own-log paths, so
			// it gates both.
			canAccess = canAccess || this.hasPermission(Permission.ACCESS_OWN_TIME_LOGS, user) && (time.getID() == null || user.getID().equals(time.getCreatedBy()));
			canAccess = canAccess && config.useFeatureTimeTracking();
		} else if (record instanceof User) {
			canAccess = this.hasPermission(Permission.ACCESS_USERS, user);
		} else if (record instanceof UserStatus) {
			canAccess = this.hasPermission(Permission.ACCESS_USER_STATUSES, user);
		} else if ((Object)record instanceof Subscription) {
			Subscription subscription = (Subscription)(Object)record;
			canAccess = this.hasPermission(Permission.ACCESS_SUBSCRIPTIONS, user);
			// Own subscriptions: an unsaved subscription, or one whose user ID is this user.
			canAccess = canAccess || this.hasPermission(Permission.ACCESS_OWN_SUBSCRIPTIONS, user) && (subscription.getID() == null || user.getID().equals(subscription.getUserID()));
		} else if (record instanceof MessageTemplate) {
			canAccess = this.hasPermission(Permission.ACCESS_MESSAGE_TEMPLATES, user);
		} else if (record instanceof Notification) {
			canAccess = false;
		}

		// Any record type without a branch is denied access.
		return canAccess;
	}

	/**
	 * Checks if the given user can modify a record.
	 *
	 * @param   record                  The record to check.
	 * @param   user                    The user to check permission for.
	 * @return                          True if the user can modify the record.
	 */
	public boolean canSaveRecord(Record record, User user) {
		boolean canSave = false;
		if (record!=null && user!=null) {
			SystemConfiguration config = this.loader.getSystemConfiguration();
			if (config == null) return false;
			canSave = true;
			if (record instanceof Comment) {
				canSave = this.hasPermission(Permission.SAVE_COMMENTS, user);
				canSave = canSave && config.useComments();
			} else if (record instanceof Attachment) {
				canSave = this.hasPermission(Permission.SAVE_ATTACHMENTS, user);
				canSave = canSave && config.useAttachments();
			} else if (record instanceof AttachmentData) {
				canSave = this.hasPermission(Permission.SAVE_ATTACHMENTS, user);
				canSave = canSave && config.useAttachments();
			} else if (record instanceof History) {
				canSave = false;
			} else if (record instanceof Issue) {
				canSave = this.hasPermission(Permission.SAVE_ISSUES, user);
			} else if (record instanceof Template) {
				canSave = this.hasPermission(Permission.SAVE_TEMPLATES, user);
			} else if (record instanceof Iteration) {
				canSave = this.hasPermission(Permission.SAVE_ITERATIONS, user);
				canSave = canSave && config.useFeatureIterations();
			} else if (record instanceof IterationStats) {
				canSave = true;
			} else if (record instanceof Project) {
				canSave = this.hasPermission(Permission.SAVE_PROJECTS, user);
				canSave = canSave && config.useFeatureProjects();
			} else if (record instanceof Query) {
				canSave = this.hasPermission(Permission.SAVE_QUERIES, user);
			} else if (record instanceof Inquiry) {
				canSave = this.hasPermission(Permission.SAVE_INQUIRIES, user);
			} else if (record instanceof Report) {
				canSave = this.hasPermission(Permission.SAVE_REPORTS, user);
			} else if (record instanceof Release) {
				canSave = this.hasPermission(Permission.SAVE_RELEASES, user);
				canSave = canSave && config.useFeatureReleases();
			} else if (record instanceof State) {
				canSave = this.hasPermission(Permission.SAVE_STATES, user);
			} else if (record instanceof Role) {
				canSave = this.hasPermission(Permission.SAVE_ROLES, user);
			} else if (record instanceof Time) {
				Time time = (Time)record;
				canSave = this.hasPermission(Permission.SAVE_TIME_LOGS, user);
				canSave = canSave && config.useFeatureTimeTracking();
				// The own-log permission is only tried when the general save check failed. It
				// covers time logs created by the caller.
				if (!canSave) {
					canSave = this.hasPermission(Permission.SAVE_OWN_TIME_LOGS, user);
					canSave = canSave && user.getID().equals(time.getCreatedBy());
				}
			} else if (record instanceof User) {
				User userRecord = (User)record;
				canSave = this.hasPermission(Permission.SAVE_USERS, user);
				if (!canSave) {
					canSave = this.hasPermission(Permission.SAVE_OWN_USER, user);
					// Without SAVE_USERS, a user may save only their own user record, and only
					// with SAVE_OWN_USER.
					canSave = canSave && user.getID().equals(userRecord.getID());
				}
			} else if (record instanceof UserStatus) {
				UserStatus status = (UserStatus)record;
				canSave = this.hasPermission(Permission.SAVE_OWN_USER_STATUS, user);
				// A user status can only be saved by the user it belongs to.
				canSave = canSave && user.getID().equals(status.getUserID());
			} else if ((Object)record instanceof Subscription) {
				Subscription subscription = (Subscription)(Object)record;
				canSave = this.hasPermission(Permission.SAVE_OWN_SUBSCRIPTIONS, user);
				// Subscriptions can only be saved by their owner. No general save permission
				// exists here.
				canSave = canSave && user.getID().equals(subscription.getUserID());
			} else if (record instanceof MessageTemplate) {
				canSave = this.hasPermission(Permission.SAVE_MESSAGE_TEMPLATES, user);
			} else if (record instanceof Notification) {
				canSave = false;
			}
		}

		return canSave;
	}

	/**
	 * Checks if the given user can delete a record.
	 *
	 * @param   record                  The record to check.
	 * @param   user                    The user to check permission for.
	 * @return                          Returns true if the user can delete the record.
	 */
	public boolean canDeleteRecord(Record record, User user) {
		boolean canDelete = false;
		//Subscriptions may be deleted even when already marked as deleted.
		if (((Object)record instanceof Subscription) || (record!=null && !record.isDeleted())) {
			SystemConfiguration config = this.loader.getSystemConfiguration();
			if (config == null || user == null) return false;
			canDelete = true;
			if (record instanceof Comment) {
				canDelete = this.hasPermission(Permission.DELETE_COMMENTS, user);
				canDelete = canDelete && config.useComments();
			} else if (record instanceof Attachment) {
				canDelete = this.hasPermission(Permission.DELETE_ATTACHMENTS, user);
				canDelete = canDelete && config.useAttachments();
			} else if (record instanceof AttachmentData) {
				canDelete = this.hasPermission(Permission.DELETE_ATTACHMENTS, user);
				canDelete = canDelete && config.useAttachments();
			} else if (record instanceof History) {
				canDelete = false;
			} else if (record instanceof Issue) {
				canDelete = this.hasPermission(Permission.DELETE_ISSUES, user);
			} else if (record instanceof Template) {
				canDelete = this.hasPermission(Permission.DELETE_TEMPLATES, user);
			} else if (record instanceof Iteration) {
				canDelete = this.hasPermission(Permission.DELETE_ITERATIONS, user);
				canDelete = canDelete && config.useFeatureIterations();
			} else if (record instanceof IterationStats) {
				canDelete = true;
			} else if (record instanceof Project) {
				canDelete = this.hasPermission(Permission.DELETE_PROJECTS, user);
				canDelete = canDelete && config.useFeatureProjects();
			} else if (record instanceof Query) {
				canDelete = this.hasPermission(Permission.DELETE_QUERIES, user);
			} else if (record instanceof Inquiry) {
				canDelete = this.hasPermission(Permission.DELETE_INQUIRIES, user);
			} else if (record instanceof Report) {
				canDelete = this.hasPermission(Permission.DELETE_REPORTS, user);
			} else if (record instanceof Release) {
				canDelete = this.hasPermission(Permission.DELETE_RELEASES, user);
				canDelete = canDelete && config.useFeatureReleases();
			} else if (record instanceof State) {
				canDelete = this.hasPermission(Permission.DELETE_STATES, user);
			} else if (record instanceof Role) {
				Role role = (Role)record;
				canDelete = this.hasPermission(Permission.DELETE_ROLES, user);
				// A role holding the system administrator permission can never be deleted,
				// whatever the caller's permissions.
				canDelete = canDelete && !role.hasPermission(Permission.SYSTEM_ADMINISTRATOR);
			} else if (record instanceof Time) {
				canDelete = this.hasPermission(Permission.DELETE_TIME_LOGS, user);
				canDelete = canDelete && config.useFeatureTimeTracking();
			} else if (record instanceof User) {
				canDelete = this.hasPermission(Permission.DELETE_USERS, user);
			} else if (record instanceof UserStatus) {
				UserStatus status = (UserStatus)record;
				canDelete = this.hasPermission(Permission.SAVE_OWN_USER_STATUS, user);
				canDelete = canDelete && user.getID().equals(status.getUserID());
			} else if ((Object)record instanceof Subscription) {
				Subscription subscription = (Subscription)(Object)record;
				canDelete = this.hasPermission(Permission.DELETE_OWN_SUBSCRIPTIONS, user);
				canDelete = canDelete && user.getID().equals(subscription.getUserID());
			} else if (record instanceof MessageTemplate) {
				canDelete = this.hasPermission(Permission.DELETE_MESSAGE_TEMPLATES, user);
			} else if (record instanceof Notification) {
				canDelete = false;
			}
		}

		return canDelete;
	}

	/**
	 * Checks if the given user can execute a record search.
	 *
	 * @param   recordSearch            The search to check.
	 * @param   user                    The user to check permission for.
	 * @return                          Returns true if the user can execute this search.
	 */
	public boolean canExecuteRecordSearch(RecordSearch recordSearch, User user) {
		boolean canExecute = false;
		SystemConfiguration config = this.loader.getSystemConfiguration();
		// A missing configuration or a null user denies every search.
		if (config == null || user == null) return false;
		
		if (recordSearch instanceof CommentSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_COMMENTS, user);
			canExecute = canExecute && config.useComments();
		} else if (recordSearch instanceof AttachmentSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_ATTACHMENTS, user);
			canExecute = canExecute && config.useAttachments();
		} else if ((Object)recordSearch instanceof HistorySearch) {
			canExecute = this.hasPermission(Permission.ACCESS_HISTORIES, user);
		} else if (recordSearch instanceof IssueSearch) {
			IssueSearch issueSearch = (IssueSearch)recordSearch;
			canExecute = this.hasPermission(Permission.ACCESS_ISSUES, user);
			if (!canExecute && this.hasPermission(Permission.ACCESS_OWN_ISSUES, user)) {
				List<RecordID> users = issueSearch.getUsers();
				// Without the general permission, own-issue access covers only searches limited to
				// exactly one user, and that user must be the caller. A null user list or more
				// than one user is denied.
				canExecute = users!=null && users.size()==1 && user.getID().equals(users.get(0));
			}
		} else if ((Object)recordSearch instanceof TemplateSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_TEMPLATES, user);
		} else if (recordSearch instanceof IterationSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_ITERATIONS, user);
			canExecute = canExecute && config.useFeatureIterations();
		} else if (recordSearch instanceof IterationStatsSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_ITERATIONS, user);
			canExecute = canExecute && config.useFeatureIterations();
		} else if (recordSearch instanceof ProjectSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_PROJECTS, user);
			canExecute = canExecute && config.useFeatureProjects();
		} else if ((Object)recordSearch instanceof QuerySearch) {
			QuerySearch querySearch = (QuerySearch)(Object)recordSearch;
			canExecute = this.hasPermission(Permission.ACCESS_QUERIES, user);
			// Own query searches are limited to searches whose user ID is the caller.
			canExecute = canExecute || this.hasPermission(Permission.ACCESS_OWN_QUERIES, user) && user.getID().equals(querySearch.getUserID());
		} else if ((Object)recordSearch instanceof InquirySearch) {
			canExecute = this.hasPermission(Permission.ACCESS_INQUIRIES, user);
		} else if ((Object)recordSearch instanceof ReportSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_REPORTS, user);
		} else if (recordSearch instanceof ReleaseSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_RELEASES, user);
			canExecute = canExecute && config.useFeatureReleases();
		} else if (recordSearch instanceof StateSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_STATES, user);
		} else if (recordSearch instanceof RoleSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_ROLES, user);
		} else if (recordSearch instanceof TimeSearch) {
			TimeSearch timeSearch = (TimeSearch)recordSearch;
			canExecute = this.hasPermission(Permission.ACCESS_TIME_LOGS, user);
			// Own time logs follow the same rule: the search must name exactly one user, and that
			// user must be the caller. The time tracking switch then gates both paths.
			canExecute = canExecute || (this.hasPermission(Permission.ACCESS_OWN_TIME_LOGS, user) && timeSearch.getUsers()!=null && timeSearch.getUsers().size()==1 && timeSearch.getUsers().contains(user.getID()));
			canExecute = canExecute && config.useFeatureTimeTracking();
		} else if (recordSearch instanceof UserSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_USERS, user);
		} else if ((Object)recordSearch instanceof UserStatusSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_USER_STATUSES, user);
		} else if (recordSearch instanceof ModifiedRecordSearch) {
			// Modified-record searches are allowed for any user once the configuration and the
			// user are present.
			canExecute = true;
		} else if (recordSearch instanceof SubscriptionSearch) {
			SubscriptionSearch subscriptionSearch = (SubscriptionSearch)recordSearch;
			canExecute = this.hasPermission(Permission.ACCESS_SUBSCRIPTIONS, user);
			// Own subscription searches must target the caller's user ID and must name a record
			// ID. The whole result also depends on the email notifications switch.
			canExecute = canExecute || this.hasPermission(Permission.ACCESS_OWN_SUBSCRIPTIONS, user) && (user.getID().equals(subscriptionSearch.getUserID()) && subscriptionSearch.getRecordID() != null);
			canExecute = canExecute && config.useFeatureEmailNotifications();
		} else if (recordSearch instanceof MessageTemplateSearch) {
			canExecute = this.hasPermission(Permission.ACCESS_MESSAGE_TEMPLATES, user);
		} else if (recordSearch instanceof RecordTreeSearch) {
			// Record tree searches are allowed for any user, in the same way.
			canExecute = true;
		} else if ((Object)recordSearch instanceof NotificationSearch) {
			canExecute = false;
		}

		// Any search type without a branch is denied.
		return canExecute;
	}

	/**
	 * This function sets read/write capabilities of the comment fields.
	 *
	 * @param   comment                 The comment record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the comment cannot be accessed.
	 */
	private void setCommentFieldAccess(Comment comment, User user)
	                                              throws IllegalAccessException {
		//Check if the comment is accessible.
		//If the comment is not accessible then an exception is thrown.
		if (!this.canAccessRecord(comment, user)) {
			throw new IllegalAccessException("Not permitted to access this comment.");
		}
	}

	/**
	 * This function sets read/write capabilities of the attachment fields.
	 *
	 * @param   attachment              The attachment record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the attachment cannot be accessed.
	 */
	private void setAttachmentFieldAccess(Attachment attachment, User user)
	                                              throws IllegalAccessException {
		//Check if the attachment is accessible.
		//If the attachment is not accessible then an exception is thrown.
		if (!this.canAccessRecord(attachment, user)) {
			throw new IllegalAccessException("Not permitted to access this attachment.");
		}

		//Get the system configuration.
		SystemConfiguration config = this.loader.getSystemConfiguration();

		//Get the permissions as variables so comparisons read better.
		boolean isCreating = attachment.getID()==null;
		// Editing attachments needs both the permission and the attachments switch.
		boolean canEdit = this.hasPermission(Permission.EDIT_ATTACHMENTS, user);
		canEdit = canEdit && config.useAttachments();
		
		//Set the access parameters on all the fields this user can read/write.
		attachment.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		// The data type of an attachment is never writable.
		attachment.setFieldAccess(Record.DATA_TYPE, true, false);
		attachment.setFieldAccess(Attachment.ATTACHMENT_DESCRIPTION, true, canEdit);
		attachment.setFieldAccess(Attachment.ATTACHMENT_SIZE, true, canEdit);
		// MIME type and target record are fixed once the attachment has been saved. Before that
		// they still need the edit permission.
		attachment.setFieldAccess(Attachment.ATTACHMENT_MIME_TYPE, true, canEdit && isCreating);
		attachment.setFieldAccess(Attachment.ATTACHMENT_RECORD_ID, true, canEdit && isCreating);
	}

	/**
	 * This function sets read/write capabilities of the attachmentData fields.
	 *
	 * @param   attachmentData          The attachmentData record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the attachmentData cannot be accessed.
	 */
	private void setAttachmentDataFieldAccess(AttachmentData attachmentData,
	                                   User user) throws IllegalAccessException {
		//Check if the attachmentData is accessible.
		//If the attachmentData is not accessible then an exception is thrown.
		if (!this.canAccessRecord(attachmentData, user)) {
			throw new IllegalAccessException("Not permitted to access this attachment data.");
		}

		//Get the system configuration.
		SystemConfiguration config = this.loader.getSystemConfiguration();

		//Get the permissions as variables so comparisons read better.
		boolean isCreating = attachmentData.getID()==null;
		boolean canEdit = this.hasPermission(Permission.EDIT_ATTACHMENTS, user);
		canEdit = canEdit && config.useAttachments();
		
		//Set the access parameters on all the fields this user can read/write.
		attachmentData.setFieldAccess(Record.RECORD_NAME, true, isCreating || canEdit);
		attachmentData.setFieldAccess(Record.DATA_TYPE, true, false);
		// On a new attachment data record the name and data are writable without EDIT_ATTACHMENTS,
		// so the content can be uploaded. After saving, edit rights are needed.
		attachmentData.setFieldAccess(AttachmentData.ATTACHMENT_DATA, true, isCreating || canEdit);
	}

	/**
	 * This function sets read/write capabilities of the history fields.
	 *
	 * @param   history                 The history record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the history cannot be accessed.
	 */
	private void setHistoryFieldAccess(History history, User user)
	                                              throws IllegalAccessException {

		//Check if the history is accessible.
		//If the history is not accessible then an exception is thrown.
		if (!this.canAccessRecord(history, user)) {
			throw new IllegalAccessException("Not permitted to access this history.");
		}
	}

	/**
	 * This function sets read/write capabilities of the issue fields.
	 *
	 * @param   issue                   The issue record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the issue cannot be accessed.
	 */
	private void setIssueFieldAccess(Issue issue, User user)
	                                              throws IllegalAccessException {
		//Check if the issue is accessible.
		//If the issue is not accessible then an exception is thrown.
		if (!this.canAccessRecord(issue, user)) {
			throw new IllegalAccessException("Not permitted to access this issue.");
		}

		SystemConfiguration config = this.loader.getSystemConfiguration();
		
		// A SubTask counts as a subtask only when it has a parent issue. The same test decides
		// whether the subtask switch applies in canCreateRecord.
		boolean isSubTask = (Object)issue instanceof SubTask && ((SubTask)(Object)issue).getParentIssueID() != null;

		//The issue number can only be set while it has not been assigned.
		issue.setFieldAccess(Issue.ISSUE_ISSUE_NUMBER, true, issue.getIssueID()==null);

		//Set permissions for editing the issue description fields.
		boolean canEditDetails = this.hasPermission(Permission.EDIT_ISSUE_DETAILS, user);
		issue.setFieldAccess(Record.RECORD_NAME, true, canEditDetails);
		issue.setFieldAccess(Issue.ISSUE_DESCRIPTION, true, canEditDetails);
		// Each detail field needs the details permission and, where a feature switch exists, that
		// switch as well.
		issue.setFieldAccess(Issue.ISSUE_PROJECT_ID, true, canEditDetails && config.useFeatureProjects());
		issue.setFieldAccess(Issue.ISSUE_TIME_ESTIMATE, true, canEditDetails && config.useIssueTimeEstimate());

		//Set the permissions for editing the issue classification.
		boolean canEditClassification = this.hasPermission(Permission.EDIT_ISSUE_CLASSIFICATION, user);
		issue.setFieldAccess(Issue.ISSUE_IMPORTANCE, true, canEditClassification && config.useIssueImportance());
		issue.setFieldAccess(Issue.ISSUE_URGENCY, true, canEditClassification && config.useIssueUrgency());
		// The type of a subtask can never be changed. Other issues need the classification
		// permission.
		issue.setFieldAccess(Record.DATA_TYPE, true, canEditClassification && !isSubTask);

		//Set the permissions for editing the issue assignment.
		boolean canEditAssignment = this.hasPermission(Permission.EDIT_ISSUE_ASSIGNMENT, user);
		// The assigned user can be set on an unsaved issue without the assignment permission, but
		// only while the issue user feature is on.
		issue.setFieldAccess(Issue.ISSUE_USER_ID, true, (issue.getID()==null || canEditAssignment) && config.useIssueUser());
		issue.setFieldAccess(Issue.ISSUE_ITERATION_ID, true, canEditAssignment && config.useFeatureIterations());
		issue.setFieldAccess(Issue.ISSUE_RELEASE_ID, true, canEditAssignment && config.useFeatureReleases());
		
		//Set the permissions for editing the issue completion.
		boolean canEditCompletion = this.hasPermission(Permission.EDIT_ISSUE_COMPLETION, user);
		issue.setFieldAccess(Issue.ISSUE_DEPENDENCIES, true, canEditCompletion && config.useIssueDependencies());
		issue.setFieldAccess(Issue.ISSUE_STATE, true, canEditCompletion && config.useIssueStates());
		issue.setFieldAccess(Issue.ISSUE_UNIT_TESTED, true, canEditCompletion && config.useIssueUnitTested());
		// Closing depends only on the completion permission. No configuration switch applies.
		issue.setFieldAccess(Issue.ISSUE_CLOSED, true, canEditCompletion);

		//Set the access parameters on the defect specific fields.
		if ((Object)issue instanceof Defect) {
			Defect defect = (Defect)(Object)issue;
			// Frequency and severity exist only on defects and follow the classification
			// permission.
			defect.setFieldAccess(Defect.ISSUE_FREQUENCY, true, canEditClassification && config.useDefectFrequency());
			defect.setFieldAccess(Defect.ISSUE_SEVERITY, true, canEditClassification && config.useDefectSeverity());
		}
	}

	/**
	 * This function sets read/write capabilities of the template fields.
	 *
	 * @param   template                The template record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the template cannot be accessed.
	 */
	private void setTemplateFieldAccess(Template template, User user)
	                                              throws IllegalAccessException {
		//Check if the template is accessible.
		//If the template is not accessible then an exception is thrown.
		if (!this.canAccessRecord(template, user)) {
			throw new IllegalAccessException("Not permitted to access this template.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_TEMPLATES, user);

		//Set the access parameters on all the fields this user can read/write.
		template.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		template.setFieldAccess(Record.DATA_TYPE, true, false);
		template.setFieldAccess(Template.TEMPLATE_DESCRIPTION, true, canEdit);
		template.setFieldAccess(Template.TEMPLATE_ISSUE_TYPE, true, canEdit);
		template.setFieldAccess(Template.TEMPLATE_PROJECT_ID, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the iteration fields.
	 *
	 * @param   iteration               The iteration record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the iteration cannot be accessed.
	 */
	private void setIterationFieldAccess(Iteration iteration, User user)
	                                              throws IllegalAccessException {

		//Get the system configuration.
		SystemConfiguration config = this.loader.getSystemConfiguration();
		//Check if the iteration is accessible.
		//If the iteration is not accessible then an exception is thrown.
		if (!this.canAccessRecord(iteration, user)) {
			throw new IllegalAccessException("Not permitted to access this iteration.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_ITERATIONS, user);
		canEdit = canEdit && config.useFeatureIterations();

		//Set the access parameters on all the fields this user can read/write.
		iteration.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		iteration.setFieldAccess(Record.DATA_TYPE, true, false);
		iteration.setFieldAccess(Iteration.ITERATION_START_DATE, true, canEdit);
		iteration.setFieldAccess(Iteration.ITERATION_END_DATE, true, canEdit);
		iteration.setFieldAccess(Iteration.ITERATION_DESCRIPTION, true, canEdit);
		iteration.setFieldAccess(Iteration.ITERATION_RELEASE_ID, true, canEdit);
		iteration.setFieldAccess(Iteration.ITERATION_PROJECT_ID, true, canEdit);
		iteration.setFieldAccess(Iteration.ITERATION_STARTED, true, canEdit);
		iteration.setFieldAccess(Iteration.ITERATION_FINISHED, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the iteration stats fields.
	 *
	 * @param   iterationStats          The iteration stats record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the iterationStats cannot be accessed.
	 */
	private void setIterationStatsFieldAccess(IterationStats iterationStats,
	                                   User user) throws IllegalAccessException {
		//Check if the iteration stats is accessible.
		//If the iterationStats is not accessible then an exception is thrown.
		if (!this.canAccessRecord(iterationStats, user)) {
			throw new IllegalAccessException("Not permitted to access this iteration stats.");
		}
	}

	/**
	 * This function sets read/write capabilities of the project fields.
	 *
	 * @param   project                 The project record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the project cannot be accessed.
	 */
	private void setProjectFieldAccess(Project project, User user)
	                                              throws IllegalAccessException {
		//Get the system configuration.
		SystemConfiguration config = this.loader.getSystemConfiguration();

		//Check if the project is accessible.
		//If the project is not accessible then an exception is thrown.
		if (!this.canAccessRecord(project, user)) {
			throw new IllegalAccessException("Not permitted to access this project.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_PROJECTS, user);
		canEdit = canEdit && config.useFeatureProjects();

		//Set the access parameters on all the fields this user can read/write.
		project.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		// Unlike most records here, a project's data type can be changed by anyone allowed to edit
		// the project.
		project.setFieldAccess(Record.DATA_TYPE, true, canEdit);
		project.setFieldAccess(Project.PROJECT_DESCRIPTION, true, canEdit);
		project.setFieldAccess(Project.PROJECT_TIME_ESTIMATE, true, canEdit);
		project.setFieldAccess(Project.PROJECT_STATE, true, canEdit);
		project.setFieldAccess(Project.PROJECT_PRIORITY, true, canEdit);
		// Dependencies also need the project dependencies switch.
		project.setFieldAccess(Project.PROJECT_DEPENDENCIES, true, canEdit && config.useProjectDependencies());
		project.setFieldAccess(Project.PROJECT_DUE_DATE, true, canEdit);
		project.setFieldAccess(Project.PROJECT_CLOSED, true, canEdit);
		project.setFieldAccess(Project.PROJECT_USER_ID, true, canEdit);
		project.setFieldAccess(Project.PROJECT_PARENT_PROJECT_ID, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the query fields.
	 *
	 * @param   query                   The query record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the query cannot be accessed.
	 */
	private void setQueryFieldAccess(Query query, User user)
	                                              throws IllegalAccessException {
		//Check if the query is accessible.
		//If the query is not accessible then an exception is thrown.
		if (!this.canAccessRecord(query, user)) {
			throw new IllegalAccessException("Not permitted to access this query.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_QUERIES, user);
		// Own-query editing covers unsaved queries and queries owned by the caller. The precedence
		// works as in canAccessRecord.
		canEdit = canEdit || this.hasPermission(Permission.EDIT_OWN_QUERIES, user) && (query.getID() == null || user.getID().equals(query.getUserID()));

		//Set the access parameters on all the fields this user can read/write.
		query.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		query.setFieldAccess(Record.DATA_TYPE, true, false);
		// The owner of a query can only be set before it is saved.
		query.setFieldAccess(Query.QUERY_USER_ID, true, query.getID()==null);
		query.setFieldAccess(Query.QUERY_SEARCH_TEXT, true, canEdit);
		query.setFieldAccess(Query.QUERY_PROJECT_IDS, true, canEdit);
		query.setFieldAccess(Query.QUERY_ITERATION_IDS, true, canEdit);
		query.setFieldAccess(Query.QUERY_USER_IDS, true, canEdit);
		query.setFieldAccess(Query.QUERY_STATES, true, canEdit);
		query.setFieldAccess(Query.QUERY_IMPORTANCES, true, canEdit);
		query.setFieldAccess(Query.QUERY_URGENCIES, true, canEdit);
		query.setFieldAccess(Query.QUERY_TYPES, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the inquiry fields.
	 *
	 * @param   inquiry                 The inquiry record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the inquiry cannot be accessed.
	 */
	private void setInquiryFieldAccess(Inquiry inquiry, User user)
	                                              throws IllegalAccessException {
		//Check if the inquiry is accessible.
		//If the inquiry is not accessible then an exception is thrown.
		if (!this.canAccessRecord(inquiry, user)) {
			throw new IllegalAccessException("Not permitted to access this inquiry.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_INQUIRIES, user);

		//Set the access parameters on all the fields this user can read/write.
		inquiry.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		inquiry.setFieldAccess(Record.DATA_TYPE, true, false);
		inquiry.setFieldAccess(Inquiry.INQUIRY_GROUPING, true, canEdit);
		inquiry.setFieldAccess(Inquiry.INQUIRY_DATA, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the report fields.
	 *
	 * @param   report                  The report record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the report cannot be accessed.
	 */
	private void setReportFieldAccess(Report report, User user)
	                                              throws IllegalAccessException {
		//Check if the report is accessible.
		//If the report is not accessible then an exception is thrown.
		if (!this.canAccessRecord(report, user)) {
			throw new IllegalAccessException("Not permitted to access this report.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_REPORTS, user);

		//Set the access parameters on all the fields this user can read/write.
		report.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		report.setFieldAccess(Record.DATA_TYPE, true, false);
		report.setFieldAccess(Report.REPORT_USER_ID, true, canEdit);
		report.setFieldAccess(Report.REPORT_SOURCES, true, canEdit);
		report.setFieldAccess(Report.REPORT_TIME_SPAN, true, canEdit);
		report.setFieldAccess(Report.REPORT_START_DATE, true, canEdit);
		report.setFieldAccess(Report.REPORT_END_DATE, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the release fields.
	 *
	 * @param   release                 The release record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the release cannot be accessed.
	 */
	private void setReleaseFieldAccess(Release release, User user)
	                                              throws IllegalAccessException {
		//Get the system configuration.
		SystemConfiguration config = this.loader.getSystemConfiguration();

		//Check if the release is accessible.
		//If the release is not accessible then an exception is thrown.
		if (!this.canAccessRecord(release, user)) {
			throw new IllegalAccessException("Not permitted to access this release.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_RELEASES, user);
		canEdit = canEdit && config.useFeatureReleases();

		//Set the access parameters on all the fields this user can read/write.
		release.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		release.setFieldAccess(Record.DATA_TYPE, true, false);
		release.setFieldAccess(Release.RELEASE_DESCRIPTION, true, canEdit);
		release.setFieldAccess(Release.RELEASE_PROJECT_ID, true, canEdit);
		release.setFieldAccess(Release.RELEASE_PROJECT_ID, true, canEdit);
		release.setFieldAccess(Release.RELEASE_RELEASE_DATE, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the state fields.
	 *
	 * @param   state                   The state record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the state cannot be accessed.
	 */
	private void setStateFieldAccess(State state, User user)
	                                              throws IllegalAccessException {
		//Check if the state is accessible.
		//If the state is not accessible then an exception is thrown.
		if (!this.canAccessRecord(state, user)) {
			throw new IllegalAccessException("Not permitted to access this state.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean isCreating = state.getID()==null;
		// Everyone may set every field while creating a state. After saving, EDIT_STATES is
		// required.
		boolean isEditable = this.hasPermission(Permission.EDIT_STATES, user) || isCreating;

		//Set the access parameters on all the fields this user can read/write.
		state.setFieldAccess(Record.RECORD_NAME, true, isEditable);
		state.setFieldAccess(Record.DATA_TYPE, true, isEditable);
		state.setFieldAccess(State.STATE_NEXT_STATES, true, isEditable);
		state.setFieldAccess(State.STATE_PURPOSE, true, isEditable);
		state.setFieldAccess(State.STATE_RECORD_TYPE, true, isEditable);
	}

	/**
	 * This function sets read/write capabilities of the role fields.
	 *
	 * @param   role                    The role record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the role cannot be accessed.
	 */
	private void setRoleFieldAccess(Role role, User user)
	                                              throws IllegalAccessException {
		//Check if the role is accessible.
		//If the role is not accessible then an exception is thrown.
		if (!this.canAccessRecord(role, user)) {
			throw new IllegalAccessException("Not permitted to access this role.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_ROLES, user);
		boolean isSystemAdministrator = role.hasPermission(Permission.SYSTEM_ADMINISTRATOR);
		boolean isCreating = role.getID()==null;
		
		//Set the access parameters on all the fields this user can read/write.
		role.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		role.setFieldAccess(Record.DATA_TYPE, true, false);
		// The permissions of a role holding the system administrator permission are never
		// writable, even with EDIT_ROLES, so that role keeps its permissions.
		role.setFieldAccess(Role.ROLE_PERMISSIONS, true, canEdit && !isSystemAdministrator);
	}

	/**
	 * This function sets read/write capabilities of the time fields.
	 *
	 * @param   time                    The time record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the time cannot be accessed.
	 */
	private void setTimeFieldAccess(Time time, User user)
	                                              throws IllegalAccessException {
		//Check if the time log is accessible.
		//If the time is not accessible then an exception is thrown.
		if (!this.canAccessRecord(time, user)) {
			throw new IllegalAccessException("Not permitted to access this time log.");
		}
	}

	/**
	 * This function sets read/write capabilities of the subscription fields.
	 *
	 * @param   subscription            The subscription record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the subscription cannot be accessed.
	 */
	private void setSubscriptionFieldAccess(Subscription subscription,
	                                      User user) throws IllegalAccessException {
		//Check if the subscription is accessible.
		//If the subscription is not accessible then an exception is thrown.
		if (!this.canAccessRecord(subscription, user)) {
			throw new IllegalAccessException("Not permitted to access this subscription.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean isCreating = subscription.getID()==null;

		//Set the access parameters on all the fields this user can read/write.
		subscription.setFieldAccess(Subscription.SUBSCRIPTION_EVENTS, true, isCreating);
		// Subscription events, record and user are fixed after creation. A change means deleting
		// the subscription and creating a new one.
		subscription.setFieldAccess(Subscription.SUBSCRIPTION_RECORD_ID, true, isCreating);
		subscription.setFieldAccess(Subscription.SUBSCRIPTION_USER_ID, true, isCreating);
	}

	/**
	 * This function sets read/write capabilities of the message template fields.
	 *
	 * @param   messageTemplate         The message template record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the message template cannot be accessed.
	 */
	private void setMessageTemplateFieldAccess(MessageTemplate messageTemplate,
	                                    User user) throws IllegalAccessException {
		//Check if the message template is accessible.
		//If the message template is not accessible then an exception is thrown.
		if (!this.canAccessRecord(messageTemplate, user)) {
			throw new IllegalAccessException("Not permitted to access this "
			                               + "message template.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean canEdit = this.hasPermission(Permission.EDIT_MESSAGE_TEMPLATES, user);
		//Set the access parameters on all the fields this user can read/write.
		messageTemplate.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		messageTemplate.setFieldAccess(MessageTemplate.MESSAGE_TEMPLATE_SUBJECT, true, canEdit);
		messageTemplate.setFieldAccess(MessageTemplate.MESSAGE_TEMPLATE_CONTENT, true, canEdit);
		messageTemplate.setFieldAccess(MessageTemplate.MESSAGE_TEMPLATE_TYPES, true, canEdit);
		messageTemplate.setFieldAccess(MessageTemplate.MESSAGE_TEMPLATE_EVENTS, true, canEdit);
	}

	/**
	 * This function sets read/write capabilities of the user fields.
	 *
	 * @param   userObject              The user object to check access on.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the user cannot be accessed.
	 */
	private void setUserFieldAccess(User userObject, User user)
	                                              throws IllegalAccessException {
		//Check if the user is accessible.
		//If the user is not accessible then an exception is thrown.
		if (!this.canAccessRecord(userObject, user)) {
			throw new IllegalAccessException("Not permitted to access this user.");
		}

		//Get the permissions as variables so comparisons read better.
		boolean isSystemAdministrator = this.hasPermission(Permission.SYSTEM_ADMINISTRATOR, user);
		boolean canEdit = this.hasPermission(Permission.EDIT_USERS, user);
		// Self-editing needs the user's own record and SAVE_OWN_USER. It covers only the name and
		// contact fields below.
		boolean canEditSelf = user.getID().equals(userObject.getID()) && this.hasPermission(Permission.SAVE_OWN_USER, user);

		//Set the access parameters on all the fields this user can read/write.
		userObject.setFieldAccess(Record.RECORD_NAME, true, canEdit || canEditSelf);
		userObject.setFieldAccess(Record.DATA_TYPE, true, false);
		// Enabled state, username, roles and projects need EDIT_USERS, so a user cannot change
		// their own roles through self-editing.
		userObject.setFieldAccess(User.USER_ENABLED, true, canEdit);
		userObject.setFieldAccess(User.USER_USERNAME, true, canEdit);
		userObject.setFieldAccess(User.USER_PHONE, true, canEdit||canEditSelf);
		userObject.setFieldAccess(User.USER_CELL, true, canEdit||canEditSelf);
		userObject.setFieldAccess(User.USER_EMAIL, true, canEdit||canEditSelf);
		userObject.setFieldAccess(User.USER_INSTANT_MESSENGER, true, canEdit||canEditSelf);
		userObject.setFieldAccess(User.USER_ROLES, true, canEdit);
		userObject.setFieldAccess(User.USER_PROJECTS, true, canEdit);
		// License status is never writable through this path.
		userObject.setFieldAccess(User.USER_LICENSE_STATUS, true, false);
	}

	/**
	 * This function sets read/write capabilities of the user status fields.
	 *
	 * @param   userStatus              The user status record to update.
	 * @param   user                    The user to check for access.
	 * @throws  IllegalAccessException  If the user status cannot be accessed.
	 */
	private void setUserStatusFieldAccess(UserStatus userStatus, User user)
	                                              throws IllegalAccessException {
		//Check if the user status is accessible.
		//If the user status is not accessible then an exception is thrown.
		if (!this.canAccessRecord(userStatus, user)) {
			throw new IllegalAccessException("Not permitted to access this "
			                                   + "user status.");
		}

		// The owning user of a status can only be set before it is saved.
		boolean canEditUserID = userStatus.getID()==null;
		boolean canEdit = this.hasPermission(Permission.EDIT_OWN_USER_STATUS, user);
		// Status fields are editable only by the user the status belongs to.
		canEdit = canEdit && user.getID().equals(userStatus.getUserID());

		//Set the access parameters on all the fields this user can read/write.
		userStatus.setFieldAccess(Record.RECORD_NAME, true, canEdit);
		userStatus.setFieldAccess(Record.DATA_TYPE, true, false);
		userStatus.setFieldAccess(UserStatus.USER_STATUS_ACTIVE_ISSUE_ID, true, canEdit);
		userStatus.setFieldAccess(UserStatus.USER_STATUS_ACTIVITY_MESSAGE, true, canEdit);
		userStatus.setFieldAccess(UserStatus.USER_STATUS_MESSAGE, true, canEdit);
		userStatus.setFieldAccess(UserStatus.USER_STATUS_USER_ID, true, canEditUserID);
	}

}
