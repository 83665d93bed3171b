/*
 * A single test of a left value against a right value under an operator. It can be rebuilt from a
 * stored element state, written back, described in one line and evaluated. Evaluation resolves
 * variables in its operands through TaskerVariables, then hands the operator and the resolved
 * strings to GlobMatcher, which decides the result.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public final class Condition implements Packable
{
  private static final Operator defaultOperator = Operator.Matches;
  private Operator		operator = defaultOperator;
  private String		leftValue = null;
  private String		rightValue = null;

  public Condition() {
    operator=Operator.Matches;
    leftValue="%";
  }

  public Condition(Operator operator,String leftValue,String rightValue) {
    this.leftValue=leftValue;
    this.operator=operator;
    this.rightValue=rightValue;
  }

  public Condition(ElementState state) {
    int intOp=state.getInt("op");
    // versions before 2 stored the operator index one higher
    if(state.getVersion()<2) intOp--;
    // If the index is still outside the enum after the adjustment, this throws
    // ArrayIndexOutOfBoundsException.
    this.operator=Operator.values()[intOp];
    this.leftValue=state.getString("lhs");

    this.rightValue=state.getString("rhs");
  }

  /**
   * Reads the older flat form, where the condition's keys sit directly in the given state, and
   * returns null when there is no "op" key. Any op above zero is lowered by one, so a stored 0 and
   * a stored 1 both give the first operator.
   */
  public static Condition deserialize(ElementState state) {
    Condition c=null;

    if(state.has("op")) {
      int opValue=state.getInt("op");

      if(opValue>0) opValue--;

      c=new Condition(Operator.values()[opValue],state.getString("lhs"),state.getString("rhs"));
    }

    return c;
  }
  public static int getVersion() { return 2; }
  public static String getTypeName() { return TYPE_NAME; }

  public  final Operator getOperator()	{ return operator; }
  public  final String getLeftValue()	{ return leftValue; }
  public  final String getRightValue()	{ return rightValue; }

  /**
   * Joins three parts with spaces: the left value, the operator label taken from string array 84
   * by ordinal, and the right value, which is added only for binary operators.
   */
  public final String describe(Resources r) {
    return leftValue+" "+
        ResourceStrings.getStringArray(r,84)[operator.ordinal()]+
        (GlobMatcher.isUnary(operator) ? "" : (" "+rightValue));
  }

  /**
   * Tests with forcedOperator rather than the stored operator; ConditionList passes getOperator()
   * here. forcedOperator must not be null, since it is switched on.
   */
  public final boolean evaluate(Context context,boolean forReport,Operator forcedOperator,Bundle vars) {
    boolean result=false;

    Operator op=forcedOperator;

    boolean numericOp=false;
    switch(op) {
    case Equals: 
    case NotEquals: 
    case MoreThan: 
    case LessThan: 
    case Even:
    case Odd:
      // Numeric operators make replaceVars resolve both operands in numeric mode.
      numericOp=true;
      break;
    default:
    }

    boolean binaryOp=true;
    if(GlobMatcher.isUnary(op)) {
      binaryOp=false;
    }
    String lv=null;
    String rv=null;

    switch(op) {
    case Set:
    case NotSet:
    {
      // For Set and NotSet the left value is a variable name, and it becomes the string "true" or
      // "false". No right value is resolved.
      lv=String.valueOf(TaskerVariables.isVarSet(context,leftValue,vars));
    }
    break;
      
    default:
    {
      lv = TaskerVariables.replaceVars(context,leftValue,numericOp,vars);
      // Unary operators leave rv null.
      if(binaryOp) 
        rv = TaskerVariables.replaceVars(context,rightValue,numericOp,vars);
    }
    }

    result=net.ixletro.android.tasker.GlobMatcher.evaluate(context.getResources(),forReport,op,lv,rv);

    return result;
  }

  @Override
  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,2);

    // The ordinal is stored unchanged and tagged version 2, so the ElementState constructor reads
    // it back without the pre-2 adjustment. rhs is left out when it is null.
    state.putInt("op",operator.ordinal());
    state.putString("lhs",leftValue);
    if(rightValue!=null)
      state.putString("rhs",rightValue);

    return state;
  }

  private static final String TYPE_NAME = "Condition";
}
