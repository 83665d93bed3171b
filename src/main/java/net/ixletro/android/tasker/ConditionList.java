/*
 * An ordered list of conditions joined by logic operators and evaluated with operator precedence.
 * A parallel list holds one LogicOperator per condition: entry i joins condition i to condition
 * i+1, and the last entry joins nothing. Evaluation splits the list at the loosest operator
 * present and evaluates each slice recursively with the next tighter operator. The slice results
 * are then combined with short-circuiting. add, remove and subList are overridden so that both
 * lists stay the same length and aligned.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConditionList extends ArrayList implements Packable
{
  /**
   * Display symbols indexed by LogicOperator ordinal, so they follow the enum order And, Or, Xor,
   * And2, Or2, Xor2.
   */
  private final static String[] symbols = { "&","|","X|","&+","|+","X|+" };
  /**
   * Ordered loosest to tightest. Evaluation splits at Xor first and at And2 last, so a & b | c
   * evaluates as (a & b) | c.
   */
  private final static LogicOperator[] operatorsByPrecedence = { LogicOperator.Xor,LogicOperator.Or,LogicOperator.And,
                                                                 LogicOperator.Xor2,LogicOperator.Or2,LogicOperator.And2};

  private static LogicOperator defaultOperator = LogicOperator.And;

  /**
   * Both name id arrays follow LogicOperator ordinal order, as symbols does.
   */
  private final static int[] shortNameIds = {14,1832,R.string.bl_major_xor,
                                             R.string.bl_minor_and,R.string.bl_minor_or,R.string.bl_minor_xor,};

  private final static int[] longNameIds = {14,1832,R.string.bl_major_xor,
                                            R.string.bl_minor_and_long,R.string.bl_minor_or_long,R.string.bl_minor_xor_long,};

  /**
   * Null until the first condition is added. While it is null, getOperator returns And and
   * setOperator and remove only log a warning for it.
   */
  private List bools = null;
  public ConditionList() { bools=null; }

  public ConditionList(Condition c) {
    addCondition(c);
  }

  /**
   * Reads c0, bool0, c1, bool1 and so on. It stops at the first missing condition key, or after a
   * condition with no following operator key, which ends the list.
   */
  public ConditionList(ElementState state) {
    int i=0;
    while(true) {
      String conKey=ElementState.indexedKey("c",i);
      if(!state.has(conKey)) return;
      addCondition(new Condition(state.getState(conKey)));
      String boolKey=ElementState.indexedKey("bool",i);
      if(!state.has(boolKey)) break;
      setOperator(i,LogicOperator.valueOf(state.getString(boolKey)));
      i++;
    }
  }

  // for sublist splitting
  private ConditionList(List list,List bools) {
    this.bools=bools;
    addAll(list);
  }

  public final String describe(Resources r) {
    StringBuilder sb=new StringBuilder();

    for(int i=0;i<size();i++) {
      sb.append(((Condition)get(i)).describe(r));
      if(i<size()-1) sb.append(' ').append(symbols[getOperator(i).ordinal()]).append( ' ');
    }

    return sb.toString();
  }

  public final String[] getLeftValues() {
    String[] lvs=new String[size()];
    for(int i=0;i<size();i++) lvs[i]=((Condition)get(i)).getLeftValue();
    return lvs;
  }

  /**
   * Evaluates c as groups split at op. A single condition is tested with its own operator. Several
   * conditions with no operator left to split on yield false.
   */
  private static boolean evaluateGroup(Context context,boolean forReport,Bundle vars,ConditionList c,LogicOperator op) {
    boolean result=true;

    Resources r=context.getResources();

    if(c.size()==1) {
      result=((Condition)c.get(0)).evaluate(context,forReport,((Condition)c.get(0)).getOperator(),vars);
    } else if(op!=null) {
      // split at each occurrence of op, evaluate the slices with the next operator in precedence
      List separators = new LinkedList();

      // The next tighter operator, or null after And2, which is the tightest.
      int nextPrecedenceIndex=1+getPrecedence(op);
      LogicOperator nextOp=(nextPrecedenceIndex<operatorsByPrecedence.length) ? operatorsByPrecedence[nextPrecedenceIndex] : null;

      // slice points
      for(int i=0;i<c.size()-1;i++) {
        // Only joins between conditions are checked, so the trailing operator entry is never a
        // separator.
        if(c.getOperator(i)==op) separators.add(i);
      }

      if(separators.size()>0) {
        List slices = new ArrayList();
        // start
        int start=0;
        for(Object oi:separators) {
          int i=(Integer)oi;
          // Each slice ends with the condition before the separator, and the separator becomes
          // that slice's trailing operator, which no loop reads. Example: a & b | c split at Or
          // gives [a, b] and [c].
          slices.add(c.slice(start,i+1));
          start=i+1;
        }
        // to end
        slices.add(c.slice(start,c.size()));

        boolean and=false;
        // The 2 variants combine exactly like their plain forms and differ only in precedence. An
        // operator that is neither And nor Or is treated as exclusive or.
        switch(op) { case And:case And2: and=true; break; }

        boolean or=!and;
        if(or) {
          or=false;
          switch(op) { case Or:case Or2: or=true; break; }
        }

        boolean shortCircuitResult=false;
        int trues=0;

        boolean killed=false;
        for(int si=0;si<slices.size();si++) {

          ConditionList slice=((ConditionList)slices.get(si));
          // Once a result is decided, the remaining slices are not evaluated at all.
          boolean sliceResults=evaluateGroup(context,forReport,vars,slice,nextOp);

          if(and) {
            // a&b, killable if !a
            if(!sliceResults) { killed=true; shortCircuitResult=false; break; }
          } else if(or) {
            // a|b, killable if a
            if(sliceResults) { killed=true; shortCircuitResult=true; break; }
          } else {
            // xor, killable if 2 true's
            if(sliceResults) trues++;
            // A second true slice settles exclusive or as false. For example, slices true, false,
            // true stop at the third.
            if(trues>1) { killed=true; shortCircuitResult=false; break; }
          }
        }

        // Without an early stop, And means every slice was true, Or means none was, and exclusive
        // or is true only when exactly one slice was true.
        if(killed)
          result=shortCircuitResult;
        else {
          // natural end
          if(and)
            result=true;
          else if(or)
            result=false;
          else
            result=trues==1;
        }
      } else {

        // op occurs nowhere in this list, so the whole list is retried with the next tighter
        // operator.
        result=evaluateGroup(context,forReport,vars,c,nextOp);
      }
    } else
      result=false;

    Logger.debug("CL",c.describe(r)+": "+result);

    return result;
  }

  public final boolean evaluate(Context context,boolean forReport,Bundle vars) {

    boolean result=false;

    // An empty list counts as true.
    if(size()==0) {
      result=true;
    } else {
      result=evaluateGroup(context,forReport,vars,this,operatorsByPrecedence[0]);
    }
    return result;
  }

  public final boolean addCondition(Condition con) {
    if(bools==null)
      bools=new ArrayList();
    // Every new condition gets a default And after it, so the operator list always grows together
    // with the condition list.
    bools.add(defaultOperator);

    return super.add(con);
  }

  @Override public boolean add(Object o) {
    // Routes plain ArrayList adds through addCondition. A non-Condition argument fails the cast.
    return addCondition((Condition)o);
  }

  @Override
  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);

    for(int i=0;i<size();i++) {
      state.putState(ElementState.indexedKey("c",i),((Condition)get(i)).serialize(version));
      // The trailing operator is not written, so on reading it comes back as the default And.
      if(i<size()-1)
        state.putString(ElementState.indexedKey("bool",i),((LogicOperator)bools.get(i)).toString());
    }

    return state;
  }

  @Override
  public List subList(int start,int end) {
    return slice(start,end);
  }

  /**
   * Slice start..end takes the operators at the same indices, so each condition keeps the operator
   * that follows it.
   */
  private ConditionList slice(int start,int end) {
    List list=super.subList(start,end);
    List nbools=bools.subList(start,end);
    return new ConditionList(list,nbools);
  }
  @Override
  public Object remove(int index) {
    // Removing index i drops the operator after condition i. Example: in a & b | c the operators
    // are [&, |, And]; removing b leaves [&, And], so the list reads a & c.
    if(bools==null)
      Logger.warn("CL","remove: null bools");
    else
      bools.remove(index);
    return (Condition)super.remove(index);
  }


  /**
   * Reads the older flat form through Condition.deserialize. It returns null when no condition is
   * found, and otherwise a list with that one condition.
   */
  public static ConditionList deserialize(ElementState state) {
    ConditionList conList=null;

    Condition single=Condition.deserialize(state);
    if(single!=null) {
      conList=new ConditionList();
      conList.addCondition(single);
    }

    return conList;
  }

  /**
   * Returns the index in operatorsByPrecedence. An operator that is not listed logs a warning and
   * ranks as 0, the loosest.
   */
  public final static int getPrecedence(LogicOperator lo) {
    for(int i=0;i<operatorsByPrecedence.length;i++) {
      if(operatorsByPrecedence[i]==lo) {
        return i;
      }
    }

    Logger.warn("CL","gbpi: "+lo+": no precedence info");

    return 0;
  }

  public final LogicOperator getOperator(int i) {
    LogicOperator o;
    if(bools==null) {
      o=LogicOperator.And;
      Logger.warn("CL","getBool: is null");
    } else
      o=(LogicOperator)bools.get(i);

    return o;
  }

  public final void setOperator(int index,LogicOperator bool) {
    if(bools==null) {
      Logger.warn("CL","setBool: null bools");
    } else
      bools.set(index,bool);
  }

  /**
   * True once the config matches some condition's left value, or the right value of a binary
   * condition. It stops at the first match.
   */
  public final boolean anyMatches(ExtraConfig ec) {
    boolean anyMatches=false;

    for(Object o:this) {
      Condition c=(Condition)o;
      if(ec.matches(c.getLeftValue()) || ((!GlobMatcher.isUnary(c.getOperator())) && ec.matches(c.getRightValue()))) {
        anyMatches=true;
        break;
      }
    }

    return anyMatches;
  }

  public static String[] getShortNames(Resources r) { return ResourceStrings.getStrings(r,shortNameIds); }
  public static String[] getLongNames(Resources r) { return ResourceStrings.getStrings(r,longNameIds); }
  public static String getTypeName() { return TYPE_NAME; }
  public static LogicOperator getDefaultOperator() { return defaultOperator; }

  public static int getVersion() { return 1; }
  private static final String TYPE_NAME = "ConditionList";
}
