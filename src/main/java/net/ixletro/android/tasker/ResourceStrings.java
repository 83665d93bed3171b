/*
 * Resolves every string or string-array id to a real resource id before reading it. Ids from R
 * pass through unchanged, and small numbers are looked up by name in the app's package, so callers
 * can mix the two forms. All the overloads end in getString(Resources, int, Object[]) or
 * getStringArray.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

/**
 * Strings by id. The code names a string either by its R id or by a small number, which stands as
 * the resource "s" + number. String arrays are named the same way, by R id or by a small number
 * that stands as the array "a" + number (a separate space from the string numbers).
 */
public final class ResourceStrings {

  /**
   * R ids start at package id 0x01 (the framework's); anything below is a string number.
   */
  private static final int FIRST_RESOURCE_ID=0x01000000;

  private ResourceStrings() {}

  public static String getString(Resources res,int id,Object[] args) {
    int resId=toResourceId(res,id,"s","string");
    // Without arguments the plain getString is used, so a string containing % is returned as
    // written instead of being formatted.
    return (args==null || args.length==0) ? res.getString(resId) : res.getString(resId,args);
  }

  public static String getString(Context context,int id,Object[] args) {
    return getString(context.getResources(),id,args);
  }

  public static String get(Context context,int id,Object... args) {
    return getString(context.getResources(),id,args);
  }

  public static String get(Context context,int id) {
    return getString(context.getResources(),id,null);
  }

  public static String getContextString(Context context,int id,Object[] args) {
    return getString(context.getResources(),id,args);
  }

  /**
   * The strings for ids, in order; the ids may mix numbers and R ids.
   */
  public static String[] getStrings(Resources res,int[] ids) {
    String[] strings=new String[ids.length];
    // One lookup per id; a missing number throws, and no array is returned.
    for(int i=0;i<ids.length;i++) strings[i]=getString(res,ids[i],null);
    return strings;
  }

  public static String[] getStringArray(Resources res,int id) {
    return res.getStringArray(toResourceId(res,id,"a","array"));
  }

  public static String[] getArray(Resources res,int id) {
    return getStringArray(res,id);
  }

  public static String[] getArray(Context context,int id) {
    return getStringArray(context.getResources(),id);
  }

  private static int toResourceId(Resources res,int id,String prefix,String type) {
    if(id>=FIRST_RESOURCE_ID) return id;
    // Example: number 12 becomes the name s12 when looked up as a string and a12 as an array;
    // getIdentifier does this name lookup on every call.
    int resId=res.getIdentifier(prefix+id,type,R.class.getPackage().getName());
    // getIdentifier returns 0 for an unknown name; the exception names the missing number instead
    // of failing later on id 0.
    if(resId==0) throw new Resources.NotFoundException(type+" number "+id);
    return resId;
  }

}
