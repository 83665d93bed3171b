/*
 * A plain value holder for one hit. The constructor fixes the kind, name, availability and help
 * page, while description starts null and is the only field callers can set afterwards.
 */
package net.ixletro.android.tasker;

/**
 * One hit of a feature search: what kind of feature it is, its label, whether it is available
 * on this device, and the help page about it (null if none).
 */
public class SearchResult {

  public final FeatureKind kind;
  public final String name;
  public final boolean available;
  public final String helpPage;
  public String description=null;

  public SearchResult(FeatureKind kind,String name,boolean available,String helpPage) {
    this.kind=kind;
    this.name=name;
    this.available=available;
    this.helpPage=helpPage;
  }
}
