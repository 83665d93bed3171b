/*
 * Prepares work for the separate App Factory app: it checks that the app is installed, makes the
 * transfer folder, cuts the data down to one project or task, and builds the intent that carries
 * that data as XML with the key store details. The result of extractForApp is the data that
 * makeLaunchIntent turns into XML.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * The App Factory, a separate app that turns an exported project or task into an app of its
 * own: whether it is installed, and the intent that hands it the data and the signing key store.
 */
public final class AppFactory {

    static final String PACKAGE_NAME = "net.example.android.appfactory";
    static final String ACTION_BUILD = PACKAGE_NAME + ".BUILD";

    private AppFactory() {}

    public static boolean isInstalled(Context context) {
        return PackageUtils.isInstalled(context.getPackageManager(), PACKAGE_NAME);
    }

    /** Makes the folder the factory reads the key store from. */
    public static void prepare(Context context) {
        // mkdirs does nothing when the folder already exists, so repeated calls change nothing;
        // its result is not checked.
        AppUtil.transferDir().mkdirs();
    }

    /**
     * The data of one project (task null) or one task, as the factory gets it: a task comes in a
     * project of its own, named after it, with its icon and app settings.
     */
    public static ContextStore extractForApp(Context context, ContextStore data, Project project, BundleVarStore task) {
        if (task == null)
            return data.extractProject(context.getPackageManager(), project);
        // A lone task gets a new project named after it that holds only the task's id, so the
        // factory always receives a project.
        ContextStore s = ContextStore.extractTask(task);
        Project p = new Project(task.getName());
        p.getTaskIds().add(task.getId());
        p.setIcon(task.getIcon());
        p.setKidConfig(task.getKidConfig());
        s.addProject(p);
        return s;
    }

    /** The factory's build request for the data, signed with the key store (in the app's files) under alias. */
    public static Intent makeLaunchIntent(Context context, ContextStore data, String storeName, String storePass,
            String alias, String keyPass) {
        // setPackage lets only the factory's package receive the action; the key store is sent as
        // an absolute path inside this app's files folder.
        return new Intent(ACTION_BUILD).setPackage(PACKAGE_NAME)
                .putExtra("data", data.toXml(0))
                .putExtra("keystore", new File(context.getFilesDir(), storeName).toString())
                .putExtra("storepass", storePass)
                .putExtra("alias", alias)
                .putExtra("keypass", keyPass);
    }
}
