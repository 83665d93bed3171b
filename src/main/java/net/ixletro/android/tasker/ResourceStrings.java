package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * Strings by id. The code names a string either by its R id or by a small number, which stands as
 * the resource "s" + number.
 */
public final class ResourceStrings {

  /**
   * R ids start at package id 0x01 (the framework's); anything below is a string number.
   */
  private static final int FIRST_RESOURCE_ID=0x01000000;

  private ResourceStrings() {}

  public static String getString(Resources res,int id,Object[] args) {
    int resId=toResourceId(res,id);
    return (args==null || args.length==0) ? res.getString(resId) : res.getString(resId,args);
  }

  private static int toResourceId(Resources res,int id) {
    if(id>=FIRST_RESOURCE_ID) return id;
    int resId=res.getIdentifier("s"+id,"string",R.class.getPackage().getName());
    if(resId==0) throw new Resources.NotFoundException("string number "+id);
    return resId;
  }
}
