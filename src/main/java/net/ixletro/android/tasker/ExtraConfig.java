/*
 * A case-insensitive substring filter, built once from a term and then asked about each candidate
 * text.
 */
package net.ixletro.android.tasker;

/**
 * A search filter: text matches when it contains the search term, ignoring case.
 */
public class ExtraConfig {

  private final String term;

  public ExtraConfig(String term) {
    // A null term becomes an empty string, which is contained in every non-null text, so every
    // text matches.
    this.term=(term==null) ? "" : term.toLowerCase();
  }

  public boolean matches(String text) {
    return text!=null && text.toLowerCase().contains(term);
  }
}
