package net.ixletro.android.tasker;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * The saved state of a condition or element: its type name, version and keyed values.
 */
public class ElementState {

  private static final String KEY_TYPE="_type";
  private static final String KEY_VERSION="_ver";

  private final Bundle values;

  public ElementState(String typeName,int version) {
    values=new Bundle();
    values.putString(KEY_TYPE,typeName);
    values.putInt(KEY_VERSION,version);
  }

  public ElementState(Bundle bundle) {
    if(bundle==null || !bundle.containsKey(KEY_TYPE))
      throw new DataLoadException("no saved state");
    values=bundle;
  }

  public final Bundle toBundle() { return values; }

  public final String getTypeName() { return values.getString(KEY_TYPE); }

  public final int getVersion() { return values.getInt(KEY_VERSION); }

  /**
   * Throws unless this is a state of the given type, at a version no newer than the given one.
   */
  public final void checkVersion(String typeName,int version) {
    if(!typeName.equals(getTypeName()))
      throw new DataLoadException("expected "+typeName+", found "+getTypeName());
    if(getVersion()>version)
      throw new DataLoadException(typeName+" version "+getVersion()+" is newer than "+version);
  }

  public final boolean has(String key) { return values.containsKey(key); }

  public final String getString(String key) { return values.getString(key); }

  public final void putString(String key,String value) { values.putString(key,value); }

  /**
   * A missing key gives an empty set.
   */
  public final Set getIntSet(String key) {
    Set s=new HashSet();
    int[] a=values.getIntArray(key);
    if(a!=null)
      for(int v : a) s.add(v);
    return s;
  }

  public final void putIntSet(String key,Set set) {
    int[] a=new int[set.size()];
    int i=0;
    for(Object o : set) a[i++]=(Integer)o;
    values.putIntArray(key,a);
  }
}
