/*
 * Lists the comparisons a Condition can apply; since saved data stores ordinals, a new constant
 * can only be appended.
 */
package net.ixletro.android.tasker;

/**
 * How a Condition compares its left value with its right value. Ordinals are stored in saved
 * Conditions and index the operator label array (string array 84), so the order must not change.
 */
public enum Operator {
  Matches,Equals,NotEquals,MoreThan,LessThan,Even,Odd,Set,NotSet
}
