/*
 * The export targets offered in the export menu, indexed there by ordinal.
 */
package net.ixletro.android.tasker;

/**
 * Ways a profile, task or scene is exported.
 */
public enum ExportType {
	AsApp, DescrToClip, DescrToEmail, XmlToEmail, XmlToClip, XmlToSD
}
