package org.wellarel.pd4ml.taglib;

/**
 * The header tag: its page mark becomes the page header of the enclosing transform tag.
 */
public class PD4HeaderTag extends PD4HeaderFooterTag {
}
