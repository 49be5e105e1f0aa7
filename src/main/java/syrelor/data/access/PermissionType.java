/*
 * Lists five operations on data: create, load, save, delete and edit.
 */
package syrelor.data.access;

public enum PermissionType
{
	CREATE,
	LOAD,
	SAVE,
	DELETE,
	EDIT
}
