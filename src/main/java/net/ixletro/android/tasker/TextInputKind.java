/*
 * Lists the text input kinds in stored order. TextEditElement keeps the ordinal and maps it to an
 * input type through ActionSpecs.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of text input a variable query offers. The stored action argument is the ordinal, so
 * the order must match the option list shown for it.
 */
public enum TextInputKind {
    Normal,
    CapWords,
    CapLetters,
    NumericDecimal,
    NumericInteger,
    Password,
    PhoneNumber,
    PassCode
}
