package com.cyreria.modules;

/**
 * The languages of the bundle, as two-letter codes. The launcher's per-language tables (language
 * names, loading messages, more-games texts) are in this order.
 */
public interface LanguageTable
{
  public static final String[] LOCALE_CODES = {"de", "en", "es", "fr", "it"};
}
