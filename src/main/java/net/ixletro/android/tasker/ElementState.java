/*
 * Wraps a Bundle that holds an element's or condition's values, plus its type name and version
 * under two reserved keys. Typed get and put methods go straight to that Bundle, and nested states
 * are stored as nested Bundles. toXml writes the Bundle as nested tags, one per value, with sorted
 * keys in an attribute. fromXml and readBundle parse that back and turn every parse, number or
 * format problem into DataLoadException. A Bundle read back must carry the type key before
 * checkVersion can compare type and version.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * The saved state of a condition or element: its type name, version and keyed values. It is written
 * to and read from XML, where each value keeps its kind (string, int, long, boolean, int array or
 * nested state).
 */
public class ElementState {

  /**
   * Reserved keys; a value put under one of these names overwrites the type or version.
   */
  private static final String KEY_TYPE="_type";
  private static final String KEY_VERSION="_ver";

  private final Bundle values;

  public ElementState(String typeName,int version) {
    values=new Bundle();
    values.putString(KEY_TYPE,typeName);
    values.putInt(KEY_VERSION,version);
  }

  /**
   * Wraps the given Bundle itself, not a copy, so later changes through either side are seen by
   * both; without the type key it throws DataLoadException.
   */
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
    // Older versions pass: a reader at version 3 accepts saved version 2 but rejects version 4.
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

  /**
   * Every member must be an Integer; the array follows the set's iteration order, which a HashSet
   * does not fix.
   */
  public final void putIntSet(String key,Set set) {
    int[] a=new int[set.size()];
    int i=0;
    for(Object o : set) a[i++]=(Integer)o;
    values.putIntArray(key,a);
  }

  public static String indexedKey(String prefix,int index) { return prefix+index; }

  /**
   * A missing key gives 0.
   */
  public final int getInt(String key) { return values.getInt(key); }

  public final void putInt(String key,int value) { values.putInt(key,value); }

  public final long getLong(String key) { return values.getLong(key); }

  public final void putLong(String key,long value) { values.putLong(key,value); }

  public final boolean getBoolean(String key) { return values.getBoolean(key); }

  public final void putBoolean(String key,boolean value) { values.putBoolean(key,value); }

  public final int[] getIntArray(String key) { return values.getIntArray(key); }

  public final void putIntArray(String key,int[] value) { values.putIntArray(key,value); }

  /**
   * A plain Bundle of values (for example a plug-in's data), saved like a nested state.
   */
  public final Bundle getBundle(String key) { return values.getBundle(key); }

  public final void putBundle(String key,Bundle value) { values.putBundle(key,value); }

  /**
   * Throws DataLoadException when the key holds no saved state.
   */
  public final ElementState getState(String key) { return new ElementState(values.getBundle(key)); }

  /**
   * Stores the other state's live Bundle, not a copy, so later changes to that state show up here
   * too.
   */
  public final void putState(String key,ElementState state) { values.putBundle(key,state.toBundle()); }

  private static final String TAG_BUNDLE="bundle";
  private static final String TAG_STRING="s";
  private static final String TAG_NULL="null";
  private static final String TAG_INT="i";
  private static final String TAG_LONG="l";
  private static final String TAG_BOOLEAN="b";
  private static final String TAG_INT_ARRAY="ia";
  private static final String ATTR_KEY="k";

  /**
   * Serialises to a UTF-8 XML string with a standalone declaration; the root bundle tag carries no
   * key attribute.
   */
  public final String toXml() {
    StringWriter out=new StringWriter();
    try {
      XmlSerializer xs=Xml.newSerializer();
      xs.setOutput(out);
      xs.startDocument("UTF-8",Boolean.TRUE);
      writeBundle(xs,null,values);
      xs.endDocument();
    } catch(IOException e) {
      // XmlSerializer declares IOException even when writing to a StringWriter; it is rethrown
      // unchecked so callers need no handling.
      throw new IllegalStateException(e);
    }
    return out.toString();
  }

