/*
 * Lookup interface for variable names. One method returns a set for a project. The other adds a
 * task owner's names into a set the caller supplies.
 */
package net.ixletro.android.tasker;

import java.util.Set;

/**
 * Where variable names in use can be looked up: the names referenced in a project (-2 for all
 * projects), and those referenced by the owner of a task.
 */
public interface VarScope {

  Set getVarNames(int projectId,boolean includeBuiltIn);

  void addVarNames(int ownerId,int projectId,Set names);
}
