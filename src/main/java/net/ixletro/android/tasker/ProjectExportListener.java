/*
 * Looks up the project at the tab index and starts the export whose ExportType ordinal matches the
 * menu id. An id that matches neither does nothing.
 */
package net.ixletro.android.tasker;

/** A project's export menu: as an app, or as XML on the storage. */
final class ProjectExportListener implements PopupMenuBuilder.Listener {
    final Main main;
    final int tabIndex;

    ProjectExportListener(Main main, int tabIndex) {
        this.main = main;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        Project project = main.data.getProject(tabIndex, "pel");
        if (id == ExportType.AsApp.ordinal())
            main.exportProjectAsApp(project);
        else if (id == ExportType.XmlToSD.ordinal())
            main.exportProject(project);
    }
}
