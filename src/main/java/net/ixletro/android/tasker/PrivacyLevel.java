/*
 * Two levels whose ordinals match the stored privacy values, so the order of the constants must
 * stay fixed.
 */
package net.ixletro.android.tasker;

/**
 * Whether an argument may hold personal data (phone numbers, addresses, network names...). The
 * ordinal is the privacy value written in the spec tables: 0 public, 1 private.
 */
public enum PrivacyLevel {
    Public,
    Private
}
