/*
 * Holds shared CSS name constants as public static fields. RuleSet extends this class, so it
 * inherits them. PROPERTY_NAMES lists, in a fixed order, the property names, including some that
 * are not standard CSS.
 */
package org.wellarel.html.doc.css;

/**
 * Constants for the CSS subsystem.
 */
public class CssConstants {
  
  public static final String FONT = "font";
  
  public static final String CONTENT = "content";
  public static final String TITLE = "title";
  
  public static final String[] PROPERTY_NAMES = {
    "font-family",
    "font-style",
    "font-variant",
    "font-weight",
    "font-size",
    "color",
    "text-decoration",
    "text-decoration-u",
    "text-decoration-s",
    "text-decoration-o",
    "word-spacing",
    "letter-spacing",
    "line-height",
    "white-space",
    "text-align",
    "vertical-align",
    "pd4ml-anchor-href",
    "pd4ml-anchor-name",
    "pd4ml-anchor-title",
    "display",
    "position",
    "left",
    "right",
    "top",
    "bottom",
    "method",
    "action",
    "text-transform",
    "title",
    "direction",
    "date-format"
  };

}
