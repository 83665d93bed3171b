/*
 * A single indexed setter lets registry code fill text arguments on any implementing class.
 */
package net.ixletro.android.tasker;

/**
 * A plug-in action, condition or event whose text arguments 1 and 2 hold its plug-in's package and
 * name (PluginRegistry.setActionNames fills them).
 */
public interface ActionNames {
  void setArg(int i,String value);
}