  private static void writeBundle(XmlSerializer xs,String key,Bundle b) throws IOException {
    xs.startTag(null,TAG_BUNDLE);
    if(key!=null) xs.attribute(null,ATTR_KEY,key);
    // Keys are written in sorted order, so the same values always give the same text.
    for(String k : new java.util.TreeSet<String>(b.keySet())) {
      Object v=b.get(k);
      if(v instanceof Bundle) {
        // Nested Bundles, including nested states, recurse with their key as an attribute.
        writeBundle(xs,k,(Bundle)v);
        continue;
      }
      String tag;
      String text;
      // A null value of any kind becomes an empty null tag and reads back as a null string.
      if(v==null) { tag=TAG_NULL; text=null; }
      else if(v instanceof String) { tag=TAG_STRING; text=(String)v; }
      else if(v instanceof Integer) { tag=TAG_INT; text=v.toString(); }
      else if(v instanceof Long) { tag=TAG_LONG; text=v.toString(); }
      else if(v instanceof Boolean) { tag=TAG_BOOLEAN; text=v.toString(); }
      else if(v instanceof int[]) {
        tag=TAG_INT_ARRAY;
        StringBuilder sb=new StringBuilder();
        // Example: {3,-1,7} becomes "3,-1,7", and an empty array becomes empty text.
        for(int i : (int[])v) {
          if(sb.length()>0) sb.append(',');
          sb.append(i);
        }
        text=sb.toString();
      }
      else throw new IllegalArgumentException("can't save "+v.getClass().getName()+" under "+k);
      xs.startTag(null,tag);
      xs.attribute(null,ATTR_KEY,k);
      if(text!=null) xs.text(text);
      xs.endTag(null,tag);
    }
    xs.endTag(null,TAG_BUNDLE);
  }

  /**
   * Reads what toXml wrote. Damaged or foreign text gives DataLoadException.
   */
  public static ElementState fromXml(String xml) {
    return fromXml(new StringReader(xml));
  }

  public static ElementState fromXml(Reader in) {
    try {
      XmlPullParser xp=Xml.newPullParser();
      xp.setInput(in);
      // nextTag skips the declaration and whitespace; the first tag must be a bundle, or the text
      // is not a saved state.
      int ev=xp.nextTag();
      if(ev!=XmlPullParser.START_TAG || !TAG_BUNDLE.equals(xp.getName()))
        throw new DataLoadException("no saved state at line "+xp.getLineNumber());
      Bundle b=readBundle(xp);
      return new ElementState(b);
    } catch(XmlPullParserException e) {
      throw new DataLoadException("damaged data: "+e.getMessage());
    } catch(IOException e) {
      throw new DataLoadException("unreadable data: "+e.getMessage());
    } catch(NumberFormatException e) {
      throw new DataLoadException("damaged number: "+e.getMessage());
    }
  }

  // The parser stands on a bundle start tag; on return it stands on its end tag.
  private static Bundle readBundle(XmlPullParser xp) throws XmlPullParserException,IOException {
    // Loops over child start tags; reaching the end tag ends this bundle, and stray text between
    // tags makes nextTag throw.
    Bundle b=new Bundle();
    while(xp.nextTag()==XmlPullParser.START_TAG) {
      String tag=xp.getName();
      String key=xp.getAttributeValue(null,ATTR_KEY);
      // Every child, including a nested bundle, needs a key; only the root bundle may lack one.
      if(key==null)
        throw new DataLoadException("value without key at line "+xp.getLineNumber());
      if(TAG_BUNDLE.equals(tag)) {
        b.putBundle(key,readBundle(xp));
        continue;
      }
      // nextText reads the element's text and moves to its end tag, giving an empty string for an
      // empty element such as the null tag.
      String text=xp.nextText();
      if(TAG_STRING.equals(tag)) b.putString(key,text);
      else if(TAG_NULL.equals(tag)) b.putString(key,null);
      else if(TAG_INT.equals(tag)) b.putInt(key,Integer.parseInt(text));
      else if(TAG_LONG.equals(tag)) b.putLong(key,Long.parseLong(text));
      else if(TAG_BOOLEAN.equals(tag)) {
        // Only the exact words true and false are accepted, matching what Boolean.toString writes.
        if(!text.equals("true") && !text.equals("false"))
          throw new DataLoadException("damaged boolean "+key);
        b.putBoolean(key,text.equals("true"));
      }
      else if(TAG_INT_ARRAY.equals(tag)) {
        // Empty text must give an empty array, because splitting it would yield one empty part and
        // Integer.parseInt would then throw.
        String[] parts=text.length()==0 ? new String[0] : text.split(",");
        int[] a=new int[parts.length];
        for(int i=0;i<parts.length;i++) a[i]=Integer.parseInt(parts[i]);
        b.putIntArray(key,a);
      }
      else throw new DataLoadException("unknown value kind "+tag+" at line "+xp.getLineNumber());
    }
    return b;
  }
}
