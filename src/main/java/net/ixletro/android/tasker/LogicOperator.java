/*
 * Joins between conditions; ConditionList ranks them Xor loosest through And2 tightest.
 */
package net.ixletro.android.tasker;

public enum LogicOperator {
  And,Or,Xor,And2,Or2,Xor2
}
