/*
 * Compares values for conditions and matches names and paths against case-insensitive glob
 * patterns. evaluate dispatches on the Operator. Matches goes to matches, Set and NotSet read lhs
 * as a boolean, and the rest parse both sides with toNumber. matches and matchesPath both reduce
 * to globMatch. In globMatch '*' is the only wildcard, and every other character, '/' included,
 * must equal the value's character.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * Applies Operators to values, and matches text against simple patterns: '*' stands for any run
 * of characters, '/' separates alternatives, and case is ignored.
 */
public final class GlobMatcher {

  private GlobMatcher() {}

  /**
   * Unary operators look at the left value only.
   */
  public static boolean isUnary(Operator op) {
    switch(op) {
    case Even:
    case Odd:
    case Set:
    case NotSet:
      return true;
    default:
      return false;
    }
  }

  /**
   * True when the whole of value matches the whole pattern, or one of its alternatives (so a
   * pattern such as a mime type can hold a '/'). A null pattern or value matches nothing.
   */
  public static boolean matches(String pattern,String value) {
    if(pattern==null || value==null) return false;
    String v=value.toLowerCase();
    if(globMatch(pattern.toLowerCase(),0,v,0)) return true;
    for(String alt : pattern.toLowerCase().split("/",-1)) {
      if(globMatch(alt,0,v,0)) return true;
    }
    return false;
  }

  /**
   * True when value is the path pattern ('*' for any run, '/' only a separator, case ignored) or
   * lies in the folder it names. A relative pattern may stand at the end of value.
   */
  public static boolean matchesPath(String pattern,String value) {
    if(pattern==null || value==null) return false;
    String p=pattern.toLowerCase(), v=value.toLowerCase();
    if(!p.startsWith("/")) p="*/"+p;
    return globMatch(p,0,v,0) || globMatch(p.endsWith("/") ? p+"*" : p+"/*",0,v,0);
  }

  /**
   * pi and vi are the next positions in pattern and value; the match succeeds only when both are
   * used up.
   */
  private static boolean globMatch(String p,int pi,String v,int vi) {
    while(pi<p.length()) {
      char pc=p.charAt(pi);
      if(pc=='*') {
        // try every length for the run, shortest first
        for(int k=vi;k<=v.length();k++)
          if(globMatch(p,pi+1,v,k)) return true;
        return false;
      }
      if(vi>=v.length() || v.charAt(vi)!=pc) return false;
      pi++;
      vi++;
    }
    return vi==v.length();
  }

  /**
   * Applies op to lhs and rhs. For Set and NotSet lhs is "true" or "false". Numeric operators are
   * false when a value is not a number. With forReport the outcome is logged.
   */
  public static boolean evaluate(Resources res,boolean forReport,Operator op,String lhs,String rhs) {
    boolean result=false;

    switch(op) {
    case Matches:
      result=matches(rhs,lhs);
      break;
    case Set:
      // parseBoolean ignores case, and anything other than "true" counts as false.
      result=Boolean.parseBoolean(lhs);
      break;
    case NotSet:
      result=!Boolean.parseBoolean(lhs);
      break;
    case Even:
    case Odd:
    {
      Double d=toNumber(lhs);
      // Only finite whole numbers qualify; NaN, 2.5 or text give false for both Even and Odd.
      // Java's % keeps the sign, so -3 gives -1, which is odd.
      if(d!=null && d==Math.floor(d) && !Double.isInfinite(d)) {
        boolean even=(((long)d.doubleValue())%2)==0;
        result=(op==Operator.Even) ? even : !even;
      }
    }
    break;
    default:
    {
      Double l=toNumber(lhs);
      Double r=toNumber(rhs);
      if(l!=null && r!=null) {
        int cmp=Double.compare(l,r);
        switch(op) {
        // Equals compares parsed values, so " 5 " equals "5.0". Operators not listed here give
        // false.
        case Equals: result=(l.doubleValue()==r.doubleValue()); break;
        case NotEquals: result=(l.doubleValue()!=r.doubleValue()); break;
        case MoreThan: result=(cmp>0); break;
        case LessThan: result=(cmp<0); break;
        default:
        }
      } else if(forReport)
        Logger.warn("GM","not a number: "+lhs+" / "+rhs);
    }
    }

    if(forReport)
      Logger.debug("GM",lhs+" "+op+(isUnary(op) ? "" : " "+rhs)+": "+result);

    return result;
  }

  private static Double toNumber(String s) {
    if(s==null) return null;
    try {
      // Trims first, and accepts any form Double.valueOf does, such as "1e3".
      return Double.valueOf(s.trim());
    } catch(NumberFormatException e) {
      return null;
    }
  }
}
