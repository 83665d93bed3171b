/*
 * Represents a location condition as a circle around a point, with flags for which providers may
 * update it and whether the inside or the outside of the circle is wanted. It is saved to and read
 * from an ElementState of type "Loc", version 1, and copies are made by a round trip through that
 * form. At run time updateLocation filters each fix by its provider, measures it against the
 * circle and sets the inherited matched flag. isEntered and isExited report that last fix.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

/**
 * The location context of a profile (slot 3): a point and radius, the providers that report it (GPS,
 * network), and whether the profile wants the device inside the circle or outside it.
 */
public class ContextProfile extends PluginEvent implements Packable {

  /**
   * Type name and keys of the saved form; the reading constructor checks the type name and version
   * before it reads any key.
   */
  private static final String TYPE_NAME="Loc";
  private static final String KEY_LAT="lat";
  private static final String KEY_LON="lon";
  private static final String KEY_RADIUS="rad";
  private static final String KEY_GPS="gps";
  private static final String KEY_NET="net";
  private static final String KEY_OUTSIDE="out";

  /**
   * Latitude and longitude in the degrees Location.distanceBetween takes; the radius is in metres
   * and is compared directly with the distance that call gives.
   */
  private double latitude;
  private double longitude;
  private int radius;
  private boolean gps;
  private boolean net;
  private boolean outside;
  /**
   * Run-time state only, never saved: haveFix turns true at the first fix that is accepted, and
   * entered holds whether that fix was inside the circle.
   */
  private boolean haveFix;
  private boolean entered;

  public ContextProfile(ElementState state) {
    super(3);
    state.checkVersion(TYPE_NAME,1);
    // Stored as strings written by Double.toString, which Double.parseDouble reads back to the
    // same double, so a save and load loses no precision.
    latitude=Double.parseDouble(state.getString(KEY_LAT));
    longitude=Double.parseDouble(state.getString(KEY_LON));
    radius=state.getInt(KEY_RADIUS);
    gps=state.getBoolean(KEY_GPS);
    net=state.getBoolean(KEY_NET);
    outside=state.getBoolean(KEY_OUTSIDE);
    super.readState(state);
  }

  /** A location context at 0,0 using no provider yet (the location picker fills it). */
  public ContextProfile() { super(3); }

  /** Sets the point, the radius in metres, the providers that report it, and whether outside the circle is wanted. */
  public final void setLocation(double lat,double lon,int radius,boolean gps,boolean net,boolean outside) {
    latitude=lat;
    longitude=lon;
    this.radius=radius;
    this.gps=gps;
    this.net=net;
    this.outside=outside;
  }

  public final double getLatitude() { return latitude; }

  public final double getLongitude() { return longitude; }

  public final int getRadius() { return radius; }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    state.putString(KEY_LAT,Double.toString(latitude));
    state.putString(KEY_LON,Double.toString(longitude));
    state.putInt(KEY_RADIUS,radius);
    // Flags are written only when true, so a false flag is saved as an absent key.
    if(gps) state.putBoolean(KEY_GPS,true);
    if(net) state.putBoolean(KEY_NET,true);
    if(outside) state.putBoolean(KEY_OUTSIDE,true);
    super.writeState(state);
    return state;
  }

  /**
   * Copies through serialize and the reading constructor, so only saved fields carry over; haveFix
   * and entered start false on the copy.
   */
  @Override
  public final PluginEvent duplicate() { return new ContextProfile(serialize(0)); }

  @Override
  public final String describe(Resources res) {
    // Example: outside set, latitude 1.5, longitude 2.0 and radius 100 give "!1.5,2.0 100m".
    return (outside ? "!" : "")+latitude+","+longitude+" "+radius+"m";
  }

  /**
   * Location contexts compare by radius.
   */
  @Override
  public int compareTo(Object other) {
    // Anything that is not a location context compares as equal; otherwise smaller radii sort
    // first, e.g. 50 against 200 gives a negative result.
    if(!(other instanceof ContextProfile)) return 0;
    return Integer.valueOf(radius).compareTo(((ContextProfile)other).radius);
  }

  public final boolean usesGps() { return gps; }

  public final boolean usesNetwork() { return net; }

  public final boolean checksInside() { return !outside; }

  public final boolean checksOutside() { return outside; }

  /**
   * The last fix from a used provider was inside the circle.
   */
  public final boolean isEntered() { return haveFix && entered; }

  /**
   * The last fix from a used provider was outside the circle.
   */
  public final boolean isExited() { return haveFix && !entered; }

  /**
   * Takes a fix. Fixes from a provider the context doesn't use are ignored, and so are network
   * fixes while GPS is on and used. The context is active when the fix is on the wanted side.
   */
  public final void updateLocation(double lat,double lon,float accuracy,String provider,boolean gpsOn) {
    boolean fromGps=LocationManager.GPS_PROVIDER.equals(provider);
    // A GPS fix is taken only when gps is set; every other provider name counts as network and
    // needs net.
    if(fromGps ? !gps : !net) return;
    // While GPS is used and switched on, network fixes are dropped, so GPS alone decides.
    if(!fromGps && gps && gpsOn) return;
    float[] distance=new float[1];
    Location.distanceBetween(latitude,longitude,lat,lon,distance);
    // The edge counts as inside: radius 100 and distance 100 give entered. With outside set,
    // matched is the inverse, so distance 150 gives entered false and matched true.
    entered=distance[0]<=radius;
    haveFix=true;
    matched=outside ? !entered : entered;
  }

  /**
   * The provider's last known fix, or null when there is none or it may not be read.
   */
  public static Location getLastLocation(Context context,String provider) {
    LocationManager lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    if(lm==null) return null;
    try {
      // Both a missing permission and an unknown provider end up as null instead of an exception.
      return lm.getLastKnownLocation(provider);
    } catch(SecurityException e) {
      return null;
    } catch(IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * "latitude,longitude".
   */
  public static String formatLocation(Location loc) {
    return loc.getLatitude()+","+loc.getLongitude();
  }
}
